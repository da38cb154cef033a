/*
 * Checks the upgrade record held by the engine against the installed version, offers the newer
 * package in a dialog, and fetches it into external storage with resume and automatic retry.
 * onCreate prepares an UpgradeUtils and queues a size lookup; onStartCommand queues a version
 * check whose result returns to the main-thread handler, which compares versions and may pop the
 * dialog. Accepting the dialog starts a download thread through the binder, and progress,
 * completion and failure come back as messages. The volatile cancelled flag and the static
 * isExistDownloadThread flag are shared by the download, the retry loop and both handlers, and
 * decide whether a retry thread is added or ends.
 */
package com.syrovan.upgrade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMTool;
import com.syrovan.setting.SettingActivity;
import com.syrovan.trafficstat.ThreadManager;
import com.witeyes.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	/**
	 * Codes read by handler; SERVER_FAIL and FILE_FAIL below reuse the values 0 and 1 but are sent
	 * only to handMessage, so the two sets are never read by the same handler.
	 */
	private final int DOWNLOAD_UPDATE = 0;
	private static final int NOTIFY_DOW_ID = 0;
	private static final int NOTIFY_OK_ID = 1;
	private NotificationManager mNotificationManager;
	private Notification mNotification;

	private File downFile;
	private int progress;
	/**
	 * Stop signal for the read loop and exit signal for the retry loop: set true by cancel,
	 * onDestroy, a finished download and the completion notification, and set false by the
	 * binder's start and by any failed attempt, which keeps ContinueDownThread retrying.
	 */
	private volatile boolean cancelled;
	/** Set when the service is destroyed; the retry thread then ends. */
	private volatile boolean destroyed;
	private final int DOWNLOAD_FINISH = 1;
	private final int DOWNLOAD_CANCEL = 2;
	private final int CHECK_VERSION = 3;
	private final int GETFILE_SIZE = 4;
	private final int SERVER_FAIL = 0;
	private final int FILE_FAIL = 1;
	/**
	 * When true, progress updates and the completion notification are not posted; the dialog's
	 * upgrade button sets it back to false.
	 */
	public static boolean is_Exit = false;
	private final Context mContext = this;

	private final DownloadBinder binder = new DownloadBinder();
	private UpgradeUtils utils;
	private long fileSize;

	public static AlertDialog dlg;
	public static Activity act;
	/**
	 * Busy flag for a download attempt; it guards against starting a second download thread and
	 * against queuing a second retry loop.
	 */
	private static boolean isExistDownloadThread = false;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_UPDATE:
				// Reuses the notification built by createNotification(NOTIFY_DOW_ID), so that call
				// must come before any progress message; the bar runs from 0 to 100 with arg1 as
				// the percent.
				RemoteViews contentView = mNotification.contentView;
				contentView.setTextViewText(R.id.down_percent, msg.arg1 + "%");
				contentView.setProgressBar(R.id.pb, 100, msg.arg1,
						false);
				if (!is_Exit)
					mNotificationManager.notify(NOTIFY_DOW_ID, mNotification);
				break;

			case DOWNLOAD_FINISH:
				/*
				 * 下载完毕后变换通知形式
				 */
				mNotificationManager.cancel(NOTIFY_DOW_ID);
				if (!is_Exit)
					createNotification(NOTIFY_OK_ID);
				// Launches the viewer for the finished file right away, besides the tap target
				// that the completion notification carries.
				openFile(downFile);
				break;

			case DOWNLOAD_CANCEL:
				/**
				 * 下载失败，如果下载任务没有在执行，就添加续传下载任务
				 */
				if (!isDownloadingByThread()) {
					Log.d(TAG, "add continue thread. "
							+ Thread.currentThread().getId());
					ThreadManager.instance().add(new ContinueDownThread());
				}
				break;

			case CHECK_VERSION:
				boolean isFromMain = true;
				Bundle bdl = msg.getData();
				String result = bdl.getString("newresult");
				String url = bdl.getString("url");
				String releasenotes = bdl.getString("releasenotes");
				isFromMain = bdl.getBoolean("isMain");
				Log.d(TAG, "Is from main: " + isFromMain);
				String versiontext = getVersion();
				int[] serverVer = null;
				int[] myVer = null;

				try {
					// The server version must look like "v1.2.10": the leading v is dropped and
					// the first three dot parts become ints, giving {1,2,10}; fewer than three
					// parts leave serverVer null.
					if (result != null && result.startsWith("v")) {
						String[] ver = result.substring(1).split("\\.");
						if (ver.length >= 3) {
							serverVer = new int[3];
							for (int i = 0; i < 3; i++) {
								serverVer[i] = Integer.valueOf(ver[i]);
							}
						}
					}

					// The installed versionName needs at least three numeric parts; "1.2" or the
					// fallback text from getVersion throws while indexing or parsing, and the
					// catch then nulls both arrays so no upgrade is offered.
					if (versiontext != null) {
						String[] ver = versiontext.split("\\.");
						myVer = new int[3];
						for (int i = 0; i < 3; i++) {
							myVer[i] = Integer.valueOf(ver[i]);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					serverVer = null;
					myVer = null;
				}

				if (needUpgrade(serverVer, myVer)) {// 发现新版本
					Log.d(TAG,
							"Find the latest version,please upgrade锟斤拷锟斤拷");
					Log.d(TAG,
							"check upgrade from main activity, no new version, do not pop anything.");
					if (SettingActivity.mLoading != null
							&& SettingActivity.mLoading.isShowLoading()) {
						SettingActivity.mLoading.clearLoadingAnimation();
					}
					popDownloadDialog(url, releasenotes);
				} else {// 已是最新版本
					Log.d(TAG, "Find the same version,do nothing!");
					// Only a check started outside the main screen reports that the app is already
					// newest; a check from main stays silent.
					if (!isFromMain) {
						if (SettingActivity.mLoading != null
								&& SettingActivity.mLoading.isShowLoading()) {
							SettingActivity.mLoading.clearLoadingAnimation();
						}
						Toast.makeText(getApplicationContext(),
								R.string.app_is_new, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case GETFILE_SIZE:
				// The size is set by the lookup's own thread when it answers.
				getFileslength();
				break;
			}
		}

		private boolean needUpgrade(int[] serverVer, int[] myVer) {
			boolean upgrade = true;
			if (serverVer == null || serverVer.length != 3 || myVer == null
					|| myVer.length != 3) {
				upgrade = false;
			} else {
				// Compared as a version: the first part that differs decides.
				int i = 0;
				// Walks past equal leading parts, stopping at the third at most: for server
				// {1,2,10} and local {1,2,3}, i reaches 2 and 10 > 3 asks for an upgrade, while
				// equal versions end with false.
				while (i < 2 && myVer[i] == serverVer[i]) {
					i++;
				}
				upgrade = serverVer[i] > myVer[i];
			}
			return upgrade;
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler handMessage = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SERVER_FAIL:
				Toast.makeText(mContext, R.string.download_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case FILE_FAIL:
				Toast.makeText(mContext, R.string.download_fail,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Every failure message, whatever its code, also posts DOWNLOAD_CANCEL so the handler
			// can queue a retry loop.
			handler.sendEmptyMessage(DOWNLOAD_CANCEL);
		}
	};

	/**
	 * Runs the size lookup on a ThreadManager thread and returns fileSize as it stands at call
	 * time, not the value the lookup will store.
	 */
	private long getFileslength() {
		ThreadManager.instance().add(new Runnable() {

			@Override
			public void run() {
				fileSize = utils.getFileSize();
				Log.d("see1000", "apk file size锟斤拷" + fileSize);
			}
		});
		return fileSize;
	}

	/**
	 * Falls back to a non-numeric text when the package info cannot be read, which the version
	 * check then treats as unparsable.
	 */
	private String getVersion() {
		String versionName;
		try {
			PackageInfo info = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName; // get the version name

		} catch (Exception e) {
			e.printStackTrace();
			versionName = "Version Unkown";
		}
		return versionName;
	}

	/**
	 * 创建一个Service 需要在AndroidManifest.xml申明
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		HMEngine engine = HMEngine.getEngine();
		// Without an upgrade record nothing is set up and utils stays null, so onStartCommand
		// queues no version check.
		if (engine.getData().mApkUpgradeInfo != null) {
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Log.e(TAG, "cancel set to true in create");
			// Starts out cancelled until the binder's start clears it.
			cancelled = true;

			if (!HMTool.isNetworkAvailable(DownloadService.this)) {
				System.err
						.println("Something returned from server, recovery the connect.");
			} else {
				// The UpgradeUtils constructor reads the upgrade record at once; fileSize is
				// filled in the background and stays 0 until that lookup answers, which the
				// dialog's upgrade button checks.
				utils = new UpgradeUtils(DownloadService.this);
				Message fmsg = new Message();
				fmsg.what = GETFILE_SIZE;
				handler.sendMessage(fmsg);
			}
		}
	}

	/**
	 * 启动Service时，检查是否有新版本
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean isFromMain = true;
		// Android passes a null intent when it restarts the service itself; the service then just
		// stops. The 0 returned here and below is START_STICKY_COMPATIBILITY.
		if (intent == null) {
			stopSelf();
			return 0;
		}
		isFromMain = intent.getBooleanExtra("isMain", true);
		Log.d(TAG, "onstart: Is from main: " + isFromMain);
		if (!HMTool.isNetworkAvailable(DownloadService.this)) {
			System.out
					.println("Something returned from server, recovery the connect.");
			if (SettingActivity.mLoading != null
					&& SettingActivity.mLoading.isShowLoading()) {
				SettingActivity.mLoading.clearLoadingAnimation();
			}
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
			return 0;
		}

		// utils is set only when onCreate found both an upgrade record and a network, so otherwise
		// no check runs.
		if (utils != null) {
			ThreadManager.instance().add(new checkVersionThread(isFromMain));
		}
		Log.d(TAG, "onStartCommand called.");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopSelf();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "cancel set to true destory..");
		// Makes a running download return at its next chunk and ends ContinueDownThread after its
		// current sleep.
		cancelled = true;
		destroyed = true;
	}

	public static boolean isDownloadingByThread() {
		return isExistDownloadThread;
	}

	/**
	 * 通知状态的创建，这里主要区分更新过程中和更新完毕两个状态由notifyId来判断
	 * 
	 * @param notifyId
	 */
	private void createNotification(int notifyId) {
		// NOTIFY_DOW_ID builds the ongoing progress notification kept in mNotification for later
		// updates; NOTIFY_OK_ID replaces it with a dismissable one that opens downFile when
		// tapped, then marks the work cancelled and stops the service. Either one is posted under
		// its own id at the end.
		switch (notifyId) {
		case NOTIFY_DOW_ID:
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = getResources().getString(
					R.string.download_start);
			long when = System.currentTimeMillis();

			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.download_notification);
			rv.setTextViewText(R.id.down_tv, getResources().getString(
					R.string.app_name));

			Intent intent = new Intent();

			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(mContext)
					.setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setCustomContentView(rv).setContentIntent(contentIntent);
			// Android 8 and later require a channel; both branches register the same channel id.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				// 兼容Android O
				String channelId = "huamai_download_channel";
				NotificationChannel channel = new NotificationChannel(
						channelId, tickerText,
						NotificationManager.IMPORTANCE_DEFAULT);// 必须设置channelId
				mNotificationManager.createNotificationChannel(channel);
				builder.setChannelId(channelId);
			}
			mNotification = builder.build();
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			break;

		case NOTIFY_OK_ID:
			int icon2 = R.drawable.ic_launcher;
			CharSequence tickerText2 = getResources().getString(
					R.string.download_end);
			long when2 = System.currentTimeMillis();
			Notification.Builder builder2 = new Notification.Builder(mContext)
					.setSmallIcon(icon2).setTicker(tickerText2).setWhen(when2);
			if (downFile != null) {
				Intent it = new Intent();
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction(Intent.ACTION_VIEW);
				String type = getMIMEType(downFile);
				it.setDataAndType(Uri.fromFile(downFile), type);
				PendingIntent contentIntent2 = PendingIntent.getActivity(
						mContext, 0, it, 0);
				builder2.setContentTitle(getResources().getString(
						R.string.apk_download_finished));
				builder2.setContentText(getResources().getString(
						R.string.download_end));
				builder2.setContentIntent(contentIntent2);
			}
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				// 兼容Android O
				String channelId = "huamai_download_channel";
				NotificationChannel channel = new NotificationChannel(
						channelId, tickerText2,
						NotificationManager.IMPORTANCE_DEFAULT);// 必须设置channelId
				mNotificationManager.createNotificationChannel(channel);
				builder2.setChannelId(channelId);
			}
			mNotification = builder2.build();
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			Log.d(TAG, "cancel set to true in notification.");
			// Marks the job done so ContinueDownThread, if running, leaves its loop.
			cancelled = true;
			this.stopSelf();
			break;

		default:
			break;
		}
		mNotificationManager.notify(notifyId, mNotification);
	}

	private void startDownload(boolean isShowToast) {
		// Skips all work when downFile already holds the finished package named by the current
		// download path.
		if (downFile != null && downFile.exists()
				&& downFile.getName().equals(utils.getApkName())) {
			return;
		}

		// Stays true after a failed retry attempt, because only the first attempt clears it on
		// failure below.
		isExistDownloadThread = true;

		Log.d(TAG, "startDownload entry");

		HttpURLConnection httpConnection = null;

		InputStream is = null;
		FileOutputStream fos = null;
		// Partial data lives in a .tmp file beside the final name, so an interrupted attempt can
		// resume.
		File tempApkFile = new File(Environment.getExternalStorageDirectory(),
				UpgradeUtils.PATH_APK + utils.getApkName() + ".tmp");
		long apkFileLength = 0;
		Log.d(TAG, "downloadThead is working.");
		try {
			if (!tempApkFile.exists()) {
				tempApkFile.createNewFile();
			}

			// Append mode together with the current length makes the next write continue where the
			// last attempt stopped.
			fos = new FileOutputStream(tempApkFile, true);
			apkFileLength = tempApkFile.length();
			Log.d(TAG, "apk file length = " + apkFileLength);
			URL rq = new URL(utils.getServerUrl());
			httpConnection = (HttpURLConnection) rq.openConnection();
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(5000);

			/**
			 * 断点续传
			 */
			String rangeProperty = "bytes=" + apkFileLength + "-";
			// Requests only the bytes from that offset on, for example bytes=524288- after 512 KB
			// were kept; the body read below is appended to the temp file.
			httpConnection.setRequestProperty("RANGE", rangeProperty);
			is = httpConnection.getInputStream();
			byte[] buf = new byte[10240];
			int numRead = 0;

			while (true) {
				numRead = is.read(buf);
				if (numRead <= 0) {
					break;
				}
				// Cancelled: the part kept in the .tmp file is resumed by the next download.
				if (cancelled) {
					handler.removeMessages(DOWNLOAD_UPDATE);
					mNotificationManager.cancel(NOTIFY_DOW_ID);
					isExistDownloadThread = false;
					return;
				}

				fos.write(buf, 0, numRead);
				apkFileLength += numRead;

				// fileSize is the full length from getFileSize, so the percent also counts bytes
				// from earlier attempts; an update is posted only when it passes the last posted
				// value by at least 2, e.g. 10 to 12, and never for 100, which DOWNLOAD_FINISH
				// covers.
				int percent = (int) (apkFileLength * 100 / fileSize);
				if (percent > progress + 1 && percent != 100) {
					Message msg = new Message();
					msg.what = DOWNLOAD_UPDATE;
					msg.arg1 = percent;
					handler.sendMessage(msg);
					progress = percent;
					Log.d(TAG,
							"\n _percent = " + percent + "    __percent_old = "
									+ progress);

				}
			}
			downFile = new File(Environment.getExternalStorageDirectory(),
					UpgradeUtils.PATH_APK + utils.getApkName());
			
			// At end of stream the temp file takes the final name before the finish message, whose
			// handler opens downFile.
			tempApkFile.renameTo(downFile);
			Message msg1 = new Message();
			msg1.what = DOWNLOAD_FINISH;
			handler.sendMessage(msg1);
			isExistDownloadThread = false;
			// Setting cancelled tells a retry loop that ran this attempt to stop.
			cancelled = true;
			fos.close();
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Clearing cancelled keeps a retry loop going; only the first attempt, started with
			// isShowToast, clears the busy flag and reports, which leads DOWNLOAD_CANCEL to queue
			// ContinueDownThread.
			cancelled = false;
			if (isShowToast) {
				isExistDownloadThread = false;
				handMessage.sendEmptyMessage(FILE_FAIL);
			}
		} catch (Exception e) {
			Log.d(TAG, "Download apk exception, send msg SERVER_FAIL");
			e.printStackTrace();
			cancelled = false;
			if (isShowToast) {
				isExistDownloadThread = false;
				handMessage.sendEmptyMessage(SERVER_FAIL);
			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	@SuppressLint("DefaultLocale")
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得的扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		/* 非apk类型追加通配子类型 */
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}

	public class DownloadBinder extends Binder {

		public void start() {

			Log.d(TAG, "cancel set to false start");
			// Clears any earlier cancel first, so a new attempt is not stopped at its first chunk.
			cancelled = false;

			if (!isDownloadingByThread()) {
				new Thread() {
					public void run() {
						/* 创建下载通知 */
						Log.d(TAG, "main download thread"
								+ Thread.currentThread().getId());
						// The notification is built before the download so progress messages have
						// an mNotification to update.
						createNotification(NOTIFY_DOW_ID);
						startDownload(true);
						Log.d(TAG, "Download finished.");
					}
				}.start();
			} else {
				Log.d(TAG,
						"Main download cancelled because of there already a thread.");
			}
		}

		public int getProgress() {
			return progress;
		}

		public void cancel() {
			// Only sets the flag; the download notices it between chunks.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	public void popDownloadDialog(final String url, String releasenotes) {
		// Needs an Activity stored in act to host the dialog; with none the offer is skipped
		// silently.
		if (act != null) {

			dlg = new AlertDialog.Builder(act).create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
			Window window = dlg.getWindow();
			// 注意此处要放在show之后 否则会报异常
			window.setContentView(R.layout.new_version_dialog);
			Button btnYes = (Button) window
					.findViewById(R.id.new_version_upgrade);
			TextView tvNotes = (TextView) window.findViewById(R.id.tv_message);
			tvNotes.setText(releasenotes);

			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
					is_Exit = false;

					// A size of 0 means the lookup failed or has not answered yet, so nothing is
					// downloaded.
					if (fileSize == 0) {
						Toast.makeText(DownloadService.this.getApplicationContext(),
								R.string.server_response_error,
								Toast.LENGTH_SHORT).show();
						stopSelf();
						return;
					}

					// A complete file of exactly fileSize bytes is installed directly; its path
					// uses the last URL segment, the same name UpgradeUtils gives the download.
					if (UpgradeUtils.isFileApkExists(fileSize, url)) {

						String[] urlArray = url.split("/");
						String apkPath = Environment
								.getExternalStorageDirectory() + "/"
								+ UpgradeUtils.PATH_APK
								+ urlArray[urlArray.length - 1];

						/*
						 * 调用系统的安装方法
						 */
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File(apkPath)),
								"application/vnd.android.package-archive");

						startActivity(intent);
						stopSelf();

					} else {

						/*
						 * 检查用户是否插入sdcard
						 */
						if (HMTool.checkSdCard()) {
							// Refuses a second download while a download thread is marked busy.
							if (isDownloadingByThread()) {
								Toast.makeText(
										DownloadService.this.getApplicationContext(),
										R.string.loading, Toast.LENGTH_SHORT)
										.show();
							} else {
								binder.start();
							}
						}
					}
				}
			});

			Button btnNo = (Button) window
					.findViewById(R.id.new_version_upgrade_later);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();

				}
			});
		}
	}

	class checkVersionThread implements Runnable {
		private final boolean isMain;

		public checkVersionThread(boolean isFromMain) {
			isMain = isFromMain;
		}

		public void run() {
			// Runs on a ThreadManager thread, rereads the upgrade record and hands the results to
			// the main-thread handler in a Bundle.
			String newversion = utils.isNewVersion();
			Log.i(TAG, "The lastest Version From Server is:" + newversion);
			String url = utils.getServerUrl();
			Message msg = handler.obtainMessage();
			Bundle bd = new Bundle();
			bd.putString("newresult", newversion);
			bd.putString("url", url);
			bd.putBoolean("isMain", isMain);
			bd.putString("releasenotes", utils.getReleaseNote());
			Log.d(TAG, "checkThread: Is from main: " + isMain);
			msg.setData(bd);
			msg.what = CHECK_VERSION;
			handler.sendMessage(msg);
		}
	}

	public class ContinueDownThread implements Runnable {

		private ContinueDownThread() {
		}

		public void run() {
			// Retries every 10 seconds while the network is up; each attempt resumes from the .tmp
			// file and passes false, so failures stay silent and the busy flag stays set.
			int sleepTime = 10 * 1000;
			/**
			 * 直到该线程结束, 或服务已销毁
			 */
			while (!destroyed) {

				try {
					/**
					 * 间隔10s
					 */
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				/**
				 * 当网络可用时，重新连接下载
				 */
				if (!destroyed && HMTool.isNetworkAvailable(DownloadService.this)) {

					Log.d(TAG,
							"This is download thread"
									+ Thread.currentThread().getId());
					startDownload(false);

					/**
					 * 如果连接下载成功，跳出循环。
					 */
					if (cancelled == true) {
						Log.d(TAG, "thread will exit. "
								+ Thread.currentThread().getId());
						break;
					}
				}
			}
		}
	}
}
