/*
 * Lists recorded video files and opens the chosen one in PlaybackDisplay. Files come either from a
 * local folder or from a search on a remote device, with an optional second search under another
 * login. The remote login, search and logout run on a private HandlerThread. Each result found
 * there is posted back to the main thread, which alone changes the remote list and notifies the
 * adapter. The two user IDs are shared between the threads. onDestroy queues logout and then
 * thread shutdown behind any search still queued.
 */
package com.syrovan.playback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovan.api.HMDefines;
import com.syrovan.client.ToastShow;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.AppHelper;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.SPHelper;
import com.witeyes.client.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaybackFileList extends HMActivity {
    /**
     * These four labels are added after a file's start time in each remote row; the leading space
     * keeps the label apart from the timestamp.
     */
    public static final String TIMER_RECORDTYPE = " 定时录像";
    public static final String ALARM_RECORDTYPE = " 报警录像";
    public static final String NVS_RECORDTYPE = " nvs|定时录像";
    public static final String MANUAL_RECORDTYPE = " 手动录像";

    /**
     * Bound to the worker thread's looper, so every runnable posted here runs in order, one at a
     * time, off the UI thread.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Used by the worker to hand results to the UI thread, which is the only thread that touches
     * the lists and the adapter.
     */
    private Handler mMainHandler;
    private TextView mtvTitle;
    private ListView mRecrodListView;
    /**
     * Each entry keeps the user ID of the login that found it, so a click can switch the current
     * device to that session.
     */
    private final List<RemoteRecodeFile> mRemoteRecrodFileList = new ArrayList<RemoteRecodeFile>();
    /**
     * Holds bare file names only; the click handler joins each name with the device's local folder
     * path.
     */
    private final List<String> mLocalRecrodFileList = new ArrayList<String>();
    private final ToastShow mToastShow = new ToastShow();
    private HMLoading mHmLoading;
    /**
     * A value of -1 means not logged in. The worker thread writes these, and the main thread reads
     * them in the final toast check.
     */
    private int mDevUserID = -1, mNVSUserID = -1;
    private int nodeID;
    private int channelID;
    private int type = 0;
    private String startTimefromSelect, endTimefromSelect;

    /**
     * Read once when the activity is built; when true, the search also runs a second time under
     * the login made with mode value 4.
     */
    private final boolean isGetNVSRecode = SPHelper.getBooleanValue(
            "get_nvs_recode", false);

    /**
     * Filled in initView before the search runnable is posted, then only read by the worker.
     */
    private HMDefines.RemoteFindFileParam param;
    private final SortFile mSortFile = new SortFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);
        mMainHandler = new Handler(getMainLooper());

        // The worker thread runs login, search and logout. mHandler is bound to this thread's
        // looper, not to the main one; getLooper waits until the thread has prepared it, so
        // initView can post at once.
        mHandlerThread = new HandlerThread("");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mtvTitle = (TextView) findViewById(R.id.tv_record_title);
        mRecrodListView = (ListView) findViewById(R.id.lv_record_list);
        mRecrodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(PlaybackFileList.this,
                        PlaybackDisplay.class);
                String path = "";
                // A local row's path is the folder plus the separator plus the name, because
                // mLocalRecrodFileList stores names only.
                if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
                    path = HMEngine.getEngine().getData().getCurrDevice().mLocalPlaybackFolderPath
                            + File.separator + mLocalRecrodFileList.get(position);
                } else {
                    path = mRemoteRecrodFileList.get(position).fileInfo.fileName;
                    // Duration in milliseconds from the two timestamps, sent as seconds; for
                    // example 10:00:00 to 10:05:30 gives 330000 ms, which is sent as 330.
                    long lengthInterval = AppHelper.convertToDate(
                            mRemoteRecrodFileList.get(position).fileInfo.stopTime,
                            "yyyy-MM-dd HH:mm:ss")
                            - AppHelper.convertToDate(
                            mRemoteRecrodFileList.get(position).fileInfo.startTime,
                            "yyyy-MM-dd HH:mm:ss");
                    intent.putExtra("Length", lengthInterval / 1000);
                    // Stores the entry's login on the current device before PlaybackDisplay
                    // starts, so either the device session or the NVS session is handed over.
                    HMEngine.getEngine().getData().getCurrDevice().mUserID = mRemoteRecrodFileList
                            .get(position).userid;
                }

                intent.putExtra("RecordPath", path);
                intent.putExtra("channelnodeId", channelID);
                startActivity(intent);
            }
        });

        // The adapter is attached before initView, so results posted from the worker always notify
        // an adapter that is already set.
        mRecrodListView.setAdapter(fileAdapter);
        initView();
    }

    @Override
    public void onMessageHandled() {
    }

    private void initView() {
        if (mHmLoading == null) {
            mHmLoading = new HMLoading(this, false);
        }

        // In the remote branch the loading overlay stays visible until the final main-thread post
        // clears it.
        if (!HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
            mHmLoading.showLoadingAnimation();
            mHmLoading.setProgressText(HMMsgDefines.LOADING_PROGRESS_10, R.string.progress_search_record_file);
            Intent intent = getIntent();
            nodeID = intent.getIntExtra("nodeId", 0);
            startTimefromSelect = intent.getStringExtra("StartDateTime");
            endTimefromSelect = intent.getStringExtra("EndDateTime");
            type = intent.getIntExtra("type", 0);
            // The title text changes only when the extra equals "RemotePlayback"; otherwise the
            // layout's own title stays.
            if (intent.getStringExtra("title").equals("RemotePlayback"))
                mtvTitle.setText(R.string.remote_record);
            param = new HMDefines.RemoteFindFileParam();
            param.startTime = startTimefromSelect;
            param.stopTime = endTimefromSelect;
            param.recordType = type;
            param.searchMode = 1;
            channelID = getIntent().getIntExtra("channelnodeId", 0);
            // The same param object serves both searches, so both query the same channel, time
            // range and record type.
            param.channel = channelID;
            param.month = "12";

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On a failed login (-1) the device search is skipped, but the NVS step and
                    // the final post still run.
                    mDevUserID = HMEngine.getEngine().getJNI().loginEx(nodeID, 3);
                    if (mDevUserID != -1) {
                        logConnectMode(mDevUserID);
                        int handle = HMEngine.getEngine().getJNI().OpenFindRemoteFile(mDevUserID, param);
                        if (handle != -1) {
                            HMDefines.RemoteFileInfo fileinfo = null;
                            // Results are pulled until findRemoteNextFile returns null; entries
                            // with an empty file name are dropped.
                            while ((fileinfo = HMEngine.getEngine().getJNI().findRemoteNextFile(handle)) != null) {
                                if (!TextUtils.isEmpty(fileinfo.fileName)) {
                                    // Copied into a final local so the posted runnable captures
                                    // this result and not a later value of the loop variable.
                                    final HMDefines.RemoteFileInfo info = fileinfo;
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Duplicate check by file name on the main thread; a
                                            // name found by both logins is kept only once, under
                                            // whichever login posted it first.
                                            for (int i = 0; i < mRemoteRecrodFileList.size(); i++) {
                                                RemoteRecodeFile one = mRemoteRecrodFileList.get(i);
                                                if (one.fileInfo.fileName.equals(info.fileName))
                                                    return;
                                            }
                                            // Inserting at index 0 shows the newest arrival on top
                                            // until the final sort reorders the list.
                                            mRemoteRecrodFileList.add(0, new RemoteRecodeFile(info, mDevUserID));
                                            fileAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            // Closed only after the loop ends, so a handle is released once every
                            // result has been read.
                            HMEngine.getEngine().getJNI().CloseFindRemoteFile(handle);
                        }
                    }

                    // Runs after the device search on the same worker thread, so the two searches
                    // never overlap.
                    if (isGetNVSRecode) {
                        mNVSUserID = HMEngine.getEngine().getJNI().loginEx(nodeID, 4);
                        if (mNVSUserID != -1) {
                            logConnectMode(mNVSUserID);
                            int handle = HMEngine.getEngine().getJNI().OpenFindRemoteFile(mNVSUserID, param);
                            if (handle != -1) {
                                HMDefines.RemoteFileInfo fileinfo;
                                while ((fileinfo = HMEngine.getEngine().getJNI().findRemoteNextFile(handle)) != null) {
                                    if (!TextUtils.isEmpty(fileinfo.fileName)) {
                                        final HMDefines.RemoteFileInfo info = fileinfo;
                                        mMainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (int i = 0; i < mRemoteRecrodFileList.size(); i++) {
                                                    RemoteRecodeFile one = mRemoteRecrodFileList.get(i);
                                                    if (one.fileInfo.fileName.equals(info.fileName))
                                                        return;
                                                }
                                                // Tagged with the NVS login so a click on this row
                                                // plays through that session.
                                                mRemoteRecrodFileList.add(0, new RemoteRecodeFile(info, mNVSUserID));
                                                fileAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                                HMEngine.getEngine().getJNI().CloseFindRemoteFile(handle);
                            }
                        }
                    }
                    // Posted from the same thread to the same main handler after every per-file
                    // post, so it runs last and the sort sees every entry.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Collections.sort(mRemoteRecrodFileList, mSortFile);
                            fileAdapter.notifyDataSetChanged();
                            mHmLoading.clearLoadingAnimation();

                            // Both IDs at -1 means no login succeeded; when the NVS search is
                            // turned off mNVSUserID stays -1, so only the device login decides.
                            // Otherwise an empty list gets the no-files toast.
                            if (mNVSUserID == -1
                                    && mDevUserID == -1)
                                mToastShow.show(PlaybackFileList.this,
                                        "登录设备失败");
                            else if (mRemoteRecrodFileList.size() == 0)
                                mToastShow.show(PlaybackFileList.this,
                                        "没有录像文件");
                        }


                    });
                }
            });
        } else {
            // The folder path is saved on the current device because the click handler builds full
            // paths from it later.
            HMEngine.getEngine().getData().getCurrDevice().mLocalPlaybackFolderPath =
                    HMTool.getFilePath(
                            HMMsgDefines.GET_FILE_RECORD, "", this);
            File file = new File(HMEngine.getEngine().getData()
                    .getCurrDevice().mLocalPlaybackFolderPath);
            if (file.exists()) {
                File[] files = file.listFiles();
                // Each name goes in at index 0, so the list shows the reverse of the order
                // listFiles returned.
                for (int i = 0; i < files.length; i++) {
                    mLocalRecrodFileList.add(0, files[i].getName());
                }
            } else {
                // With no folder the activity shows a toast and closes itself.
                mToastShow.show(this, "没有本地录像");
                finish();
            }
        }
    }

    /**
     * Writes the connection mode of a login to the log for diagnosis; values other than 1, 2 and 4
     * write nothing.
     */
    private void logConnectMode(int userid) {
        int mode = HMEngine.getEngine().getJNI().getConnectMode(userid);
        switch (mode) {
            case 1:
                Log.e("PlayActivity", "直连策略");
                break;
            case 2:
                Log.e("PlayActivity", "穿透策略");
                break;
            case 4:
                Log.e("PlayActivity", "中转策略");
                break;
            default:
                break;
        }
    }

    /**
     * Pairs a search result with the user ID that produced it.
     */
    private class RemoteRecodeFile {
        HMDefines.RemoteFileInfo fileInfo;
        int userid;

        public RemoteRecodeFile(HMDefines.RemoteFileInfo fileInfo, int userid) {
            this.fileInfo = fileInfo;
            this.userid = userid;
        }
    }

    @Override
    protected void onDestroy() {
        if (mHmLoading.isShowLoading()) {
            mHmLoading.clearLoadingAnimation();
        }
        // Logout is posted before the quit runnable, so on the worker queue it runs after any
        // search still in progress and before the looper stops.
        postLogout();
        postExitWorkThread();
        super.onDestroy();
    }

    private void postLogout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each ID is reset to -1 after logout, so a session is never logged out twice.
                if (mDevUserID != -1) {
                    HMEngine.getEngine().getJNI().logout(mDevUserID);
                    mDevUserID = -1;
                }
                if (mNVSUserID != -1) {
                    HMEngine.getEngine().getJNI().logout(mNVSUserID);
                    mNVSUserID = -1;
                }
            }
        });
    }

    private void postExitWorkThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // quit drops messages queued after this one; logout was queued earlier, so it has
                // already run.
                mHandler.getLooper().quit();
                mHandlerThread.interrupt();
            }
        });
    }

    /**
     * Orders by start time, newest first: a later lhs returns -1. For example, lhs at 12:00 and
     * rhs at 09:00 on the same day gives -1, so lhs sorts ahead; equal times give 0.
     */
    private class SortFile implements Comparator<RemoteRecodeFile> {

        @Override
        public int compare(RemoteRecodeFile lhs, RemoteRecodeFile rhs) {
            return AppHelper.convertToDate(lhs.fileInfo.startTime, "yyyy-MM-dd HH:mm:ss") > AppHelper
                    .convertToDate(rhs.fileInfo.startTime, "yyyy-MM-dd HH:mm:ss") ? -1
                    : AppHelper.convertToDate(lhs.fileInfo.startTime,
                    "yyyy-MM-dd HH:mm:ss") < AppHelper.convertToDate(
                    rhs.fileInfo.startTime, "yyyy-MM-dd HH:mm:ss") ? 1 : 0;
        }

    }

    /**
     * Serves both modes from one adapter; the current device's mIsLocalPlayback flag chooses which
     * list the count and rows come from.
     */
    private final BaseAdapter fileAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RecordHolder recordHolder = null;
            // A new row is inflated only when no recycled view is offered; a recycled view's
            // holder is reused from its tag.
            if (view == null) {
                view = View.inflate(getBaseContext(),
                        R.layout.local_record_item, null);
                recordHolder = new RecordHolder();
                recordHolder.fileName = (TextView) view
                        .findViewById(R.id.tv_recordfile_name);
                Log.d("see1000", recordHolder.fileName + "");
                view.setTag(recordHolder);
            } else {
                recordHolder = (RecordHolder) view.getTag();
            }
            if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
                recordHolder.fileName.setText(mLocalRecrodFileList.get(position));
            } else {
                // The NVS label needs both the "/nvs/" prefix and type 4. Otherwise types 1, 3, 5
                // and 7 take the manual label, 2 and 6 the alarm label, and 4 the timer label. Any
                // other type sets no text.
                if (mRemoteRecrodFileList.get(position).fileInfo.fileName
                        .startsWith("/nvs/")
                        && mRemoteRecrodFileList.get(position).fileInfo.recordType == 4) {
                    recordHolder.fileName
                            .setText(mRemoteRecrodFileList.get(position).fileInfo.startTime
                                    + NVS_RECORDTYPE);
                } else if (mRemoteRecrodFileList.get(position).fileInfo.recordType == 1
                        | mRemoteRecrodFileList.get(position).fileInfo.recordType == 3
                        | mRemoteRecrodFileList.get(position).fileInfo.recordType == 5
                        | mRemoteRecrodFileList.get(position).fileInfo.recordType == 7) {
                    recordHolder.fileName
                            .setText(mRemoteRecrodFileList.get(position).fileInfo.startTime
                                    + MANUAL_RECORDTYPE);
                } else if (mRemoteRecrodFileList.get(position).fileInfo.recordType == 2
                        | mRemoteRecrodFileList.get(position).fileInfo.recordType == 6) {
                    recordHolder.fileName
                            .setText(mRemoteRecrodFileList.get(position).fileInfo.startTime
                                    + ALARM_RECORDTYPE);
                } else if (mRemoteRecrodFileList.get(position).fileInfo.recordType == 4) {
                    recordHolder.fileName
                            .setText(mRemoteRecrodFileList.get(position).fileInfo.startTime
                                    + TIMER_RECORDTYPE);
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are simply positions, since the rows have no stable key of their own.
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not a file; nothing here reads items through getItem.
            return position;
        }

        @Override
        public int getCount() {
            // Uses the same flag as getView, so the count always matches the list that getView
            // indexes.
            return HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback ?
                    mLocalRecrodFileList.size() : mRemoteRecrodFileList.size();
        }

        // Caches the row's TextView so a recycled view skips findViewById.
        class RecordHolder {
            private TextView fileName;
        }

    };
}
