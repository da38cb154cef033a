/*
 * Shows the engine's device tree as a two-level expandable list for picking what to play back: the
 * root node's children become groups and each group's children become its rows. refreshList
 * rebuilds both lists from the engine and binds them to a single DeviceListAdapter. It then starts
 * a background pass that asks the engine for online states and updates each item's state and icon
 * in place, after which the UI handler redraws the list. Clicking an online device or channel
 * opens DateTimePickerActivity with a device node and channel index, while clicking a DVS or
 * folder row with children makes that node the new top of the list.
 */
package com.syrovan.playback;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.syrovan.api.HMDefines;
import com.syrovan.client.DeviceListAdapter;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.ItemInfo;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * mHandlers is inherited, and onMessageHandled installs both of its handlers for this screen.
 */
public class RemotePlaybackList extends HMActivity {
	private ExpandableListView mExpListView = null;
	private DeviceListAdapter mAdapter = null;
	/**
	 * Engine node id of the tree root, where 0 means the engine holds no tree; it is set only in
	 * onCreate, so drilling into a folder does not change where a later MSG_GET_DEVICE_LIST
	 * rebuild starts.
	 */
	private int mRootId = 0;
	/**
	 * Parallel to mChildList: index i in both lists belongs to the same group, which the click
	 * handlers and the status thread rely on.
	 */
	private final List<ItemInfo> mGroupList = new ArrayList<ItemInfo>();
	private final List<List<ItemInfo>> mChildList = new ArrayList<List<ItemInfo>>();
	private Calendar calendar = null;
	private HMAlertDialog mAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_playback_list);
		mExpListView = (ExpandableListView) findViewById(R.id.remote_list);
		calendar = Calendar.getInstance();
		mAlertDialog = new HMAlertDialog(this);
		mRootId = HMEngine.getEngine().hm_getRoot();
		// With a zero root only an error is logged and no adapter is attached, so the list stays
		// empty.
		if (mRootId == 0) {
			Log.e("see1000", "No tree data found, exit.");
		} else {
			refreshList(mRootId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAlertDialog.dismissAlertDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onMessageHandled() {
		// A new device list rebuilds everything from mRootId, which discards any drill-down made
		// by clicking a DVS or folder row.
		mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HMMsgDefines.MSG_GET_DEVICE_LIST:
					// The current connection is transferService mode
					if (HMEngine.getEngine().getData().mUserInfo.useTransferService != 0) {
						// Get transferService info
						HMEngine.getEngine().hm_getTransferInfo();
					}
					// Refresh List of remote playback
					refreshList(mRootId);
					break;
				}
			}
		};

		// Receives the message that the status thread in setListOnline posts after querying every
		// item; notifying the adapter redraws the icons and counts that were changed in place.
		mHandlers.mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HMMsgDefines.MSG_REFRESH_LIST: {
					Log.d("see1000", "Refresh device list complete.");
					((BaseAdapter) mExpListView.getAdapter()).notifyDataSetChanged();
				}
					break;
				}
			}
		};
	}

	/**
	 * The order matters: both lists are cleared and refilled before showList binds them, and
	 * setListOnline copies them only after that, so the status thread walks the freshly built
	 * items, which all start offline.
	 */
	private void refreshList(int nodeId) {
		// Get data source
		mGroupList.clear();
		mChildList.clear();
		getGroupList(nodeId);

		showList(mGroupList, mChildList);
		// Check online status of device
		setListOnline();
	}

	/**
	 * Reads exactly two levels below parentId and appends each child's item and that child's own
	 * child list at the same index. For example, a parent with 2 children that hold 3 and 0
	 * children yields 2 groups with child lists of sizes 3 and 0.
	 */
	private void getGroupList(int parentId) {
		List<ItemInfo> childrenList = null;
		int count = HMEngine.getEngine().hm_getChildrenCount(parentId);
		int groupId;

		for (int i = 0; i < count; i++) {
			groupId = HMEngine.getEngine().hm_getChildAt(parentId, i);
			ItemInfo item = getItemInfo(groupId);
			childrenList = getChildList(groupId);
			mChildList.add(childrenList);
			// Add Group item
			mGroupList.add(item);
		}
	}

	/**
	 * Returns a new list, never null, with one ItemInfo per child in the engine's order; it is
	 * empty when the count is 0.
	 */
	private List<ItemInfo> getChildList(int parentId) {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		int count = HMEngine.getEngine().hm_getChildrenCount(parentId);
		int childId;
		for (int i = 0; i < count; i++) {
			childId = HMEngine.getEngine().hm_getChildAt(parentId, i);
			ItemInfo item = getItemInfo(childId);
			list.add(item);
		}
		return list;
	}

	/**
	 * Each known type starts offline with zero counts and its offline icon, and only device and
	 * DVS nodes get a serial number; for an unknown type the switch sets no icon, state or counts.
	 */
	private ItemInfo getItemInfo(int nodeId) {
		ItemInfo item = new ItemInfo();
		item.id = nodeId;
		item.type = HMEngine.getEngine().hm_getNodeType(item.id);
		item.name = HMEngine.getEngine().hm_getNodeName(item.id);
		// Node types: 1 device, 2 DVS, 3 DVS folder, 4 channel
		switch (item.type) {
		case 1:
			item.sn = HMEngine.getEngine().hm_getDeviceSn(item.id);
			item.isOnline = false;
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.imageId = R.drawable.list_camera_offline;
			break;
		case 2:
			item.sn = HMEngine.getEngine().hm_getDeviceSn(item.id);
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.isOnline = false;
			item.imageId = R.drawable.list_camera_dvs_offline;
			break;
		case 3:
			item.sn = "";
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.isOnline = false;
			item.imageId = R.drawable.list_camera_folder_offline;
			break;
		case 4:
			item.sn = "";
			item.isOnline = false;
			item.childrenCount = 0;
			item.childrenOnlineCount = 0;
			item.imageId = R.drawable.list_camera_offline;
			break;
		default:
			break;
		}

		return item;
	}

	/**
	 * The adapter is created once and reused, but it and both click listeners are attached again
	 * on every refresh; the listeners read the fields, which are the same list objects passed in
	 * here.
	 */
	private void showList(List<ItemInfo> groupList, List<List<ItemInfo>> childList) {
		// Set divider
		mExpListView.setGroupIndicator(null);
		mExpListView.setDivider(null);
		mExpListView.setChildIndicator(null);
		mExpListView.setChildDivider(null);

		if (mAdapter == null) {
			mAdapter = new DeviceListAdapter(this);
		}

		mAdapter.setDataSource(groupList, childList);
		mExpListView.setAdapter(mAdapter);

		mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Only online devices and channels react, and returning false lets the list expand
				// or collapse the group as usual.
				ItemInfo item = mGroupList.get(groupPosition);
				int nodeId;
				HMDefines.ChannelInfo info;
				switch (item.type) {
				case 1:
					if (item.isOnline) {
						// Select time
						chooseDate(item.id, 0);
						break;
					}
					break;
				case 4:
					// For a channel, the playback target is its parent device node plus the
					// channel's index, not the channel node itself.
					nodeId = HMEngine.getEngine().hm_getParentId(item.id);
					info = HMEngine.getEngine().hm_getChannelInfo(item.id);
					if (item.isOnline) {
						// Select time
						chooseDate(nodeId, info.index);
					}
					break;
				}
				return false;
			}
		});
		// When child item is clicked
		mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Indexing mChildList by the group position works because it shares indices with
				// mGroupList.
				ItemInfo item = mChildList.get(groupPosition).get(childPosition);
				int nodeId;
				HMDefines.ChannelInfo info;

				switch (item.type) {
				case 1:
					if (item.isOnline) {
						// Select time
						chooseDate(item.id, 0);
						break;
					}
					break;
				case 2:
				case 3:
					// childrenCount is filled only by the status pass, so until that pass reaches
					// this item the click does nothing; afterwards the node's children become the
					// groups.
					if (item.childrenCount > 0) {
						refreshList(item.id);
					}
					break;
				case 4:
					nodeId = HMEngine.getEngine().hm_getParentId(item.id);
					info = HMEngine.getEngine().hm_getChannelInfo(item.id);
					if (item.isOnline) {
						// Select time
						chooseDate(nodeId, info.index);
					}
					break;
				}

				return false;
			}
		});
	}

	private void chooseDate(int nodeId, int channelIndex) {
		gotoSelectTime(nodeId, channelIndex);
	}

	/**
	 * A device click sends channel index 0, and the index travels under the key channelnodeId.
	 */
	private void gotoSelectTime(int nodeId, int channelIndex) {
		Intent intent = new Intent();
		intent.setClass(this, DateTimePickerActivity.class);
		intent.putExtra("nodeId", nodeId);
		intent.putExtra("channelnodeId", channelIndex);
		startActivity(intent);
	}

	private void setListOnline() {
		// Engine status queries run off the UI thread. Items are changed in place, and the redraw
		// is requested through 1009 once the loop ends. The thread walks copies of the two lists,
		// which a later refreshList clears and refills on the UI thread.
		final List<ItemInfo> groupList = new ArrayList<ItemInfo>(mGroupList);
		final List<List<ItemInfo>> childList = new ArrayList<List<ItemInfo>>(mChildList);
		Thread thread = new Thread() {
			public void run() {
				super.run();
				ItemInfo item;
				for (int i = 0; i < groupList.size(); i++) {
					// Refresh device status of each channel one by one.
					item = groupList.get(i);
					if (item != null) {
						refreshItem(item);
					}
					// childList.get(i) lines up with groupList.get(i) because both copies were
					// taken together right after getGroupList filled them.
					for (int j = 0; j < childList.get(i).size(); j++) {
						ItemInfo childItem = childList.get(i).get(j);
						if (childItem != null) {
							refreshItem(childItem);
						}
					}
				}
				// Notify the UI that the device status refresh is complete
				mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_REFRESH_LIST);
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Runs on the status thread. A folder counts as online when at least one child is, so
	 * onlineCount 1 of totalCount 4 gives online. A channel is online only when its parent device
	 * is online and the engine reports a non-zero channel status, and an offline parent skips the
	 * channel query. Items of other types are left unchanged.
	 */
	private void refreshItem(ItemInfo item) {
		int nodeId;
		boolean isOnline;
		HMDefines.ChannelInfo info;
		// Filled in by hm_getOnlineCount, which is called only for DVS and folder nodes.
		HMDefines.NodeCount nodeCount = new HMDefines.NodeCount();
		switch (item.type) {
		case 1:
			item.isOnline = HMEngine.getEngine().hm_isOnline(item.id);
			if (item.isOnline) {
				item.imageId = R.drawable.list_camera_online;
			} else {
				item.imageId = R.drawable.list_camera_offline;
			}
			break;
		case 2:
			HMEngine.getEngine().hm_getOnlineCount(item.id, nodeCount);
			item.childrenOnlineCount = nodeCount.onlineCount;
			item.childrenCount = nodeCount.totalCount;

			item.isOnline = HMEngine.getEngine().hm_isOnline(item.id);

			if (item.isOnline) {
				item.imageId = R.drawable.list_camera_dvs_online;
			} else {
				item.imageId = R.drawable.list_camera_dvs_offline;
			}
			break;
		case 3:
			HMEngine.getEngine().hm_getOnlineCount(item.id, nodeCount);
			item.childrenOnlineCount = nodeCount.onlineCount;
			item.childrenCount = nodeCount.totalCount;

			if (item.childrenOnlineCount > 0) {
				item.isOnline = true;
				item.imageId = R.drawable.list_camera_folder_online;
			} else {
				item.isOnline = false;
				item.imageId = R.drawable.list_camera_folder_offline;
			}
			break;
		case 4:
			nodeId = HMEngine.getEngine().hm_getParentId(item.id);
			isOnline = HMEngine.getEngine().hm_isOnline(nodeId);
			if (isOnline) {
				info = HMEngine.getEngine().hm_getChannelInfo(item.id);
				item.isOnline = (info.status != 0 ? true : false);
			} else {
				item.isOnline = isOnline;
			}
			if (item.isOnline) {
				item.imageId = R.drawable.list_camera_online;
			} else {
				item.imageId = R.drawable.list_camera_offline;
			}
			break;
		}
	}

	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			Toast.makeText(RemotePlaybackList.this, calendar.toString(), Toast.LENGTH_SHORT).show();
		}
	};
}
