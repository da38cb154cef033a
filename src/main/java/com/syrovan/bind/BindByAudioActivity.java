/*
 * Runs the audio pairing screen for cameras. A sound is played through SoundPool, the WiFi details
 * from the "wifiInfo" extra are sent with startBindByAudio, and a LAN search collects cameras by
 * serial number and binds them one at a time. mBindStepType moves from NONE to BINDING and then to
 * FINISHED or FAILED, and it decides what the single restart button and the Back key do. A
 * 25-second timer stops audio sending and offers a retry, while a 60-second timer switches to the
 * failure view and closes the search. Bind results arrive in the handler that onMessageHandled
 * installs, and exit() tears everything down.
 */
package com.syrovan.bind;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.home.MainActivity;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.WifiAdmin;
import com.witeyes.client.R;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过音频发送WiFi配置信息，并在局域网内搜索、绑定摄像机
 */
@SuppressLint("HandlerLeak")
public class BindByAudioActivity extends HMActivity {

	private static final int BIND_STEP_NONE     = 0;// 当前还未操作
	private static final int BIND_STEP_BEGIN    = 1;// 开始配置
	private static final int BIND_STEP_BINDING  = 2;// 正在配置中
	private static final int BIND_STEP_FINISHED = 3;// 配置完成
	private static final int BIND_STEP_FAILED   = 4;// 配置失败，显示语音配置失败的结果UI，并且显示二维码扫描按钮

	private RelativeLayout mllSendAudio = null;
	private LinearLayout mllBindSuccess = null;
	private LinearLayout mllBottomButton = null;
	private LinearLayout mllBindFail = null;
	private Button mbtnBindRestart = null;
	private Button mbtnBindByZxing = null;
	private HMAlertDialog mAlertDialog = null;
	
	private TextView mtvIntroduction1 = null;
	private TextView mtvIntroduction2 = null;
	private TextView mtvIntroduction3 = null;

	
	/**
	 * True from startSendAudio until stopBindByAudio is called. Every stop site checks and clears
	 * it, so the stop is skipped when nothing is being sent.
	 */
	private boolean ifSendAudio = false;

	/**
	 * Read from the launching intent's "wifiInfo" extra and passed unchanged to startBindByAudio
	 * on each send. It is null if the extra is absent.
	 */
	private String audioInfo = "";

	/**
	 * Index into mLanSearchDeviceList of the camera last picked by continueToBindDevice. It starts
	 * at 0, the first camera found, which research2BindDevice binds directly.
	 */
	private int mDevicePos = 0;
	/**
	 * True while an hm_bindDevice request is waiting for a result. While it is set, newly found
	 * cameras are only queued. Either bind result message or the 60-second timeout clears it.
	 */
	private Boolean mIfBinding = false;

	private WifiAdmin mWifiAdmin = null;

	private int mBindStepType = BIND_STEP_NONE;

	private HMDefines.LanSearchInfo mDeviceInfo = new HMDefines.LanSearchInfo();
	/**
	 * Holds serial numbers for duplicate checks. It is appended together with
	 * mLanSearchDeviceList, so the same index names the same camera in both lists.
	 */
	private final List<String> mDeviceList = new ArrayList<String>();
	// 绑定摄像机超时
	private CountDownTimer mBindDeviceTimer = null;
	// 重新搜索摄像机超时
	private CountDownTimer mResearchTimer = null;
	public List<HMDefines.LanSearchInfo> mLanSearchDeviceList = new ArrayList<HMDefines.LanSearchInfo>();

	private AudioManager mAudioManager = null;

