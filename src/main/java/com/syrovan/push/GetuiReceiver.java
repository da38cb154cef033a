/*
 * Handles broadcasts by their integer "action" extra. A payload is stored as an unread push row,
 * the unread counter is raised and broadcast, and one notification with sound, lights, screen
 * wake-up and vibration replaces the previous one. A client-id broadcast stores the id in the
 * engine data and passes it on to TokenManager.saveToken(true), which persists it and pushes the
 * saved push settings to the engine. The system services kept in fields are fetched in
 * showNotification, and clearNotification and vibrator depend on them being set there first.
 */
package com.syrovan.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.home.MainActivity;
import com.syrovan.setting.PushMessageActivity;
import com.syrovan.setting.PushSoundManager;
import com.witeyes.client.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetuiReceiver extends BroadcastReceiver {

	/**
	 * Every push is posted under this single id, so a new push replaces the previous notification
	 * instead of stacking.
	 */
	public static final int ID_NOFICATION = 100;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Milliseconds the screen wake lock is held before it releases itself.
	 */
	private static final int TIME_WAKELOCK = 5000;
	private NotificationManager mNotificationManager = null;
	private Vibrator mVibrator = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001:
			// Push message payload
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The row is stored and the counter raised before the notification is built from
				// the returned values.
				showNotification(savePush(new String(payload)));
			}
			break;
		case 10002:
			// Get client id
			String cid = bundle.getString("clientid");
			HMEngine.getEngine().getData().mGetuiClientId = cid;
			// Passing true requests push, and it takes effect only if the saved is_push_enable
			// setting also allows it.
			TokenManager.saveToken(true);
			break;
		default:
			break;
		}
	}


	/**
	 * Stores the push as an unread row of PushProvider (HistoryActivity lists them) and counts it in
	 * HMData.mPushNotRead, announced with PUSH_BROADCAST_MSG_NOT_READ. A JSON payload gives message,
	 * time, sn, channel, type, user and id; any other text is the message itself.
	 */
	private ContentValues savePush(String data) {
		// Text that is not JSON yields an empty object, so every opt call falls back: sn, type and
		// id become empty strings, channel becomes 0, user becomes the remembered "user1" account,
		// time becomes the current local time and message becomes the raw text.
		JSONObject json;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			json = new JSONObject();
		}
		ContentValues push = new ContentValues();
		push.put(HMMsgDefines.DB_COLUMN_SN, json.optString("sn"));
		push.put(HMMsgDefines.DB_COLUMN_USER, json.optString("user", YunApplication.mContext
				.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user1", "")));
		push.put(HMMsgDefines.DB_COLUMN_IS_READ, 0);
		push.put(HMMsgDefines.DB_COLUMN_TIME, json.optString("time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
		push.put(HMMsgDefines.DB_COLUMN_TYPE, json.optString("type"));
		push.put(HMMsgDefines.DB_COLUMN_CHANNEL, json.optInt("channel"));
		push.put(HMMsgDefines.DB_COLUMN_MESSAGE, json.optString("message", data));
		push.put(HMMsgDefines.DB_COLUMN_RESERVE, json.optString("id"));
		YunApplication.mContext.getContentResolver().insert(PushProvider.PUSH_CONTENT_URI, push);

		// The counter is raised before the broadcast so listeners get the new total, for example 3
		// unread becomes 4 and 4 is sent.
		HMEngine.getEngine().getData().mPushNotRead++;
		YunApplication.mContext.sendBroadcast(new Intent(HMMsgDefines.PUSH_BROADCAST_MSG_NOT_READ)
				.putExtra(HMMsgDefines.PUSH_MSG_NOT_READ, HMEngine.getEngine().getData().mPushNotRead));
		return push;
	}

	@SuppressLint("Wakelock")
	private void showNotification(ContentValues push) {
		String data = push.getAsString(HMMsgDefines.DB_COLUMN_MESSAGE);
		mNotificationManager = (NotificationManager) YunApplication.mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mVibrator = (Vibrator) YunApplication.mContext.getSystemService(Context.VIBRATOR_SERVICE);

		mPowerManager = (PowerManager) YunApplication.mContext.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns a dimmed screen on for the push instead of only keeping an
		// already lit screen on.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"Acmecam Show Push Tag");

		// For 5 seconds
		mWakeLock.acquire(TIME_WAKELOCK);

		// Reloads the chosen sound setting so the resource id read below is current.
		PushSoundManager.getInstance().updateSetting();
		// Depends on mNotificationManager having been fetched above.
		this.clearNotification();

		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(YunApplication.mContext)
				.setWhen(System.currentTimeMillis()).setTicker("").setLights(Color.BLUE, 5000, 0)
				.setSmallIcon(R.drawable.push)
				.setDefaults(Notification.DEFAULT_LIGHTS);

		String notifi_sound = PreferenceManager.getDefaultSharedPreferences(YunApplication.mContext)
				.getString("notification_sounds", null);
		// The sound chosen in PushSoundSettingActivity plays; its entry 0 is the system sound, where
		// a stored "notification_sounds" URI overrides the default sound.
		if (PushSoundManager.getInstance().getCurrentSoundResourceId() != 0) {
			notifi_sound = "android.resource://" + YunApplication.mContext.getPackageName() + "/"
					+ PushSoundManager.getInstance().getCurrentSoundResourceId();
		}
		if (notifi_sound != null) {

			builder.setSound(Uri.parse(notifi_sound));
		} else {
			// With no URI at all, the builder uses the system default sound.
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		CharSequence contentTitle = YunApplication.mContext.getString(R.string.app_name);
		builder.setTicker(data);
		CharSequence contentText = data;
		Intent targetIntent = new Intent();
		// A running app opens MainActivity on its message tab; otherwise PushMessageActivity shows this
		// push and logs in with the remembered account to open its video.
		if (HMEngine.getEngine().getData().mIsAppRunning) {
			// If current app is running on the background process
			HMEngine.getEngine().getData().mIsPushMsg = true;
			targetIntent.setClass(YunApplication.mContext, MainActivity.class);
		} else {
			// App is killed
			targetIntent.setClass(YunApplication.mContext, PushMessageActivity.class);
			targetIntent.putExtra("push", data);
			targetIntent.putExtra("sn", push.getAsString(HMMsgDefines.DB_COLUMN_SN));
			// The channel is stored as an int and sent as its string form, so 2 becomes "2".
			targetIntent.putExtra("channel", push.getAsString(HMMsgDefines.DB_COLUMN_CHANNEL));
		}

		// The activity is launched from outside any activity, so it must start in a new task.
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT: the pending intent carries the extras of the newest push.
		PendingIntent contentItent = PendingIntent.getActivity(YunApplication.mContext, 0, targetIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setContentIntent(contentItent);
		
		// From API 26 on, a notification is shown through a channel, so the sound and light color
		// are also set on the channel, whose settings take effect in place of the builder's.
		if (Build.VERSION.SDK_INT >= 26) {
			String channelId = "acmecam_push_channel";
			NotificationChannel channel = new NotificationChannel(channelId, contentTitle, NotificationManager.IMPORTANCE_DEFAULT);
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

		// AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotificationManager.notify(ID_NOFICATION, notification);

		// Vibration
		this.vibrator();
	}

	private void clearNotification() {
		mNotificationManager.cancel(ID_NOFICATION);
	}

	/**
	 * Pattern entries alternate wait and vibrate times in ms: with the screen off it waits 1 s,
	 * with it on it starts at once, and both then vibrate 300, pause 300 and vibrate 300; -1 plays
	 * the pattern once.
	 */
	private void vibrator() {
		if (!mPowerManager.isScreenOn()) {
			mVibrator.vibrate(new long[] { 1000, 300, 300, 300 }, -1);
		} else {
			mVibrator.vibrate(new long[] { 0, 300, 300, 300 }, -1);
		}
	}
}
