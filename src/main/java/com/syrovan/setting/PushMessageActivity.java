/*
 * Shows a single push message passed in the launching intent. When the text is tapped and
 * confirmed, it opens video for the message's device and channel. Confirming initializes the
 * engine, and the MSG_INIT reply then either plays at once or starts the server login chain. In
 * that chain each success message requests the next step, until the sorted tree lets the device be
 * found by serial. Credentials come from the "user_info" preferences.
 */
package com.syrovan.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.client.PlayActivity;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class PushMessageActivity extends HMActivity {

	private TextView mtvPushMsg = null;
	private TextView mtvPushMsgprompt = null;

	private HMLoading mLoading = null;

	private HMAlertDialog mAlertDialog = null;

	private String mSN = "";
	private int mChannel = 0;

	private String mUser = "";
	private String mPassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.push_msg_activity);

		mtvPushMsg = (TextView) findViewById(R.id.tv_push_msg);

		mtvPushMsgprompt = (TextView) findViewById(R.id.tv_history_info);

		mLoading = new HMLoading(this, true);

		mAlertDialog = new HMAlertDialog(this);

		Intent it = getIntent();
		String push = it.getStringExtra("push");
		mSN = it.getStringExtra("sn");
		// The intent must carry "channel" as a decimal string; a missing or empty "push" text is
		// replaced by an error message.
		mChannel = Integer.parseInt(it.getStringExtra("channel"));

		if (!TextUtils.isEmpty(push)) {
			mtvPushMsg.setText(push);
		} else {
			mtvPushMsg.setText(R.string.pushmessage_error);
		}

		// 获取用户信息
		SharedPreferences set = getSharedPreferences("user_info", MODE_PRIVATE);
		mUser = set.getString("user1", "");
		mPassword = set.getString("pwd1", "");

		// 监听点击事件
		mtvPushMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showVideoDialog();
			}
		});

		// Both the message and the prompt text open the same confirmation dialog.
		mtvPushMsgprompt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showVideoDialog();
			}

		});

	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onMessageHandled() {
		mHandlers.mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HMMsgDefines.MSG_LOADING_TEXT:
					mLoading.setProgressText(msg.arg1, msg.arg2);
					break;
				default:
					break;
				}
			}
		};

		mHandlers.mServerHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				// 初始化完成后登录服务器或直接播放
				case HMMsgDefines.MSG_INIT: {
					// Asset info is loaded only after init succeeds, and then the server id picks
					// the path. A server id of 0 sets the stored credentials and device model and
					// version and connects; any other id finds the device and plays at once.
					HMTool.getAssetsInfo(PushMessageActivity.this);
					if (HMEngine.getEngine().getData().mServerID == 0) {
						HMEngine.getEngine().getData().mLoginServerInfo.user = mUser;
						HMEngine.getEngine().getData().mLoginServerInfo.password = mPassword;
						HMEngine.getEngine().getData().mLoginServerInfo.model = Build.MODEL;
						HMEngine.getEngine().getData().mLoginServerInfo.version = Build.VERSION.RELEASE;
						HMEngine.getEngine().hm_connectServer();
						mLoading.showLoadingAnimation();
						break;
					}
					int nodeId = HMEngine.getEngine().hm_findDeviceBySn(mSN);
					startPlayVideo(nodeId, mChannel);
					finish();
					break;
				}

				case HMMsgDefines.MSG_INIT_FAIL:
					// An init failure only shows a toast; the loading animation has not been
					// started on this path.
					Toast.makeText(getApplicationContext(), "初始化异常，稍后请重试",
							Toast.LENGTH_SHORT).show();
					break;

				case HMMsgDefines.MSG_CONNECT_SERVER:
					// Each success advances the loading bar and requests the next engine call, in
					// a fixed order: device list, user info, transfer info or tree, then sort.
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_2, R.string.progress_get_device_list);
					HMEngine.getEngine().hm_getDeviceList();
					break;
				case HMMsgDefines.MSG_GET_DEVICE_LIST:
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_4, R.string.progress_get_user_info);
					HMEngine.getEngine().hm_getUserInfo();
					break;
				case HMMsgDefines.MSG_GET_USER_INFO:

					// A nonzero flag adds the transfer-info step; zero fetches the tree directly.
					if (HMEngine.getEngine().getData().mUserInfo.useTransferService != 0) {
						HMEngine.getEngine().hm_getTransferInfo();
						mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6,
								R.string.progress_get_transfer_info);
					} else {
						HMEngine.getEngine().hm_getTree();
						mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_tree);
					}
					break;

				case HMMsgDefines.MSG_GET_TRANSFER_INFO:
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6,
							R.string.progress_get_transfer_info);
					HMEngine.getEngine().hm_getTree();
					break;

				case HMMsgDefines.MSG_GET_TREE:
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_8, R.string.progress_sort_tree);
					HMEngine.getEngine().hm_sortTree();
					break;

				case HMMsgDefines.MSG_SORT_TREE: {
					HMEngine.getEngine().getData().mNodeMgr.refresh();
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_10,
							R.string.progress_login_server_success);
					mLoading.clearLoadingAnimation();
					// The lookup by serial happens only after the tree is sorted and the node
					// manager refreshed.
					int nodeId = HMEngine.getEngine().hm_findDeviceBySn(mSN);
					startPlayVideo(nodeId, mChannel);
					finish();
					break;
				}

				case HMMsgDefines.MSG_GET_TRANSFER_INFO_FAIL:
					// A transfer-info failure still continues with the tree instead of ending the
					// login.
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_tree);
					HMEngine.getEngine().hm_getTree();
					break;

				case HMMsgDefines.MSG_CONNECT_SERVER_FAIL:
					mLoading.clearLoadingAnimation();
					break;

				case HMMsgDefines.MSG_GET_DEVICE_LIST_FAIL:
					// Failures after connecting disconnect from the server and stop the animation;
					// a connect failure only stops the animation.
					HMEngine.getEngine().hm_disconnectServer();
					mLoading.clearLoadingAnimation();
					break;

				case HMMsgDefines.MSG_GET_USER_INFO_FAIL:
					HMEngine.getEngine().hm_disconnectServer();
					mLoading.clearLoadingAnimation();
					break;

				case HMMsgDefines.MSG_GET_TREE_FAIL:
					HMEngine.getEngine().hm_disconnectServer();
					mLoading.clearLoadingAnimation();
					break;

				case HMMsgDefines.MSG_SORT_TREE_FAIL:
					HMEngine.getEngine().hm_disconnectServer();
					mLoading.clearLoadingAnimation();
					break;
				}
			}
		};
	}

	private void startPlayVideo(int nodeId, int channel) {

		HMTool.checkNetworkStatus(this);

		int videoStream = 1;
		// Stream 2 is chosen on 3G and stream 1 otherwise; checkNetworkStatus runs before the
		// status is read.
		if (HMEngine.getEngine().getData().mNetworkStatus == HMMsgDefines.NETWORK_3G_CONNECTED) {
			videoStream = 2;
		}

		// 启动视频播放
		Intent intent = new Intent();
		intent.setClass(this, PlayActivity.class);
		intent.putExtra("nodeId", nodeId);
		intent.putExtra("channelnodeId", channel);
		intent.putExtra("video_stream", videoStream);
		startActivity(intent);
	}

	private void showVideoDialog() {

		mAlertDialog.showAlertDialog(getText(R.string.push_goto_video)
				.toString(), getText(R.string.yes).toString(),
				getText(R.string.no).toString());

		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			public void onClick(View v) {
				// With no network, init is not called and the dialog stays open, so the user can
				// tap again.
				if (!HMTool
						.isNetworkAvailable(PushMessageActivity.this
								.getApplicationContext())) {
					Toast.makeText(getApplicationContext(), "网络出错了，请待会再试吧！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 初始化完成后在消息处理中继续登录或播放
				HMEngine.getEngine().hm_init();

				// The dialog closes after hm_init is called; the flow then continues in the
				// MSG_INIT handler.
				mAlertDialog.dismissAlertDialog();
			}
		});

		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			public void onClick(View v) {
				// Declining only closes the dialog and leaves the message on screen.
				mAlertDialog.dismissAlertDialog();
			}
		});
	}

}
