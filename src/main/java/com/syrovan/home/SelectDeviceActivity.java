/*
 * Lets the user pick one device, optionally narrowed by a search box, and returns its serial
 * number and name to the caller. LoadList copies every device of the engine's current tree into
 * mAllDeviceList. It sorts that list with SortDevice when a Chinese collator is available, then
 * puts a catch-all entry with id 0 and an empty sn at the top. DeviceListAdapter rebuilds
 * mShowDeviceList from mAllDeviceList on each notifyDataSetChanged, filtering with the trimmed
 * search text. Tapping a row sends the matching entry back through setResult.
 */
package com.syrovan.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.engine.HMEngine;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.HanziToPinyin;
import com.syrovan.utility.ItemInfo;
import com.syrovan.utility.PinYin;
import com.witeyes.client.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class SelectDeviceActivity extends HMActivity{

	private PullToRefreshListView lvList;
	private EditText etKey;
	private final Vector<ItemInfo>  mAllDeviceList = new Vector<ItemInfo>();
	private final Vector<ItemInfo>  mShowDeviceList = new Vector<ItemInfo>();
	private DeviceListAdapter mDeviceListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device_fragment);
		
		mDeviceListAdapter = new DeviceListAdapter();
		lvList = (PullToRefreshListView)findViewById(R.id.lv_list);
		lvList.setAdapter(mDeviceListAdapter);
		lvList.setOnItemClickListener(mDeviceListAdapter);
		// Pull-to-refresh is switched off, so the widget works only as a plain list here.
		lvList.setMode(PullToRefreshBase.Mode.DISABLED);
		
		etKey = (EditText)findViewById(R.id.et_key);
		etKey.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Re-runs the filter after every edit, because the adapter's notifyDataSetChanged
				// reads etKey itself.
				mDeviceListAdapter.notifyDataSetChanged();
			}
			
		});
		
		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etKey.setText("");
				mDeviceListAdapter.notifyDataSetChanged();
			}
		});
		
		findViewById(R.id.find).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closes without calling setResult, so the caller receives RESULT_CANCELED.
				finish();
			}
			
		});
		
		LoadList();
	}
	
    @Override
    protected void onDestroy() {
    	mAllDeviceList.clear();
    	mShowDeviceList.clear();
    	super.onDestroy();
    }
    
	@Override
	public void onMessageHandled() {
	}

    /**
     * Compares names one character at a time. Digits and Latin letters compare by their upper-case
     * value and come before all other characters, which compare by the first letter of their
     * pinyin. If one name is a prefix of the other, the shorter name comes first, so "ab" sorts
     * before "abc".
     */
    private class SortDevice implements Comparator<ItemInfo>{
    	@Override
    	public int compare(ItemInfo lhs, ItemInfo rhs) {
    		int ret = -1;
    		char l,r;
    		boolean lIsEn,rIsEn;
    		int i = 0;
    		for(;i < lhs.name.length() && i < rhs.name.length();i ++){
    			// Identical characters are skipped. The first differing position decides the
    			// order, unless the two characters tie after conversion, in which case the scan
    			// moves on to the next position.
    			if(lhs.name.charAt(i) == rhs.name.charAt(i)){
    				continue;
    			}else{
    				l = lhs.name.toUpperCase().charAt(i);
    				r = rhs.name.toUpperCase().charAt(i);
    				lIsEn = (l >= '0' && l <= '9') || (l >= 'A' && l <= 'Z');
    				rIsEn = (r >= '0' && r <= '9') || (r >= 'A' && r <= 'Z');
    				if(lIsEn && rIsEn){
    					if(l < r){
    						return -1;
    					}else if(l > r){
    						return 1;
    					}else{
    						if(l > '0' && l < '9'){
    						}else{
    							// same letter in different case: lower case sorts first
    							l = lhs.name.charAt(i);
    							r = rhs.name.charAt(i);
    							// For "a1" against "A1", 'a' and 'A' match once upper-cased, then
    							// 97 > 65 returns -1, so "a1" sorts first.
    							if(l < r){
	    							return 1;
	    						}else if(l > r){
	    							return -1;
	    						}
    						}
    					}
    				}else if((!lIsEn) && (!rIsEn)){
    					// Characters that share a pinyin initial fall through, and the scan
    					// continues at the next position.
    					l = PinYin.getPinYinFirstChar(String.valueOf(l));
    					r = PinYin.getPinYinFirstChar(String.valueOf(r));
    					if(l < r){
    						return -1;
    					}else if(l > r){
    						return 1;
    					}
    				}else{
    					// In a mixed pair, the digit or Latin letter sorts first.
    					return !lIsEn ? 1 : -1;
    				}
    			}
    		}
    		
    		// The loop ends here only after every shared position matched or tied, so the lengths
    		// decide the order.
    		if(i == Math.min(lhs.name.length(), rhs.name.length())){
    			if(lhs.name.length() < rhs.name.length()){
    				ret = -1;
    			}else{
    				ret = lhs.name.length() == rhs.name.length() ? 0 : 1;
    			}
    		}else{
    			ret = 0;
    		}
    		
    		return ret;
    	}
    	
    }

	private void LoadList(){
		// Clearing first means that calling this again does not duplicate devices.
		mAllDeviceList.clear();
		ItemInfo allitem = new ItemInfo();
		final int deviceCount = HMEngine.getEngine().getJNI().getAllDeviceCount(HMEngine.getEngine().getData().mTreeID);
		
		for(int deviceIndex = 0; deviceIndex < deviceCount; deviceIndex ++){
			int      deviceID = HMEngine.getEngine().getJNI().getAllDeviceAt(HMEngine.getEngine().getData().mTreeID, deviceIndex);
			ItemInfo item     = new ItemInfo();
			item.id   = deviceID;
			item.type = HMEngine.getEngine().hm_getNodeType(item.id);
			item.name = HMEngine.getEngine().hm_getNodeName(item.id);
			item.sn   = HMEngine.getEngine().hm_getDeviceSn(item.id);
			mAllDeviceList.add(item);
		}
		// Without the collator, devices keep the order the engine returned them in.
		if(HanziToPinyin.getInstance().mHasChinaCollator){
			Collections.sort(mAllDeviceList, new SortDevice());
		}
		allitem.id   = 0;
		allitem.name = "所有";
		allitem.sn   = "";
		// The catch-all entry is inserted after sorting so it stays first. Because its sn is
		// empty, any non-empty key hides it unless its name contains the key.
		mAllDeviceList.add(0,allitem);
		
		findViewById(R.id.list_progress).setVisibility(View.GONE);
		// This call fills mShowDeviceList for the first time; until then the list has no rows.
		mDeviceListAdapter.notifyDataSetChanged();
	}
	
	public class DeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		@Override
		public int getCount() {
			return mShowDeviceList.size();
		}
		/**
		 * An empty key keeps every entry. Otherwise an entry stays when its sn or name contains
		 * the key, with case counted, so the key "12" keeps sn "A123" and drops sn "B45".
		 */
		private void notifyDataSetChanged(final String key){
			mShowDeviceList.clear();
			for(ItemInfo device : mAllDeviceList){
				if(TextUtils.isEmpty(key)
				|| device.sn.contains(key) 
				|| device.name.contains(key)){
					mShowDeviceList.add(device);
				}
			}
			super.notifyDataSetChanged();
		}
		@Override
		public void notifyDataSetChanged(){
			// Every refresh, including those the framework triggers, goes through the filter with
			// the current trimmed text.
			notifyDataSetChanged(etKey.getText().toString().trim());
		}
		@Override
		public Object getItem(int position) {
			return mShowDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null == convertView){
				convertView = View.inflate(SelectDeviceActivity.this, R.layout.list_item_device_select, null);
				ViewHolder holder = new ViewHolder();
				holder.name     = (TextView)convertView.findViewById(R.id.device);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			final ItemInfo device = (ItemInfo)getItem(position);
			
			holder.name.setText(device.name);

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The click position is one higher than the index in mShowDeviceList, so row 1 returns
			// the first entry shown.
			ItemInfo item = (ItemInfo)getItem(position-1);
			// Picking the catch-all entry returns an empty SN together with its name.
			setResult(RESULT_OK,new Intent().putExtra("SN", item.sn).putExtra("name", item.name));
			finish();
		}
		
		private class ViewHolder{
			public TextView  name;
		}
	}
}
