/*
 * Reads the pending upgrade from the engine's data and answers questions about the downloadable
 * package: its version, release notes, file name and size, and whether a complete copy is already
 * stored. serverUrl is static, so every instance shares the latest download path read by
 * isNewVersion or getFileSize.
 */
package com.syrovan.upgrade;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.syrovan.engine.HMEngine;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeUtils {
	private static String TAG = "UpgradeUtils";
	/**
	 * Folder under external storage that holds both the .tmp part and the finished package.
	 */
	public static String PATH_APK = "see1000//apk//";
	private static String serverUrl = "";
	private String newVersion, newApkName, releaseNote;
	public long fileSize = 0;

	public UpgradeUtils(Context context) {
		// Fills the version, path, file name and notes from the engine right away, so the getters
		// work without a further call.
		isNewVersion();
	}

	/**
	 * 获取APK名称
	 * 
	 * @return
	 */
	public String getApkName() {
		return newApkName;
	}

	/**
	 * 获取更新说明
	 * 
	 * @return
	 */
	public String getReleaseNote() {
		return releaseNote;
	}
	
	/**
	 * 获取服务器URL地址
	 * 
	 * @return
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	public String getNewVersion() {
		return newVersion;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return
	 */
	public long getFileSize() {
		long length = 0;
		// Rereads the download path on each call; an empty path returns 0 and leaves fileSize
		// unchanged.
		serverUrl = HMEngine.getEngine().getData().mApkUpgradeInfo.downloadpath;

		if (serverUrl.equals("")) {
			System.out.println("get file path failed!");
		} else {
			try {

				HttpURLConnection urlcon = (HttpURLConnection) new URL(serverUrl)
						.openConnection();
				// Content-Length is -1 when the server sends none; that, any length at or below 0,
				// and any status of 400 or more all become 0. An IOException keeps the previous
				// fileSize, which is then returned.
				fileSize = urlcon.getContentLength();

				if (urlcon.getResponseCode() >= 400) {
					System.err.println("服务器响应错误");
					fileSize = 0;
				}
				if (fileSize <= 0) {
					System.err.println("无法获知文件大小");
					fileSize = 0;
				}
				// Only the headers are needed; the connection and its socket are let go.
				urlcon.disconnect();

				Log.d(TAG, fileSize / 1024 + "K");

			} catch (IOException e) {
				e.printStackTrace();
			}
			length = fileSize;
		}

		return length;
	}

	/**
	 * 获取最新的版本号
	 * 
	 * @return
	 */
	public String isNewVersion() {

		newVersion = HMEngine.getEngine().getData().mApkUpgradeInfo.packageVersion;
		serverUrl = HMEngine.getEngine().getData().mApkUpgradeInfo.downloadpath;
		newApkName = getApkNameFromUrl(serverUrl);
		releaseNote = HMEngine.getEngine().getData().mApkUpgradeInfo.releaseNotes;
		return newVersion;
	}

	/**
	 * 根据url字符串获取APK名称
	 */
	public String getApkNameFromUrl(String url) {
		// Keeps the last segment after a slash, e.g. a path ending in /files/app.apk gives
		// app.apk.
		String[] array = url.split("/");
		return array[array.length - 1];
	}

	public static boolean isFileApkExists(long length, String url) {
		boolean result = false;
		String[] wordsArray = url.split("/");
		String apkDir = Environment.getExternalStorageDirectory() + "/"
				+ PATH_APK;
		Log.d(TAG, "apkdir = " + apkDir);
		File apkDirFile = new File(apkDir);
		File theApk = new File(apkDir + "/" + wordsArray[wordsArray.length - 1]);
		File theTempApk = new File(apkDir + "/" + wordsArray[wordsArray.length - 1] + ".tmp");
		// True only when the folder exists and the package has exactly the expected length; a
		// package of another length is deleted, a .tmp part alone counts as absent so it can be
		// resumed, and a missing folder is created.
		if (apkDirFile.exists()){
			if (theApk.exists()) {
				Log.d(TAG, "theApk.length = " + theApk.length());
				if (theApk.length() == length) {
					result = true;
				} else {
					result = false;
					theApk.delete();
				}
			} else if (theTempApk.exists()) {
				result = false;
			} else {
				result = false;
			}
		} else{
			apkDirFile.mkdirs();
		}
		return result;
	}
}
