/*
 * Stand-in for the Getui push SDK's PushManager: the push service of the app.
 *
 * The app receives the service's news as broadcasts with the action
 * "com.igexin.sdk.action.<package name>" (the filter of com.syrovan.push.GetuiReceiver in the
 * manifest) and the int extra "action":
 *   10002 GET_CLIENTID, String extra "clientid": sent on each initialize, and when turnOnPush
 *         has to start the service; the client id is made once per install and kept;
 *   10001 GET_MSG_DATA, byte[] extra "payload": a push addressed to this client id, while the
 *         service runs and push is on.
 * turnOffPush turns the pushes off, stopService stops the service; isPushTurnedOn tells whether
 * pushes arrive. Like the SDK's service, which runs in a process of its own, the state (client id,
 * service running, push on) lives in the SharedPreferences "igexin_push" and outlasts the app's
 * process.
 *
 * The push platform hands a push to this install with deliver(Context, clientId, payload).
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {
	private static final String TAG = "PushManager";
	private static final String PREFS = "igexin_push";
	private static final String KEY_CLIENT_ID = "clientid";
	private static final String KEY_SERVICE_ON = "service_on";
	private static final String KEY_PUSH_ON = "push_on";

	private static final int GET_MSG_DATA = 10001;
	private static final int GET_CLIENTID = 10002;

	private static PushManager mInstance = null;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (mInstance == null) {
			mInstance = new PushManager();
		}
		return mInstance;
	}

	/** Starts the push service if it is not running; the service hands the app its client id. */
	public void initialize(Context context) {
		startService(context);
		sendClientId(context);
	}

	/** Turns pushes on, starting the service if it is not running. */
	public void turnOnPush(Context context) {
		prefs(context).edit().putBoolean(KEY_PUSH_ON, true).commit();
		if (startService(context)) {
			sendClientId(context);
		}
	}

	/** Turns pushes off; the service keeps running. */
	public void turnOffPush(Context context) {
		prefs(context).edit().putBoolean(KEY_PUSH_ON, false).commit();
	}

	/** Stops the push service; no push arrives until it is started again. */
	public void stopService(Context context) {
		prefs(context).edit().putBoolean(KEY_SERVICE_ON, false).commit();
	}

	public boolean isPushTurnedOn(Context context) {
		SharedPreferences prefs = prefs(context);
		return prefs.getBoolean(KEY_SERVICE_ON, false) && prefs.getBoolean(KEY_PUSH_ON, true);
	}

	/**
	 * A push from the platform to the install with that client id. It reaches the app (broadcast
	 * 10001 with the payload) only while the service runs, push is on and the id is this install's.
	 * Returns whether it was handed over.
	 */
	public static boolean deliver(Context context, String clientId, byte[] payload) {
		if (clientId == null || payload == null) {
			return false;
		}
		SharedPreferences prefs = prefs(context);
		if (!clientId.equals(prefs.getString(KEY_CLIENT_ID, null))
				|| !getInstance().isPushTurnedOn(context)) {
			return false;
		}
		Intent intent = broadcast(context);
		intent.putExtra("action", GET_MSG_DATA);
		intent.putExtra("payload", payload);
		context.getApplicationContext().sendBroadcast(intent);
		Log.d(TAG, "push delivered to " + clientId + ", " + payload.length + " bytes");
		return true;
	}

	/** Returns whether the service was started now (false: it was running). */
	private boolean startService(Context context) {
		SharedPreferences prefs = prefs(context);
		if (prefs.getBoolean(KEY_SERVICE_ON, false)) {
			return false;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (prefs.getString(KEY_CLIENT_ID, null) == null) {
			editor.putString(KEY_CLIENT_ID, UUID.randomUUID().toString().replace("-", ""));
		}
		editor.putBoolean(KEY_SERVICE_ON, true).commit();
		Log.d(TAG, "push service started");
		return true;
	}

	private void sendClientId(Context context) {
		String clientId = prefs(context).getString(KEY_CLIENT_ID, null);
		Intent intent = broadcast(context);
		intent.putExtra("action", GET_CLIENTID);
		intent.putExtra("clientid", clientId);
		context.getApplicationContext().sendBroadcast(intent);
		Log.d(TAG, "client id " + clientId);
	}

	private static Intent broadcast(Context context) {
		String pkg = context.getApplicationContext().getPackageName();
		Intent intent = new Intent("com.igexin.sdk.action." + pkg);
		intent.setPackage(pkg);
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
