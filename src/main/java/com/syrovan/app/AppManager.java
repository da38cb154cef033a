/*
 * Keeps one process-wide stack of open activities so the app can close every screen on exit.
 * addActivity drops entries that are already finishing before it pushes the new one. AppExit
 * finishes everything on the stack, then the context if it is an unfinished activity, and then
 * kills its own process.
 */
package com.syrovan.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 应用中打开的Activity管理，用于退出应用时关闭所有界面
 */
public class AppManager {
	private static Stack<Activity> mActivityStack;
	private static AppManager mInstance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManager() {
		if (mInstance == null) {
			mInstance = new AppManager();
		}
		return mInstance;
	}

	/**
	 * 添加Activity到堆栈；已经结束的Activity顺便移除（HMActivity.onDestroy不会移除自己）
	 */
	public synchronized void addActivity(Activity activity) {
		if (mActivityStack == null) {
			mActivityStack = new Stack<Activity>();
		}
		// Walks backwards so that removing an index does not shift entries that have not been
		// checked yet.
		for (int i = mActivityStack.size() - 1; i >= 0; i--) {
			if (mActivityStack.get(i).isFinishing()) {
				mActivityStack.remove(i);
			}
		}
		mActivityStack.add(activity);
	}

	/**
	 * 结束所有Activity
	 */
	private synchronized void finishAllActivity() {
		if (mActivityStack == null) {
			return;
		}
		for (Activity activity : mActivityStack) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		// The stack is emptied even though the process is killed right after, so a stale reference
		// is never finished twice.
		mActivityStack.clear();
	}

	/**
	 * 退出应用程序
	 */
	public static void AppExit(Context context) {
		try {
			getAppManager().finishAllActivity();
			if (context instanceof Activity && !((Activity) context).isFinishing()) {
				((Activity) context).finish();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
