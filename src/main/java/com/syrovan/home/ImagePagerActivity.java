/*
 * Shows one full-size picture whose address comes in the "url" extra, loaded through Universal
 * Image Loader with a spinner visible while it loads. A failed load shows a placeholder and a
 * toast, and tapping the picture closes the screen.
 */
package com.syrovan.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.syrovan.client.ToastShow;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

/**
 * 查看大图：报警抓拍、巡店图片（extra "url"）
 */
public class ImagePagerActivity extends HMActivity {
	private ImageView mivImage = null;
	private ProgressBar mpbLoading = null;
	private final ToastShow mToastShow = new ToastShow();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_pager_image);

		mivImage = (ImageView) findViewById(R.id.message_zoom_image);
		mpbLoading = (ProgressBar) findViewById(R.id.loading);

		// Callers also send "position" (their list row); one picture is shown, so it is not needed.
		String url = getIntent().getStringExtra("url");

		// A null or empty url and a failed load both show list_video_picture; the previous image
		// is cleared first, RGB_565 uses 2 bytes per pixel instead of 4, EXACTLY scales the bitmap
		// down to the view size, EXIF orientation is applied, and memory and disk caching let
		// reopening the same url skip the download.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.list_video_picture)
				.showImageOnFail(R.drawable.list_video_picture)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();

		// Every end state, whether completed, failed or cancelled, hides the spinner so it does
		// not stay on screen.
		ImageLoader.getInstance().displayImage(url, mivImage, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mpbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mpbLoading.setVisibility(View.GONE);
				mToastShow.show(ImagePagerActivity.this, "图片加载失败");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mpbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mpbLoading.setVisibility(View.GONE);
			}
		});

		// 点击图片返回
		mivImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onMessageHandled() {
	}
}
