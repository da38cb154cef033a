/*
 * Callback that receives a network type and subtype when connectivity changes.
 */
package com.syrovan.trafficstat;

import android.content.Context;

public interface OnConnectionChangeListener {
	 public void onConnectionChange(Context context,String access,String access_subType);
}
