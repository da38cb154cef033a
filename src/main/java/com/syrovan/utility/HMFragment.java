package com.syrovan.utility;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.syrovan.engine.HMEngine;

public abstract class HMFragment extends Fragment {
    public HMHandlers mHandlers = new HMHandlers();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handlers exist before onCreateView, which already posts to them
		onMessageHandled();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A screen started from the activity registered its own handlers; the visible fragment
		// takes the engine's reports back when the activity returns (hidden ones are resumed too)
		if (!isHidden()) {
			setMsgHandler();
		}
	}

	public void setMsgHandler() {
	    HMEngine.getEngine().getThreadMgr().setMsgHandler(this.mHandlers);
	}

	public abstract void onMessageHandled();
}
