/*
 * Base for screens that take engine messages through their own handler set. On create it points
 * the volume keys at the music stream, registers mHandlers with the engine's thread manager, runs
 * the subclass hook and adds itself to the app manager. On restart it registers again, and resume
 * and pause report to the statistics service.
 */
package com.syrovan.utility;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.syrovan.app.AppManager;
import com.syrovan.engine.HMEngine;

public abstract class HMActivity extends Activity {
    public HMHandlers mHandlers = new HMHandlers();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		setMsgHandler();
		onMessageHandled();
		AppManager.getAppManager().addActivity(this);
	}

    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }  
    protected void onPause() {
        super.onPause(); 
        StatService.onPause(this);
    }
    
	@Override
	protected void onRestart(){
		super.onRestart();
		// Registers again on return from the stopped state, since every other HMActivity calls the
		// same setter with its own handler set.
		setMsgHandler();
	}
	
	public void setMsgHandler() {
	    HMEngine.getEngine().getThreadMgr().setMsgHandler(this.mHandlers);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called once from onCreate, after the handler set is registered; subclasses do their message
	 * setup here.
	 */
	public abstract void onMessageHandled();
}
