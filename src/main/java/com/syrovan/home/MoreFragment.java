/*
 * Builds a "more" menu screen whose rows open traffic statistics, playback, local pictures,
 * settings, about and an optional feature screen, and whose button logs the user off. onCreateView
 * inflates the layout, and initView makes this fragment the click listener of every row, so
 * onClick is the single dispatch point. One HMAlertDialog instance serves both the playback source
 * choice and the logout confirmation. Log-off starts either from that confirmation or from
 * SettingActivity returning RESULT_OK for request code 9527, and both paths run LogOffActivity.
 */
package com.syrovan.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrovan.app.YunApplication;
import com.syrovan.client.LoginActivity;
import com.syrovan.client.PlayActivity;
import com.syrovan.client.ToastShow;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.engine.HMEngine;
import com.syrovan.playback.PlaybackFileList;
import com.syrovan.playback.RemotePlaybackList;
import com.syrovan.push.TokenManager;
import com.syrovan.setting.AboutActivity;
import com.syrovan.setting.SettingActivity;
import com.syrovan.setting.TrafficStatActivity;
import com.syrovan.utility.HMFragment;
import com.syrovan.webservice.OperationLogModuleUpdate;
import com.igexin.sdk.PushManager;
import com.witeyes.client.R;

public class MoreFragment extends HMFragment implements View.OnClickListener {
	private LinearLayout mllTraffic = null; // 流量统计 
	private LinearLayout mllLocalCapture = null; // 本地图片 
	private LinearLayout mllPlayBack = null; // 回放
	private LinearLayout mllSetting = null; // 设置
	private LinearLayout mllAbout = null; // 关于 
	private Button mbtnLogout = null;
	
