/*
 * Lists the devices a local-network search finds and opens the chosen one in PlayActivity.
 * onCreate starts a worker HandlerThread and blocks until that thread's Handler exists, so
 * postSearch and postClose can then post the native search calls to it. The search callback posts
 * each found device to the main thread, and only the main thread changes mAllDeviceList. Each time
 * DeviceListAdapter is notified, it copies the entries that match the keyword box into
 * mShowDeviceList, and the list shows only that copy. mAllDeviceList is static and shared with
 * PlayActivity, which gets the chosen device as an index into it.
 */
package com.syrovan.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.syrovan.app.YunApplication;
import com.syrovan.client.PlayActivity;
import com.syrovan.engine.HMEngine;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.HanziToPinyin;
import com.syrovan.utility.PinYin;
import com.syrovan.utility.WifiAdmin;
import com.witeyes.client.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 显示局域网设备的列表
 */
public class LanListActivity extends HMActivity {
    private PullToRefreshListView lvList;
    private EditText etKey;
    /**
     * Native search handle returned by openLanSearch; it is -1 until a search is opened, and only
     * values above 0 are closed. It is read and written only on the worker thread.
     */
    private int jniPointer = -1;
    private HandlerThread mHandlerThread;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Released by the worker thread once its Handler exists; onCreate waits on it before the first
     * postSearch.
     */
    private CountDownLatch mSingal;
    protected Handler mThreadHandler;
    private Handler mMainThradHandler;
    private WifiAdmin mWifiAdmin;
    /**
     * Every found entry in sort order, with multi-channel devices already split into one entry per
     * channel; an index into this list is what onItemClick hands to PlayActivity.
     */
    public static final Vector<HMDefines.LanSearchInfo> mAllDeviceList = new Vector<>();

    /**
     * The rows on screen: the entries of mAllDeviceList that pass the keyword filter, rebuilt on
     * each adapter notify.
     */
    private final Vector<HMDefines.LanSearchInfo> mShowDeviceList = new Vector<>();
    private final SortDevice mSortDevice = new SortDevice();

    @Override
    public void onMessageHandled() {

    }

    /**
     * 数字和字母排在汉字前面，汉字按拼音首字母排序
     */
    private class SortDevice implements Comparator<HMDefines.LanSearchInfo> {

