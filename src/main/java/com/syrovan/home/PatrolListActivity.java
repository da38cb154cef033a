/*
 * Shows patrol records for one device and time range as a pull-to-refresh list that loads results
 * from a web service page by page. onCreate reads the time range and serial number from the
 * launching intent. LoadData then fetches one page on a worker thread and posts it to mHandler.
 * handleMessage runs on the main thread and merges that page into mPatrolList. A token counter
 * ties each reply to the request that started it, so only the newest reply changes the list.
 * PatrolListAdapter renders mPatrolList and opens ImagePagerActivity when a picture is tapped.
 */
package com.syrovan.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.app.YunApplication;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.HMStringUtils;
import com.syrovan.webservice.ShopPatrolInfo;
import com.syrovan.webservice.ShopPatrolItem;
import com.syrovan.webservice.WebServiceConnect;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.List;

public class PatrolListActivity extends HMActivity implements Handler.Callback {

	private long       endTime;
	private long       startTime;
	private String     SN;
	private Handler    mHandler;
	/**
	 * Holds the last page that was applied, 0 before any reply; a pull-up asks for this value plus
	 * one.
	 */
	private int        mCurrentPageIndex = 0;
	/**
	 * Every LoadData call increments this, and handleMessage applies a reply only if it carries
	 * the current value.
	 */
	private int        token = 0;

	private PullToRefreshListView lvList;
	private final List<ShopPatrolInfo>   mPatrolList = new ArrayList<ShopPatrolInfo>();
	private PatrolListAdapter     mPatrolListAdapter;

