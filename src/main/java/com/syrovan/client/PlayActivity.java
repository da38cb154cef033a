/*
 * Runs one live video session against either a platform node or a device found by LAN search. It
 * drives the SDK through a fixed chain: login, device info, channel capacity, arming state, then
 * video start. Each step is sent by mServerHandler when the previous step reports success, and any
 * failure goes to showFailure, which offers reconnect or exit. SDK callbacks are moved to
 * mUIHandler; capture and arming results arrive on mOtherHandler. mIsExiting makes the result
 * handlers ignore every message once teardown has begun.
 */
package com.syrovan.client;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMLoading;
import com.syrovan.custom.HMPlayView;
import com.syrovan.custom.HMVideoControl;
import com.syrovan.engine.HMData;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMNodeMgr;
import com.syrovan.engine.HMTool;
import com.syrovan.home.LanListActivity;
import com.syrovan.home.PatrolFragment;
import com.syrovan.utility.HMActivity;
import com.syrovan.webservice.OperationLogModuleUpdate;
import com.syrovan.webservice.OperationLogModuleUpdate.OperationLogType;
import com.syrovan.webservice.ShopPatrolItem;
import com.syrovan.webservice.WebServiceConnect;
import com.witeyes.client.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * @describe 实时视频：登录设备（云平台节点或局域网设备），打开视频，高清/标清切换，声音、对讲、
 *           录像、抓拍、云台、布防撤防，切换在线摄像机，巡店时把抓图存为巡查记录。
 */
public class PlayActivity extends HMActivity {
	// 最近一次抓图保存的文件，未抓图时为null（更多页面的本地图片提示用到）
	public static String path = null;

	// 码流：OpenVideoParam.codeStream
	private static final int STREAM_HD = 1;
	private static final int STREAM_SD = 2;
	/**
	 * FHD is accepted only when the channel capacity reports three streams; see isStreamSupported.
	 */
	private static final int STREAM_FHD = 3;
	// 云台变倍，接在HMMsgDefines.PTZ_MOVE_*之后
	private static final int PTZ_ZOOM_IN = 6;
	/**
	 * Both zoom values go through ptzControl like the move commands, but they are sent only from
	 * the zoom buttons.
	 */
	private static final int PTZ_ZOOM_OUT = 7;
	// 局域网登录设备使用的用户名，密码为设备的登录密钥
	private static final String LAN_DEVICE_USER = "admin";
	// 帮助提示显示时间
	private static final int HELP_PROMPT_TIME = 5000;
	// 录像所需的最小剩余空间
	private static final long MIN_RECORD_SPACE = 10L * 1024 * 1024;

	private HMPlayView mPlayView = null;
	private ProgressBar mpbProgress = null;
	private TextView mtvLoadingBelow = null;
	private TextView mtvOsd = null;
	private View mLeftBar = null;
	private View mRightBar = null;
	private HMVideoControl mvcRecord = null;
	private HMVideoControl mvcCapture = null;
	private HMVideoControl mvcStream = null;
	private HMVideoControl mvcListen = null;
	private HMVideoControl mvcSpeak = null;
	private HMVideoControl mvcArming = null;
	private ImageView mivRecordDot = null;
	private TextView mtvRecordTime = null;
	private ImageButton mibZoomIn = null;
	private ImageButton mibZoomOut = null;
	private ImageView mivSpeakPrompt = null;
	private TextView mtvHelpPrompt = null;
	// 巡查记录面板
	private View mPatrolPanel = null;
	private TextView mtvDeviceName = null;
	private GridView mgvPatrol = null;
	private ProgressBar mpbPatrol = null;
	private TextView mtvPatrolLoading = null;
	private TextView mtvConfirm = null;

	private HMLoading mLoading = null;
	private HMAlertDialog mAlertDialog = null;
	private PopupWindow mStreamPopup = null;
	private final ToastShow mToastShow = new ToastShow();
	private final PatrolItemAdapter mPatrolAdapter = new PatrolItemAdapter();

	// 设备节点、通道序号、通道节点（摄像机为0）、码流
	private int mNodeId = 0;
	private int mChannel = 0;
	private int mChannelNodeId = 0;
	/**
	 * The stream on screen. It changes only when MSG_SWITCH_HD_SD confirms a switch; until then
	 * the requested value waits in mPendingStream.
	 */
	private int mVideoStream = STREAM_HD;
	private int mPendingStream = STREAM_HD;
	/**
	 * The video ID saved just before a stream switch, so that MSG_SWITCH_HD_SD_FAIL can write it
	 * back onto the current device.
	 */
	private int mPrevVideoId = 0;
	/**
	 * Chooses the LAN login path. It also turns edge flings into PTZ instead of a camera switch
	 * and keeps the patrol panel hidden.
	 */
	private boolean mIsLan = false;
	private HMDefines.LanSearchInfo mLanInfo = null;
	private String mDeviceName = "";
	private String mDeviceSn = "";
	/**
	 * Stays null until MSG_GET_CHANNEL_CAPACITY finds an entry for mChannel. While it is null,
	 * zoom stays visible, talk is tried and two streams are assumed.
	 */
	private HMDefines.ChannelCapacity mCapacity = null;

	/**
	 * True only from MSG_START_VIDEO until the next connect, failure or exit. Every toolbar action
	 * checks it first.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Set once by exitPlay or onDestroy. It stops both SDK result handlers from reacting and keeps
	 * teardown from running twice.
	 */
	private boolean mIsExiting = false;
	private boolean mIsArmed = false;
	/**
	 * Set by MSG_START_ALARM, so stopDeviceInteractive calls hm_stopAlarm only for an alarm that
	 * was really opened.
	 */
	private boolean mIsAlarmStarted = false;
	/**
	 * Push-to-talk state. mIsTalkPressed follows the finger, mIsTalkStarting covers the wait for
	 * MSG_START_TALK, and mIsTalkStarted means talk is open and stopTalk must close it.
	 */
	private boolean mIsTalkPressed = false;
	private boolean mIsTalkStarting = false;
	private boolean mIsTalkStarted = false;
	/**
	 * Never reset, so the help prompt appears at most once per activity, even across reconnects
	 * and camera switches.
	 */
	private boolean mIsHelpShown = false;
	private String mRecordPath = "";
	private byte[] mPatrolImage = null;
	/**
	 * Holds one flag per patrol item and is reallocated each time the panel opens. The adapter and
	 * the submit loop bound their index by both its length and the item list size.
	 */
	private boolean[] mPatrolSelected = new boolean[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_activity);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initView();
		setListener();