	private View layout = null;
	private final ToastShow mToastShow = new ToastShow();
	/**
	 * Created in initView, so it exists only after onCreateView has run; each show call is
	 * followed by setting both button handlers for that use.
	 */
	private HMAlertDialog mSelectDialog = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.more_fragment, container, false);
		initView();
		return layout;
	}
	
	@SuppressWarnings("deprecation")
    private void initView() {
	    // The row's visibility and its listener follow the engine's hasVcaPower flag together, so
	    // a hidden row also has no click handler.
	    if (HMEngine.getEngine().getData().hasVcaPower) {
	        layout.findViewById(R.id.ll_vca).setVisibility(View.VISIBLE);
	        layout.findViewById(R.id.ll_vca).setOnClickListener(this);
	    } else {
	        layout.findViewById(R.id.ll_vca).setVisibility(View.GONE);
            layout.findViewById(R.id.ll_vca).setOnClickListener(null);
	    }
	    
	    mllTraffic = (LinearLayout) layout.findViewById(R.id.ll_more_trafficstatistic);
	    mllPlayBack = (LinearLayout) layout.findViewById(R.id.ll_more_playback);
	    mllLocalCapture = (LinearLayout) layout.findViewById(R.id.ll_more_local_picture);
	    mllSetting = (LinearLayout) layout.findViewById(R.id.ll_more_setting);
	    mllAbout = (LinearLayout) layout.findViewById(R.id.ll_more_about);
	    mbtnLogout = (Button) layout.findViewById(R.id.btn_more_logout);
	    mbtnLogout.getPaint().setFakeBoldText(true);
	    
	    mllTraffic.setOnClickListener(this);
	    mllPlayBack.setOnClickListener(this);
	    mllLocalCapture.setOnClickListener(this);
	    mllSetting.setOnClickListener(this);
	    mllAbout.setOnClickListener(this);
	    mbtnLogout.setOnClickListener(this);
	    
	    mSelectDialog = new HMAlertDialog(getActivity());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_vca:
		    startActivity(new Intent().setClass(getActivity(), VcaActivity.class));
		    break;
		case R.id.ll_more_trafficstatistic:
		    startActivity(new Intent().setClass(getActivity(), TrafficStatActivity.class));
		    break;
		case R.id.ll_more_playback:
		    showSelectDialog();
		    break;
		case R.id.ll_more_local_picture:
		    goToLocalPictures();
		    break;
		case R.id.ll_more_setting:
		    // Request code 9527 must match the check in onActivityResult; a RESULT_OK reply from
		    // settings logs the user off.
		    startActivityForResult(new Intent().setClass(getActivity(), SettingActivity.class),9527);
		    break;
		case R.id.ll_more_about:
		    startActivity(new Intent().setClass(getActivity(), AboutActivity.class));
		    break;
		case R.id.btn_more_logout:
			showExitAppDialog();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9527 && resultCode == Activity.RESULT_OK) {
			LogOffActivity();
		}
	}

	private void showExitAppDialog() {
		// Left button means yes and runs the full log-off; right button only closes the dialog.
		mSelectDialog.showAlertDialog(getString(R.string.more_logoff),getString(R.string.yes),getString(R.string.no));
		mSelectDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    LogOffActivity();
			    
			}
		});
		mSelectDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectDialog.dismissAlertDialog();
			}
		});
	}
	
	private void showSelectDialog() {
		// Left button picks local records and right picks remote records; each sets the current
		// device's mIsLocalPlayback before starting its list screen.
		mSelectDialog.showAlertDialog(getText(R.string.please_select).toString(), 
				getText(R.string.select_local_records).toString(),
				getText(R.string.select_remote_records).toString());
		mSelectDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback = true;
				startActivity(new Intent().setClass(getActivity(), PlaybackFileList.class));	
				mSelectDialog.dismissAlertDialog();
			}
		});
		mSelectDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Remote playback requires the engine's mPlayBack flag; without it a long toast
			    // refuses access, the dialog closes and no screen opens.
			    if (!HMEngine.getEngine().getData().mPlayBack) {
                    Toast.makeText(YunApplication.mContext, "你没有权限查看远程录像", Toast.LENGTH_LONG).show();
                    mSelectDialog.dismissAlertDialog();
			    } else {
			        HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback = false;
                    startActivity(new Intent().setClass(getActivity(), RemotePlaybackList.class));
                    mSelectDialog.dismissAlertDialog();
			    }
			}
		});
	}
	
	private void goToLocalPictures() {
		try {
			// Opens the system picker limited to images; onActivityResult has no branch for
			// request code 999, so the picked result is not acted on here.
			Intent intent = new Intent(Intent.ACTION_PICK).setType("");			
			intent.setType("image/*");
			startActivityForResult(intent, 999);
		} catch (Exception e) {
			if (null != PlayActivity.path) {
			    mToastShow.show(getActivity(),
						getResources().getString(R.string.capture_success) + 
						PlayActivity.path + 
						getResources().getString(R.string.capture_scan) );
			}
		}
	}
	
    //离开这个Activity
	private void LogOffActivity() {
	            // Preferences are committed synchronously first, so isAppExit true and auto_login
	            // false are stored before the login screen starts and the host finishes.
	            SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_info", Activity.MODE_PRIVATE).edit();
	            editor.putBoolean("isAppExit", true);
	            editor.putBoolean("auto_login", false);
	            editor.commit();
	            // Push is turned off and its service stopped, then the saved token flag is set
	            // false.
	            PushManager.getInstance().turnOffPush(YunApplication.mContext);
	            PushManager.getInstance().stopService(YunApplication.mContext);
	            TokenManager.saveToken(false); //停止推送服务
	            HMEngine.getEngine().hm_stopServerInteractive(); //正在和云服务器交互的线程，如登陆之类，退出时，尽快停掉
	            // The cast below requires the host activity to be MainActivity; LoginActivity is
	            // started from it before it finishes, so the app moves to the login screen instead
	            // of closing.
	            getActivity().startActivity(new Intent().setClass(getActivity(), LoginActivity.class));
	            mSelectDialog.dismissAlertDialog();
	            OperationLogModuleUpdate.OpThreadStop(); //停止获取操作日志模块
	            ((MainActivity) getActivity()).finish();
	}
	
	@Override
	public void onMessageHandled() {
		// Replaces the shared server handler with one whose switch has only a default branch, so
		// every message reaching it is ignored while it stays installed.
		mHandlers.mServerHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default: 
					break;
				}
			}
		};
	}
}
