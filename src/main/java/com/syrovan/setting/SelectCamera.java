/*
 * Lets the user pick which cameras get push alerts. Cameras come from the engine's device list,
 * each held as a map of id, icon, name, serial and checked flag. Each one starts checked or not
 * from the saved all-cameras flag or serial list. A search asks the engine to filter its tree, and
 * the reply message narrows the shown list to the cameras found in that tree. The same maps stay
 * in the full list, so checks made while filtered are kept. Confirming saves the checked serials
 * and the counts to the user_info preferences.
 */
package com.syrovan.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMInput;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCamera extends HMActivity{
	
	private static final String CAMERA_COLUMN_ID = "id";
	private static final String CAMERA_COLUMN_IMAGE = "image";
	private static final String CAMERA_COLUMN_NAME = "name";
	private static final String CAMERA_COLUMN_IS_CHECKED = "is_checked";
	private static final String CAMERA_COLUMN_SN = "sn";
	
	private ListView mlvCameraList = null ;
	private CameraAdapter mCameraAdapter = null ;
	private CheckBox mCheckbox = null ;
	private HMInput minputKeyValue = null ;
	private ImageButton mibSearch = null;  
	private HMImageButton mibOK = null;
	/**
	 * Rows of the adapter; it holds the same map objects as mAllCameras rather than copies of
	 * them.
	 */
	public List<Map<String, Object>> mShownCameraList = new ArrayList<Map<String, Object>>();
	// Every camera, shown or not; mShownCameraList holds the shown ones, which a search narrows.
	private final List<Map<String, Object>> mAllCameras = new ArrayList<Map<String, Object>>();
	/**
	 * Comma-joined serials of the checked cameras, loaded from preferences and rebuilt on confirm.
	 */
	private String mSns = "";
	private boolean misForAll = true ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_camera_activity);
		
		mlvCameraList =(ListView)findViewById(R.id.lv_setting_camera_list);
		mCheckbox = (CheckBox)findViewById(R.id.cb_setting_select_all);
		minputKeyValue = (HMInput)findViewById(R.id.setting_list_keyvalue);
		mibSearch = (ImageButton)findViewById(R.id.setting_list_find);
		mibOK = (HMImageButton)findViewById(R.id.ib_setting_select_ok);
		
		this.minputKeyValue.setLayoutAdaption(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// 全选按钮事件
		this.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Select-all overwrites the checked state of every shown camera, including any
				// previously unchecked by hand.
				for(int i=0 ; i<mShownCameraList.size() ; i++) {
					mShownCameraList.get(i).put(CAMERA_COLUMN_IS_CHECKED, isChecked) ;
				}
				// Redraws the rows so their checkboxes show the new flags.
				mCameraAdapter.notifyDataSetChanged();
			}
		});
		// 查找按钮
		this.mibSearch.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String keyValue = minputKeyValue.getText().trim();
				// A blank or all-space keyword sends no filter and leaves the shown list as it is;
				// a real filter's result arrives later as MSG_FILTER_TREE.
				if (!keyValue.equals("")) {
					HMEngine.getEngine().hm_filterTree(keyValue);
				}
			}
		});
		// 确认按钮
		this.mibOK.setOnClickHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = 0;
				StringBuilder builder = new StringBuilder();
				// Counts over every camera, not just the shown ones, so cameras hidden by a search
				// keep their checked state in the saved list.
				for (int i = 0; i < mAllCameras.size(); i++) {
					if (Boolean.parseBoolean(mAllCameras.get(i).get(CAMERA_COLUMN_IS_CHECKED).toString())) {
						builder.append(mAllCameras.get(i).get(CAMERA_COLUMN_SN).toString() + ",");
						count++;
					}
				}
				// With nothing checked, nothing is saved and no result is set, so the caller sees
				// the screen close without a change.
				if (count != 0) {
					SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
					// The builder ends in a comma, which is dropped here; e.g. serials A1 and B2
					// give "A1,B2," and then "A1,B2". A count above zero guarantees that comma
					// exists.
					mSns = builder.toString().trim();
					mSns = mSns.substring(0, mSns.length() - 1);	
					editor.putInt("push_device_count", count);  
					editor.putInt("push_device_all_count", mAllCameras.size());  
					editor.putString("push_device_detail", mSns);
					// The all-cameras flag is true only when every camera, shown or not, is checked.
					// On the next open, that flag overrides the serial list.
					editor.putBoolean("push_for_all", (count == mAllCameras.size()));
					editor.commit();
					// 返回保存数据
					setResult(RESULT_OK, new Intent());
				}
				SelectCamera.this.finish();
			}
		});
		
		// The saved flag and serials must be read before getCameraList, which uses them to set
		// each checked flag; the full list is copied only after that list is built.
		SharedPreferences cfg   = getSharedPreferences("user_info", MODE_PRIVATE);
		misForAll = cfg.getBoolean("push_for_all", true);
		mSns = cfg.getString("push_device_detail", "");
		getCameraList();
		mAllCameras.addAll(mShownCameraList);
		showCameraList();
	}
	@Override
	@SuppressLint("HandlerLeak")
	public void onMessageHandled() {	
		// Installs the handler that receives the engine's filter reply for this screen.
		mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 过滤设备树结果. The list shows again the cameras that the filtered tree shows.
				case HMMsgDefines.MSG_FILTER_TREE:
					List<Object> shown = new ArrayList<Object>();
					getShownNodes(HMEngine.getEngine().hm_getRoot(), shown);
					// Rebuilt from mAllCameras rather than from the current shown list, so a new
					// search can bring back cameras an earlier search hid; the order follows the
					// full list.
					mShownCameraList.clear();
					for (Map<String, Object> camera : mAllCameras) {
						if (shown.contains(camera.get(CAMERA_COLUMN_ID))) {
							mShownCameraList.add(camera);
						}
					}
					mCameraAdapter.notifyDataSetChanged();
					break;
				default:
					break;	
				}
			}
		};
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	* 显示摄像机列表
	*/
	private void showCameraList(){
		if (mCameraAdapter == null) {
			mCameraAdapter = new CameraAdapter(this);
		}
		
		this.mlvCameraList.setAdapter(mCameraAdapter);
		this.mlvCameraList.setItemsCanFocus(false);
		this.mlvCameraList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.mlvCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The checkbox is toggled through the row's holder and its new state is written
				// into the map, because recycled rows reset their checkbox from the map in
				// getView.
				CameraAdapter.ViewHolder holder = (CameraAdapter.ViewHolder) view.getTag();
				holder.cBox.toggle();
				mShownCameraList.get(position).put(CAMERA_COLUMN_IS_CHECKED, holder.cBox.isChecked());
			}
		}) ;
	}
	
	/**
	* 过滤后的设备树显示的节点, 文件夹之下的也算
	*/
	private void getShownNodes(int nodeId, List<Object> shown) {
		// Depth-first walk: every child is recorded, and children of node type 3 are walked too,
		// so cameras under them count as shown.
		for (int i = 0; i < HMEngine.getEngine().hm_getChildrenCount(nodeId); i++) {
			int childId = HMEngine.getEngine().hm_getChildAt(nodeId, i);
			shown.add(childId);
			if (HMEngine.getEngine().hm_getNodeType(childId) == 3) {
				getShownNodes(childId, shown);
			}
		}
	}

	/**
	* 得到所有摄像机设备
	*/
	private void getCameraList() {
		int imageId = 0;
		int count = HMEngine.getEngine().hm_getAllDeviceCount();
		for (int i = 0; i < count; i++) {
			int nodeId = HMEngine.getEngine().hm_getAllDeviceAt(i);
			String sn = HMEngine.getEngine().hm_getDeviceSn(nodeId);
			String name  = HMEngine.getEngine().hm_getNodeName(nodeId);
			// Only node types 1 and 2 set an icon. Any other type has none.
			switch (HMEngine.getEngine().hm_getNodeType(nodeId)) {
				case 1:
					imageId = R.drawable.list_camera_online; 
					break;
				case 2:
					imageId = R.drawable.list_camera_dvs_online; 
					break;
				default:
					imageId = 0;
					break;
			}
			Map<String , Object> map = new HashMap<String, Object>();
			map.put(CAMERA_COLUMN_ID, nodeId);
			map.put(CAMERA_COLUMN_IMAGE, imageId);
			map.put(CAMERA_COLUMN_NAME, name);
			map.put(CAMERA_COLUMN_SN, sn);
			mShownCameraList.add(map);
			// When the all-cameras flag is set, every camera starts checked. Otherwise a camera is
			// checked if its serial is one of the saved list.
			if (misForAll) {
				map.put(CAMERA_COLUMN_IS_CHECKED, true);
			}else {
				// The saved list is split on commas and matched by whole serial; e.g. with "A1,B2"
				// saved, B2 starts checked but B does not.
				if (Arrays.asList(mSns.split(",")).contains(sn)) {
					map.put(CAMERA_COLUMN_IS_CHECKED, true);
				}else {
					map.put(CAMERA_COLUMN_IS_CHECKED, false);
				}
			}	
		}
	}
	
	/**
	 * Reads rows straight from mShownCameraList, so each change to that list needs
	 * notifyDataSetChanged to reach the screen.
	 */
	public class CameraAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public CameraAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mShownCameraList.size();
		}

		@Override
		public Object getItem(int postion) {
			return mShownCameraList.get(postion) ;
		}

		@Override
		public long getItemId(int postion) {
			return postion;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.camera_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_cam_item_icon);
				holder.name = (TextView) convertView.findViewById(R.id.tv_cam_item_name);
				holder.cBox = (CheckBox)convertView.findViewById(R.id.cb_cam_item_check) ;
				convertView.setTag(holder);// 绑定ViewHolder对象
			} else {
				holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
			}
			// 设置数据
			int imgId = Integer.parseInt(mShownCameraList.get(position).get(CAMERA_COLUMN_IMAGE).toString());
			String name = mShownCameraList.get(position).get(CAMERA_COLUMN_NAME).toString();
			boolean isChecked = Boolean.parseBoolean(mShownCameraList.get(position).get(CAMERA_COLUMN_IS_CHECKED).toString());
			// Names longer than 15 characters are cut; e.g. a 20-character name shows its first 15
			// characters followed by "...".
			if (name.length() > 15) {
				name = name.substring(0, 15) + "...";
			}
			holder.img.setImageResource(imgId);
			holder.name.setText(name);
			holder.cBox.setChecked(isChecked) ;
			return convertView;
		}
		
		public final class ViewHolder {
			public ImageView img;
			public TextView name;
			public CheckBox cBox ;
		}
	}
}
