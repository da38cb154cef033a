/*
 * An immutable pair of a package name and a launcher class name, set in the constructor and only
 * read afterwards.
 */
package com.syrovan.setting;

/**
 * 分享目标应用：包名和启动类名
 */
public class AppInfo {
	private String appPkgName;
	private String appLauncherClassName;

	public AppInfo(String appPkgName, String appLauncherClassName) {
		this.appPkgName = appPkgName;
		this.appLauncherClassName = appLauncherClassName;
	}

	public String getAppPkgName() {
		return appPkgName;
	}

	public String getAppLauncherClassName() {
		return appLauncherClassName;
	}
}
