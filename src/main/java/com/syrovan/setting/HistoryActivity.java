/*
 * Lists the current user's unread push alarms. When one is tapped and confirmed, it logs in to the
 * server if needed and opens video playback for that alarm's device and channel. User and password
 * come from the "user_info" preferences, and the tapped row fills mSN and mChannel, which are read
 * when the login chain ends. Server replies arrive on mServerHandler and each step requests the
 * next, so the engine calls run in a fixed order. Leaving the activity closes the cursor and
 * deletes the listed unread rows.
 */
package com.syrovan.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovan.client.PlayActivity;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.push.PushProvider;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class HistoryActivity extends HMActivity{

	private ListView mList = null;
	
	private HMLoading mLoading = null;
	
	/**
	 * Serial number and channel of the last tapped alarm. They are read once the login chain
	 * finishes, or right away when no login is needed.
	 */
	private String mSN = "";
	private int mChannel = 0;
	/**
	 * Kept open as the adapter's data source and closed only in onDestroy.
	 */
	private Cursor mCursor = null;
	
	private String mUser = "";
	private String mPassword = "";
	
	private HMAlertDialog mAlertDialog = null;
	
	ImageButton mPushCountButton = null;

	@Override
	public void onMessageHandled() {
        // Each success message advances the loading bar and requests the next step: connect,
        // device list, user info, transfer info when the user has the transfer service, tree, then
        // sort.
        mHandlers.mServerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 登录流程：设备列表 -> 用户信息 -> 转发信息 -> 设备树 -> 排序
				switch(msg.what){
				case HMMsgDefines.MSG_CONNECT_SERVER:
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_2,	R.string.progress_get_device_list);
					HMEngine.getEngine().hm_getDeviceList();
					break;
				
				case HMMsgDefines.MSG_GET_DEVICE_LIST:
                mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_4,	R.string.progress_get_user_info);
                HMEngine.getEngine().hm_getUserInfo();
                break;

				case HMMsgDefines.MSG_GET_USER_INFO:	
                    // A nonzero flag adds the transfer-info step; zero goes straight to fetching
                    // the tree.
                    if (HMEngine.getEngine().getData().mUserInfo.useTransferService != 0){
                        HMEngine.getEngine().hm_getTransferInfo();
                        mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_transfer_info);
                    }
                    else{
                        HMEngine.getEngine().hm_getTree();
                        mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_tree);
                    }
					break;
					
				case HMMsgDefines.MSG_GET_TRANSFER_INFO:
                    mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6,	R.string.progress_get_transfer_info);
                    HMEngine.getEngine().hm_getTree();
					break;

				case HMMsgDefines.MSG_GET_TREE:
		            mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_8,	R.string.progress_sort_tree);
					HMEngine.getEngine().hm_sortTree();
					break;
					
				case HMMsgDefines.MSG_SORT_TREE:
		            HMEngine.getEngine().getData().mNodeMgr.refresh();
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_10,	R.string.progress_login_server_success);
					mLoading.clearLoadingAnimation();
                    // The node id is looked up by serial only after the tree is sorted and the
                    // node manager refreshed, so the lookup sees the new device list.
                    int nodeId = HMEngine.getEngine().hm_findDeviceBySn(mSN);
                    startPlayVideo(nodeId,mChannel);
                    finish();
					break;
		
				// A failed transfer-info fetch does not abort login; it moves on to the tree as if
				// that step were skipped.
				case HMMsgDefines.MSG_GET_TRANSFER_INFO_FAIL:
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6,	R.string.progress_get_tree);
					HMEngine.getEngine().hm_getTree();
					break;
					
				// A connection failure only stops the animation, while each failure after
				// connecting also disconnects from the server.
				case HMMsgDefines.MSG_CONNECT_SERVER_FAIL:
					mLoading.clearLoadingAnimation();
					break;

				case HMMsgDefines.MSG_GET_DEVICE_LIST_FAIL:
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
		
		mHandlers.mUIHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case HMMsgDefines.MSG_LOADING_TEXT:
						// Progress text updates from the engine are applied with the message's two
						// int arguments.
						mLoading.setProgressText(msg.arg1, msg.arg2);
						break;
					default:
						break;
				}
			}
        };

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.history_activity);
		
		mList = (ListView)findViewById(R.id.lv_history_alarm);
		
    	//获取用户信息
    	SharedPreferences set = getSharedPreferences("user_info", MODE_PRIVATE);
    	mUser = set.getString("user1", "");
    	mPassword = set.getString("pwd1", "");
    	
    	//读取数据库
		mCursor = getContentResolver().query(PushProvider.PUSH_CONTENT_URI, null, "is_read=0 and user=?", new String[] { mUser }, "time desc");
		// The columns message, time, sn and channel map in order to the four text views of each
		// row; the sn and channel views are read back when a row is tapped.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_alarm_item, mCursor, new String[] { "message", "time", "sn", "channel" }, new int[] {
				R.id.tv_alarm_text, R.id.tv_alarm_time, R.id.tv_alarm_sn, R.id.tv_alarm_channel });
		mList.setAdapter(adapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView)view.findViewById(R.id.tv_alarm_sn);
				mSN = tv.getText().toString();
				
				tv = (TextView)view.findViewById(R.id.tv_alarm_channel);
				// The channel view must hold a decimal integer, since it is parsed directly from
				// the row text.
				mChannel = Integer.parseInt(tv.getText().toString());
				
				showVideoDialog();
			}
			
		});
		
		mLoading = new HMLoading(this, true);
		
		mAlertDialog = new HMAlertDialog(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		// After the base teardown, the cursor is closed and every unread alarm of this user is
		// deleted, so alarms shown once are not listed again.
		super.onDestroy();
		
		//关闭游标
		mCursor.close();
		
		//清除数据库数据
		clearPushData();
	}
		
	/**
	 * 清除数据库数据
	 */
	private void clearPushData() {
		// Deletes with the same selection as the list query, then tells listeners the unread count
		// is zero.
		getContentResolver().delete(PushProvider.PUSH_CONTENT_URI, "is_read=0 and user=?", new String[] { mUser });
		
		Intent intent = new Intent();
		intent.putExtra("not_read", 0);
		intent.setAction("com.syrovan.push.PUSH_MSG_NOT_READ");
		// A copy is sent so this broadcast keeps the unread-count action. The original is then
		// reused with the cancel action and the same extra, and the shared unread counter is reset
		// in between.
		sendBroadcast(new Intent(intent));
		intent.setAction("com.syrovan.push.PUSH_NOTIFACATION_CANCEL");
		HMEngine.getEngine().getData().mPushNotRead = 0;
		sendBroadcast(intent);
	}
	
    private void startPlayVideo(int nodeId, int channel){
    	
        HMTool.checkNetworkStatus(this);
        
    	// Stream 1 is requested by default and stream 2 when the network status reads as 3G;
    	// checkNetworkStatus runs before that status is read.
    	int videoStream = 1;
		if (HMEngine.getEngine().getData().mNetworkStatus == HMMsgDefines.NETWORK_3G_CONNECTED){
			videoStream = 2;
		}
		
        //启动视频播放
        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtra("nodeId", nodeId);
        // PlayActivity receives the node id, the channel under the key "channelnodeId", and the
        // stream choice.
        intent.putExtra("channelnodeId", channel);
        intent.putExtra("video_stream", videoStream);
        startActivity(intent);
    }
    
    private void showVideoDialog(){

		mAlertDialog.showAlertDialog(getText(R.string.push_goto_video).toString(), getText(R.string.yes).toString(), getText(R.string.no).toString());
		
		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			public void onClick(View v) {
                mAlertDialog.dismissAlertDialog();
                
                // Both calls run on every confirm, before the server id is checked.
                HMEngine.getEngine().hm_init();

                HMTool.getAssetsInfo(HistoryActivity.this);
                
                // With a server id of 0, the stored credentials and device model and version are
                // set and a login starts; the handler chain above then ends in playback. Any other
                // id skips login and plays at once.
                if (HMEngine.getEngine().getData().mServerID == 0) {
                	
                    HMEngine.getEngine().getData().mLoginServerInfo.user = mUser;
                    HMEngine.getEngine().getData().mLoginServerInfo.password = mPassword;
                    HMEngine.getEngine().getData().mLoginServerInfo.model = Build.MODEL;
                    HMEngine.getEngine().getData().mLoginServerInfo.version = Build.VERSION.RELEASE;
                    HMEngine.getEngine().hm_connectServer();
                    mLoading.showLoadingAnimation();
                }
                else {
                    int nodeId = HMEngine.getEngine().hm_findDeviceBySn(mSN);
                    startPlayVideo(nodeId, mChannel);
                    finish();
                }

			}
		});

		// Declining only closes the dialog; the alarm stays listed until the activity is
		// destroyed.
		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
			}
		});
    }

}
