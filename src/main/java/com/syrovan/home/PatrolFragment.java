/*
 * Shows how often each patrol type was recorded for one device (or all devices) over a date range,
 * as a list of coloured bars, and lets the user edit the shop's patrol types. Statistics are
 * fetched on a worker thread by LoadAnalytics and applied on the main thread; a token makes sure
 * only the newest query's answer is shown. The device and date choices come back through
 * onActivityResult, and each change starts a new query. Patrol types live in a static Vector
 * shared by every instance and refreshed by DownloadPatrolItemList. Edit mode is a panel in the
 * host activity's layout, toggled from this fragment.
 */
package com.syrovan.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.utility.AppHelper;
import com.syrovan.utility.DensityUtil;
import com.syrovan.utility.HMFragment;
import com.syrovan.webservice.CountedHistory;
import com.syrovan.webservice.ShopPatrolItem;
import com.syrovan.webservice.WebServiceConnect;
import com.squareup.timessquare.CalendarPickerView;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posts runnables to mHandler rather than sending messages, so the Handler.Callback has nothing to
 * handle.
 */
public class PatrolFragment extends HMFragment implements View.OnClickListener,
		Handler.Callback {

	private Handler mHandler;
	private TextView tvDevice, tvTime;
	private ListView lvPatrol;
	private View mLoadingView;
	private PatrolAnalyticsAdapter mPatrolAdapter;
	/**
	 * End of the queried range in epoch milliseconds; together with startTime it is sent to the
	 * statistics query and passed to the time picker and the record list.
	 */
	private long endTime;
	private long startTime;
	public static final int REQUEST_CODE_SELECT_DEVICE = 9999;
	public static final int REQUEST_CODE_SELECT_TIME = 9998;
	/**
	 * Device serial used to filter statistics; the empty string stands for all devices.
	 */
	private String SN;
	private TextView tvEdit;
	private View vPatrolEdit;
	private GridView gvPatrol;
	private PatrolItemAdapter mPatrolItemAdapter;
	/**
	 * 存储巡查类型，10个以内
	 */
	private static final Vector<ShopPatrolItem> mPatrolItemList = new Vector<ShopPatrolItem>();
	private TextView tvSelectAll;
	AlertDialog mSelectDeviceDialog;
	private AlertDialog theDialog;
	public static boolean hasPower = false;

	/**
	 * 为true时，onResume中会重新加载统计列表
	 */
	public static boolean refresh = false;

	/**
	 * Current statistics rows, written and read only on the main thread.
	 */
	private final Vector<CountedHistory> mPatrolAnalyticsList = new Vector<CountedHistory>();
	/** Counts the statistics queries; only the latest one's answer is shown. */
	private int mAnalyticsToken = 0;
	/**
	 * Largest PatrolCount in the current rows, used to scale the bar widths.
	 */
	private int maxCount = 0;
	/**
	 * Length of the longest patrol name in the current rows, used to size the name column.
	 */
	private int maxLength = 0;

	public PatrolFragment() {
		super();
		endTime = System.currentTimeMillis();
		// Six days of milliseconds back from now, so the default range spans seven calendar days
		// including today.
		startTime = endTime - 518400000;//86400000*6;
		SN = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created on the main thread, so everything posted to it runs there; it must exist before
		// LoadAnalytics runs.
		mHandler = new Handler(this);
		initDefaultTime();
		View vPatrol = inflater
				.inflate(R.layout.patrol_fragment, container, false);
		tvDevice = (TextView) vPatrol.findViewById(R.id.tv_device);
		tvTime = (TextView) vPatrol.findViewById(R.id.tv_time);
		vPatrol.findViewById(R.id.rl_device).setOnClickListener(this);
		vPatrol.findViewById(R.id.rl_date).setOnClickListener(this);
		vPatrol.findViewById(R.id.rl_recode).setOnClickListener(this);
		tvEdit = (TextView) vPatrol.findViewById(R.id.tv_edit);
		tvEdit.setOnClickListener(this);

		// The edit panel and its select-all, delete and add buttons belong to the activity's
		// layout, so that layout must already be inflated when this runs.
		vPatrolEdit = getActivity().findViewById(R.id.rl_edit_patrol);
		tvSelectAll = (TextView) getActivity().findViewById(R.id.tv_selectall);
		tvSelectAll.setOnClickListener(this);
		getActivity().findViewById(R.id.tv_del).setOnClickListener(this);
		getActivity().findViewById(R.id.tv_add).setOnClickListener(this);

		mLoadingView = vPatrol.findViewById(R.id.hpb_loading);
		lvPatrol = (ListView) vPatrol.findViewById(R.id.lv_patrol);
		mPatrolAdapter = new PatrolAnalyticsAdapter();
		lvPatrol.setAdapter(mPatrolAdapter);

		// 巡查项列表
		gvPatrol = (GridView) vPatrol.findViewById(R.id.gv_patrol);
		mPatrolItemAdapter = new PatrolItemAdapter();
		gvPatrol.setAdapter(mPatrolItemAdapter);
		gvPatrol.setOnItemClickListener(mPatrolItemAdapter);

		// Runs last because it uses mLoadingView, mHandler and the adapter set up above.
		LoadAnalytics();

		return vPatrol;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The static flag lets other screens ask for a reload; it is cleared before reloading so
		// one request triggers one query.
		if (refresh) {
			refresh = false;
			LoadAnalytics();
		}
		// The edit panel is owned by the activity and may have changed while this fragment was
		// paused, so the button label is brought back in line with it.
		if (vPatrolEdit.getVisibility() == View.VISIBLE) {
			tvEdit.setText("取消");
		} else {
			tvEdit.setText("编辑");
		}
		// The shared patrol-type list may have been replaced elsewhere, and this also resets the
		// select-all label.
		mPatrolItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs the default range through a range-mode calendar picker and takes its selected dates
	 * back as the range. The picker accepts dates from one year ago up to tomorrow. The end is
	 * moved to one minute before the next day, so if the picker returns midnight dates, a single
	 * day 00:00 gives an end of 23:59 that day.
	 */
	private void initDefaultTime() {
		CalendarPickerView dialogView = new CalendarPickerView(getActivity(),
				null);
		Calendar calendar = Calendar.getInstance();

		List<Date> HighlightedDate = new ArrayList<Date>();
		calendar.setTimeInMillis(startTime);
		HighlightedDate.add(calendar.getTime());
		calendar.setTimeInMillis(endTime);
		HighlightedDate.add(calendar.getTime());

		Calendar minTime = Calendar.getInstance();
		minTime.add(Calendar.YEAR, -1);
		Calendar maxTime = Calendar.getInstance();
		maxTime.setTimeInMillis(System.currentTimeMillis());
		maxTime.add(Calendar.DAY_OF_MONTH, 1);
		dialogView.init(minTime.getTime(), maxTime.getTime())
				.inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(HighlightedDate);

		List<Date> selectedDates = dialogView.getSelectedDates();
		if (null != selectedDates && selectedDates.size() > 0) {
			if (selectedDates.size() == 1) {
				startTime = selectedDates.get(0).getTime();
				endTime = startTime + DateUtils.DAY_IN_MILLIS
						- DateUtils.MINUTE_IN_MILLIS;
			} else {
				Date firstDate = selectedDates.get(0);
				Date lastDate = selectedDates.get(selectedDates.size() - 1);
				startTime = firstDate.getTime();
				endTime = lastDate.getTime() + DateUtils.DAY_IN_MILLIS
						- DateUtils.MINUTE_IN_MILLIS;
			}
		}
	}

	/**
	 * 获取统计列表
	 */
	private void LoadAnalytics() {
		// If the query returns null nothing is posted, so this 20 second timer is what hides the
		// spinner in that case.
		mLoadingView.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mLoadingView.setVisibility(View.GONE);
			}
		}, 20000);
		// Each call takes a new token; a result whose token is no longer the latest is dropped.
		// For example, query 1 is still pending when query 2 starts, so query 1's answer arrives
		// with token 1 while mAnalyticsToken is 2 and is ignored.
		final int token = ++mAnalyticsToken;
		new Thread(new Runnable() {

			@Override
			public void run() {

				// 获取统计列表
				final ArrayList<CountedHistory> analyticsList = WebServiceConnect
						.GetPatrolAnalytics(startTime, endTime, SN);
				if (null != analyticsList) {
					// The list changes on the main thread, where the adapter reads it.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if (token != mAnalyticsToken) {
								return; // a newer query (other device or dates) is under way
							}
							mPatrolAnalyticsList.clear();
							// The maxima are rebuilt from zero for every result so that values
							// from an earlier range do not linger.
							maxCount = 0;
							maxLength = 0;
							for (CountedHistory history : analyticsList) {
								mPatrolAnalyticsList.add(history);
								if (history.PatrolCount > maxCount) {
									maxCount = history.PatrolCount;
								}
								if (history.PatrolName.length() > maxLength) {
									maxLength = history.PatrolName.length();
								}
							}
							mLoadingView.setVisibility(View.GONE);
							mPatrolAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {

		return false;
	}

	/**
	 * 选择设备或时间的activity返回
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_DEVICE) {
				String sn = data.getStringExtra("SN");
				String name = data.getStringExtra("name");
				// The device is applied only when a serial came back, it differs from the current
				// one and a name is present; an empty serial selects all devices and gets the
				// default label.
				if (null != sn && !sn.equals(SN) && !TextUtils.isEmpty(name)) {
					SN = sn;
					if (sn.equals("")) {
						name = "默认为全部";
					}
					tvDevice.setText(name);
					LoadAnalytics();
				}

			}
			if (requestCode == REQUEST_CODE_SELECT_TIME) {
				long newStartTime = data.getLongExtra("startTime", 0);
				long newEndTime = data.getLongExtra("endTime", 0);
				// Zero is what getLongExtra returns when the extra is absent, so both values must
				// be positive, and the query reruns only if the range actually changed.
				if (newStartTime > 0 && newEndTime > 0
						&& (newStartTime != startTime || endTime != newEndTime)) {
					startTime = newStartTime;
					endTime = newEndTime;
					String start = AppHelper.convertTime2Date(newStartTime,
							"yyyy-MM-dd");
					String end = AppHelper.convertTime2Date(newEndTime,
							"yyyy-MM-dd");
					// A range running from the date six days ago to today is the default week and
					// gets the default label at 11sp; any other range shows both dates joined at
					// 8.5sp.
					if (AppHelper.convertTime2Date(System.currentTimeMillis()
							- 518400000, "yyyy-MM-dd").equals(start) // 86400000*6，6天前
							&& AppHelper.convertTime2Date(
									System.currentTimeMillis(), "yyyy-MM-dd")
									.equals(end)) { // 当天
						tvTime.setText("默认为最近一周");
						tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					} else {
						tvTime.setText(start + "至" + end);
						tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
					}
					LoadAnalytics();
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_device:
			getActivity().startActivityForResult(
					new Intent(getActivity(), SelectDeviceActivity.class),
					REQUEST_CODE_SELECT_DEVICE);
			break;
		case R.id.rl_date:
			// The current range is passed along so the time picker can start from it.
			getActivity().startActivityForResult(
					new Intent(getActivity(), SelectTimeActivity.class)
							.putExtra("startTime", startTime).putExtra(
									"endTime", endTime),
					REQUEST_CODE_SELECT_TIME);
			break;
		case R.id.tv_selectall:
			// The label text decides the direction: while it reads select-all every item is
			// selected, otherwise every item is cleared. notifyDataSetChanged then updates the
			// label.
			if (tvSelectAll.getText().equals("全选")) {
				for (ShopPatrolItem item : mPatrolItemList) {
					item.selected = true;
				}
			} else {
				for (ShopPatrolItem item : mPatrolItemList) {
					item.selected = false;
				}
			}
			mPatrolItemAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_add:
			addPatrolItem();
			break;
		case R.id.tv_del:
			delPatrolItem();
			break;
		case R.id.rl_recode:
			getActivity().startActivity(
					new Intent(getActivity(), PatrolListActivity.class)
							.putExtra("startTime", startTime).putExtra(
									"endTime", endTime).putExtra("SN", SN));
			break;
		case R.id.tv_edit:
			// Toggles the activity's edit panel; grid taps select items only while the panel is
			// visible.
			if (vPatrolEdit.getVisibility() == View.GONE) {
				vPatrolEdit.setVisibility(View.VISIBLE);
				tvEdit.setText("取消");
			} else {
				vPatrolEdit.setVisibility(View.GONE);
				tvEdit.setText("编辑");
			}
			break;
		default:
			break;
		}
	}

	private void addPatrolItem() {
		// No more than ten patrol types are allowed, so the dialog is not opened once ten exist.
		if (getMpatrolitemlist().size() >= 10) {
			Toast.makeText(getActivity(), "巡查项最多只能有10项", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		final EditText et = (EditText) View.inflate(getActivity(),
				R.layout.add_patrol, null);
		theDialog = new AlertDialog.Builder(getActivity()).setTitle("请输入巡查项")
				.setIcon(android.R.drawable.ic_dialog_info).setView(et)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String item = et.getText().toString().trim();
						// 正则表达式判断是否包含特殊字符(空格除外)
						if (item.length() < 2 || item.length() > 8
								|| containSpeChar(item)) {
							Toast.makeText(getActivity(), "请输入2-8个字符或汉字，不能包含特殊字符",
									Toast.LENGTH_SHORT).show();
							return;
						}
						// Names are compared exactly, so a name that differs only in letter case
						// is accepted.
						for (ShopPatrolItem s : getMpatrolitemlist()) {
							if (s.Name.equals(item)) {
								Toast.makeText(getActivity(), "巡查项命名不能相同",
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// The add call and the list reload block, so both run off the main thread.
						// The list is reloaded whether or not the add succeeded.
						new Thread(new Runnable() {

							@Override
							public void run() {
								final ShopPatrolItem addedItem = WebServiceConnect
										.AddPatrolType(item);
								// 获取最新巡查项列表
								DownloadPatrolItemList();
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// A null result means the server added nothing; the dialog
										// stays open for another try.
										if (null != addedItem) {
											mPatrolItemAdapter
													.notifyDataSetChanged();
											theDialog.dismiss();
										} else {
											Toast
													.makeText(
															getActivity(),
															"添加失败，请检查输入后重试，如果是子帐号，可能因为您没有权限",
															Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
							}
						}).start();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						theDialog.dismiss();
					}
				}).show(); // 显示dialog
	}

	private void delPatrolItem() {
		theDialog = new AlertDialog.Builder(getActivity())
				.setTitle("删除巡查项")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("确定删除？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							// Kept in a field of the listener so the worker thread below can read
							// the joined ID string.
							private String patrolTypeIDs;

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								patrolTypeIDs = "";
								// Selected IDs are joined with commas, e.g. selected items with
								// IDs 3 and 7 give "3,7".
								for (ShopPatrolItem item : getMpatrolitemlist()) {
									if (item.selected) {
										// 以逗号拼接
										if (patrolTypeIDs.equals("")) {
											patrolTypeIDs = item.ID;
										} else {
											patrolTypeIDs += ","
													+ item.ID;
										}
									}
								}
								// Nothing selected means there is nothing to send, so the request
								// is not made.
								if (patrolTypeIDs.equals("")) {
									Toast.makeText(getActivity(),
											"请选择要删除的巡查项", Toast.LENGTH_SHORT)
											.show();
									return;
								}

								new Thread(new Runnable() {

									@Override
									public void run() {
										final boolean res = WebServiceConnect
												.RemovePatrolType(patrolTypeIDs);
										// 获取最新巡查项列表
										DownloadPatrolItemList();
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												if (res) {
													Toast
															.makeText(
																	getActivity(),
																	"删除成功",
																	Toast.LENGTH_SHORT)
															.show();
													mPatrolItemAdapter
															.notifyDataSetChanged();
													theDialog.dismiss();
												} else {
													Toast
															.makeText(
																	getActivity(),
																	"删除失败，如果是子帐号，可能因为您没有权限",
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
										});
									}
								}).start();
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								theDialog.dismiss();
							}
						}).show(); // 显示dialog
	}

	@Override
	public void onMessageHandled() {
	}

	private class PatrolAnalyticsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPatrolAnalyticsList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.item_patrol_analytics, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.ivProgress = (ImageView) convertView
						.findViewById(R.id.iv_progress);
				holder.tvNumber = (TextView) convertView
						.findViewById(R.id.tv_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Colours cycle every six rows, e.g. position 7 gives 7 % 6 = 1 and a green bar.
			holder.ivProgress
					.setBackgroundResource(getPicRes(position % 6));
			CountedHistory history = mPatrolAnalyticsList.get(position);
			holder.tvName.setText(history.PatrolName);
			holder.tvNumber.setText(String.valueOf(history.PatrolCount));
			// The bar width is 200dp scaled by count / maxCount; the factors of 1000 cancel. With
			// maxCount 20, a count of 5 gives 50dp.
			holder.ivProgress.getLayoutParams().width = (int) (DensityUtil
					.dip2px(getActivity(), 200f) / (maxCount * 1000f) * (history.PatrolCount * 1000f));
			// The name column is 120dp scaled by maxLength / 8, so an 8-character longest name
			// gets 120dp and a 4-character one 60dp; every row uses the same width.
			holder.tvName.getLayoutParams().width = (int) (DensityUtil
					.dip2px(getActivity(), 120f) / 8000f * (maxLength * 1000f));
			return convertView;
		}

		/**
		 * Maps 0 to 5 onto six bar colours; any other value falls back to red.
		 */
		private int getPicRes(int i) {
			int res = R.drawable.inspect_record_length_red;
			switch (i) {
			case 0:
				res = R.drawable.inspect_record_length_red;
				break;
			case 1:
				res = R.drawable.inspect_record_length_green;
				break;
			case 2:
				res = R.drawable.inspect_record_length_purple;
				break;
			case 3:
				res = R.drawable.inspect_record_length_azure;
				break;
			case 4:
				res = R.drawable.inspect_record_length_violet;
				break;
			case 5:
				res = R.drawable.inspect_record_length_yellow;
				break;
			default:
				break;
			}
			return res;
		}

		private class ViewHolder {
			public ImageView ivProgress;
			public TextView tvName;
			public TextView tvNumber;
		}
	}

	private class PatrolItemAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return mPatrolItemList.size();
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
		 * Works out whether every patrol type is selected and sets the select-all label to match
		 * before redrawing. Once one unselected item is found the result stays false. An empty
		 * list leaves it true.
		 */
		@Override
		public void notifyDataSetChanged() {
			// 判断是否全选
			boolean selectall = true;
			for (ShopPatrolItem item : mPatrolItemList) {
				if (selectall && item.selected) {
					selectall = true;
				} else {
					selectall = false;
				}
			}
			if (selectall) {
				tvSelectAll.setText("取消");
			} else {
				tvSelectAll.setText("全选");
			}
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View
						.inflate(getActivity(), R.layout.item_patrol, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ShopPatrolItem info = mPatrolItemList.get(position);
			holder.tvName.setText(info.Name);
			if (info.selected) {
				holder.tvName
						.setBackgroundResource(R.drawable.inspect_record_options_press);
			} else {
				holder.tvName
						.setBackgroundResource(R.drawable.inspect_record_options_nor);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps change the selection only in edit mode; otherwise the grid is display only.
			if (vPatrolEdit.getVisibility() == View.VISIBLE) {
				mPatrolItemList.get(position).selected = !mPatrolItemList.get(
						position).selected;
				notifyDataSetChanged();
			}
		}

		private class ViewHolder {
			private TextView tvName;
		}
	}

	/**
	 * 返回巡查项列表
	 * 
	 * @return ShopPatrolItem list
	 */
	public static Vector<ShopPatrolItem> getMpatrolitemlist() {
		// Returns the shared Vector itself, so changes made by callers are seen by every instance.
		return mPatrolItemList;
	}

	/**
	 * 获取巡查类型列表 Vector<ShopPatrolItem> mPatrolItemList
	 */
	public static void DownloadPatrolItemList() {
		// Blocks on the server, so in this class it is called only from worker threads; a null
		// result keeps the current list.
		final ArrayList<ShopPatrolItem> list = WebServiceConnect.GetPatrolTypes();
		if (null != list) {
			// The list changes on the main thread, where the item grid and live video read it; a
			// caller's own post to the main thread runs after this one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mPatrolItemList.clear();
					for (ShopPatrolItem item : list) {
						mPatrolItemList.add(item);
					}
				}
			});
		}
	}

	public boolean containSpeChar(String str) {
		// Character class of ASCII and full-width punctuation; the space is not in it, so "门口 检查"
		// passes while "门口!" is rejected.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		// find() succeeds on the first matching character anywhere in the string, so one such
		// character is enough to reject a name.
		return m.find();
	}
}
