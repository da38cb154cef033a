/*
 * Shows a menu of ways to add a camera and sends each choice to its own screen: serial-number
 * entry, barcode capture, or WiFi configuration. The WiFi option opens only while a WiFi network
 * is connected; otherwise a toast asks the user to connect and this screen stays open. onCreate
 * starts an animation on the network image and runs a network status check, and onDestroy clears
 * that animation.
 */
package com.syrovan.bind;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrovan.custom.HMAlertDialog;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;
import com.zxing.activity.CaptureActivity;

/**
 * 绑定摄像机通用的操作类
 * 
 * 具体绑定方式：
 * 1.通过设备编号手动绑定 BindBySnActivity类
 * 
 * 2.通过摄像机机身二维码扫描进行绑定 CaptureActivity类
 * 
 * 3.(wifi下)通过局域网搜索进行绑定
 * 
 * 4.通过wifi配置进行绑定，并进行wifi配置 WifiConfActivity类
 */

public class BindActivity extends HMActivity {

	/**
	 * Tapping this button leads to WifiConfActivity, and only while WiFi is connected.
	 */
	private ImageButton ibAddByAudio = null;
	private ImageButton mibAddBySn = null;
	private ImageButton mibAddByBarcode = null;
	private ImageView mivAddByNetAnim = null;

	private Animation mOperatingAnim = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_activity);

		// 添加按钮
		ibAddByAudio = (ImageButton) findViewById(R.id.ib_bind_audio);
		mibAddBySn = (ImageButton) findViewById(R.id.ib_bind_by_sn);
		mibAddByBarcode = (ImageButton) findViewById(R.id.ib_bind_by_barcode);
		// Only displays the network-search animation; this class sets no click listener on it.
		mivAddByNetAnim = (ImageView) findViewById(R.id.iv_bind_by_network);

		// 局域网搜索动画
		mOperatingAnim = AnimationUtils.loadAnimation(this, R.anim.bind_anim);
		mOperatingAnim.setInterpolator(new LinearInterpolator());
		if (mOperatingAnim != null) {
			mivAddByNetAnim.startAnimation(mOperatingAnim);
		}

		// 设备编号（序列号）搜索绑定按钮按下事件
		mibAddBySn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BindActivity.this, BindBySnActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so pressing Back on the
				// chosen screen does not return here.
				finish();
			}
		});

		// 二维码扫描绑定按钮按下事件
		mibAddByBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BindActivity.this, CaptureActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// 进入wifi列表配置绑定设备按钮按下事件
		ibAddByAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getNetworkInfo(TYPE_WIFI) can return null on a device without WiFi, and the null
				// check below handles that.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// 无线网连接，进入wifi列表
				if (wifi != null && wifi.isConnected()) {
					Intent intent = new Intent();
					intent.setClass(BindActivity.this, WifiConfActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(BindActivity.this, "请先连接WiFi",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		new HMAlertDialog(this);

		HMTool.checkNetworkStatus(this);

	}

	/**
	 * Left empty, so this screen installs no server message handler.
	 */
	@Override
	public void onMessageHandled() {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the animation that onCreate started on the network image.
		mivAddByNetAnim.clearAnimation();
	}
}
