/*
 * Checks whether a service with a given class name is in ActivityManager's list of running
 * services.
 */
package com.syrovan.upgrade;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PhoneInfo {

	/**
	 * 判断服务是否正在运行
	 * 
	 * @param context
	 * @param className 服务的完整类名
	 * @return 正在运行返回true
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			// Compares the full class name exactly; entries whose service component is null are
			// skipped.
			if (info.service != null && info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