	private DisplayImageOptions	   mDIOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDIOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.list_video_picture)
		.showImageForEmptyUri(R.drawable.list_video_picture)
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		
		setContentView(R.layout.patrollist_activity);
		
		// -1 is the default for a missing extra, so a launch without both times or without SN
		// closes the activity before any view is wired up.
		endTime      = getIntent().getLongExtra("endTime", -1);
		startTime    = getIntent().getLongExtra("startTime", -1);
		SN           = getIntent().getStringExtra("SN");
		
		if(-1 == endTime
	    || -1 == startTime
		|| null == SN){
			finish();
			return;
		}
		
		// The handler is created on the main thread, so replies posted from worker threads reach
		// handleMessage there.
		mHandler = new Handler(this);
		
		lvList = (PullToRefreshListView)findViewById(R.id.lv_list);
		mPatrolListAdapter = new PatrolListAdapter();
		lvList.setAdapter(mPatrolListAdapter);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				LoadData(true);
				
				String label = DateUtils.formatDateTime(YunApplication.mContext,System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.pull_to_refresh_last_update_time) + label);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				LoadData(false);
			}
			
		});
		
		// Hides the spinner after 20 seconds even if no reply has come back by then.
		mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				findViewById(R.id.list_progress).setVisibility(View.GONE);
			}
			
		},20000);
		LoadData(true);
	}
	
	/**
	 * Passing true restarts at page 1, for the first load and for pull-down; passing false asks
	 * for the page after mCurrentPageIndex.
	 */
	private void LoadData(final boolean isFirstPage){
		token ++;
		// The message is taken on the calling thread and stamped with the token right away, so it
		// records this request even if another load starts before the worker finishes.
		final Message msg = mHandler.obtainMessage();

		msg.arg1 = token;
		new Thread(new Runnable(){

			@Override
			public void run() {
				int gettingPageIndex;
				
				if(isFirstPage){
					gettingPageIndex = 1;
				}else{
					// mCurrentPageIndex is read when the worker runs, and it changes only in
					// handleMessage after a reply is applied.
					gettingPageIndex = mCurrentPageIndex + 1;
				}
				
				// Each load builds its own comma-separated list of PatrolFragment's item IDs.
				// For example, IDs 3 and 7 give "3,7", and an empty list gives "".
				String patrolTypeIDs = "";
				
				for(ShopPatrolItem shoppatrolitem : PatrolFragment.getMpatrolitemlist()){
					if(patrolTypeIDs.equals("")){
						patrolTypeIDs = shoppatrolitem.ID;
					}else{
						patrolTypeIDs = patrolTypeIDs + "," + shoppatrolitem.ID;
					}
				}
				
				List<ShopPatrolInfo> onePageData = 
						WebServiceConnect
							.GetPatrolHistory(startTime, endTime, gettingPageIndex,SN,patrolTypeIDs);
				msg.what = 1;
				msg.obj  = onePageData;
				// arg2 carries the requested page number, which tells the handler whether to
				// replace the list or append to it.
				msg.arg2 = gettingPageIndex;
				msg.sendToTarget();
			}
			
		}).start();
	}

	@Override
	public void onMessageHandled() {
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every reply, stale or not, ends the refresh animation and hides the spinner.
		lvList.onRefreshComplete();
		findViewById(R.id.list_progress).setVisibility(View.GONE);
		if(msg.arg1 != token){//销毁的数据
			if(null != msg.obj){
				@SuppressWarnings("unchecked")
				ArrayList<ShopPatrolInfo> trash = (ArrayList<ShopPatrolInfo>)msg.obj;
				trash.clear();
			}
		}else{
			// A null page leaves mCurrentPageIndex unchanged, so the next pull-up asks for the
			// same page number again.
			if(null != msg.obj){
				mCurrentPageIndex = msg.arg2;
				// Page 1 replaces the list and later pages append to it. For example, after pages
				// 1 and 2 have loaded, a pull-down fetches page 1 again and clears the old rows
				// before adding the new ones.
				if(mCurrentPageIndex == 1){
					mPatrolList.clear();
				}
				@SuppressWarnings("unchecked")
				ArrayList<ShopPatrolInfo> onePageData = 
					(ArrayList<ShopPatrolInfo>)msg.obj;
				for(int index = 0; index < onePageData.size(); index ++){
					mPatrolList.add(onePageData.get(index));
				}
				mPatrolListAdapter.notifyDataSetChanged();
			}
		}
		return false;
	}
	
	public class PatrolListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mPatrolList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and the ViewHolder kept in the tag saves the findViewById lookups
			// when a view is reused.
			if(null == convertView){
				convertView = View.inflate(PatrolListActivity.this, R.layout.item_patrol_list, null);
				ViewHolder holder = new ViewHolder();
				holder.tvName   = (TextView)convertView.findViewById(R.id.tv_name);
				holder.ivPic    = (ImageView)convertView.findViewById(R.id.iv_pic);
				holder.tvTime   = (TextView)convertView.findViewById(R.id.tv_time);
				holder.tvPatrol = (TextView)convertView.findViewById(R.id.tv_patrol);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			final ShopPatrolInfo item = mPatrolList.get(position);

			YunApplication.imageLoader.displayImage(item.ImageUrl, holder.ivPic, mDIOptions);
			
			holder.tvName.setText(item.DeviceName);
			holder.tvTime.setText(HMStringUtils.friendly_time(item.Dtime));

			holder.tvPatrol.setText(item.PatrolTypes);
			// A new listener is set on every bind, so a recycled row opens the item it now shows
			// rather than the one it was first built for.
			holder.ivPic.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					startImagePagerActivity(item.ImageUrl,position);
				}
				
			});
			return convertView;
		}
		/**
		 * Sends the image URL and the row's index in mPatrolList to ImagePagerActivity as extras.
		 */
		private void startImagePagerActivity(final String imageUrl,final int position) {
			Intent intent = new Intent(PatrolListActivity.this, ImagePagerActivity.class);
			intent.putExtra("url", imageUrl);
			intent.putExtra("position", position);

			startActivity(intent);
		}
		
		private class ViewHolder{
			public TextView  tvName;
			public ImageView ivPic;
			public TextView  tvTime;
			public TextView  tvPatrol;
		}
	}
}
