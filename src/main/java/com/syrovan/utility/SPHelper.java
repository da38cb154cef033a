/*
 * Static wrappers over the default SharedPreferences. Each call fetches them again through
 * YunApplication.mContext, which must be set before the first call.
 */
package com.syrovan.utility;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrovan.app.YunApplication;

/**
 * 应用的默认 SharedPreferences（通过 YunApplication.mContext），读写用同一份存储。
 */
public class SPHelper {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(YunApplication.mContext);
	}

	public static boolean getBooleanValue(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static void putBooleanValue(String key, boolean value) {
		// commit writes synchronously, so the value is stored before the call returns; its success
		// flag is not passed back to the caller.
		getPreferences().edit().putBoolean(key, value).commit();
	}

	// 没有保存时为 0
	public static int getIntValue(String key) {
		return getPreferences().getInt(key, 0);
	}

	public static void putIntValue(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static String getStringValue2(String key, String defValue) {
		// defValue is returned only when the key is absent.
		return getPreferences().getString(key, defValue);
	}

	public static void putStringValue(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}
}
