/*
 * Shows the engine's device tree as a two-level expandable list. refreshList reads the children of
 * a node as groups and their children as rows, sets each item's online state and icon, and passes
 * both lists to the adapter. Engine calls answer through mServerHandler, which chains device list,
 * optional transfer info and tree sort, then redraws from mRootId. A pull-to-refresh starts that
 * chain under a 15-second countdown that releaseTimer stops. Clicks open playback or drill into a
 * DVS or group, pushing the previous node on mParentIdList for the back key, and long presses
 * offer unbinding.
 */
package com.syrovan.home;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syrovan.api.HMDefines;
import com.syrovan.bind.BindActivity;
import com.syrovan.client.DeviceListAdapter;
import com.syrovan.client.PlayActivity;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMLoading;
import com.syrovan.custom.HMTitle;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMPool;
import com.syrovan.engine.HMTool;
import com.syrovan.push.GetuiReceiver;
import com.syrovan.setting.HistoryActivity;
import com.syrovan.setting.ShareDialog;
import com.syrovan.utility.HMFragment;
import com.syrovan.utility.HMFragmentActivity;
import com.syrovan.utility.HanziToPinyin;
import com.syrovan.utility.ItemInfo;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceFragment extends HMFragment {
	private ImageButton mibAddDevice = null;
	private HMInput metKeyValue = null;
	private ImageButton mibFind = null;
	private PullToRefreshExpandableListView mExpListView = null;
	private DeviceListAdapter mExpandAdapter = null;
	private HMAlertDialog mAlertDialog = null;
	private HMLoading mLoading = null;

	/**
	 * Root node from hm_getRoot. Filter and sort replies always redraw from here, while mParentId
	 * holds whichever node the list currently shows.
	 */
	private int mRootId = 0;
	private int mParentId = 0;

	/**
	 * Stack of node ids left behind when drilling down. The back key pops the last one, and a
	 * search clears it because the filtered redraw starts again at the root.
	 */
	private final List<Integer> mParentIdList = new ArrayList<Integer>();
	/**
	 * mGroupList and mChildList are parallel: mChildList.get(i) holds the rows under
	 * mGroupList.get(i). The adapter and the click handlers index both with the same group
	 * position, so they are cleared and refilled together.
	 */
	private final List<ItemInfo> mGroupList = new ArrayList<ItemInfo>();
	private final List<List<ItemInfo>> mChildList = new ArrayList<List<ItemInfo>>();

	/**
	 * Stream passed to PlayActivity, 1 main or 2 sub. It starts as a copy of mNetworkStatus and is
	 * reset on each group click from the active network type.
	 */
	private int mVideoStream = 1;

	private Timer mTimer = new Timer();
	private TimerTask mTimerTask = null;
	/**
	 * Seconds left before a pull-to-refresh counts as timed out. The timer task decrements it once
	 * a second and posts MSG_TIME_OUT when it reaches 0.
	 */
	private int mTime = 15;

	/**
	 * Device id of the long-pressed node, captured when the delete dialog opens. The confirm
	 * handler unbinds this id rather than rereading mLongPressedItem.
	 */
	private int DeviceDeleteId = 0;

	private ItemInfo mLongPressedItem=null;

	private HMTitle mTitle = null;

	/**
	 * GetuiReceiver announces each stored push and HistoryActivity the emptied list: the title's
	 * badge shows the unread count, and the emptied list also removes the push notification.
	 */
	private final BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The count is read on both actions and defaults to 0 when the extra is absent, so a
			// cancel broadcast without a count also empties the badge.
			mTitle.setPushMsgCount(intent.getIntExtra(HMMsgDefines.PUSH_MSG_NOT_READ, 0));
			if (HMMsgDefines.PUSH_NOTIFACATION_CANCEL.equals(intent.getAction())) {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(GetuiReceiver.ID_NOFICATION);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.list_fragment, container, false);
		mibAddDevice = (ImageButton) layout.findViewById(R.id.adddevice);
		metKeyValue = (HMInput) layout.findViewById(R.id.keyvalue);
		mibFind = (ImageButton) layout.findViewById(R.id.find);
		// Clearing the search box triggers the find button, so the tree is filtered again with the
		// now-empty text.
		metKeyValue.setOnClearBtnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mibFind.performClick();
			}
		});
		mExpListView = (PullToRefreshExpandableListView) layout
				.findViewById(R.id.list);

		metKeyValue.setLayoutAdaption(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.findViewById(R.id.ib_lan).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LanListActivity.class));
			}
		});
		// 未读推送：标题的角标显示条数，点击打开未读推送列表
		mTitle = (HMTitle) layout.findViewById(R.id.iv_hm_title_text).getParent();
		mTitle.setPushMsgCount(HMEngine.getEngine().getData().mPushNotRead);
		layout.findViewById(R.id.iv_hm_title_push_msg_count).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), HistoryActivity.class));
			}
		});
		IntentFilter pushFilter = new IntentFilter(HMMsgDefines.PUSH_BROADCAST_MSG_NOT_READ);
		pushFilter.addAction(HMMsgDefines.PUSH_NOTIFACATION_CANCEL);
		// Registered once per view creation and unregistered in onDestroyView, keeping the two
		// calls paired.
		getActivity().registerReceiver(mPushReceiver, pushFilter);
		initData();
		setListener();
		return layout;
	}

	private void initData() {
		mAlertDialog = new HMAlertDialog(getActivity());
		mLoading = new HMLoading((HMFragmentActivity)getActivity(), false);
		mRootId = HMEngine.getEngine().hm_getRoot();
		// A root of 0 means there is no tree. The method stops here, leaving the list without an
		// adapter, the add button at its layout default and the unread alarm count not requested.
		if(mRootId == 0) {
			Log.e("see1000","No tree data found, exit.");
			return;
		}
		refreshList(mRootId);
		HMTool.checkNetworkStatus(getActivity());
		// Initial stream choice, used until a group click picks one from the active network.
		mVideoStream = HMEngine.getEngine().getData().mNetworkStatus;

		ifUserAddDevice();//检测是否需要显示添加设备按钮

		if (getActivity()!=null){
			((MainActivity) getActivity()).getUnreadAlarmMagCount();
		}
	}

	//监听事件
	private void setListener() {
		//监听下拉刷新
		mExpListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						getString(R.string.pull_to_refresh_last_update_time) + label);
				// Starts the countdown before the background reload. The engine's reply chain ends
				// in MSG_SORT_TREE or a failure message, each of which releases the timer;
				// otherwise MSG_TIME_OUT closes the spinner after about 15 seconds.
				RefreshListTimeOut();
				new RefreshTask().execute();
			}
		});

		//监听list最后一条item是否可见
		mExpListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				Toast.makeText(getActivity(), R.string.pull_to_refresh_no_more_data,
						Toast.LENGTH_SHORT).show();
			}
		});

		//设备查找按钮监听
		mibFind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String keywords = metKeyValue.getText().toString();
				// The filter is applied before reloading. The MSG_GET_DEVICE_LIST reply leads to a
				// sort, and MSG_SORT_TREE redraws from mRootId, so the drill-down stack no longer
				// matches and is cleared.
				HMEngine.getEngine().hm_filterTree(keywords);
				HMEngine.getEngine().hm_getDeviceList();
				mParentIdList.clear();
			}
		});

		//添加设备按钮监听
		mibAddDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), BindActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Creates a new Timer when releaseTimer has discarded the old one, then ticks every 1000 ms
	 * after a first 1000 ms delay. The task runs on the timer thread, so it only posts to
	 * mUIHandler and does not touch views.
	 */
	private void RefreshListTimeOut() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					--mTime;
					if(mTime == 0) {
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_TIME_OUT);
					}
				}
			};
		}
		mTimer.schedule(mTimerTask, 1000, 1000);
		mTime = 15;
	}

	private void ifUserAddDevice() {
		// mAddDev is written by getCanAccessAlarmMsgList from power bit 0x800000.
		if(!HMEngine.getEngine().getData().mAddDev) {
			mibAddDevice.setVisibility(View.GONE);
		} else {
			mibAddDevice.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the timer here keeps a countdown from posting MSG_TIME_OUT after the view is
		// gone.
		getActivity().unregisterReceiver(mPushReceiver);
		releaseTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		//需要重新获取设备列表
		if(HMEngine.getEngine().getData().mIsReloadList) {
			// The flag is cleared before the reload, so each request that sets it causes one
			// reload.
			HMEngine.getEngine().getData().mIsReloadList = false;
			HMEngine.getEngine().hm_getDeviceList();
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onMessageHandled() {
		// Engine replies arrive here. Each case starts the next engine step or finishes the
		// refresh by redrawing, closing the pull spinner and releasing the countdown.
		mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Exit chain started by showExitDialog: release tree, disconnect, uninit, then
				// pool shutdown. Each step is triggered by the reply to the previous one, and
				// failure replies move on as well.
				case HMMsgDefines.MSG_RELEASE_TREE:
				case HMMsgDefines.MSG_RELEASE_TREE_FAIL: {
					HMEngine.getEngine().hm_disconnectServer();
				}
				break;

				case HMMsgDefines.MSG_DISCONNECT_SERVER:
				case HMMsgDefines.MSG_DISCONNECT_SERVER_FAIL:
				{
					HMEngine.getEngine().hm_uninit();
				} break;

				case HMMsgDefines.MSG_GET_DEVICE_LIST: {
					// When useTransferService is non-zero, transfer info is fetched before
					// sorting. Both paths, including a transfer failure, end in hm_sortTree.
					if(HMEngine.getEngine().getData().mUserInfo.useTransferService != 0) {
						HMEngine.getEngine().hm_getTransferInfo();
					} else {
						HMEngine.getEngine().hm_sortTree();
					}
				} break;

				case HMMsgDefines.MSG_GET_TRANSFER_INFO: {
					HMEngine.getEngine().hm_sortTree();
				} break;

				case HMMsgDefines.MSG_UNBIND_DEVICE: {
					mLoading.clearLoadingAnimation();
					
					Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();

					// Reloads the list so the unbound device disappears after the usual get-list
					// and sort chain.
					HMEngine.getEngine().hm_getDeviceList();
				} break;
				
				case HMMsgDefines.MSG_UNBIND_DEVICE_FAIL: {
					mLoading.clearLoadingAnimation();
					Toast.makeText(getActivity(), "删除失败,你可能没有删除权限", Toast.LENGTH_SHORT).show();
				} break;
				
				case HMMsgDefines.MSG_UNINIT: {
					HMPool.getPool().shutdown();
				} break;

				case HMMsgDefines.MSG_FILTER_TREE: {
					refreshList(mRootId); //刷新list信息
				} break;

				case HMMsgDefines.MSG_SORT_TREE: {
					refreshList(mRootId);
					mExpListView.onRefreshComplete();
					releaseTimer();
				} break;

				// The sort is still requested after a transfer failure, but the spinner and timer
				// are closed now. The later MSG_SORT_TREE reply repeats both, and releaseTimer
				// tolerates being called twice.
				case HMMsgDefines.MSG_GET_TRANSFER_INFO_FAIL: {
					HMEngine.getEngine().hm_sortTree();
					mExpListView.onRefreshComplete();
					releaseTimer();
				} break;

				case HMMsgDefines.MSG_GET_DEVICE_LIST_FAIL:
				case HMMsgDefines.MSG_SORT_TREE_FAIL: {
					mExpListView.onRefreshComplete();
					releaseTimer();
				} break;

				default:
					break;
				}
			}
		};

		// Handles messages that touch views, including MSG_TIME_OUT, which the timer thread posts.
		mHandlers.mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HMMsgDefines.MSG_REFRESH_LIST:{
					Log.d("see1000", "Refresh device list complete.");
					// MSG_REFRESH_LIST is posted by setListOnline at the end of every refreshList,
					// so the adapter redraws after the current message finishes.
					mExpandAdapter.notifyDataSetChanged();
				} break;

				case HMMsgDefines.MSG_TIME_OUT: {
					Log.d("see1000", "Refresh Time out.");
					mExpListView.onRefreshComplete();
					Toast.makeText(getActivity(), R.string.pull_to_refresh_time_out, Toast.LENGTH_SHORT).show();
					releaseTimer();
				} break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Rebuilds both lists in place for the given node, records it as mParentId, rebinds the
	 * adapter and queues a redraw.
	 */
	private void refreshList(int deviceId){
		mGroupList.clear();
		mChildList.clear();
		// onChildClick pushes this value before drilling down, so back can return here.
		mParentId = deviceId;
		getGroupList(deviceId);
		showList(mGroupList, mChildList);
		setListOnline();
	}

	//查找子结点信息
	private void getGroupList(int deviceId){
		// First pass: each child of the node becomes a group row with its online state already
		// filled in.
		int count = HMEngine.getEngine().hm_getChildrenCount(deviceId);
		for(int i = 0; i < count; i++){
			int groupId = HMEngine.getEngine().hm_getChildAt(deviceId, i);
			ItemInfo item = getItemInfo(groupId);
			refreshItem(item);
			mGroupList.add(item);
		}

		if (HanziToPinyin.getInstance().mHasChinaCollator) {
		}

		// Second pass: fills mChildList by index into the count groups just added, keeping the two
		// lists aligned.
		for(int i = 0; i < count; i++) {
			ItemInfo item = mGroupList.get(i);
			List<ItemInfo> childrenList = getChildList(item.id);
			if (HanziToPinyin.getInstance().mHasChinaCollator) {
			}
			mChildList.add(childrenList);
		}
	}
	
	/**
	 * Walks every device of tree mTreeID and calls getCanAccessAlarmMsgList only until one call
	 * returns true. That happens for the first node of type 1, 2 or 4, so the permission flags
	 * come from that node. Nothing is checked at all when mCanAccessAlarmMsgList is false on
	 * entry.
	 */
	public static void LoadAllList2GetPower()
	{
		boolean gotCanAccessAlarmMsgList = false;
		int count = HMEngine.getEngine().getJNI().getAllDeviceCount(
				HMEngine.getEngine().getData().mTreeID);
		for (int i = 0; i < count; i++) {
			int nodeId = HMEngine
					.getEngine()
					.getJNI()
					.getAllDeviceAt(HMEngine.getEngine().getData().mTreeID, i);
			ItemInfo item = new ItemInfo();
			item.id = nodeId;
			item.type = HMEngine.getEngine().hm_getNodeType(item.id);
			item.name = HMEngine.getEngine().hm_getNodeName(item.id);
			item.sn = HMEngine.getEngine().hm_getDeviceSn(item.id);
			if (!gotCanAccessAlarmMsgList && HMEngine.getEngine().getData().mCanAccessAlarmMsgList) {
				gotCanAccessAlarmMsgList = getCanAccessAlarmMsgList(item);
			}
		}
	}
	
	/**
	 * For a channel (type 4), the power of its parent device is read. All four flags are
	 * overwritten from power bits; for example, power 0x400004 sets the alarm list and playback
	 * flags true and the delete and add flags false. It returns true whenever power was read,
	 * whatever the bits; groups and other types return false and leave the flags unchanged.
	 */
	public static boolean getCanAccessAlarmMsgList(ItemInfo item)
	{
		boolean gotCanAccessAlarmMsgList = false;
		// 1: 摄像机, 2: DVS, 4: 通道
		if (item.type == 1
			|| item.type == 2
			|| item.type == 4) {
			
			int nodeID = item.id;
			
			if(item.type == 4) {
				nodeID = HMEngine.getEngine().hm_getParentId(item.id);
			}
			int devicePower = HMEngine.getEngine().getJNI().getDevicePower(nodeID);
			
			boolean canAccessAlarmList = (devicePower & 0x400000) != 0;
			boolean canPlayBack = (devicePower & 4) != 0;
			boolean canDelete = (devicePower & 0x800) != 0;
			boolean isAddDev = (devicePower & 0x800000) != 0;
			
			if(canAccessAlarmList) {
				HMEngine.getEngine().getData().mCanAccessAlarmMsgList = true;
			}else {
				HMEngine.getEngine().getData().mCanAccessAlarmMsgList = false;
			}
			
			if(canPlayBack) {
				HMEngine.getEngine().getData().mPlayBack = true;
			}else {
				HMEngine.getEngine().getData().mPlayBack = false;
			}
			
			if(canDelete) {
				HMEngine.getEngine().getData().mDelDev = true;
			}else {
				HMEngine.getEngine().getData().mDelDev = false;
			}
			
			if(isAddDev) {
				HMEngine.getEngine().getData().mAddDev = true;
			}else {
				HMEngine.getEngine().getData().mAddDev = false;
			}
			
			gotCanAccessAlarmMsgList =true;   
		}
		return gotCanAccessAlarmMsgList;
	}

	//查找孩子结点信息
	private List<ItemInfo> getChildList(int deviceId) {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		int count = HMEngine.getEngine().hm_getChildrenCount(deviceId);
		for(int i = 0; i < count; i++) {
			int childId = HMEngine.getEngine().hm_getChildAt(deviceId, i);
			ItemInfo item = getItemInfo(childId);
			refreshItem(item);
			list.add(item);
		}
		return list;
	}

	//根据deviceID获取item信息
	private ItemInfo getItemInfo(int deviceId){
		// Every known type starts offline, with zero counts and an offline icon, and refreshItem
		// then fills in the real state. For a type outside 1 to 4, only id, type and name are set.
		ItemInfo item = new ItemInfo();
		item.id = deviceId;
		item.type = HMEngine.getEngine().hm_getNodeType(item.id);
		item.name = HMEngine.getEngine().hm_getNodeName(item.id);
		switch (item.type) {
		case 1: // 摄像机
			item.sn = HMEngine.getEngine().hm_getDeviceSn(item.id);
			item.isOnline = false;
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.imageId = R.drawable.list_camera_offline;
			break;

		case 2: // DVS
			item.sn = HMEngine.getEngine().hm_getDeviceSn(item.id);
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.isOnline = false;
			item.imageId = R.drawable.list_camera_dvs_offline;
			break;
			
		case 3: // 分组
			item.sn = "";
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.isOnline = false;
			item.imageId = R.drawable.list_camera_folder_offline;
			break;

		case 4: // 通道
			item.sn = "";
			item.isOnline = false;
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.imageId = R.drawable.list_camera_offline;
			break;
		}
		return item;
	}
	
	private void showList(List<ItemInfo> groupList,
			List<List<ItemInfo>> childList) {
		// The adapter is created once and then reused. It receives the same list objects each
		// time, because refreshList refills them in place.
		if (mExpandAdapter == null) {
			mExpandAdapter = new DeviceListAdapter(getActivity());
		}

		mExpandAdapter.setDataSource(groupList, childList);
		ExpandableListView view = mExpListView.getRefreshableView();
		view.setGroupIndicator(null);
		view.setDivider(null);
		view.setChildIndicator(null);
		view.setChildDivider(null);
		view.setAdapter(mExpandAdapter);

		//点击一级设备进入播放，移动网络使用子码流
		view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Without an available network, mVideoStream keeps its previous value.
				// gotoPlayActivity then checks mNetworkStatus and may show the network dialog
				// instead of playing.
				ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService("connectivity");
		        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		        if(networkInfo != null && networkInfo.isAvailable()) {
		        	if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		        	{
		        		mVideoStream = 2;
		        	}else
		        	{
		        		mVideoStream = 1;
		        	}
		        }
		        
				// Only types 1 and 4 start playback. Returning false leaves the list's default
				// group click handling in place.
				ItemInfo item = mGroupList.get(groupPosition);
				switch(item.type) {
				case 1:
					gotoPlayActivity(item.id, 0, 0, mVideoStream);
					break;

				case 4:
					int nodeId = HMEngine.getEngine().hm_getParentId(item.id);
					HMDefines.ChannelInfo info = HMEngine.getEngine().hm_getChannelInfo(item.id);
					int channelNodeId = HMEngine.getEngine().hm_getChildAt(nodeId, groupPosition);
					gotoPlayActivity(nodeId, info.index, channelNodeId, mVideoStream);
					break;
				}
				
				return false;
			}
		});

		//长按弹出删除设备对话框
		view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions come from view tags; a child tag of -1 is taken to mean a group row.
				int groupPosition = (Integer) view.getTag(R.id.group_id);
				int childPosition = (Integer) view.getTag(R.id.child_id);
				if (childPosition == -1) {
					mLongPressedItem = mGroupList.get(groupPosition);
				} else {
					mLongPressedItem = mChildList.get(groupPosition).get(childPosition);
				}

				switch(mLongPressedItem.type) {
				case 1:
					showDeleteDialog();
					break;

				case 4:
					showDeleteDialog();
					break;
				}
				// Consumed when the dialog shows, so releasing the finger does not also click the row.
				return mLongPressedItem.type == 1 || mLongPressedItem.type == 4;
			}
		});

		//设备一级树级联
		view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ItemInfo item = mChildList.get(groupPosition).get(childPosition);
				switch(item.type) {
					case 2:
					case 3:
					// Drills down only when refreshItem found children (types 2 and 3 get
					// childrenCount from hm_getOnlineCount); an empty DVS or group does nothing.
					if(item.childrenCount > 0) {
						mParentIdList.add(mParentId);
						refreshList(item.id);
					}
					break;

					case 1:
					gotoPlayActivity(item.id, 0, 0,mVideoStream);
					break;

					case 4:
					int nodeId = HMEngine.getEngine().hm_getParentId(item.id);
					HMDefines.ChannelInfo info = HMEngine.getEngine().hm_getChannelInfo(item.id);
					int channelNodeId = HMEngine.getEngine().hm_getChildAt(nodeId, childPosition);
					gotoPlayActivity(nodeId, info.index, channelNodeId,mVideoStream);
					break;
				}
				return false;
			}
		});
	}

	private void showDeleteDialog() {
		// Converts the tree node id into the device id that hm_unbindDevice takes.
		DeviceDeleteId = HMEngine.getEngine().jni_getDeviceId(mLongPressedItem.id);
		mAlertDialog.showAlertDeleteDialog(getString(R.string.if_delete_device), "");
		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
				// Permission is checked only when the user confirms, using mDelDev, which is set
				// from power bit 0x800. The reply arrives as MSG_UNBIND_DEVICE or
				// MSG_UNBIND_DEVICE_FAIL, and both clear the loading animation.
				if(!HMEngine.getEngine().getData().mDelDev) {
					Toast.makeText(getActivity(), "对不起，你没有删除权限", Toast.LENGTH_SHORT).show();
				} else {
					mLoading.showLoadingAnimation();
					mLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_NULL, R.string.loading_delete);
					HMEngine.getEngine().hm_unbindDevice(DeviceDeleteId);
				}
			}
		});
	}

	//获取列表状态，并显示
	private void setListOnline(){
		// Deferred through the UI handler rather than calling notifyDataSetChanged directly.
		mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_REFRESH_LIST);
	}

	/**
	 * Fills online state, counts and icon per type. A group counts as online if any descendant is
	 * online; for example, 0 of 3 online gives the offline folder icon. A channel is online only
	 * if its parent device is online and its channel status is non-zero.
	 */
	private void refreshItem(ItemInfo item) {
		HMDefines.NodeCount nodeCount = new HMDefines.NodeCount();

		//获取设备在线或离线情况，显示相对应图片
		switch(item.type) {
		case 1:
			item.isOnline = HMEngine.getEngine().hm_isOnline(item.id);
			if(item.isOnline)
				item.imageId = R.drawable.list_camera_online;
			else
				item.imageId = R.drawable.list_camera_offline;
			break;

		case 2:
			HMEngine.getEngine().hm_getOnlineCount(item.id, nodeCount);
			item.childrenOnlineCount = nodeCount.onlineCount;
			item.childrenCount = nodeCount.totalCount;
			item.isOnline = HMEngine.getEngine().hm_isOnline(item.id);
			if(item.isOnline)
				item.imageId = R.drawable.list_camera_dvs_online;
			else
				item.imageId = R.drawable.list_camera_dvs_offline;
			break;

		case 3:
			HMEngine.getEngine().hm_getOnlineCount(item.id, nodeCount);
			item.childrenOnlineCount = nodeCount.onlineCount;
			item.childrenCount = nodeCount.totalCount;
			if(item.childrenOnlineCount > 0){
				item.isOnline = true;
				item.imageId = R.drawable.list_camera_folder_online;
			} else{
				item.isOnline = false;
				item.imageId = R.drawable.list_camera_folder_offline;
			}
			break;

		case 4:
			int nodeId = HMEngine.getEngine().hm_getParentId(item.id);
			boolean isOnline =  HMEngine.getEngine().hm_isOnline(nodeId);
			if( isOnline) {
				HMDefines.ChannelInfo chnInfo = HMEngine.getEngine().hm_getChannelInfo(item.id);
				item.isOnline = chnInfo.status != 0;
			} else {
				item.isOnline = isOnline;
			}

			if(item.isOnline)
				item.imageId = R.drawable.list_camera_online;
			else
				item.imageId = R.drawable.list_camera_offline;
			break;
		}
	}
	
	/* videoStream - 视频码流 1:主码流 2:子码流*/
	private void gotoPlayActivity(int nodeId, int channel, int channelNodeId, int videoStream) {
		// Checks run in order: network, then bit 2 of the device power, then server privacy equal
		// to 1. Any failure shows a message instead of opening playback.
		if(HMEngine.getEngine().getData().mNetworkStatus == HMMsgDefines.NETWORK_NOT_CONNECTED) {
			showNetworkErrorDialog();
			return;
		}

		int power = HMEngine.getEngine().hm_getDevicePower(nodeId);
		if((power & 2) == 0) {
			Toast.makeText(getActivity(), R.string.no_right_access, Toast.LENGTH_SHORT).show();
		}
		else if(HMEngine.getEngine().hm_getServerPrivacy(nodeId) == 1){
			Toast.makeText(getActivity(), R.string.setting_privacy_on, Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), PlayActivity.class);
			intent.putExtra("nodeId", nodeId);
			intent.putExtra("channelnodeId", channel);
			intent.putExtra("channel", channelNodeId);
			intent.putExtra("video_stream", videoStream);
			startActivity(intent);
		}
	}

	public void showExitDialog() {
		mAlertDialog.showAlertDialog(
				getText(R.string.if_exit_1).toString()
				+ getText(R.string.app_name).toString()
				+ getText(R.string.if_exit_2).toString(),
				getText(R.string.yes).toString(),
				getText(R.string.no).toString());
		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the release-tree chain handled in mServerHandler, stops the countdown and
				// finishes the activity without waiting for the chain.
				HMEngine.getEngine().hm_releaseTree();
				releaseTimer();
				getActivity().finish();
			}
		});
		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
			}
		});
	}

	private void showNetworkErrorDialog() {
		mAlertDialog.showAlertDialog(getText(
				R.string.if_set_network).toString(),
				getText(R.string.set).toString(), getText(R.string.no)
				.toString());
		mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system wireless settings screen so the user can turn on a network.
				startActivity(new Intent(
						"android.settings.WIRELESS_SETTINGS"));
				mAlertDialog.dismissAlertDialog();
			}
		});
		mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismissAlertDialog();
			}
		});
	}

	public void showShareDialog() {
		new ShareDialog(getActivity()).show();
	}

	/**
	 * A cancelled Timer cannot schedule again, and a TimerTask cannot be scheduled twice, so both
	 * are dropped; RefreshListTimeOut creates fresh ones on the next pull.
	 */
	private void releaseTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask = null;
		}
	}
	
	/**
	 * Back first clears the search text when clearText reports there was some, then pops the
	 * drill-down stack. For example, root to group A to DVS B leaves the stack as [root, A]; back
	 * shows A, back again shows root, and a third back returns false for the caller to handle.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(metKeyValue.clearText()) {
				return true;
			}
			if(mParentIdList.size() > 0) {
				int index = mParentIdList.size() - 1;
				int parentId = mParentIdList.get(index);
				mParentIdList.remove(index);
				refreshList(parentId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs hm_getDeviceList off the UI thread. The result is unused because the reply arrives
	 * through mServerHandler.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			HMEngine.getEngine().hm_getDeviceList();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}
}
