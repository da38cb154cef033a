/*
 * Runs once when the app process starts, before any screen. It stores the application context and
 * a shared ImageLoader in static fields, starts the TrafficStatistic singleton (destroyed again in
 * onTerminate), and configures the image loader with a weak-reference memory cache and five
 * threads. It then starts a one-off background deletion of a libs directory on the SD card path.
 */
package com.syrovan.app;

import android.app.Application;
import android.content.Context;

import com.syrovan.trafficstat.TrafficStatistic;
import com.syrovan.utility.AppHelper;
import com.syrovan.utility.SPHelper;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class YunApplication extends Application {

	public static ImageLoader imageLoader = null;

	public ImageLoaderConfiguration config = null;
	/**
	 * Holds the application context rather than an activity, so this static reference does not
	 * keep any screen alive.
	 */
	public static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		TrafficStatistic.getInstance().init();

		config = new ImageLoaderConfiguration.Builder(this)
				.memoryCacheSizePercentage(50)
				.memoryCache(new WeakMemoryCache())
				.threadPoolSize(5)
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		// 下面为个推升级
		geTuiUpdate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		TrafficStatistic.getInstance().destroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * The deleted_libs flag is written only when deletefile reports success, so a failed deletion
	 * is tried again on the next launch. The work runs on its own thread, so onCreate does not
	 * wait for it.
	 */
	private void geTuiUpdate() {
		if (!SPHelper.getBooleanValue("deleted_libs",
				false)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 删除SD卡上的libs目录，成功后只执行一次
					try {
						String sdcard_path = AppHelper.getSDPath();
						boolean ifDeleted = AppHelper.deletefile(
								sdcard_path + File.separator + "libs");
						if (ifDeleted) {
							SPHelper.putBooleanValue(
									"deleted_libs", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
