/*
 * Runs the startup screen: onCreate reads the version code and calls hm_init, then the handlers
 * set in onMessageHandled drive the flow. MSG_INIT_FAIL ends the process. MSG_INIT schedules
 * MSG_SHOW_LAUNCH_PIC one second later, which loads saved settings and credentials into the engine
 * and leaves through goToLoginActivity. ADAdapter and onTouch add a page list in which a left
 * swipe on the last page also leads to login.
 */
package com.syrovan.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

import java.util.List;

public class LauchActivity extends HMActivity implements View.OnTouchListener {
	/**
	 * The smallest leftward drag, in pixels from the touch-down point, that counts as a swipe past
	 * the last page.
	 */
	private static final int MAX_X_COORDINATE = 60;
	private List<View> mADList = null;
	private int mLastX = 0;
	private int mCurrentIndex = 0;
	/**
	 * Stays 0 if the package lookup fails.
	 */
	private int mVersionCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lauch);
		// 获取版本号
		getVersionCode();

		HMEngine.getEngine().hm_init();
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onMessageHandled() {
		mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				// 退出程序
				case HMMsgDefines.MSG_INIT_FAIL:
					finish();
					// finish alone closes only this screen; System.exit(0) ends the whole process.
					System.exit(0);
					break;

				case HMMsgDefines.MSG_INIT:
					// 数据刷新完成, 1 秒后进入登录页
					mHandlers.mUIHandler.sendEmptyMessageDelayed(HMMsgDefines.MSG_SHOW_LAUNCH_PIC,
									1000);
					break;

				}
			}
		};

		mHandlers.mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case HMMsgDefines.MSG_SHOW_LAUNCH_PIC:
					boolean isExit;
					// 获取序列化存储区文件中 的 用户上次退出的状态
					SharedPreferences set = getSharedPreferences("user_info",Context.MODE_PRIVATE);
					// The default is true when the key is absent, so a first run never logs in
					// automatically.
					isExit = set.getBoolean("isAppExit", true);
					// A saved platform_address replaces ASSETS_FILE_NAME before getAssetsInfo
					// reads the configuration; if none is saved, the current value stays.
					HMMsgDefines.ASSETS_FILE_NAME = set.getString(
							"platform_address",
							HMMsgDefines.ASSETS_FILE_NAME);
					// 读取资源文件中的配置
					HMTool.getAssetsInfo(LauchActivity.this);

					// 获取用户名密码
					HMEngine.getEngine().getData().mLoginServerInfo.user = set.getString("user1", null);
					HMEngine.getEngine().getData().mLoginServerInfo.password = set.getString("pwd1", null);
					HMEngine.getEngine().getData().mLoginServerInfo.model = set.getString("model", null);
					HMEngine.getEngine().getData().mLoginServerInfo.version = set.getString("version_release", null);
					
					// 没有保存的用户名时不自动登录
					if(HMEngine.getEngine().getData().mLoginServerInfo.user == null || HMEngine.getEngine().getData().mLoginServerInfo.user.equals("")){
						goToLoginActivity(false);
						break;
					}
					
					// 退出时
					if (isExit) {
						goToLoginActivity(false);
					}
					// 程序正常退出
					else {
						goToLoginActivity(true);
					}
					break;
				}
			}

		};
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Marks the first run as over and stores the version code, then opens LoginActivity with the
	 * autologin flag; finish removes this screen from the back stack.
	 */
	private void goToLoginActivity(boolean autologin) {
		SharedPreferences preferences = getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// 存入数据
		editor.putBoolean("isFirstIn", false);
		editor.putInt("versionCode", mVersionCode);
		// 提交修改
		editor.commit();

		Intent intent = new Intent();
		intent.setClass(LauchActivity.this, LoginActivity.class);
		intent.putExtra("autologin", autologin);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取当前客户端版本信息
	 */
	private void getVersionCode() {
		try {
			mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;// 版本号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each page's object is its view itself, which is why isViewFromObject compares by identity.
	 */
	public class ADAdapter extends PagerAdapter {
		private List<View> mList = null;

		public ADAdapter(List<View> list, Context context) {
			mList = list;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mList.get(position));
		}

		@Override
		public int getCount() {
			return (mList != null) ? mList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Adds the view at child index 0 of the pager and returns that same view as the page key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mList.get(position), 0);
			return mList.get(position);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = (int) event.getX();
			break;

		// E.g. a touch-down at x=300 and a move to x=230 give 70 > 60, which triggers login only
		// while mCurrentIndex is the last page.
		case MotionEvent.ACTION_MOVE:
			// 最后一个页面, 快速左滑之后进入登录页
			if (mLastX - event.getX() > MAX_X_COORDINATE
					&& mCurrentIndex == mADList.size() - 1)
				goToLoginActivity(false);
			break;
		}

		// Returning false leaves the event unconsumed, so the view still gets it.
		return false;
	}
}
