/*
 * Stand-in for the Baidu Mobile Statistics SDK's StatService: page statistics. It records the
 * pages shown and nothing more: onResume notes which page came to the front and when, onPause
 * writes one record for it (page class, time shown, duration) to the log and counts the showings
 * of each page in the SharedPreferences "mobstat" (key = page class name).
 */
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";
	private static final String PREFS = "mobstat";

	private static String mPage = null;
	private static long mStartWall = 0;
	private static long mStartElapsed = 0;

	public static synchronized void onResume(Context context) {
		mPage = context.getClass().getName();
		mStartWall = System.currentTimeMillis();
		mStartElapsed = SystemClock.elapsedRealtime();
	}

	public static synchronized void onPause(Context context) {
		String page = context.getClass().getName();
		if (!page.equals(mPage)) {
			// a pause without its resume records nothing
			return;
		}
		long duration = SystemClock.elapsedRealtime() - mStartElapsed;
		mPage = null;
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int count = prefs.getInt(page, 0) + 1;
		prefs.edit().putInt(page, count).apply();
		Log.i(TAG, "page " + page + " shown at " + mStartWall + " for " + duration + " ms (" + count + " times)");
	}
}
