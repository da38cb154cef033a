package com.syrovan.utility;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.baidu.mobstat.StatService;
import com.syrovan.app.AppManager;
import com.syrovan.engine.HMEngine;

/**
 * HMActivity for a support FragmentActivity. On coming back it does not re-register its own
 * handlers as HMActivity does: the visible HMFragment registers its handlers in onResume.
 */
public abstract class HMFragmentActivity extends FragmentActivity {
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

	public void setMsgHandler() {
	    HMEngine.getEngine().getThreadMgr().setMsgHandler(this.mHandlers);
	}

	public abstract void onMessageHandled();
}