		// The caller picks the mode. A LAN entry comes as an index into
		// LanListActivity.mAllDeviceList; a platform node comes as node and channel extras.
		mIsLan = getIntent().getBooleanExtra("isLan", false);
		if (mIsLan) {
			// 局域网列表中的一项；多通道设备按通道拆分，channelCount记的是通道序号
			int index = getIntent().getIntExtra("index", -1);
			// An index outside the list, including the -1 default when the extra is missing, ends
			// the activity before any login is tried.
			if (index < 0 || index >= LanListActivity.mAllDeviceList.size()) {
				mToastShow.show(this, R.string.login_device_fail);
				finish();
				return;
			}
			mLanInfo = LanListActivity.mAllDeviceList.get(index);
			mChannel = mLanInfo.channelCount;
			mDeviceName = mLanInfo.name;
			mDeviceSn = mLanInfo.sn;
			mVideoStream = STREAM_HD;
		} else {
			mNodeId = getIntent().getIntExtra(HMMsgDefines.EXTRA_NODE_ID, 0);
			mChannel = getIntent().getIntExtra(HMMsgDefines.EXTRA_CHANNEL, 0);
			mChannelNodeId = getIntent().getIntExtra(HMMsgDefines.EXTRA_CHANNEL_NODEID, 0);
			mVideoStream = getIntent().getIntExtra(HMMsgDefines.EXTRA_VIDEO_STREAM, STREAM_HD);
			readNodeInfo();
			// Records where the current node sits among the online nodes, so switchCamera can step
			// to its neighbours.
			HMEngine.getEngine().getData().mNodeMgr.setOnlineNodeIndex(mNodeId, mChannelNodeId);
		}
		// Shows the requested stream before capacity is known; startVideo may later lower it to
		// HD.
		updateStreamButton();
		connectDevice(R.string.progress_connect_device);
	}

	private void initView() {
		mPlayView = (HMPlayView) findViewById(R.id.play_view);
		mpbProgress = (ProgressBar) findViewById(R.id.progress);
		mtvLoadingBelow = (TextView) findViewById(R.id.loading_text_below);
		mtvOsd = (TextView) findViewById(R.id.osd_text);
		mLeftBar = findViewById(R.id.leftbar);
		mRightBar = findViewById(R.id.rightbar);
		mvcRecord = (HMVideoControl) findViewById(R.id.recordvideo);
		mvcCapture = (HMVideoControl) findViewById(R.id.capture);
		mvcStream = (HMVideoControl) findViewById(R.id.videostream);
		mvcListen = (HMVideoControl) findViewById(R.id.listen);
		mvcSpeak = (HMVideoControl) findViewById(R.id.speak);
		mvcArming = (HMVideoControl) findViewById(R.id.arming);
		mivRecordDot = (ImageView) findViewById(R.id.record_dot);
		mtvRecordTime = (TextView) findViewById(R.id.record_time);
		mibZoomIn = (ImageButton) findViewById(R.id.zoomin);
		mibZoomOut = (ImageButton) findViewById(R.id.zoomout);
		mivSpeakPrompt = (ImageView) findViewById(R.id.speak_prompt);
		mtvHelpPrompt = (TextView) findViewById(R.id.help_prompt);

		mPatrolPanel = findViewById(R.id.rl_patrol_manage);
		mtvDeviceName = (TextView) findViewById(R.id.tv_devicename);
		mgvPatrol = (GridView) findViewById(R.id.gv_patrol);
		mpbPatrol = (ProgressBar) findViewById(R.id.patrol_progress);
		mtvPatrolLoading = (TextView) findViewById(R.id.tv_loading);
		mtvConfirm = (TextView) findViewById(R.id.tv_confirm);
		mgvPatrol.setAdapter(mPatrolAdapter);
		mgvPatrol.setOnItemClickListener(mPatrolAdapter);

		mLoading = new HMLoading(this, true);
		mAlertDialog = new HMAlertDialog(this);
	}

	private void setListener() {
		mPlayView.setEventListener(new HMPlayView.EventListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// 点击画面显示/隐藏工具栏
				if (mtvHelpPrompt.getVisibility() == View.VISIBLE) {
					// A tap while the help prompt is showing only dismisses the prompt and leaves
					// the toolbar as it is.
					hideHelpPrompt();
				} else {
					setToolbarVisible(mLeftBar.getVisibility() != View.VISIBLE);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				onVideoFling(e1, e2);
				return true;
			}
		});

		mvcRecord.setOnClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until video plays and whenever HMTool.isFastDoubleClick reports
				// a rapid repeat.
				if (mIsPlaying && !HMTool.isFastDoubleClick()) {
					record();
				}
			}
		});
		mvcCapture.setOnClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPlaying && !HMTool.isFastDoubleClick()) {
					capture();
				}
			}
		});
		mvcStream.setOnClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPlaying) {
					showStreamPopup();
				}
			}
		});
		mvcListen.setOnClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPlaying && !HMTool.isFastDoubleClick()) {
					listen();
				}
			}
		});
		// 按住对讲，松开结束
		mvcSpeak.setOnTouchHandler(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mIsTalkPressed = true;
					startTalk();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mIsTalkPressed = false;
					stopTalk();
					break;
				default:
					break;
				}
				// Returns false so the touch is not consumed here.
				return false;
			}
		});
		mvcArming.setOnClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPlaying && !HMTool.isFastDoubleClick()) {
					// Only the LAN path passes the current device's stored password; the platform
					// path sends an empty string.
					String psw = mIsLan ? HMEngine.getEngine().getData().getCurrDevice().mPwd : "";
					// The button toggles against mIsArmed. The flag itself changes only when
					// MSG_ARMING or MSG_DISARMING arrives on mOtherHandler.
					if (mIsArmed) {
						HMEngine.getEngine().hm_disarming(0, psw);
					} else {
						HMEngine.getEngine().hm_arming(0, psw);
					}
				}
			}
		});
		mibZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ptzControl(PTZ_ZOOM_IN);
			}
		});
		mibZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ptzControl(PTZ_ZOOM_OUT);
			}
		});

		findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the panel but keeps mPatrolImage; the next capture replaces it.
				mPatrolPanel.setVisibility(View.GONE);
			}
		});
		mtvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPatrolHistory();
			}
		});
	}

	/**
	 * 设备节点的名称和序列号；通道取通道节点的名称
	 */
	private void readNodeInfo() {
		mDeviceName = HMEngine.getEngine().hm_getNodeName(mChannelNodeId != 0 ? mChannelNodeId : mNodeId);
		mDeviceSn = HMEngine.getEngine().hm_getDeviceSn(mNodeId);
		// A null name becomes empty, so MSG_GET_DEVICE_INFO fills it from the device.
		if (mDeviceName == null) {
			mDeviceName = "";
		}
	}

	/**
	 * 登录设备，之后依次获取设备信息、通道能力、布防状态，再打开视频
	 */
	private void connectDevice(int textId) {
		// Resets play state and capacity, so a reconnect or camera switch starts from the same
		// state as the first entry.
		mIsPlaying = false;
		mCapacity = null;
		mtvOsd.setText("");
		mpbProgress.setVisibility(View.VISIBLE);
		mtvLoadingBelow.setVisibility(View.VISIBLE);
		mtvLoadingBelow.setText(R.string.progress_open_video);
		mLoading.showLoadingAnimation();
		// textId lets the first connect, a reconnect and a camera switch show different progress
		// text.
		mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_1, textId);
		if (mIsLan) {
			// LAN login uses the fixed admin user and the search result's login key, and a missing
			// key is sent as an empty string. Both paths answer with a login success or failure
			// message in mServerHandler.
			HMEngine.getEngine().hm_login(mLanInfo.ip, (short) mLanInfo.port, mLanInfo.sn, LAN_DEVICE_USER,
					mLanInfo.loginKey == null ? "" : mLanInfo.loginKey);
		} else {
			// Platform login goes by node id with the engine's current connect policy.
			HMEngine.getEngine().hm_loginEx(mNodeId, HMEngine.getEngine().hm_getConnectPolicy());
		}
	}

	private void startVideo() {
		HMDefines.OpenVideoParam param = new HMDefines.OpenVideoParam();
		param.channel = mChannel;
		// Falls back to HD when the channel does not offer the saved stream. For example, an FHD
		// (3) request on a channel whose streamCount is 2 opens HD (1).
		if (!isStreamSupported(mVideoStream)) {
			mVideoStream = STREAM_HD;
		}
		param.codeStream = mVideoStream;
		HMEngine.getEngine().hm_startVideo(param, new HMDefines.OpenVideoRes());
	}

	private boolean isStreamSupported(int stream) {
		// Without capacity two streams are assumed, so 1 and 2 pass and 3 fails. With streamCount
		// 3, stream 3 passes and 4 fails.
		int count = mCapacity != null ? mCapacity.streamCount : 2;
		return stream >= STREAM_HD && stream <= count;
	}

	/**
	 * 连接失败：提示原因，可重新连接或退出
	 */
	private void showFailure(int textId) {
		mIsPlaying = false;
		mLoading.clearLoadingAnimation();
		mpbProgress.setVisibility(View.GONE);
		mtvLoadingBelow.setText(textId);
		// Tears down talk, recording, alarm and the device link before the dialog appears, so
		// choosing reconnect starts a fresh login.
		stopDeviceInteractive();
		// The left button reconnects and the right button leaves the screen.
		mAlertDialog.showAlertDialog(getString(textId), getString(R.string.re_connect), getString(R.string.enter));
		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
				connectDevice(R.string.progress_connect_device);
			}
		});
		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
				exitPlay();
			}
		});
	}

	/**
	 * 停止对讲、声音、录像、视频并登出设备（设备报警由这里先停止）
	 */
	private void stopDeviceInteractive() {
		// Cancels the pending record-time refresh before the record UI is cleared.
		mHandlers.mUIHandler.removeMessages(HMMsgDefines.MSG_SHOW_RECORD_TIME);
		showRecordState(false);
		// Talk flags are reset here because stopTalk is not called on this path; a later press
		// then starts from idle.
		mIsTalkStarted = false;
		mIsTalkStarting = false;
		mivSpeakPrompt.clearAnimation();
		mivSpeakPrompt.setVisibility(View.GONE);
		if (mIsAlarmStarted) {
			mIsAlarmStarted = false;
			HMEngine.getEngine().hm_stopAlarm();
		}
		HMEngine.getEngine().hm_stopDeviceInteractive();
	}

	private void showConnectMode() {
		int textId;
		// Mode 1 maps to connect_policy_direct, 4 to connect_policy_nvs, and every other value to
		// connect_policy_nat.
		switch (HMEngine.getEngine().hm_getConnectMode()) {
		case 1:
			textId = R.string.connect_policy_direct;
			break;
		case 4:
			textId = R.string.connect_policy_nvs;
			break;
		default:
			textId = R.string.connect_policy_nat;
			break;
		}
		mpbProgress.setVisibility(View.GONE);
		mtvLoadingBelow.setVisibility(View.VISIBLE);
		// LAN sessions prefix the play_lan text.
		mtvLoadingBelow.setText((mIsLan ? getString(R.string.play_lan) + " " : "") + getString(textId));
	}

	private void applyCapacity() {
		// Zoom buttons stay visible when capacity is unknown. They hide only when the capacity
		// says there is no PTZ.
		boolean ptz = mCapacity == null || mCapacity.ptz;
		mibZoomIn.setVisibility(ptz ? View.VISIBLE : View.GONE);
		mibZoomOut.setVisibility(ptz ? View.VISIBLE : View.GONE);
	}

	private void setToolbarVisible(boolean visible) {
		int v = visible ? View.VISIBLE : View.GONE;
		mLeftBar.setVisibility(v);
		mRightBar.setVisibility(v);
	}

	private void showHelpPrompt() {
		if (mIsHelpShown) {
			return;
		}
		mIsHelpShown = true;
		mtvHelpPrompt.setVisibility(View.VISIBLE);
		mtvHelpPrompt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.help_anim));
		// Hides itself after HELP_PROMPT_TIME through MSG_HELP_ANIMATION. hideHelpPrompt removes
		// that message, so an early tap leaves no hide pending.
		mHandlers.mUIHandler.sendEmptyMessageDelayed(HMMsgDefines.MSG_HELP_ANIMATION, HELP_PROMPT_TIME);
	}

	private void hideHelpPrompt() {
		mHandlers.mUIHandler.removeMessages(HMMsgDefines.MSG_HELP_ANIMATION);
		mtvHelpPrompt.clearAnimation();
		mtvHelpPrompt.setVisibility(View.GONE);
	}

	// ---------------- 码流

	private void updateStreamButton() {
		// Any value other than 2 or 3 shows as HD.
		switch (mVideoStream) {
		case STREAM_FHD:
			mvcStream.setStatus(R.drawable.play_fhd, getString(R.string.fhd));
			break;
		case STREAM_SD:
			mvcStream.setStatus(R.drawable.play_sd, getString(R.string.sd));
			break;
		default:
			mvcStream.setStatus(R.drawable.play_hd, getString(R.string.hd));
			break;
		}
	}

	private void showStreamPopup() {
		View root = LayoutInflater.from(this).inflate(R.layout.popup_stream_switch, null);
		View fhd = root.findViewById(R.id.fhd);
		// The FHD entry appears only when the channel reports three streams.
		fhd.setVisibility(isStreamSupported(STREAM_FHD) ? View.VISIBLE : View.GONE);
		fhd.setOnClickListener(new StreamClick(STREAM_FHD));
		root.findViewById(R.id.hd).setOnClickListener(new StreamClick(STREAM_HD));
		root.findViewById(R.id.sd).setOnClickListener(new StreamClick(STREAM_SD));
		mStreamPopup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 有背景时点击弹出框外部才会关闭
		mStreamPopup.setBackgroundDrawable(new BitmapDrawable(getResources()));
		mStreamPopup.setOutsideTouchable(true);
		mStreamPopup.showAsDropDown(mvcStream);
	}

	/**
	 * Each popup entry carries its own stream value and closes the popup before switching.
	 */
	private class StreamClick implements View.OnClickListener {
		private final int mStream;

		StreamClick(int stream) {
			mStream = stream;
		}

		@Override
		public void onClick(View v) {
			if (mStreamPopup != null) {
				mStreamPopup.dismiss();
			}
			switchStream(mStream);
		}
	}

	private void switchStream(int stream) {
		// Ignored before video plays or when the chosen stream is already on screen.
		if (!mIsPlaying || stream == mVideoStream) {
			return;
		}
		// Switching is refused while a local recording is running.
		if (HMEngine.getEngine().getData().getCurrDevice().mIsRecording) {
			mToastShow.show(this, "请先停止录像");
			return;
		}
		// mVideoStream changes only on success, so after a failed switch the button still shows
		// the old stream.
		mPendingStream = stream;
		// 切换失败时引擎把视频ID置为-1，原视频仍在播放，失败后恢复
		mPrevVideoId = HMEngine.getEngine().getData().getCurrDevice().mVideoID;
		HMDefines.OpenVideoParam param = new HMDefines.OpenVideoParam();
		param.channel = mChannel;
		param.codeStream = stream;
		mLoading.showLoadingAnimation();
		mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_NULL, R.string.progress_switch_hd_sd);
		// The result comes back as MSG_SWITCH_HD_SD or MSG_SWITCH_HD_SD_FAIL in mServerHandler.
		HMEngine.getEngine().hm_switchHDSD(param, new HMDefines.OpenVideoRes());
	}

	// ---------------- 声音、对讲

	private void listen() {
		// Toggles on the engine's audio flag. The button image changes only in the MSG_START_AUDIO
		// and MSG_STOP_AUDIO handlers.
		if (HMEngine.getEngine().getData().getCurrDevice().mIsAudioPlaying) {
			HMEngine.getEngine().hm_stopAudio();
		} else {
			HMDefines.OpenAudioParam param = new HMDefines.OpenAudioParam();
			param.channel = mChannel;
			HMEngine.getEngine().hm_startAudio(param, new HMDefines.OpenAudioRes());
		}
	}

	private void startTalk() {
		// Ignores presses before video plays and while a talk request is pending or open, so
		// repeated touches send a single hm_startTalk.
		if (!mIsPlaying || mIsTalkStarting || mIsTalkStarted) {
			return;
		}
		// Only a capacity that says it has no talk refuses here; with unknown capacity the request
		// is still sent.
		if (mCapacity != null && !mCapacity.talk) {
			mToastShow.show(this, R.string.play_video_talk_fail);
			return;
		}
		mIsTalkStarting = true;
		// The prompt shows at once while the request is pending, and MSG_START_TALK_FAIL hides it
		// again.
		mivSpeakPrompt.setVisibility(View.VISIBLE);
		mivSpeakPrompt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.speak_anim));
		HMDefines.OpenTalkParam param = new HMDefines.OpenTalkParam();
		param.channel = mChannel;
		HMEngine.getEngine().hm_startTalk(param);
	}

	private void stopTalk() {
		// The prompt hides on release in every case, including while the start is still pending.
		mivSpeakPrompt.clearAnimation();
		mivSpeakPrompt.setVisibility(View.GONE);
		// 对讲尚未打开时，打开成功后立即关闭（见122）
		if (mIsTalkStarted) {
			mIsTalkStarted = false;
			HMEngine.getEngine().hm_stopTalk();
		}
	}

	// ---------------- 录像、抓拍

	private boolean checkStorage(File folder) {
		if (!HMTool.checkSdCard()) {
			mToastShow.show(this, R.string.app_insertsdcard);
			return false;
		}
		// folder is the parent of the target file. Less than MIN_RECORD_SPACE usable (10485760
		// bytes) refuses the action, and a null folder skips the space check.
		if (folder != null && folder.getUsableSpace() < MIN_RECORD_SPACE) {
			mToastShow.show(this, R.string.app_sdcard_size);
			return false;
		}
		return true;
	}

	private String newFileName(String ext) {
		// Joins the serial, the channel counted from 1 and the local time to the second. For
		// example, serial AB12 on channel index 1 with ext ".png" gives AB12_2_ followed by
		// yyyyMMddHHmmss and .png.
		return mDeviceSn + "_" + (mChannel + 1) + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ext;
	}

	private void record() {
		// A press while recording stops it; MSG_STOP_RECORD then clears the UI and reports
		// mRecordPath.
		if (HMEngine.getEngine().getData().getCurrDevice().mIsRecording) {
			HMEngine.getEngine().hm_stopLocalRecord();
			return;
		}
		String file = HMTool.getFilePath(HMMsgDefines.FILE_TYPE_RECORD, newFileName(".hmv"), this);
		if (!checkStorage(new File(file).getParentFile())) {
			return;
		}
		// The path is kept for the saved-file toast after recording stops.
		mRecordPath = file;
		HMEngine.getEngine().hm_startLocalRecord(mRecordPath);
	}

	private void showRecordState(boolean recording) {
		// The control takes false for its active look, the same way the listen and arming buttons
		// are set.
		mvcRecord.changControlStatus(!recording);
		if (recording) {
			mivRecordDot.setVisibility(View.VISIBLE);
			mivRecordDot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.record_anim));
			mtvRecordTime.setVisibility(View.VISIBLE);
			// The elapsed time starts at 00:00; MSG_SHOW_RECORD_TIME refreshes it every second.
			mtvRecordTime.setText(getString(R.string.record_time, millis2Time(0)));
		} else {
			mivRecordDot.clearAnimation();
			mivRecordDot.setVisibility(View.GONE);
			mtvRecordTime.setVisibility(View.GONE);
		}
	}

	private void capture() {
		String file = HMTool.getFilePath(HMMsgDefines.FILE_TYPE_CAPTURE, newFileName(".png"), this);
		if (!checkStorage(new File(file).getParentFile())) {
			return;
		}
		// The result arrives on mOtherHandler as MSG_CAPTURE carrying the image bytes, or as
		// MSG_CAPTURE_FAIL.
		HMEngine.getEngine().hm_capture(file);
	}

	/**
	 * Milliseconds as "mm:ss", or "HH:mm:ss" from an hour on.
	 */
	private String millis2Time(long millis) {
		// Negative values clamp to 0 and milliseconds cut to whole seconds. For example, 59999
		// gives 00:59 and 3725000 gives 01:02:05.
		long s = Math.max(0, millis) / 1000;
		if (s >= 3600) {
			return String.format(Locale.getDefault(), "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60);
		}
		return String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60);
	}

	// ---------------- 云台、切换摄像机

	private void ptzControl(int cmd) {
		if (!mIsPlaying) {
			return;
		}
		// Speed comes from HMTool.getPTZSpeed, and every command also queues a LOG_PTZ_CONTROL
		// entry.
		HMEngine.getEngine().hm_ptzControl(mChannel, cmd, HMTool.getPTZSpeed(this));
		OperationLogModuleUpdate.addQue(OperationLogType.LOG_PTZ_CONTROL);
	}

	/**
	 * 在画面上滑动转动云台；从画面左右边缘横向滑动切换到上一个/下一个在线摄像机
	 */
	private void onVideoFling(MotionEvent e1, MotionEvent e2) {
		if (!mIsPlaying || e1 == null || e2 == null) {
			return;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		int width = mPlayView.getWidth();
		// A fling starts at an edge when it begins in the left or right eighth of the view. On an
		// 800 px wide view that means x < 100 or x > 700.
		boolean fromEdge = e1.getX() < width / 8f || e1.getX() > width * 7 / 8f;
		// A mostly horizontal edge fling switches camera on platform sessions, and a leftward one
		// (dx < 0) asks for the next node. On LAN sessions the same gesture falls through to PTZ.
		if (Math.abs(dx) > Math.abs(dy) && fromEdge && !mIsLan) {
			switchCamera(dx < 0);
			return;
		}
		// Unknown capacity still allows PTZ.
		if (mCapacity != null && !mCapacity.ptz) {
			return;
		}
		// The larger axis picks the direction. Screen y grows downward, so dy < 0 means an upward
		// fling; when |dx| equals |dy| the fling counts as vertical.
		if (Math.abs(dx) > Math.abs(dy)) {
			ptzControl(dx < 0 ? HMMsgDefines.PTZ_MOVE_LEFT : HMMsgDefines.PTZ_MOVE_RIGHT);
		} else {
			ptzControl(dy < 0 ? HMMsgDefines.PTZ_MOVE_UP : HMMsgDefines.PTZ_MOVE_DOWN);
		}
	}

	private void switchCamera(boolean next) {
		HMNodeMgr nodeMgr = HMEngine.getEngine().getData().mNodeMgr;
		// Needs at least two online nodes: the current one and a target.
		if (nodeMgr.getOnlineNodeCount() < 2) {
			mToastShow.show(this, "没有其他在线摄像机");
			return;
		}
		if (HMEngine.getEngine().getData().getCurrDevice().mIsRecording) {
			mToastShow.show(this, "请先停止录像");
			return;
		}
		// 当前节点不在在线列表中时（索引为-1），从第一个在线节点开始
		int node = (next || nodeMgr.getOnlineNodeIndex() < 0) ? nodeMgr.getNextOnlineNode()
				: nodeMgr.getPreOnlineNode();
		// Type-4 nodes are handled as channels, as in playNode. Rights and privacy are read from
		// their parent.
		int deviceId = HMEngine.getEngine().hm_getNodeType(node) == 4 ? HMEngine.getEngine().hm_getParentId(node) : node;
		// Bit value 2 of the device power must be set. For example, power 3 passes and power 1 is
		// refused with no_right_access.
		if ((HMEngine.getEngine().hm_getDevicePower(deviceId) & 2) == 0) {
			mToastShow.show(this, R.string.no_right_access);
			return;
		}
		// A privacy value of 1 refuses the switch.
		if (HMEngine.getEngine().hm_getServerPrivacy(deviceId) == 1) {
			mToastShow.show(this, R.string.setting_privacy_on);
			return;
		}
		// The switch is not done here but posted to mUIHandler, which calls playNode with the node
		// in arg1.
		mHandlers.mUIHandler.sendMessage(mHandlers.mUIHandler.obtainMessage(HMMsgDefines.MSG_PLAY_SWITCH_VIDEO, node, 0));
	}

	/**
	 * 停止当前视频并登出，再登录另一个在线节点（摄像机或DVS通道）
	 */
	private void playNode(int node) {
		// 抓图属于原来的摄像机，不再提交巡查记录
		mPatrolPanel.setVisibility(View.GONE);
		// Teardown runs while mNodeId and mChannel still describe the old device.
		stopDeviceInteractive();
		// A channel node takes its parent as the device and its channel number from
		// hm_getChannelInfo; any other node is a camera on channel 0.
		if (HMEngine.getEngine().hm_getNodeType(node) == 4) {
			mChannelNodeId = node;
			mNodeId = HMEngine.getEngine().hm_getParentId(node);
			mChannel = HMEngine.getEngine().hm_getChannelInfo(node).index;
		} else {
			mNodeId = node;
			mChannelNodeId = 0;
			mChannel = 0;
		}
		readNodeInfo();
		// Runs the full login chain again. mVideoStream carries over, and startVideo lowers it to
		// HD if the new channel lacks it.
		connectDevice(R.string.progress_switch_video);
	}

	// ---------------- 巡查记录

	/**
	 * 有巡店权限时，抓图可以选择巡查项后作为巡查记录上传
	 */
	private void showPatrolPanel(byte[] image) {
		// Nothing is shown for LAN sessions, without patrol rights, without image data, or when no
		// patrol items are loaded.
		if (mIsLan || !PatrolFragment.hasPower || image == null || PatrolFragment.getMpatrolitemlist().isEmpty()) {
			return;
		}
		mPatrolImage = image;
		// The selection resets for every capture and is sized to the current item list.
		mPatrolSelected = new boolean[PatrolFragment.getMpatrolitemlist().size()];
		mtvDeviceName.setText(mDeviceName);
		mpbPatrol.setVisibility(View.GONE);
		mtvPatrolLoading.setVisibility(View.GONE);
		mtvConfirm.setEnabled(true);
		mPatrolAdapter.notifyDataSetChanged();
		mPatrolPanel.setVisibility(View.VISIBLE);
	}

	private void addPatrolHistory() {
		Vector<ShopPatrolItem> items = PatrolFragment.getMpatrolitemlist();
		// 选中的巡查项ID以逗号拼接
		String ids = "";
		// The index is bounded by both lengths in case the shared item list changed size after the
		// panel opened. For example, selections at 0 and 2 with IDs 5 and 9 give "5,9".
		for (int i = 0; i < items.size() && i < mPatrolSelected.length; i++) {
			if (mPatrolSelected[i]) {
				ids = ids.equals("") ? items.get(i).ID : ids + "," + items.get(i).ID;
			}
		}
		// With nothing selected the user is told to pick items and nothing is uploaded.
		if (ids.equals("")) {
			mToastShow.show(this, "请选择巡查项");
			return;
		}
		// Confirm is disabled while uploading, so one press sends one record; it is enabled again
		// when the result is posted back.
		mtvConfirm.setEnabled(false);
		mpbPatrol.setVisibility(View.VISIBLE);
		mtvPatrolLoading.setVisibility(View.VISIBLE);
		// The values are copied into finals, so the worker thread uploads what the panel showed
		// even if a camera switch changes the fields meanwhile.
		final String patrolTypeIDs = ids;
		final String sn = mDeviceSn;
		final String name = mDeviceName;
		final byte[] image = mPatrolImage;
		// AddPatrolHistory runs off the main thread, and its result is applied on the main thread
		// through mUIHandler.post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = WebServiceConnect.AddPatrolHistory(sn, name, patrolTypeIDs,
						System.currentTimeMillis(), image);
				mHandlers.mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						mpbPatrol.setVisibility(View.GONE);
						mtvPatrolLoading.setVisibility(View.GONE);
						mtvConfirm.setEnabled(true);
						if (ok) {
							// 巡店页面回到前台时重新加载统计
							PatrolFragment.refresh = true;
							mPatrolPanel.setVisibility(View.GONE);
							mToastShow.show(PlayActivity.this, "巡查记录已提交");
						} else {
							mToastShow.show(PlayActivity.this, "巡查记录提交失败");
						}
					}
				});
			}
		}).start();
	}

	private class PatrolItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// The count is the shorter of the selection array and the item list, so getView and
			// onItemClick never index past either.
			return Math.min(mPatrolSelected.length, PatrolFragment.getMpatrolitemlist().size());
		}

		@Override
		public Object getItem(int position) {
			return PatrolFragment.getMpatrolitemlist().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(PlayActivity.this, R.layout.item_patrol, null);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvName.setText(PatrolFragment.getMpatrolitemlist().get(position).Name);
			tvName.setBackgroundResource(mPatrolSelected[position] ? R.drawable.inspect_record_options_press
					: R.drawable.inspect_record_options_nor);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Flips the item's flag and redraws the grid to swap its background.
			mPatrolSelected[position] = !mPatrolSelected[position];
			notifyDataSetChanged();
		}
	}

	// ---------------- 回调（SDK线程）

	private final HMCallback.NetworkCallback mNetworkCallback = new HMCallback.NetworkCallback() {
		@Override
		public void onNetworkChanged(int status) {
			// The status value is used as the message code itself, so MSG_NETWORK_ERROR and
			// MSG_NETWORK_RECOVERY reach mUIHandler's cases directly.
			mHandlers.mUIHandler.sendEmptyMessage(status);
		}
	};

	private final HMCallback.OSDCallback mOSDCallback = new HMCallback.OSDCallback() {
		@Override
		public void onOSD(String text) {
			// The OSD text travels in msg.obj and is set on the main thread.
			mHandlers.mUIHandler.sendMessage(mHandlers.mUIHandler.obtainMessage(HMMsgDefines.MSG_OSD, text));
		}
	};

	private final HMCallback.AlarmCallback mAlarmCallback = new HMCallback.AlarmCallback() {
		@Override
		public void onAlarm(final String content) {
			// The alarm content is shown as a toast, and the OSD line runs its animation.
			mHandlers.mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					mToastShow.show(PlayActivity.this, content);
					mtvOsd.startAnimation(AnimationUtils.loadAnimation(PlayActivity.this, R.anim.osd_anim));
				}
			});
		}
	};

	// ---------------- 退出

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the patrol panel first and otherwise asks before leaving. The key is
			// consumed in both cases.
			if (mPatrolPanel.getVisibility() == View.VISIBLE) {
				mPatrolPanel.setVisibility(View.GONE);
			} else {
				showExitDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {
		mAlertDialog.showAlertDialog(getString(R.string.if_exit_play), getString(R.string.yes), getString(R.string.no));
		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
				exitPlay();
			}
		});
		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
			}
		});
	}

	private void exitPlay() {
		// Teardown runs only once, whether exit comes from the failure dialog or the exit dialog,
		// but finish is called every time.
		if (!mIsExiting) {
			mIsExiting = true;
			mIsPlaying = false;
			stopDeviceInteractive();
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlayView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPlayView.onPause();
	}

	@Override
	protected void onDestroy() {
		mLoading.clearLoadingAnimation();
		mAlertDialog.dismissAlertDialog();
		if (mStreamPopup != null) {
			mStreamPopup.dismiss();
		}
		// Removes pending record-time, help-hide and camera-switch messages and posted runnables,
		// so none of them runs against a destroyed activity.
		mHandlers.mUIHandler.removeCallbacksAndMessages(null);
		// 未经退出确认而关闭时（如被系统结束），同样停止与设备的交互
		if (!mIsExiting) {
			mIsExiting = true;
			stopDeviceInteractive();
		}
		super.onDestroy();
	}

	// ---------------- 消息处理

	@SuppressLint("HandlerLeak")
	@Override
	public void onMessageHandled() {
		// Three handlers are installed in mHandlers. mServerHandler carries the connection chain
		// and the media results; each success message starts the next request.
		mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// After exit, every result is dropped, including late replies to requests sent
				// before teardown.
				if (mIsExiting) {
					return;
				}
				HMData.HMDevice device = HMEngine.getEngine().getData().getCurrDevice();
				switch (msg.what) {
				case HMMsgDefines.MSG_LOGIN: // 局域网登录设备成功
				case HMMsgDefines.MSG_LOGINEX: // 登录设备成功
					// 局域网登录不经过hm_loginEx，登录标志在这里设置，退出时才会登出
					device.mIfLogin = true;
					// The channel is stored on the device before device info and capacity are
					// requested.
					device.mCurChannelIndex = mChannel;
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_3, R.string.progress_login_device_success);
					// Network and OSD callbacks are registered only after a login succeeds.
					HMEngine.getEngine().hm_setNetworkCallback(mNetworkCallback);
					HMEngine.getEngine().hm_setOSDCallback(mOSDCallback);
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_4, R.string.progress_get_device_info);
					HMEngine.getEngine().hm_getDeviceInfo();
					break;
				case HMMsgDefines.MSG_LOGIN_FAIL:
				case HMMsgDefines.MSG_LOGINEX_FAIL:
					showFailure(R.string.login_device_fail);
					break;
				case HMMsgDefines.MSG_GET_DEVICE_INFO: // 获取设备信息成功
					// The name and serial from the node or LAN entry win; device info fills only
					// the ones that are empty.
					if (TextUtils.isEmpty(mDeviceName)) {
						mDeviceName = device.mDeviceInfo.name;
					}
					if (TextUtils.isEmpty(mDeviceSn)) {
						mDeviceSn = device.mDeviceInfo.sn;
					}
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_5, R.string.progress_get_device_info);
					HMEngine.getEngine().hm_getChannelCapacity();
					break;
				case HMMsgDefines.MSG_GET_DEVICE_INFO_FAIL:
					showFailure(R.string.get_device_info_fail);
					break;
				case HMMsgDefines.MSG_GET_CHANNEL_CAPACITY: // 获取通道能力成功
					HMDefines.ChannelCapacity[] caps = device.mChannelCapacity;
					// Capacity is looked up by channel number. A channel outside the array leaves
					// mCapacity null, and the defaults described at the field apply.
					mCapacity = mChannel >= 0 && mChannel < caps.length ? caps[mChannel] : null;
					applyCapacity();
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_alarm_state);
					HMEngine.getEngine().hm_getAlarmState();
					break;
				case HMMsgDefines.MSG_GET_CHANNEL_CAPACITY_FAIL:
					showFailure(R.string.get_channel_capacity_fail);
					break;
				case HMMsgDefines.MSG_GET_ALARM_STATE: // 获取布防状态
					mIsArmed = device.mAlarmState;
					mvcArming.changControlStatus(!mIsArmed);
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_8, R.string.progress_open_video);
					startVideo();
					break;
				// If the arming state cannot be read, video still opens and mIsArmed keeps its
				// previous value.
				case HMMsgDefines.MSG_GET_ALARM_STATE_FAIL:
					mToastShow.show(PlayActivity.this, R.string.get_alarm_state_fail);
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_8, R.string.progress_open_video);
					startVideo();
					break;
				case HMMsgDefines.MSG_START_VIDEO: // 视频打开成功
					// From here on, toolbar actions are accepted.
					mIsPlaying = true;
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_10, R.string.progress_start_video);
					mLoading.clearLoadingAnimation();
					updateStreamButton();
					showConnectMode();
					// The alarm is opened only after video starts; its MSG_START_ALARM on
					// mOtherHandler sets mIsAlarmStarted.
					HMEngine.getEngine().hm_startAlarm(mAlarmCallback);
					HMEngine.getEngine().hm_synTime();
					OperationLogModuleUpdate.addQue(OperationLogType.LOG_OPEN_VIDEO);
					showHelpPrompt();
					break;
				case HMMsgDefines.MSG_START_VIDEO_FAIL:
					showFailure(R.string.open_video_fail);
					break;
				case HMMsgDefines.MSG_SWITCH_HD_SD: // 高清标清切换成功
					// Commits the stream that switchStream requested.
					mVideoStream = mPendingStream;
					updateStreamButton();
					mLoading.clearLoadingAnimation();
					break;
				case HMMsgDefines.MSG_SWITCH_HD_SD_FAIL:
					device.mVideoID = mPrevVideoId;
					mLoading.clearLoadingAnimation();
					mToastShow.show(PlayActivity.this, R.string.switch_hd_sd_fail);
					break;
				case HMMsgDefines.MSG_START_AUDIO: // 声音打开
					mvcListen.changControlStatus(false);
					OperationLogModuleUpdate.addQue(OperationLogType.LOG_LISTEN);
					break;
				case HMMsgDefines.MSG_START_AUDIO_FAIL:
					mToastShow.show(PlayActivity.this, "打开声音失败");
					break;
				case HMMsgDefines.MSG_STOP_AUDIO: // 声音关闭
					mvcListen.changControlStatus(true);
					break;
				case HMMsgDefines.MSG_START_TALK: // 对讲打开
					mIsTalkStarting = false;
					// If the finger is still down, talk is now open and must be closed by
					// stopTalk.
					if (mIsTalkPressed) {
						mIsTalkStarted = true;
						OperationLogModuleUpdate.addQue(OperationLogType.LOG_TALK);
					} else {
						// 按键已经松开
						HMEngine.getEngine().hm_stopTalk();
					}
					break;
				case HMMsgDefines.MSG_START_TALK_FAIL:
					mIsTalkStarting = false;
					mivSpeakPrompt.clearAnimation();
					mivSpeakPrompt.setVisibility(View.GONE);
					mToastShow.show(PlayActivity.this, R.string.play_video_talk_fail);
					break;
				case HMMsgDefines.MSG_START_RECORD: // 开始录像
					showRecordState(true);
					// Starts the once-a-second refresh of the record time, which reschedules
					// itself for as long as the engine reports recording.
					mHandlers.mUIHandler.sendEmptyMessageDelayed(HMMsgDefines.MSG_SHOW_RECORD_TIME, 1000);
					OperationLogModuleUpdate.addQue(OperationLogType.LOG_RECORD);
					break;
				case HMMsgDefines.MSG_START_RECORD_FAIL:
					mToastShow.show(PlayActivity.this, "录像失败");
					break;
				case HMMsgDefines.MSG_STOP_RECORD: // 停止录像
				// Success and failure both reset the record UI; only success reports the saved
				// path.
				case HMMsgDefines.MSG_STOP_RECORD_FAIL:
					mHandlers.mUIHandler.removeMessages(HMMsgDefines.MSG_SHOW_RECORD_TIME);
					showRecordState(false);
					if (msg.what == HMMsgDefines.MSG_STOP_RECORD) {
						mToastShow.show(PlayActivity.this, getString(R.string.local_record) + "已保存：" + mRecordPath);
					}
					break;
				default:
					break;
				}
			}
		};

		// 抓图、布防撤防、设备报警的结果
		mHandlers.mOtherHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mIsExiting) {
					return;
				}
				switch (msg.what) {
				case HMMsgDefines.MSG_CAPTURE: // 抓图成功，msg.obj为图片数据
					// The engine's capture path goes into the static path, and then the patrol
					// panel may open with the image bytes.
					path = HMEngine.getEngine().getData().getCurrDevice().mCapturePath;
					mToastShow.show(PlayActivity.this, getString(R.string.capture_success) + path
							+ getString(R.string.capture_scan));
					OperationLogModuleUpdate.addQue(OperationLogType.LOG_CAPTURE);
					showPatrolPanel((byte[]) msg.obj);
					break;
				case HMMsgDefines.MSG_CAPTURE_FAIL:
					mToastShow.show(PlayActivity.this, R.string.capture_failure);
					break;
				case HMMsgDefines.MSG_ARMING: // 布防成功
					// The arming state and the button change only here and in MSG_DISARMING, not
					// when the button is pressed.
					mIsArmed = true;
					mvcArming.changControlStatus(false);
					mToastShow.show(PlayActivity.this, R.string.arming_success);
					OperationLogModuleUpdate.addQue(OperationLogType.LOG_ALARM);
					break;
				case HMMsgDefines.MSG_ARMING_FAIL:
					mToastShow.show(PlayActivity.this, "布防失败");
					break;
				case HMMsgDefines.MSG_DISARMING: // 撤防成功
					mIsArmed = false;
					mvcArming.changControlStatus(true);
					mToastShow.show(PlayActivity.this, R.string.disarming_success);
					OperationLogModuleUpdate.addQue(OperationLogType.LOG_ALARM);
					break;
				case HMMsgDefines.MSG_DISARMING_FAIL:
					mToastShow.show(PlayActivity.this, "撤防失败");
					break;
				case HMMsgDefines.MSG_START_ALARM: // 设备报警已打开
					mIsAlarmStarted = true;
					break;
				default:
					break;
				}
			}
		};

		mHandlers.mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// This handler has no exit check; onDestroy empties its queue instead.
				switch (msg.what) {
				case HMMsgDefines.MSG_LOADING_TEXT:
					// arg1 is the progress step and arg2 is the text resource.
					mLoading.setProgressText(msg.arg1, msg.arg2);
					break;
				case HMMsgDefines.MSG_SHOW_RECORD_TIME:
					// Stops rescheduling once recording ends, so the loop ends by itself even
					// without removeMessages.
					if (HMEngine.getEngine().getData().getCurrDevice().mIsRecording) {
						mtvRecordTime.setText(getString(R.string.record_time,
								millis2Time(HMEngine.getEngine().hm_getLocalRecordTime())));
						sendEmptyMessageDelayed(HMMsgDefines.MSG_SHOW_RECORD_TIME, 1000);
					}
					break;
				case HMMsgDefines.MSG_HELP_ANIMATION:
					hideHelpPrompt();
					break;
				case HMMsgDefines.MSG_PLAY_SWITCH_VIDEO:
					playNode(msg.arg1);
					break;
				case HMMsgDefines.MSG_OSD:
					mtvOsd.setText((String) msg.obj);
					break;
				case HMMsgDefines.MSG_NETWORK_ERROR: // 与设备的连接断开，SDK自动重连
					// Ignored before video plays. The reconnect text replaces the connect-mode
					// text until MSG_NETWORK_RECOVERY calls showConnectMode again.
					if (mIsPlaying) {
						mpbProgress.setVisibility(View.VISIBLE);
						mtvLoadingBelow.setVisibility(View.VISIBLE);
						mtvLoadingBelow.setText(R.string.network_error_reconnect);
					}
					break;
				case HMMsgDefines.MSG_NETWORK_RECOVERY:
					if (mIsPlaying) {
						mToastShow.show(PlayActivity.this, R.string.progress_resume_network);
						showConnectMode();
					}
					break;
				default:
					break;
				}
			}
		};
	}
}