	private SoundPool soundPool = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_audio);

		mllSendAudio = (RelativeLayout) findViewById(R.id.ll_send_audio);
		mllBindSuccess = (LinearLayout) findViewById(R.id.ll_bind_success);
		mllBottomButton = (LinearLayout) findViewById(R.id.ll_bottom_button);
		mllBindFail = (LinearLayout) findViewById(R.id.ll_bind_fail);

		mbtnBindRestart = (Button) findViewById(R.id.bind_audio_restart);
		mbtnBindByZxing = (Button) findViewById(R.id.bind_by_zixing);

		mtvIntroduction1 = (TextView) findViewById(R.id.introduction1);
		mtvIntroduction2 = (TextView) findViewById(R.id.introduction2);
		mtvIntroduction3 = (TextView) findViewById(R.id.introduction3);

		mbtnBindByZxing.setVisibility(View.GONE);

		audioInfo = getIntent().getStringExtra("wifiInfo");

		mbtnBindRestart.setEnabled(false);

		mAlertDialog = new HMAlertDialog(this);
		mWifiAdmin = new WifiAdmin(this);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets music volume to 80% of maximum using integer arithmetic, with no UI flag; for
		// example, a maximum of 15 gives 15 * 8 / 10 = 12.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 8 / 10, 0);

		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		// load is asynchronous, so playback happens in the load-complete listener below rather
		// than here.
		final int soundid = soundPool.load(BindByAudioActivity.this,
				R.raw.send_audio, 1);
		
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool,int sampleId, int status) {
						//加载成功后，播放音频
						soundPool.play(soundid, 50, 100, 1, 0, 1);
						// The restart button stays disabled from onCreate until the sound has
						// loaded, so the first bind cannot start before then.
						mbtnBindRestart.setEnabled(true);
					}
				});

		// Counts 25 s from each send. When it expires, it stops audio sending but leaves the LAN
		// search and the BINDING step unchanged, so the next tap takes the resend branch.
		mBindDeviceTimer = new CountDownTimer(25 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// 绑定摄像机超时
				if (ifSendAudio) {
					ifSendAudio = false;
					HMEngine.getEngine().getJNI().stopBindByAudio();
				}
				mbtnBindRestart.setEnabled(true);
				mbtnBindRestart.setText("再试一次");
			}
		};

		// Started by startSearch and restarted on each resend. If no bind succeeds within 60 s, it
		// sets BIND_STEP_FAILED, shows the failure view and barcode button, and closes the search
		// and audio.
		mResearchTimer = new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				mllBottomButton.setVisibility(View.VISIBLE);
				mbtnBindByZxing.setVisibility(View.VISIBLE);
				mbtnBindRestart.setVisibility(View.VISIBLE);
				mbtnBindRestart.setEnabled(true);
				mIfBinding = false;
				mBindStepType = BIND_STEP_FAILED;
				mllSendAudio.setVisibility(View.GONE);
				mllBindFail.setVisibility(View.VISIBLE);

				// A nonzero mLanSearchId is treated as an open search; the close is skipped
				// otherwise.
				if (HMEngine.getEngine().getData().mLanSearchId != 0) {
					HMEngine.getEngine().hm_closeLanSearch();
				}
				if (ifSendAudio) {
					HMEngine.getEngine().getJNI().stopBindByAudio();
					ifSendAudio = false;
				}
			}
		};

		mbtnBindRestart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled at once so repeated taps are ignored. It is enabled again by the
				// no-WiFi branches, either timer, or a bind success.
				mbtnBindRestart.setEnabled(false);// 设为不可点击
				mtvIntroduction1.setText("请确定手机连入wifi网络，并离路由器不超过2米，确定摄像机已接通电源;");
				mtvIntroduction2.setText("若配置音频播放完后摄像机没有播放'开始配置网络'的语音，请点击'再试一次';");
				mtvIntroduction3.setText("摄像机添加需要大约2分钟，请耐心等待，不要离开本页面");
				
				// Example path: in NONE with WiFi, the first tap sends audio (the step becomes
				// BINDING), opens the search and starts both timers. A tap after the 25-second
				// timeout lands in BINDING, resends audio and restarts both timers while the
				// existing search keeps running.
				switch (mBindStepType) {
				case BIND_STEP_NONE:// 直接进入绑定：开始发送音频配置信息开始绑定摄像机
					HMTool.checkNetworkStatus(BindByAudioActivity.this);
					// mNetworkStatus is read right after checkNetworkStatus, and any value other
					// than NETWORK_WIFI_CONNECTED skips sending.
					if (HMEngine.getEngine().getData().mNetworkStatus != HMMsgDefines.NETWORK_WIFI_CONNECTED) {
						Toast.makeText(BindByAudioActivity.this, "未连接WiFi",
								Toast.LENGTH_SHORT).show();
						mbtnBindRestart.setEnabled(true);// 连上WiFi后可再点
					} else {
						startSendAudio();
						startSearch();
						mBindDeviceTimer.start();
					}
					break;

				case BIND_STEP_BINDING:// 错误：再次尝试
					HMTool.checkNetworkStatus(BindByAudioActivity.this);
					if (HMEngine.getEngine().getData().mNetworkStatus != HMMsgDefines.NETWORK_WIFI_CONNECTED) {
						Toast.makeText(BindByAudioActivity.this, "未连接WiFi",
								Toast.LENGTH_SHORT).show();
						mbtnBindRestart.setEnabled(true);// 连上WiFi后可再点
					} else {
						startSendAudio();
						// Each countdown is cancelled before start, so it runs again from its full
						// length.
						mResearchTimer.cancel();
						mResearchTimer.start();
						mBindDeviceTimer.cancel();
						mBindDeviceTimer.start();
					}
					break;
				case BIND_STEP_FINISHED:// 完成：直接进入列表
					gotoListActivity();
					break;
				case BIND_STEP_FAILED:// 失败：恢复发送界面并重新开始绑定
					// startSearch below reopens the LAN search that the 60-second timeout closed,
					// and it restarts that timeout.
					mBindStepType = BIND_STEP_BINDING;
					mllSendAudio.setVisibility(View.VISIBLE);
					mllBindFail.setVisibility(View.GONE);
					mllBottomButton.setVisibility(View.VISIBLE);
					mbtnBindByZxing.setVisibility(View.GONE);

					startSendAudio();
					startSearch();
					mBindDeviceTimer.start();

					break;
				}
			}
		});

		mbtnBindByZxing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releases the sound and closes any open LAN search before this screen finishes.
				startActivity(new Intent().setClass(BindByAudioActivity.this,
						CaptureActivity.class));// 开始扫描二维码
				soundPool.release();
				if (HMEngine.getEngine().getData().mLanSearchId != 0) {
					HMEngine.getEngine().hm_closeLanSearch();
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mAlertDialog != null) {
			mAlertDialog.dismissAlertDialog();
		}
		exit();
		mBindDeviceTimer.cancel();
		super.onDestroy();
	}

	// 停止计时、音频发送和局域网搜索，释放音频资源
	private void exit() {
		// Called from onDestroy. The ifSendAudio and mLanSearchId guards skip stop and close when
		// nothing was started.
		mBindDeviceTimer.cancel();
		mResearchTimer.cancel();
		soundPool.release();
		if (ifSendAudio) {
			HMEngine.getEngine().getJNI().stopBindByAudio();
			ifSendAudio = false;
		}
		if (HMEngine.getEngine().getData().mLanSearchId != 0) {
			HMEngine.getEngine().hm_closeLanSearch();
		}
	}

	// 发送音频绑定信息
	private void startSendAudio() {
		// Sets the step to BINDING so the next restart tap takes the resend branch, and marks
		// audio as being sent for the stop sites.
		HMEngine.getEngine().getJNI().startBindByAudio(audioInfo);
		mBindStepType = BIND_STEP_BINDING;
		ifSendAudio = true;
	}

	// 搜索待绑定的摄像机
	private void startSearch() {
		// 以下是获取待绑定的设备列表，即将待绑定设备的sn保存到mDeviceList，然后进行绑定
		mResearchTimer.start();
		// 从wifi信息里面获取ip地址，网关，子网掩码
		HMDefines.LanSearchParam param = new HMDefines.LanSearchParam();
		// The search is built from the current WiFi IP address, gateway and mask. The 60-second
		// window has already started above, and each camera the callback reports is passed to
		// research2BindDevice on the UI thread.
		param.lanSearchMode = 3;
		param.ipAddress = mWifiAdmin.getIPAddress();
		param.gateway = mWifiAdmin.getGateway();
		param.mask = mWifiAdmin.getMask();
		HMEngine.getEngine().hm_openLanSearch(param,
				new HMCallback.LanSearchCallback() {
					@Override
					public void onLanDeviceFound(int agent, final HMDefines.LanSearchInfo info) {
						Log.e("open lansearch", "Bind lan device, SN:"
								+ info.sn);
						// The lists and mIfBinding are read by message 238 on the UI thread, so
						// they change there too.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								research2BindDevice(info);
							}
						});
					}
				});

	}


	/**
	 * 记录新搜索到的摄像机，当前没有正在绑定的摄像机时开始绑定
	 */
	private void research2BindDevice(HMDefines.LanSearchInfo info) {
		// Repeat reports of the same serial are ignored. Example: A then B are found; A starts
		// binding at once, and B waits at index 1 until a MSG_BIND_DEVICE_FAIL for A lets
		// continueToBindDevice bind it.
		if (!mDeviceList.contains(info.sn)) {
			mDeviceList.add(info.sn);
			mLanSearchDeviceList.add(info);// 添加Device,并记录其位置

			if (!mDeviceList.isEmpty() && !mIfBinding) {
				mDeviceInfo = info;
				mIfBinding = true;
				Log.e("",
						"Bind lan device, SN:" + mDeviceInfo.sn
								+ ",position"
								+ mDevicePos);

				HMEngine.getEngine().hm_bindDevice(mDeviceInfo.sn,
						mDeviceInfo.loginKey);
			}
		}
	}

	// 根据绑定的不同状态，处理返回键操作
	private void checkExitBind() {
		// NONE has started nothing, so it releases the sound and leaves. BINDING and FAILED ask
		// for confirmation first, and FINISHED opens the list.
		switch (mBindStepType) {
		case BIND_STEP_NONE:
			soundPool.release();
			finish();
			break;
		case BIND_STEP_FAILED:
			showBackDialog();
			break;
		case BIND_STEP_FINISHED:
			gotoListActivity();
			break;
		case BIND_STEP_BINDING:
			showBackDialog();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkExitBind();
			// Returning true consumes Back, so the default finish does not bypass checkExitBind.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 显示绑定过程的返回提示
	public void showBackDialog() {
		// The left button finishes the screen, and onDestroy's teardown then stops audio, search
		// and timers. The right button only closes the dialog, and binding continues.
		mAlertDialog.showAlertDialog("正在进行摄像机添加，退出\r\n将不会完成摄像机添加操作", "确定", "取消");

		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
			}
		});
	}

	// 绑定下一台搜索到的摄像机
	private void continueToBindDevice() {
		// Moves to the next queued camera. When the index passes the end, nothing is bound and
		// mIfBinding stays false, so research2BindDevice binds the next new camera at once.
		mDevicePos++;
		if (mDevicePos < mDeviceList.size()) {
			mBindStepType = BIND_STEP_BINDING;
			mIfBinding = true;
			mDeviceInfo = mLanSearchDeviceList.get(mDevicePos);
			HMEngine.getEngine().hm_bindDevice(mDeviceInfo.sn,
					mDeviceInfo.loginKey);
		}
	}

	private void gotoListActivity() {
		HMEngine.getEngine().getData().mIsReloadList = true;
		Intent intent = new Intent();
		intent.setClass(BindByAudioActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onMessageHandled() {
		// Replaces mHandlers.mServerHandler with this screen's handler; MSG_LOGIN leads to
		// hm_getWifiConfig.
		mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 获取Wifi配置
				case HMMsgDefines.MSG_LOGIN:
					HMEngine.getEngine().hm_getWifiConfig();
					break;
				// 绑定摄像机成功
				case HMMsgDefines.MSG_BIND_DEVICE:
					// On success it stops the search, both timers and audio, then shows the
					// success view. The relabelled button, with the step now FINISHED, opens the
					// list.
					if (HMEngine.getEngine().getData().mLanSearchId != 0) {
						HMEngine.getEngine().hm_closeLanSearch();
					}

					mResearchTimer.cancel();
					mBindDeviceTimer.cancel();
					if (ifSendAudio) {
						HMEngine.getEngine().getJNI().stopBindByAudio();
						ifSendAudio = false;
					}
					mbtnBindRestart.setEnabled(true);
					
					mIfBinding = false;
					mBindStepType = BIND_STEP_FINISHED;
					mllSendAudio.setVisibility(View.GONE);
					mllBindSuccess.setVisibility(View.VISIBLE);
					mbtnBindRestart.setVisibility(View.VISIBLE);
					mbtnBindRestart.setText("确定");
					HMEngine.getEngine().getData().mIsReloadList = true;
					break;

				// 绑定回调：继续绑定下一台摄像机
				case HMMsgDefines.MSG_BIND_DEVICE_FAIL:
					// The busy flag is cleared first so continueToBindDevice can pick the next
					// queued camera. If none is queued, the next search result starts a new bind.
					mIfBinding = false;
					continueToBindDevice();
					break;
				}
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen for any reason finishes it, so onDestroy runs exit() and audio
		// sending, search and timers do not go on in the background.
		finish();
	}
}
