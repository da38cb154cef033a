/*
 * Shows two pull-to-refresh lists in a flipper: alarm records from the last day and system
 * messages. A tab strip switches between them, and an unread counter sits beside a mark-all-read
 * button. Each page is fetched on a background thread and handed back to the main thread through a
 * Handler. There, a per-list request token drops stale replies and the page number decides whether
 * to replace or append. Unread state lives in each alarm record's state string and in a shared
 * counter, which also toggles a badge on the hosting MainActivity. Tapping an alarm row marks it
 * read, finds its device by serial number and, if the checks pass, starts video playback.
 */
package com.syrovan.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.api.HMDefines;
import com.syrovan.app.YunApplication;
import com.syrovan.client.PlayActivity;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMFragment;
import com.syrovan.utility.HMStringUtils;
import com.syrovan.webservice.AlarmHistoryInfo;
import com.syrovan.webservice.SysMessageData;
import com.syrovan.webservice.WebServiceConnect;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MsgFragment extends HMFragment implements OnClickListener,
		Handler.Callback {

	/**
	 * State codes compared as strings against AlarmHistoryInfo.getState(); the "mark read" paths
	 * write String.valueOf(MSG_READ).
	 */
	private static final int MSG_UNREAD = 0;
	private static final int MSG_READ = 2;

	/**
	 * Values of Message.what used by handleMessage to route a finished page load to the alarm or
	 * system list.
	 */
	private static final int MSG_GOT_ALARM_LIST = 0;
	private static final int MSG_GOT_SYSTEM_LIST = 1;

	private View mLoadView;
	private ViewFlipper vfCotent;
	private PullToRefreshListView lvAlarm;
	private PullToRefreshListView lvSystem;
	private View rlTypeAlarm;
	private View rlTypeSystem;
	private ImageView ivTypeAlarm;
	private ImageView ivTypeSystem;
	private TextView tvTypeAlarm;
	private TextView tvTypeSystem;
	private TextView tvUnreadCount;
	private Button btnRead;
	private Handler mHandler;
	// 当前消息页面，为了分页查询
	private int mCurrentAlarmMsgPageIndex = 0;
	private int mCurrentSystemMsgPageIndex = 0;
	// 报警消息/系统消息请求线程Token
	private int mAlarmMsgtoken = 0;
	private int mSystemMsgtoken = 0;
	/**
	 * -1 until the background count query returns; any value of zero or below hides the counter,
	 * the read button and the activity badge.
	 */
	private int unReadTotalCount = -1;

	private DisplayImageOptions mDIOptions;
	private SystemMessageAdapter mSystemMessageAdapter;
	private AlarmMessageAdaper mAlarmMessageAdaper;

	/**
	 * Backing lists for the two adapters; they are only changed on the main thread, in the
	 * handle*Data methods or in posted runnables.
	 */
	private final List<AlarmHistoryInfo> mAlarmMsgList = new ArrayList<AlarmHistoryInfo>();
	private final List<SysMessageData> mSysMsgList = new ArrayList<SysMessageData>();
	/**
	 * Stream choice passed to PlayActivity: 2 on a mobile network, otherwise 1; it keeps its last
	 * value when no active network is reported.
	 */
	private int mVideoStream = 1;

	@Override
	public void onMessageHandled() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created in onCreateView on the main thread, so the Handler is bound to the main looper;
		// worker threads reach the UI through it.
		mHandler = new Handler(this);
		// Shows the stub drawable while loading and for an empty URI; RGB_565 uses 2 bytes per
		// pixel instead of 4, halving bitmap memory.
		mDIOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.list_video_picture)
				.showImageForEmptyUri(R.drawable.list_video_picture)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		View rootView = inflater.inflate(R.layout.msg_fragment,
				container, false);

		mLoadView = rootView.findViewById(R.id.messgae_progress);
		btnRead = (Button) rootView.findViewById(R.id.btn_read);
		btnRead.setOnClickListener(this);

		lvAlarm = (PullToRefreshListView) rootView.findViewById(R.id.lv_alarm);
		lvSystem = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_system);

		rlTypeAlarm = rootView.findViewById(R.id.rl_type_alarm);
		rlTypeSystem = rootView.findViewById(R.id.rl_type_system);
		rlTypeAlarm.setOnClickListener(this);
		rlTypeSystem.setOnClickListener(this);

		ivTypeAlarm = (ImageView) rootView.findViewById(R.id.iv_type_alarm);
		ivTypeSystem = (ImageView) rootView.findViewById(R.id.iv_type_system);
		tvTypeAlarm = (TextView) rootView.findViewById(R.id.tv_alarm);
		tvTypeSystem = (TextView) rootView.findViewById(R.id.tv_system);

		tvUnreadCount = (TextView) rootView
				.findViewById(R.id.tv_alarm_unread_count);

		vfCotent = (ViewFlipper) rootView.findViewById(R.id.vf_content);
		// 默认显示报警消息
		vfCotent.setDisplayedChild(0);

		// The adapter constructors call getActivity(), so they must be built while the fragment is
		// attached, as they are here.
		mSystemMessageAdapter = new SystemMessageAdapter();
		lvSystem.setAdapter(mSystemMessageAdapter);
		lvSystem.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always asks for page 1, which clears the list when it arrives; a
				// pull-up asks for the page after the last one accepted.
				LoadSysMsgData(true);

				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(
						YunApplication.mContext, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView
						.getLoadingLayoutProxy()
						.setLastUpdatedLabel(
								getString(R.string.pull_to_refresh_last_update_time)
										+ label);

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				LoadSysMsgData(false);
			}
		});
		// Load系统消息
		LoadSysMsgData(true);
		// show loading progress
		mLoadView.setVisibility(View.VISIBLE);

		// Without permission, no alarm adapter is created and mAlarmMessageAdaper stays null, so
		// the alarm list cannot refresh and no alarm load is started.
		if (HMEngine.getEngine().getData().mCanAccessAlarmMsgList == false) {
			Toast.makeText(YunApplication.mContext, "你没有权限查询报警信息",
					Toast.LENGTH_LONG).show();

			// 设置lvAlarm为 不能刷新
			lvAlarm.setMode(Mode.DISABLED);
			// Forcing zero hides the counter, the read button and the activity badge at once.
			unReadTotalCount = 0;
			showAlarmMessageUnreadCount();
		} else {
			mAlarmMessageAdaper = new AlarmMessageAdaper();
			lvAlarm.setAdapter(mAlarmMessageAdaper);
			lvAlarm.setOnItemClickListener(mAlarmMessageAdaper);
			lvAlarm.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					LoadAlarmMsgData(true);
					// Update the LastUpdatedLabel
					String label = DateUtils.formatDateTime(
							YunApplication.mContext,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView
							.getLoadingLayoutProxy()
							.setLastUpdatedLabel(
									getString(R.string.pull_to_refresh_last_update_time)
											+ label);
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					LoadAlarmMsgData(false);
				}
			});

			// 显示未读消息总数
			showAlarmMessageUnreadCount();

			// The unread count comes from a blocking native call, so it runs off the main thread
			// and posts the display update back.
			new Thread(
					new Runnable() {

						@Override
						public void run() {
							unReadTotalCount = HMEngine
									.getEngine()
									.getJNI()
									.getAlarmHistoryUnreadCount(
											HMEngine.getEngine().getData().mServerID);
							postShowAlarmMessageUnreadCount();
						}
					}).start();

			// Replaces the fragment as btnRead's click listener, so in this branch the
			// R.id.btn_read case in onClick is not reached.
			btnRead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// show progess loading
					mLoadView.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (HMEngine
									.getEngine()
									.getJNI()
									.markAllAlarmHistoryRead(
											HMEngine.getEngine().getData().mServerID) == 0) {
								// Local rows are marked read only when the call returns 0, on the
								// main thread that changes the list. In either case the loading
								// view is hidden and the count is shown again there.
								unReadTotalCount = 0;
								// Both runnables go to the same Handler in order, so the rows are
								// marked read before the adapter refresh below redraws them.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										for (AlarmHistoryInfo info : mAlarmMsgList) {
											info.setState(String.valueOf(MSG_READ));
										}
									}
								});
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// hide progess loading
									mLoadView.setVisibility(View.GONE);
									mAlarmMessageAdaper.notifyDataSetChanged();
									postShowAlarmMessageUnreadCount();
								}
							});
						}
					}).start();
				}
			});

			LoadAlarmMsgData(true);
		}
		return rootView;
	}

	/**
	 * Each call bumps the token and stamps it into the message, making every older in-flight
	 * request stale. Example: a pull-down sends token 3, then a pull-up sends token 4; when reply
	 * 3 arrives it no longer matches and is discarded.
	 */
	private void LoadSysMsgData(final boolean isFirstPage) {
		++mSystemMsgtoken;
		// The Message is obtained on the main thread but filled and sent from the worker;
		// sendToTarget delivers it to handleMessage on the main looper.
		final Message msg = mHandler.obtainMessage();
		msg.arg1 = mSystemMsgtoken;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int page = isFirstPage ? 1 : mCurrentSystemMsgPageIndex + 1;
				List<SysMessageData> onePageData = WebServiceConnect
						.GetSystemMsg(page);
				msg.what = MSG_GOT_SYSTEM_LIST;
				msg.obj = onePageData;
				msg.arg2 = page;
				msg.sendToTarget();
			}
		}).start();

	}

	/**
	 * Same token and paging scheme as LoadSysMsgData, limited to records from the past 24 hours.
	 * It returns early without alarm permission or before onCreateView has created the Handler.
	 */
	public void LoadAlarmMsgData(final boolean isFirstPage) {
		if (HMEngine.getEngine().getData().mCanAccessAlarmMsgList == false) {
			return;
		}
		if (mHandler == null) {
			return;
		}
		++mAlarmMsgtoken;
		final Message msg = mHandler.obtainMessage();
		msg.arg1 = mAlarmMsgtoken;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Example: if page 2 was the last accepted, a pull-up requests page 3 and a
				// pull-down requests page 1.
				int page = isFirstPage ? 1 : mCurrentAlarmMsgPageIndex + 1;
				WebServiceConnect.GetSystemMsg(1);

				// 查询最近一天的报警记录
				List<AlarmHistoryInfo> onePageData = WebServiceConnect
						.GetAlarmHistory(
								System.currentTimeMillis()
										- DateUtils.DAY_IN_MILLIS,
								System.currentTimeMillis(), page, "全部", "");
				msg.what = MSG_GOT_ALARM_LIST;
				msg.obj = onePageData;
				msg.arg2 = page;
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_type_alarm:
			switch2AlarmMsg();
			break;
		case R.id.rl_type_system:
			switch2SystemMsg();
			break;
		case R.id.btn_read:
			readAlarmMsg();
			break;
		default:
			break;
		}

	}

	private void readAlarmMsg() {

	}

	/**
	 * Child 0 of the flipper is the alarm list and child 1 is the system list; the tab methods
	 * below rely on this order.
	 */
	private boolean alarmMsgIsShow() {
		return vfCotent.getDisplayedChild() == 0;
	}

	/**
	 * The guard skips the restyling when the alarm tab is already shown, so repeated taps do
	 * nothing.
	 */
	private void switch2AlarmMsg() {
		if (!alarmMsgIsShow()) {
			rlTypeAlarm.setBackgroundResource(R.drawable.record_button_bg_left);
			rlTypeSystem.setBackgroundResource(R.drawable.record_button_right);
			ivTypeAlarm.setVisibility(View.VISIBLE);
			ivTypeSystem.setVisibility(View.INVISIBLE);
			tvTypeAlarm.setTextColor(YunApplication.mContext.getResources()
					.getColor(android.R.color.black));
			tvTypeSystem.setTextColor(YunApplication.mContext.getResources()
					.getColor(android.R.color.darker_gray));
			vfCotent.setDisplayedChild(0);
		}
	}

	private void switch2SystemMsg() {
		if (alarmMsgIsShow()) {
			rlTypeAlarm.setBackgroundResource(R.drawable.record_button_left);
			rlTypeSystem.setBackgroundResource(R.drawable.record_button_bg_right);
			ivTypeAlarm.setVisibility(View.INVISIBLE);
			ivTypeSystem.setVisibility(View.VISIBLE);
			tvTypeAlarm.setTextColor(YunApplication.mContext.getResources()
					.getColor(android.R.color.darker_gray));
			tvTypeSystem.setTextColor(YunApplication.mContext.getResources()
					.getColor(android.R.color.black));
			vfCotent.setDisplayedChild(1);
		}
	}

	/**
	 * Returning false lets the Handler's own handleMessage run too; it is the empty default since
	 * the Handler was built only with this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_GOT_ALARM_LIST:
			handleAlarmData(msg);
			break;
		case MSG_GOT_SYSTEM_LIST:
			handleSystemData(msg);
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * The pull animation and the loading view are ended even for a stale reply, so the UI never
	 * stays stuck in the refreshing state.
	 */
	private void handleAlarmData(Message msg) {
		lvAlarm.onRefreshComplete();
		mLoadView.setVisibility(View.GONE);
		// A stale reply's list is emptied and never shown. The cast requires the returned list to
		// be an ArrayList at runtime.
		if (msg.arg1 != mAlarmMsgtoken) {
			if (msg.obj != null) {
				@SuppressWarnings("unchecked")
				ArrayList<AlarmHistoryInfo> onePageData = (ArrayList<AlarmHistoryInfo>) msg.obj;
				onePageData.clear();
			}
		} else {
			// A null result, such as a failed request, leaves the page index unchanged, so the
			// next pull-up asks for the same page again.
			if (msg.obj != null) {
				mCurrentAlarmMsgPageIndex = msg.arg2;
				// Page 1 replaces the whole list; any later page is appended after the rows
				// already shown.
				if (mCurrentAlarmMsgPageIndex == 1) {
					mAlarmMsgList.clear();
				}
				@SuppressWarnings("unchecked")
				ArrayList<AlarmHistoryInfo> onePageData = (ArrayList<AlarmHistoryInfo>) msg.obj;
				for (int i = 0; i < onePageData.size(); i++) {
					mAlarmMsgList.add(onePageData.get(i));
				}
				mAlarmMessageAdaper.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors handleAlarmData for the system list: the same stale-token discard, the same page-1
	 * replacement and the same append otherwise.
	 */
	private void handleSystemData(Message msg) {
		lvSystem.onRefreshComplete();
		mLoadView.setVisibility(View.GONE);
		if (msg.arg1 != mSystemMsgtoken) {
			if (msg.obj != null) {
				@SuppressWarnings("unchecked")
				ArrayList<SysMessageData> onePageData = (ArrayList<SysMessageData>) msg.obj;
				onePageData.clear();
			}
		} else {
			if (msg.obj != null) {
				mCurrentSystemMsgPageIndex = msg.arg2;
				if (mCurrentSystemMsgPageIndex == 1) {
					mSysMsgList.clear();
				}
				@SuppressWarnings("unchecked")
				ArrayList<SysMessageData> onePageData = (ArrayList<SysMessageData>) msg.obj;
				for (int i = 0; i < onePageData.size(); i++) {
					mSysMsgList.add(onePageData.get(i));
				}
				mSystemMessageAdapter.notifyDataSetChanged();
			}
		}
	}

	// 通过mHandler切换到主线程显示未读消息数
	private void postShowAlarmMessageUnreadCount() {
		// Needed because the count is set on worker threads, and the TextView and button may only
		// be touched on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showAlarmMessageUnreadCount();
			}
		});
	}

	/**
	 * Assumes the host activity is MainActivity; when detached, getActivity() is null and only the
	 * fragment's own views are updated.
	 */
	private void showAlarmMessageUnreadCount() {
		if (unReadTotalCount <= 0) {
			tvUnreadCount.setVisibility(View.GONE);
			btnRead.setVisibility(View.GONE);
			if (getActivity() != null)
				((MainActivity) getActivity()).mivUnreadMessage
						.setVisibility(View.GONE);
		} else {
			tvUnreadCount.setVisibility(View.VISIBLE);
			btnRead.setVisibility(View.VISIBLE);
			// Counts below 99 are shown as digits; 99 and above show "99+". For example, 98 shows
			// "98" and 99 shows "99+".
			tvUnreadCount.setText(unReadTotalCount < 99 ? String
					.valueOf(unReadTotalCount) : "99+");
			if (getActivity() != null)
				((MainActivity) getActivity()).mivUnreadMessage
						.setVisibility(View.VISIBLE);
		}
	}

	private class SysMsgHolder {
		private TextView title;
		private TextView time;
		private TextView content;
	}

	/**
	 * Renders each system message as its title and a friendly time; the content view is always
	 * hidden.
	 */
	private class SystemMessageAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public SystemMessageAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mSysMsgList.size();
		}

		/**
		 * Returns the position itself, so getItem gives an Integer rather than the message object.
		 */
		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View converView, ViewGroup parent) {
			SysMsgHolder sysMessgaeHolder;
			// Recycled rows keep their holder in the view tag, which avoids repeated findViewById
			// calls.
			if (converView == null) {
				converView = inflater.inflate(R.layout.system_message_item,
						null);
				sysMessgaeHolder = new SysMsgHolder();
				sysMessgaeHolder.title = (TextView) converView
						.findViewById(R.id.system_message_title);
				sysMessgaeHolder.time = (TextView) converView
						.findViewById(R.id.system_message_time);
				sysMessgaeHolder.content = (TextView) converView
						.findViewById(R.id.system_message_content);
				converView.setTag(sysMessgaeHolder);
			} else
				sysMessgaeHolder = (SysMsgHolder) converView.getTag();

			SysMessageData info = mSysMsgList.get(pos);
			sysMessgaeHolder.title.setText(info.msgContent);
			sysMessgaeHolder.content.setVisibility(View.GONE);
			sysMessgaeHolder.time.setText(HMStringUtils
					.friendly_time(info.time));
			return converView;
		}
	}

	private class AlarmMsgHolder {
		private TextView time;
		private ImageView imageView;
		private TextView cameraname;
		private ImageView unreadMark;
		private TextView content;
	}

	/**
	 * The URI list is static and synchronized, shared by every listener instance and any loader
	 * thread. Each image fades in over 500 ms only the first time its URI completes in this
	 * process; later loads appear at once.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		private static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@SuppressLint("InflateParams")
	public class AlarmMessageAdaper extends BaseAdapter implements
			OnItemClickListener {
		private final LayoutInflater inflater;
		private final ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public AlarmMessageAdaper() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mAlarmMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Besides binding text, the unread mark and the thumbnail, this sets a new click listener
		 * on the image on every bind, capturing the row's current record and position.
		 */
		@Override
		public View getView(final int position, View converView, ViewGroup parent) {
			AlarmMsgHolder alarmMsgHolder;
			if (converView == null) {
				converView = inflater.inflate(R.layout.alarm_message_item,
						null);
				alarmMsgHolder = new AlarmMsgHolder();
				alarmMsgHolder.time = (TextView) converView
						.findViewById(R.id.alarm_messgage_time);
				alarmMsgHolder.imageView = (ImageView) converView
						.findViewById(R.id.alarm_messgae_image);
				alarmMsgHolder.cameraname = (TextView) converView
						.findViewById(R.id.alarm_cameraname);
				alarmMsgHolder.unreadMark = (ImageView) converView
						.findViewById(R.id.alarm_message_unread);
				alarmMsgHolder.content = (TextView) converView
						.findViewById(R.id.alarm_message_content);
				converView.findViewById(R.id.alarm_message_delete);
				converView.setTag(alarmMsgHolder);
			} else
				alarmMsgHolder = (AlarmMsgHolder) converView.getTag();

			final AlarmHistoryInfo info = mAlarmMsgList.get(position);
			alarmMsgHolder.content.setText(info.getContent());
			alarmMsgHolder.time.setText(HMStringUtils.friendly_time(info
					.getDtime()));
			// Falls back to the serial number when the record has no device name.
			alarmMsgHolder.cameraname
					.setText(TextUtils.isEmpty(info.getDeviceName()) ? info
							.getSN() : info.getDeviceName());
			if (info.getState().equals(String.valueOf(MSG_READ)))
				alarmMsgHolder.unreadMark.setVisibility(View.GONE);
			else
				alarmMsgHolder.unreadMark.setVisibility(View.VISIBLE);
			alarmMsgHolder.imageView
					.setBackgroundResource(R.drawable.list_video_picture);
			YunApplication.imageLoader.displayImage(info.getImageUrl(),
					alarmMsgHolder.imageView, mDIOptions,
					animateFirstListener);

			alarmMsgHolder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startImagePagerActivity(info.getImageUrl(), position);
					// Marks the row read locally first and updates the count right away; the
					// native call is then made off the main thread and its result is not checked.
					if (info.getState().endsWith(String.valueOf(MSG_UNREAD))) {
						info.setState(String.valueOf(MSG_READ));
						--unReadTotalCount;
						AlarmMessageAdaper.this.notifyDataSetChanged();
						showAlarmMessageUnreadCount();
						new Thread(
								new Runnable() {
									@Override
									public void run() {
										HMEngine
												.getEngine()
												.getJNI()
												.markAlarmHistoryRead(
														HMEngine.getEngine().getData().mServerID,
														info.getID());
									}
								}).start();
					}
				}
			});

			return converView;
		}

		private void startImagePagerActivity(String url, int pos) {
			Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("position", pos);
			startActivity(intent);
		}

		/**
		 * Position 0 is treated as a non-item row, so rows are read at position - 1; any position
		 * outside 1..size is ignored.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position < 1 || position > mAlarmMsgList.size())
				return;
			final AlarmHistoryInfo info = mAlarmMsgList.get(position - 1);
			if (info.getState().endsWith(String.valueOf(MSG_UNREAD))) {
				info.setState(String.valueOf(MSG_READ));
				--unReadTotalCount;
				AlarmMessageAdaper.this.notifyDataSetChanged();
				showAlarmMessageUnreadCount();
				new Thread(new Runnable() {
					@Override
					public void run() {
						HMEngine.getEngine().getJNI()
								.markAlarmHistoryRead(HMEngine.getEngine().getData().mServerID,
										info.getID());
					}
				}).start();
			}
			// 获取id等信息
			int nodeid = HMEngine.getEngine().getJNI()
					.findDeviceBySn(HMEngine.getEngine().getData().mTreeID, info.getSN());
			int type = HMEngine.getEngine().hm_getNodeType(nodeid);
			boolean isonline = HMEngine.getEngine().hm_isOnline(nodeid);
			int parentNodeId = 0;
			int channelNodeId = 0;
			switch (type) {
			// Type 1 plays the node itself with channel 0 and channel node 0, if the node is
			// online.
			case 1:
				if (isonline) {
					gotoPlayActivity(nodeid, 0, 0);
				} else {
					Toast.makeText(getActivity(), "设备不在线", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// Type 2 checks that its first child is online, not the node itself, and passes that
			// child as the channel node.
			case 2:
				channelNodeId = HMEngine.getEngine().hm_getChildAt(nodeid, 0);
				if (HMEngine.getEngine().hm_isOnline(channelNodeId)) {
					gotoPlayActivity(nodeid, 0, channelNodeId);
				} else {
					Toast.makeText(getActivity(), "设备不在线", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			// Type 4 plays through its parent: the channel index comes from the node's channel
			// info, and the matching child of the parent becomes the channel node.
			case 4:
				parentNodeId = HMEngine.getEngine().hm_getParentId(nodeid);
				HMDefines.ChannelInfo channelInfo = HMEngine.getEngine().hm_getChannelInfo(nodeid);
				channelNodeId = HMEngine.getEngine().hm_getChildAt(parentNodeId, channelInfo.index);
				if (isonline) {
					gotoPlayActivity(parentNodeId, channelInfo.index, channelNodeId);
				} else {
					Toast.makeText(getActivity(), "设备不在线", Toast.LENGTH_SHORT)
							.show();
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Playback starts only when all three checks pass: the engine reports a network, the bit
	 * masked by 2 is set in the device power value, and server privacy is not 1. Each failed check
	 * shows its own toast instead.
	 */
	private void gotoPlayActivity(int nodeId, int channel, int channelNodeId) {
		if (HMEngine.getEngine().getData().mNetworkStatus == HMMsgDefines.NETWORK_NOT_CONNECTED) {
			Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
		} else if ((HMEngine.getEngine().hm_getDevicePower(nodeId) & 2) == 0) {
			Toast.makeText(getActivity(), R.string.no_right_access,
					Toast.LENGTH_SHORT).show();
		} else if (HMEngine.getEngine().hm_getServerPrivacy(nodeId) == 1) {
			Toast.makeText(getActivity(), R.string.setting_privacy_on,
					Toast.LENGTH_SHORT).show();
		} else {
			ConnectivityManager manager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// If there is no active network, or it is unavailable, mVideoStream keeps its previous
			// value, which is 1 initially.
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 2G/3G
					mVideoStream = 2;
				} else {
					mVideoStream = 1;
				}
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), PlayActivity.class);
			intent.putExtra("nodeId", nodeId);
			intent.putExtra("channelnodeId", channel);
			intent.putExtra("channel", channelNodeId);
			intent.putExtra("video_stream", mVideoStream);
			startActivity(intent);
		}
	}
}
