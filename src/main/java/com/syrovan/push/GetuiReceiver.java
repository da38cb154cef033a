package com.syrovan.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.syrovan.app.YunApplication;
import com.syrovan.client.LauchActivity;
import com.syrovan.engine.HMEngine;
import com.syrovan.home.MainActivity;
import com.syrovan.setting.PushSoundManager;
import com.witeyes.client.R;

/**
 * Handles push broadcasts, dispatching on the int extra "action".
 */
public class GetuiReceiver extends BroadcastReceiver {

	private static final int ID_NOFICATION = 100;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	private static final int TIME_WAKELOCK = 5000;
	private NotificationManager mNotificationManager = null;
	private Vibrator mVibrator = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A missing "action" extra reads as 0 and falls through to the default branch.
		switch (bundle.getInt("action")) {
		case 10001:
			// Push message payload
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The payload bytes are decoded with the platform default charset.
				String data = new String(payload);
				showNotification(data);
			}
			break;
		case 10002:
			// Get client id
			String cid = bundle.getString("clientid");
			// The id must be stored before saveToken runs, because saveToken reads it from the
			// engine data.
			HMEngine.getEngine().getData().mGeTulClientlId = cid;
			TokenManager.saveToken(true);
			break;
		default:
			break;
		}
	}


	@SuppressLint("Wakelock")
	private void showNotification(String data) {
		mNotificationManager = (NotificationManager) YunApplication.mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mVibrator = (Vibrator) YunApplication.mContext.getSystemService(Context.VIBRATOR_SERVICE);

		mPowerManager = (PowerManager) YunApplication.mContext.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed acquire releases the lock after
		// TIME_WAKELOCK (5000 ms), so no explicit release follows.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"Acmecam Show Push Tag");

		// For 5 seconds
		mWakeLock.acquire(TIME_WAKELOCK);

		PushSoundManager.getInstance().updateSetting();
		// Only one push notification is kept, under ID_NOFICATION; the previous one is cancelled
		// first.
		this.clearNotification();

		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(YunApplication.mContext)
				.setWhen(System.currentTimeMillis()).setTicker("").setLights(Color.BLUE, 5000, 0)
				.setSmallIcon(R.drawable.push)
				.setDefaults(Notification.DEFAULT_LIGHTS);

		String notifi_sound = PreferenceManager.getDefaultSharedPreferences(YunApplication.mContext)
				.getString("notification_sounds", null);
		// A stored "notification_sounds" URI overrides the default sound.
		if (notifi_sound != null) {

			builder.setSound(Uri.parse(notifi_sound));
		} else {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		CharSequence contentTitle = YunApplication.mContext.getString(R.string.app_name);
		builder.setTicker(data);
		CharSequence contentText = data;
		HMEngine.getEngine().getData().mIsPushMsg = true;
		Intent targetIntent = new Intent();
		// A running app opens MainActivity; otherwise the launch screen starts the app.
		if (HMEngine.getEngine().getData().mIsAppRunning) {
			// If current app is running on the background process
			targetIntent.setClass(YunApplication.mContext, MainActivity.class);
		} else {
			// App is killed
			targetIntent.setClass(YunApplication.mContext, LauchActivity.class);
		}

		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentItent = PendingIntent.getActivity(YunApplication.mContext, 0, targetIntent, 0);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(contentItent);
		
		// From API 26 on, sound and lights come from the channel rather than the builder. Once a
		// channel id exists, later calls cannot change its sound, so the first sound chosen stays.
		if (Build.VERSION.SDK_INT >= 26) {
			String channelId = "acmecam_push_channel";
			NotificationChannel channel = new NotificationChannel(channelId, data, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLightColor(Color.BLUE);
			channel.enableLights(true);
			if (notifi_sound != null) {
				channel.setSound(Uri.parse(notifi_sound), null);
			} else {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			mNotificationManager.createNotificationChannel(channel);
			builder.setChannelId(channelId);
		}

		Notification notification = builder.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotificationManager.notify(ID_NOFICATION, notification);

		// Vibration
		this.vibrator();
	}

	private void clearNotification() {
		mNotificationManager.cancel(ID_NOFICATION);
	}

	private void vibrator() {
		if (!mPowerManager.isScreenOn()) {
			// Timings in ms: delay, vibrate 300, pause 300, vibrate 300, with -1 meaning no
			// repeat. With the screen off the first pulse waits 1000 ms.
			mVibrator.vibrate(new long[] { 1000, 300, 300, 300 }, -1);
		} else {
			mVibrator.vibrate(new long[] { 0, 300, 300, 300 }, -1);
		}
	}
}
