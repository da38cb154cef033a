/*
 * Feeds a two-level device list from two ItemInfo lists: mGroupList has one entry per group, and
 * mChildList holds that group's children at the same index. Both lists are set by setDataSource
 * and read directly by the count and getter methods. Each row view inflates a fresh layout, fills
 * the name and count through getItemView, picks an icon and tags itself with its group and child
 * positions.
 */
package com.syrovan.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovan.utility.ItemInfo;
import com.witeyes.client.R;

import java.util.List;

/**
 * Class Name: DeviceListAdapter 
 * Class Description : 
 * 		功能：设备列表ExpandableListView适配类 
 * 		将传入的数据表示在ExpandableList中
 */

public class DeviceListAdapter extends BaseExpandableListAdapter {
	/**
	 * Child row background styles; getChildView steps childBg from 1 to 4 and wraps, so childBg
	 * must stay in this range.
	 */
	private final static int CHILD_BG_1 = 1;
	private final static int CHILD_BG_2 = 2;
	private final static int CHILD_BG_3 = 3;
	private final static int CHILD_BG_4 = 4;

	private Context mContext = null;
	private List<ItemInfo> mGroupList = null;
	/**
	 * Entry g is the child list of group g, so there must be one entry for each element of
	 * mGroupList.
	 */
	private List<List<ItemInfo>> mChildList = null;
	/**
	 * This counter is shared by all getChildView calls, so a child's background depends on how
	 * many child rows were built before it, not on its position.
	 */
	private int childBg = CHILD_BG_1;

	public DeviceListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Stores both lists by reference; call it before the list asks for counts, since getGroupCount
	 * and getChildrenCount read the lists directly.
	 */
	public void setDataSource(List<ItemInfo> groupList,
			List<List<ItemInfo>> childList) {
		mGroupList = groupList;
		mChildList = childList;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.list_item_child, null);
		ItemInfo item = (ItemInfo) getChild(groupPosition, childPosition);
		getItemView(layout, item);
		ImageView ivFolder = (ImageView) layout.findViewById(R.id.folder);
		ivFolder.setImageResource(item.imageId);

		if (isLastChild) {
			ImageView splitLine = (ImageView) layout
					.findViewById(R.id.item_split_line);
			splitLine.setVisibility(View.GONE);
		}

		// 子项背景在四种样式间循环
		ImageView ivbg = (ImageView) layout.findViewById(R.id.item_bg);
		switch (childBg) {
		case CHILD_BG_1:
			ivbg.setBackgroundResource(R.drawable.list_child_selector_1);
			break;
		case CHILD_BG_2:
			ivbg.setBackgroundResource(R.drawable.list_child_selector_2);
			break;
		case CHILD_BG_3:
			ivbg.setBackgroundResource(R.drawable.list_child_selector_3);
			break;
		case CHILD_BG_4:
			ivbg.setBackgroundResource(R.drawable.list_child_selector_4);
			break;

		default:
			break;
		}
		// After style 4 the counter wraps to 1, so rows built in sequence get 1, 2, 3, 4, 1 and so
		// on.
		childBg += 1;
		if (childBg > CHILD_BG_4) {
			childBg = CHILD_BG_1;
		}

		layout.setTag(R.id.group_id, groupPosition);
		layout.setTag(R.id.child_id, childPosition);

		return layout;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.list_item_group, null);
		ItemInfo item = (ItemInfo) getGroup(groupPosition);
		getItemView(layout, item);
		ImageView ivFolder = (ImageView) layout.findViewById(R.id.folder);

		// A type 3 group picks one of four folder icons from its expanded state and online flag,
		// e.g. collapsed and offline gives list_camera_folder_offline.
		if (item.type == 3) {
			if (isExpanded) {
				if (item.isOnline) {
					ivFolder.setImageResource(R.drawable.list_camera_folder_online_press);
				} else {
					ivFolder.setImageResource(R.drawable.list_camera_folder_offline_press);
				}
			} else {
				if (item.isOnline) {
					ivFolder.setImageResource(R.drawable.list_camera_folder_online);
				} else {
					ivFolder.setImageResource(R.drawable.list_camera_folder_offline);
				}
			}
		} else {
			ivFolder.setImageResource(item.imageId);
		}

		layout.setTag(R.id.group_id, groupPosition);
		// A child id of -1 marks a group row, so whatever reads the tags can tell groups from
		// children.
		layout.setTag(R.id.child_id, -1);
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * item.name must be non-null, since its length is read.
	 */
	private void getItemView(RelativeLayout layout, ItemInfo item) {
		int type = item.type;
		String name = item.name;
		int childrenCount = item.childrenCount;
		int childrenOnlineCount = item.childrenOnlineCount;

		// Names longer than 15 characters keep their first 15 and get "..." added, so a
		// 20-character name shows as 18 characters.
		if (name.length() > 15) {
			name = name.substring(0, 15) + "...";
		}

		TextView tvDeviceName = (TextView) layout.findViewById(R.id.device);
		tvDeviceName.setText(name);
		// Only types 2 and 3 show a count, as online over total: 3 online of 5 gives "[3/5]".
		switch (type) {
		case 2:
		case 3:

			TextView tvCount = (TextView) layout.findViewById(R.id.number);
			tvCount.setText("[" + childrenOnlineCount + "/" + childrenCount
					+ "]");
			break;
		}
	}
}
