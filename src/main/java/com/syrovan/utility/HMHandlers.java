/*
 * Holds the four Android handlers an activity registers with the engine; each starts null.
 */
package com.syrovan.utility;

import android.os.Handler;

public class HMHandlers {
	public Handler mServerHandler = null;
	public Handler mDeviceHandler = null;
	public Handler mOtherHandler = null;
	
	public Handler mUIHandler = null;
}
