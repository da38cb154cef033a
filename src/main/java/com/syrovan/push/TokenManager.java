package com.syrovan.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.syrovan.app.YunApplication;
import com.syrovan.engine.HMEngine;

/**
 * Static helpers that keep push state in the private "user_info" preferences.
 */
public class TokenManager {
	public static final String TAG = "HMPushManager";

	/**
	 * Saves whether push is enabled.
	 */
	public static void setPushEnabled(boolean enable) {
		SharedPreferences sp = YunApplication.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_push_enable", enable);
		// commit writes synchronously; a failed write throws instead of leaving the stored flag
		// stale.
		if (!editor.commit()) {
			throw new RuntimeException("unable to save push status");
		}
	}

	/**
	 * Whether push is enabled in the saved settings
	 * @return
	 */
	public static boolean isPushEnabled() {
		// Push counts as enabled until a value has been saved.
		return YunApplication.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("is_push_enable", true);

	}

	/**
	 * Whether the user is logged in
	 * @return
	 */
	public static boolean isLogined() {

		// Logged in means "isAppExit" was stored as false; a missing key counts as logged out.
		return !YunApplication.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE)
				.getBoolean("isAppExit", true);

	}


	/**
	 * step1:
	 *    if the token is empty, read the token from file
	 * step2:
	 *    if the token is not empty, save the token to file
	 * step3:
	 *    if the token is still empty, nothing
	 * step4:
	 *    save pushSetting
	 */
	public static void saveToken(boolean enable) {
		// An empty id in memory is restored from preferences, and a present one is persisted, so
		// the id survives process restarts.
		if (TextUtils.isEmpty(HMEngine.getEngine().getData().mGetuiClientId)) {
			restoreTokenFromeFile();
		} else {
			saveToken2File();
		}

		// Still empty means no id was ever saved; registration is skipped.
		if (TextUtils.isEmpty(HMEngine.getEngine().getData().mGetuiClientId)) {
			Log.e(TAG, "save token error ,because token is empty");
			return;
		}

		// The cameras and the time window are the ones SelectCamera and SelectAlarmTime saved.
		SharedPreferences sp = YunApplication.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		PushSetting setting = PushSetting.getPushSetting();
		setting.setForAllDevice(sp.getBoolean("push_for_all", true) ? 1 : 0);
		setting.setSNs(sp.getString("push_device_detail", ""));


		// Push is enabled only when both the caller and the stored setting allow it.
		setting.setEnable(enable && TokenManager.isPushEnabled());
		setting.setStartTime(sp.getString("push_time_start", "00:00"));
		setting.setEndTime(sp.getString("push_time_end", "23:59"));
		setting.setToken(HMEngine.getEngine().getData().mGetuiClientId);
		HMEngine.getEngine().hm_saveToken();
	}


	/**
	 * save token to file
	 */
	public static void saveToken2File() {
		SharedPreferences sp = YunApplication.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("push_token", HMEngine.getEngine().getData().mGetuiClientId);
		editor.commit();
	}

	public static void restoreTokenFromeFile() {
		String token = YunApplication.mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE)
				.getString("push_token", "");
		HMEngine.getEngine().getData().mGetuiClientId = token;
	}

}
