/*
 * Static helpers for the external storage root, recursive deletion, this app's version from
 * PackageManager, and conversion between formatted time text and epoch milliseconds.
 */
package com.syrovan.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppHelper {

	// 外部存储（SD卡）根目录
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 删除文件或目录（连同其中的内容）。Returns true when nothing is left at the path.
	 */
	public static boolean deletefile(String path) {
		File file = new File(path);
		// A path that never existed also gives true, since nothing is left there.
		deleteRecursively(file);
		return !file.exists();
	}

	private static void deleteRecursively(File file) {
		// listFiles returns null for a plain file or an unreadable directory, so the recursion
		// stops there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		// Children are removed first because File.delete fails on a directory that is not empty. A
		// failure is not checked here; deletefile reports it through its final exists check.
		file.delete();
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 when the package lookup failed.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Looks up this app's own package with no extra flags. A failed lookup is logged and
			// gives null, which the getters turn into "" or 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("see1000", "Package info not found: " + e);
			return null;
		}
	}

	/**
	 * 按 pattern 把时间文本转换为毫秒数；无法解析时为 0。
	 */
	public static long convertToDate(String text, String pattern) {
		try {
			// Parses in the default time zone, so the same text gives different milliseconds on
			// devices set to different zones.
			return new SimpleDateFormat(pattern).parse(text).getTime();
		} catch (ParseException e) {
			Log.e("see1000", "convertToDate: " + e);
			return 0;
		}
	}

	// 按 pattern 格式化毫秒数
	public static String convertTime2Date(long millis, String pattern) {
		// Formats in the default time zone, the same zone convertToDate parses in.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