        @Override
        public int compare(HMDefines.LanSearchInfo lhs, HMDefines.LanSearchInfo rhs) {
            // Walks both names from the first character; equal characters are skipped, and the
            // first position where they differ decides the order.
            int i = 0;

            for (; i < lhs.name.length() && i < rhs.name.length(); i++) {
                char lc1 = lhs.name.charAt(i);
                char rc1 = rhs.name.charAt(i);
                if (lc1 == rc1) {
                    continue;
                }
                // The classification below uses the upper-cased names, so lower-case ASCII letters
                // count as letters and compare as their capitals.
                lc1 = lhs.name.toUpperCase().charAt(i);
                rc1 = rhs.name.toUpperCase().charAt(i);
                // 48 to 57 are '0' to '9' and 65 to 90 are 'A' to 'Z'; every other character,
                // Chinese included, goes to the pinyin branch.
                boolean lIsEn = lc1 >= 48 && lc1 <= 57 || lc1 >= 65 && lc1 <= 90;
                boolean rIsEn = rc1 >= 48 && rc1 <= 57 || rc1 >= 65 && rc1 <= 90;
                // Digits sort before letters by character code: "2F" against "B1" returns -1,
                // since '2' (50) is below 'B' (66).
                if (lIsEn && rIsEn) {
                    if (lc1 < rc1) {
                        return -1;
                    } else if (lc1 > rc1) {
                        return 1;
                    }
                    // Equal capitals here mean the original characters differ only in case; those
                    // originals are then compared in reverse, so 'a' (97) against 'A' (65) returns
                    // -1 and the lower-case name comes first.
                    if (!(lc1 > 48 && lc1 < 57)) {
                        lc1 = lhs.name.charAt(i);
                        rc1 = rhs.name.charAt(i);
                        if (lc1 < rc1) {
                            return 1;
                        } else if (lc1 > rc1) {
                            return -1;
                        }
                    }
                } else if (lIsEn || rIsEn) {
                    // A digit or letter comes before any other character: "A厅" against "客厅"
                    // returns -1.
                    return lIsEn ? -1 : 1;
                } else {
                    // Both characters are outside the ASCII digits and letters, so they compare by
                    // the first letter of their pinyin; when the initials are the same, the loop
                    // moves on to the next character.
                    lc1 = PinYin.getPinYinFirstChar(String.valueOf(lc1));
                    rc1 = PinYin.getPinYinFirstChar(String.valueOf(rc1));
                    if (lc1 < rc1) {
                        return -1;
                    } else if (lc1 > rc1) {
                        return 1;
                    }
                }
            }

            // When no position decides, the shorter name sorts first, so "Cam" comes before
            // "Cam2"; names of equal length give 0.
            if (i == Math.min(lhs.name.length(), rhs.name.length())) {
                return lhs.name.length() < rhs.name.length() ? -1 : (lhs.name.length() == rhs.name.length() ? 0 : 1);
            } else {
                return 0;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lan_list_fragment);

        mDeviceListAdapter = new DeviceListAdapter();

        lvList = (PullToRefreshListView) findViewById(R.id.lv_list);
        lvList.setAdapter(mDeviceListAdapter);
        // The adapter is also the click listener, so a tap is resolved through the filtered rows.
        lvList.setOnItemClickListener(mDeviceListAdapter);
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // The new search is queued on the worker, and its first found device ends the
                // refresh indicator before the timeout below does.
                postSearch();
                // No device may answer: the indicator then ends 20 seconds after the latest pull, as
                // the first search's spinner does.
                mMainThradHandler.removeCallbacksAndMessages(lvList);
                mMainThradHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        lvList.onRefreshComplete();
                    }
                }, lvList, SystemClock.uptimeMillis() + 20000);
                String label = DateUtils.formatDateTime(YunApplication.mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        getString(R.string.pull_to_refresh_last_update_time) + label);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }
        });

        etKey = (EditText) findViewById(R.id.et_key);
        etKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter's no-argument notify filters again with the trimmed box text, so
                // each edit rebuilds the shown rows from mAllDeviceList.
                mDeviceListAdapter.notifyDataSetChanged();
            }
        });

        mWifiAdmin = new WifiAdmin(this);

        mSingal = new CountDownLatch(1);
        mMainThradHandler = new Handler(getMainLooper());
        mHandlerThread = new HandlerThread("com.syrovan.LanListActivity") {
            @Override
            protected void onLooperPrepared() {
                // Created on the worker thread, so it binds to that thread's looper; every later
                // post to the worker relies on it.
                mThreadHandler = new Handler();
                mSingal.countDown();

            }
        };

        // Hides the first search's spinner after 20 seconds even when no device answers; a found
        // device hides it sooner.
        mMainThradHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.list_progress).setVisibility(View.GONE);
            }
        }, 20000);

        mHandlerThread.start();

        // 等待工作线程的 Handler 创建完成
        try {
            // Blocks the main thread until onLooperPrepared has set mThreadHandler; a post made
            // before that point would find the field still null.
            mSingal.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        postSearch();
    }

    @Override
    protected void onDestroy() {
        postClose();
        super.onDestroy();
    }

    private void postClose() {
        // The shared lists are emptied on the main thread at once, while the native close and the
        // looper's quit run on the worker after any search already queued there.
        mAllDeviceList.clear();
        mShowDeviceList.clear();
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (jniPointer > 0) {
                    HMEngine.getEngine().getJNI().closeLanSearch(jniPointer);
                }
                // Quitting the looper ends the worker thread; nothing posted to mThreadHandler
                // after this runs.
                mThreadHandler.getLooper().quit();
                mHandlerThread.interrupt();
            }
        });
    }

    private void postSearch() {
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The clear is posted before the new search opens, so that search's results are
                // queued after it.
                mMainThradHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAllDeviceList.clear();
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                });
                HMDefines.LanSearchParam lanSearchParam = new HMDefines.LanSearchParam();
                lanSearchParam.lanSearchMode = 3;
                // The search uses the phone's current Wi-Fi address, gateway and mask.
                lanSearchParam.ipAddress = mWifiAdmin.getIPAddress();
                lanSearchParam.gateway = mWifiAdmin.getGateway();
                lanSearchParam.mask = mWifiAdmin.getMask();
                // A search again (pull to refresh) ends the one before, which would report every device twice.
                if (jniPointer > 0) {
                    HMEngine.getEngine().getJNI().closeLanSearch(jniPointer);
                }
                // The callback only posts to the main thread, so mAllDeviceList is never changed
                // on the thread that reports devices.
                jniPointer = HMEngine.getEngine().getJNI().openLanSearch(lanSearchParam,
                        new HMCallback.LanSearchCallback() {
                            @Override
                            public void onLanDeviceFound(int agent,
                                                         final HMDefines.LanSearchInfo info) {

                                mMainThradHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Devices are de-duplicated by serial number against what
                                        // has already been added, on the main thread that changes
                                        // the list.
                                        for (HMDefines.LanSearchInfo lanSearchInfo : mAllDeviceList) {
                                            if (info.sn.equals(lanSearchInfo.sn)) {
                                                return;
                                            }
                                        }

                                         // 多通道设备按通道拆成多项
                                         if (info.channelCount > 1) {
                                             // Each channel becomes its own entry sharing ip,
                                             // port, sn and loginKey, and channelCount is reused
                                             // to hold the 0-based channel: a 4-channel device
                                             // gives "name-1路" to "name-4路" with channelCount 0 to
                                             // 3. Because the entries share sn, a later report of
                                             // that device stops at the de-duplication loop.
                                             for (int i = 0; i < info.channelCount; i++) {
                                                 HMDefines.LanSearchInfo channelEntry = new HMDefines.LanSearchInfo();
                                                 channelEntry.ip = info.ip;
                                                 channelEntry.port = info.port;
                                                 channelEntry.sn = info.sn;
                                                 channelEntry.loginKey = info.loginKey;
                                                 channelEntry.name = info.name + "-" + (i + 1) + "路";
                                                 channelEntry.channelCount = i;
                                                 mAllDeviceList.add(channelEntry);
                                             }
                                          }else {
                                             // A single-channel device keeps its own object and is
                                             // marked as channel 0.
                                             info.channelCount = 0;
                                             mAllDeviceList.add(info);
                                          }
                                        // Sorting happens only when a Chinese collator is
                                        // available; otherwise entries stay in arrival order.
                                        if (HanziToPinyin.getInstance().mHasChinaCollator) {
                                            Collections.sort(mAllDeviceList, mSortDevice);
                                        }
                                        // The first found device hides the spinner and ends a pull
                                        // refresh before their timeouts.
                                        findViewById(R.id.list_progress).setVisibility(View.GONE);
                                        lvList.onRefreshComplete();
                                        mDeviceListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                // runLanSearch is called only when openLanSearch returned a handle other than -1.
                if (jniPointer != -1) {
                    HMEngine.getEngine().getJNI().runLanSearch(jniPointer);
                }
            }
        });
    }

    /**
     * Adapter over mShowDeviceList that also turns a tap into the PlayActivity launch.
     */
    public class DeviceListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Background for the next getView call; it cycles from 1 to 4 and restarts at 1 on each
         * filter.
         */
        private int childBg = CHILD_BG_1;
        private static final int CHILD_BG_1 = 1;
        private static final int CHILD_BG_2 = 2;
        private static final int CHILD_BG_3 = 3;
        private static final int CHILD_BG_4 = 4;

        @Override
        public int getCount() {
            return mShowDeviceList.size();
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
            if (convertView == null) {
                convertView = View.inflate(LanListActivity.this, R.layout.list_item_child, null);
                DeviceListAdapter.ViewHolder holder = new DeviceListAdapter.ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.device);
                holder.ivBg = (ImageView) convertView.findViewById(R.id.item_bg);
                convertView.setTag(holder);
            }
            DeviceListAdapter.ViewHolder holder = (DeviceListAdapter.ViewHolder) convertView.getTag();
            HMDefines.LanSearchInfo device = (HMDefines.LanSearchInfo) getItem(position);
            holder.tvName.setText(device.name);

            // The background follows the count of getView calls since the last filter, not the
            // position: the first four rows drawn get selectors 1, 2, 3 and 4, and the fifth gets
            // 1 again.
            switch (childBg) {
                case CHILD_BG_1:
                    holder.ivBg.setBackgroundResource(R.drawable.list_child_selector_1);
                    break;
                case CHILD_BG_2:
                    holder.ivBg.setBackgroundResource(R.drawable.list_child_selector_2);
                    break;
                case CHILD_BG_3:
                    holder.ivBg.setBackgroundResource(R.drawable.list_child_selector_3);
                    break;
                case CHILD_BG_4:
                    holder.ivBg.setBackgroundResource(R.drawable.list_child_selector_4);
                    break;
            }
            childBg++;
            if (childBg > CHILD_BG_4) {
                childBg = CHILD_BG_1;
            }
            return convertView;
        }

        /**
         * Rebuilds mShowDeviceList from mAllDeviceList before telling the list. An empty keyword
         * keeps every entry; otherwise an entry stays when its sn or name contains the keyword as
         * typed, with case counting, so "Cam" keeps "Cam-1路" but not "cam2".
         */
        public void notifyDataSetChanged(String keyWord) {
            childBg = CHILD_BG_1;
            mShowDeviceList.clear();
            for (HMDefines.LanSearchInfo info : mAllDeviceList) {
                if (!TextUtils.isEmpty(keyWord) && !info.sn.contains(keyWord)
                        && !info.name.contains(keyWord)) {
                    continue;
                }
                mShowDeviceList.add(info);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // The trimmed box text is the filter, so every plain notify, including those from the
            // search callback, keeps the current filter.
            notifyDataSetChanged(etKey.getText().toString().trim());
        }

        private class ViewHolder {
            public ImageView ivBg;
            public TextView tvName;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(LanListActivity.this, PlayActivity.class);
            intent.putExtra("isLan", true);
            // The pull-to-refresh list counts its header as position 0, so the first device
            // arrives as position 1; PlayActivity reads mAllDeviceList, so the shown (filtered)
            // row is passed on as its index there.
            intent.putExtra("index", mAllDeviceList.indexOf(mShowDeviceList.get(position - 1)));
            startActivity(intent);
        }
    }
}
