/*
 * Holds one lazily created, shared set of push preferences, which TokenManager fills, and turns
 * them into an HMDefines.DeviceToken. getToken merges these fields with the server address, port
 * and user name from the engine data and with the current sound name. It also rebuilds the key
 * from the user, token, enable flag, all-devices flag and timestamp on every call, so the key
 * matches the values sent with it.
 */
package com.syrovan.push;

import android.util.Log;

import com.syrovan.api.HMDefines;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMTool;
import com.syrovan.setting.PushSoundManager;

public class PushSetting {
	private static final String PUSH_TIME_STAMP = "201211261423";
	private static PushSetting mPushSetting = null;

	/**
	 * 1 means all devices; getToken and setKey turn any other value into 0.
	 */
	private int mForAllDevice = 1;
	private boolean mEnable = true;
	private String mStartTime = "00:00";
	private String mEndTime = "23:59";
	private String mKey = "";
	private String mSn = "";
	private String mToken = "";

	private PushSetting() {
	}

	public static PushSetting getPushSetting() {
		if (mPushSetting == null) {

			mPushSetting = new PushSetting();

		}

		return mPushSetting;
	}

	public void setForAllDevice(int forAllDevice) {
		mForAllDevice = forAllDevice;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public void setEnable(boolean enable) {
		mEnable = enable;
	}

	public void setStartTime(String startTime) {
		mStartTime = startTime;
	}

	public void setEndTime(String endTime) {
		mEndTime = endTime;
	}

	public void setSNs(String sn) {
		mSn = sn;
	}

	public HMDefines.DeviceToken getToken() {
		HMDefines.DeviceToken token = new HMDefines.DeviceToken();
		token.serverAddr = HMEngine.getEngine().getData().mPushWebServiceAddr;

		token.serverPort = HMEngine.getEngine().getData().mPushWebServicePort;

		token.userName = HMEngine.getEngine().getData().mLoginServerInfo.user;
		token.deviceType = 6;
		token.deviceToken = mToken;
		token.forAll = (mForAllDevice == 1 ? 1 : 0);
		token.status = (mEnable == true ? 1 : 0);
		token.timestamp = PUSH_TIME_STAMP;
		token.startTime = mStartTime;
		token.endTime = mEndTime;
		token.sn = mSn;
		token.sound = PushSoundManager.getInstance().getCurrentSoundName();
		// Must run after deviceToken is set and before key is copied, because the key is built
		// from that token.
		setKey(token.deviceToken);
		token.key = mKey;

		Log.e("see1000_push", token.serverAddr + "-" + token.serverPort + "-" + "userName:【" + token.userName + "】"
				+ "-" + "deviceType:【" + token.deviceType + "】" + "-" + "SN:【" + token.sn + "】" + "-" + "KEY:【"
				+ "***" + "】" + "-" + "DeviceToken:【" + "***" + "】" + "-" + "forAll:【" + token.forAll
				+ "】" + "-" + "Status:【" + token.status + "】" + "-" + "timestamp:【" + token.timestamp + "】" + "-"
				+ "StartTime:【" + token.startTime + "】" + "-" + "EndTime:【" + token.endTime + "】" + "-" + "Sound:【"
				+ token.sound + "】");

		return token;
	}

	private void setKey(String token) {
		// For example, user u with token t, push enabled and all devices gives u + t + "1" + "1" +
		// the timestamp + a fixed suffix, which is then passed to HMTool.MD5Encode.
		String key = HMEngine.getEngine().getData().mLoginServerInfo.user + token + (mEnable ? 1 : 0)
				+ (mForAllDevice == 1 ? 1 : 0) + PUSH_TIME_STAMP + "PUSH_KEY_SALT";

		mKey = HMTool.MD5Encode(key.getBytes());
	}

}
