/*
 * Plays back one recording, either a local file or a remote record on a channel, through the
 * HMEngine singleton, and shows its progress with a seek bar and two time labels. onCreate builds
 * the views and a worker HandlerThread, then start() asks the engine to begin playback. Engine
 * state messages arrive on mServerHandler, where a start message begins a 500 ms polling chain of
 * GetCurrTimeRun on the worker thread. Each poll reads the position and sends
 * MSG_PLAYBACK_POSITION to mUIHandler, which moves the bar and finishes the activity near the end.
 * Remote seeks and shutdown are also queued on the worker thread, so they run between polls.
 */
package com.syrovan.playback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrovan.api.HMDefines;
import com.syrovan.client.ToastShow;
import com.syrovan.custom.HMLoading;
import com.syrovan.custom.PlayerSeekBar;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.HMActivity;
import com.syrovan.webservice.OperationLogModuleUpdate;
import com.witeyes.client.R;

import java.text.DecimalFormat;

public class PlaybackDisplay extends HMActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Play button control
     */
    private Button mbtnPlayRecordControl = null;
    /**
     * Seek progress bar
     */
    private PlayerSeekBar mskPlayRecordSeekBar = null;
    /**
     * Current progress
     */
    private TextView mtvDisplayTime = null;
    /**
     * Total duration
     */
    private TextView mtvAllTime = null;
    /**
     * Button tag values. The tag holds the state now shown: mPLAY means playing (a click pauses)
     * and mPAUSE means paused (a click resumes).
     */
    private static final int mPLAY = 0x01;
    private static final int mPAUSE = 0x02;
    /**
     * Written by the poll on the worker thread and read on the UI thread, where it is treated as a
     * percentage of mAlltime.
     */
    private double mSeekbarPos = 0;
    /**
     * Total length (seconds for remote playback, milliseconds for local playback)
     */
    private int mAlltime = 0;
    /**
     * Current timestamp
     */
    private long mCurrentTime = 0;
    /**
     * Path from the "RecordPath" extra, used as the local file or as the remote fileName.
     */
    private String recordPah;
    private final ToastShow mToastShow = new ToastShow();
    private HMLoading mHmLoading;
    /**
     * Seek to current number of seconds
     */
    private int mSeekTime = 0;
    /**
     * mHandler is assigned in onLooperPrepared on the worker thread, so it is only set once that
     * thread's looper is running.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * One instance is reposted by each run, so at most one poll is queued while the chain runs
     * alone.
     */
    private final GetCurrTimeRun mGetCurrTimeRun = new GetCurrTimeRun();
    /**
     * Every poll is posted with this token, so stopGetCurrTime can drop queued polls without
     * removing seek or exit runnables.
     */
    Object token = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_play);
        // Keeps the screen on for the whole playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mbtnPlayRecordControl = (Button) findViewById(R.id.record_control);
        mskPlayRecordSeekBar = (PlayerSeekBar) findViewById(R.id.record_seekbar);
        mtvDisplayTime = (TextView) findViewById(R.id.display_time);
        mtvAllTime = (TextView) findViewById(R.id.total_time);
        mtvDisplayTime.setText("00:00");
        // Playback is requested right away, so the button starts in the playing state.
        mbtnPlayRecordControl.setTag(mPLAY);
        mHmLoading = new HMLoading(this, false);

        mHandlerThread = new HandlerThread("") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                mHandler = new Handler();
            }
        };
        mHandlerThread.start();
        mbtnPlayRecordControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (HMTool.isFastDoubleClick()) {
                    mToastShow.show(PlaybackDisplay.this, "你点得太快了！");
                    return;
                } else {
                    // The click only asks the engine to pause or resume; the tag and icon change
                    // later, when the matching PAUSE or RESUME message reaches mServerHandler.
                    switch (Integer.parseInt(v.getTag().toString())) {
                        case mPLAY:
                            // Currently playing, click to pause
                            if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
                                HMEngine.getEngine().hm_pauseLocalPlayback();
                            } else
                                HMEngine.getEngine().hm_pauseRemotePlayback();
                            break;
                        case mPAUSE:
                            // Currently paused, click to play
                            if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
                                HMEngine.getEngine().hm_resumeLocalPlayback();
                            } else
                                HMEngine.getEngine().hm_resumeRemotePlayback();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        mskPlayRecordSeekBar.setOnSeekBarChangeListener(this);
        start();
    }

    private void start() {
        recordPah = getIntent().getStringExtra("RecordPath");

        if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {

            HMDefines.LocalPlaybackRes res = new HMDefines.LocalPlaybackRes();
            HMEngine.getEngine().hm_startLocalPlayback(recordPah, res);

            // Disable progress bar drag for local playback
            mskPlayRecordSeekBar.setClickable(false);
        } else {// Remote playback
            mskPlayRecordSeekBar.setClickable(true);
            startPlayRemote();
        }

        OperationLogModuleUpdate
                .addQue(OperationLogModuleUpdate.OperationLogType.LOG_PLAYBACK);
        // The spinner stays until a poll sees a positive position or a start failure clears it and
        // closes the activity.
        mHmLoading.showLoadingAnimation();
    }

    private void startPlayRemote() {
        HMDefines.RemotePlaybackParm remotePlaybackParm = new HMDefines.RemotePlaybackParm();
        remotePlaybackParm.fileName = recordPah;
        remotePlaybackParm.key = "";
        // Channel comes from the "channelnodeId" extra, 0 if absent.
        remotePlaybackParm.channel = getIntent().getIntExtra("channelnodeId", 0);
        remotePlaybackParm.playbackMode = 1;
        // Start offset in seconds: 0 on first start, the dragged bar value after a seek.
        remotePlaybackParm.playbackTime = mSeekTime;
        HMDefines.RemotePlaybackRes remotePlaybackRes = new HMDefines.RemotePlaybackRes();
        HMEngine.getEngine().hm_startRemotePlayback(remotePlaybackParm, remotePlaybackRes);
    }

    /**
     * Runs on the worker thread: it reads the engine position, hides the spinner once playback has
     * visibly begun, asks the UI thread to redraw, then schedules itself again.
     */
    public class GetCurrTimeRun implements Runnable {
        @Override
        public void run() {
            if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
                // Local position is read as a percentage; the UI handler turns it into
                // milliseconds.
                mSeekbarPos = (int) HMEngine.getEngine().hm_getLocalPlaybackpostion();
                if (mSeekbarPos > 0) {
                    mHandlers.mUIHandler.post(new Runnable() {
                        public void run() {
                            mHmLoading.clearLoadingAnimation();
                        }
                    });
                }
            } else {
                if (HMEngine.getEngine().hm_getRemoteCurrentTime() > 0) {
                    mHandlers.mUIHandler.post(new Runnable() {
                        public void run() {
                            mHmLoading.clearLoadingAnimation();
                        }
                    });
                }
                // The engine's remote time counts from the seek point, so the offset is added.
                // Example: mSeekTime 30 and engine time 4500 give mCurrentTime 34500 ms.
                mCurrentTime = mSeekTime * 1000 + HMEngine.getEngine().hm_getRemoteCurrentTime();
            }
            // Query current playback time
            mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_PLAYBACK_POSITION);
            // Reposting here keeps the chain alive until stopGetCurrTime removes the pending post.
            startGetCurrTime();
        }
    }

    ;

    @SuppressLint("HandlerLeak")
    @Override
    public void onMessageHandled() {
        // Handles the playback state messages below; polling only begins when a START message
        // arrives here.
        mHandlers.mServerHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case HMMsgDefines.MSG_LOCAL_PLAYBACK_START: // Local playback started
                        startGetCurrTime();
                        // Local length is in milliseconds, so the bar max and all local positions
                        // are milliseconds.
                        mAlltime = HMEngine.getEngine().getData().getCurrDevice().mLocalPlaybackRes.recordLength;
                        mskPlayRecordSeekBar.setMax(mAlltime);
                        mtvAllTime.setText("/"
                                + millis2Time(mAlltime));
                        break;

                    case HMMsgDefines.MSG_REMOTE_PLAYBACK_SATART: // Remote playback started
                        startGetCurrTime();
                        // Remote length is in seconds, so the remote bar works in whole seconds.
                        mAlltime = HMEngine.getEngine().getData().getCurrDevice().mRemotePlaybackRes.continuousTime;

                        // Fall back to the length passed in the intent, and limit total length to 3600 seconds
                        if (mAlltime <= 0) {
                            // Example: continuousTime 0 with a "Length" extra of 5400 gives 5400,
                            // which the next check caps to 3600, shown as "/01:00:00".
                            mAlltime = (int) getIntent().getLongExtra("Length", 0);
                        }
                        if (mAlltime > 3600) {
                            mAlltime = 3600;
                        }
                        mskPlayRecordSeekBar.setMax(mAlltime);
                        mtvAllTime.setText("/"
                                + millis2Time(mAlltime * 1000));
                        // Each remote start, including the restart after a seek, puts the button
                        // back to playing.
                        mbtnPlayRecordControl.setTag(mPLAY);
                        mbtnPlayRecordControl.setBackgroundResource(R.drawable.play_page_button_pause_nor);
                        break;

                    case HMMsgDefines.MSG_LOCAL_PLAYBACK_PAUSE: // Local playback paused
                        mbtnPlayRecordControl.setTag(mPAUSE);
                        mbtnPlayRecordControl.setBackgroundResource(R.drawable.play_page_button_play_nor);
                        mToastShow.show(PlaybackDisplay.this, R.string.playback_pause);
                        break;

                    case HMMsgDefines.MSG_REMOTE_PLAYBACK_PAUSE: // Remote playback paused
                        mbtnPlayRecordControl.setTag(mPAUSE);
                        mbtnPlayRecordControl.setBackgroundResource(R.drawable.play_page_button_play_nor);
                        mToastShow.show(PlaybackDisplay.this, R.string.playback_pause);
                        break;

                    case HMMsgDefines.MSG_LOCAL_PLAYBACK_RESUME: // Local playback resumed
                        mbtnPlayRecordControl.setTag(mPLAY);
                        mbtnPlayRecordControl.setBackgroundResource(R.drawable.play_page_button_pause_nor);
                        mToastShow.show(PlaybackDisplay.this, R.string.playback_resume);
                        break;

                    case HMMsgDefines.MSG_REMOTE_PLAYBACK_RESUME: // Remote playback resumed
                        mbtnPlayRecordControl.setTag(mPLAY);
                        mbtnPlayRecordControl.setBackgroundResource(R.drawable.play_page_button_pause_nor);
                        mToastShow.show(PlaybackDisplay.this, R.string.playback_resume);
                        break;

                    case HMMsgDefines.MSG_LOCAL_PLAYBACK_START_FAIL: // Playback start failed
                        // A failed start clears the spinner and closes the activity.
                        mHmLoading.clearLoadingAnimation();
                        mToastShow.show(PlaybackDisplay.this, R.string.playback_start_fail);
                        finish();
                        break;

                    // Only a toast; the tag stays mPLAY, so the next click tries to pause again.
                    case HMMsgDefines.MSG_REMOTE_PLAYBACK_PAUSE_FAIL: // Pause failed
                        mToastShow.show(PlaybackDisplay.this, R.string.playback_pause_fail);
                        break;

                    case HMMsgDefines.MSG_REMOTE_PLAYBACK_SATART_FAIL: // Opening the record file failed
                        mHmLoading.clearLoadingAnimation();
                        mToastShow.show(PlaybackDisplay.this, "打开录像文件失败");
                        finish();
                        break;
                }
            }
        };

        // Redraws the progress on the UI thread from the values the worker-thread poll last
        // stored.
        mHandlers.mUIHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HMMsgDefines.MSG_PLAYBACK_POSITION: // Query current playback time
                        if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
                            // Example: position 25 with mAlltime 60000 gives (int)(15000 + 0.5) =
                            // 15000 ms, shown as "00:15"; the clamp keeps it within 0..mAlltime.
                            int curr_time = (int) (mSeekbarPos * mAlltime / 100 + 0.5);
                            curr_time = Math.max(0, Math.min(curr_time, mAlltime));
                            mskPlayRecordSeekBar.setProgress(curr_time);
                            mtvDisplayTime.setText(millis2Time(curr_time));

                            // If progress or timeline is the end, exit the page and stop playback
                            if (millis2Time(curr_time).equals(
                                    millis2Time(mAlltime))
                                    || curr_time >= mAlltime - 1000) {
                                // Example with mAlltime 60000: curr_time 59000 or more meets the
                                // 1000 ms margin and closes the page.
                                finish();
                            }
                        } else {
                            // mCurrentTime is milliseconds and the bar is seconds. Example: 34500
                            // ms becomes 34.
                            int curr_time = (int) (mCurrentTime / 1000);
                            curr_time = Math.max(0, Math.min(curr_time, mAlltime));
                            // A position at the full length is drawn as 0 on the bar and label.
                            if (curr_time == mAlltime) {
                                curr_time = 0;
                            }
                            mskPlayRecordSeekBar.setProgress(curr_time);
                            mtvDisplayTime.setText(millis2Time(curr_time * 1000));

                            if (millis2Time(mCurrentTime).equals(
                                    millis2Time(mAlltime * 1000))
                                    || curr_time >= mAlltime - 1) {
                                // Example with mAlltime 120: mCurrentTime 119500 gives curr_time
                                // 119, which meets 120 - 1 and closes the page. A length of 0 also
                                // closes it on the first poll.
                                finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Formats milliseconds as MM:SS, or HH:MM:SS from one hour up; sub-second remainders are
     * dropped and negatives show as 00:00.
     */
    public String millis2Time(long millis) {
        millis = Math.max(millis, 0);
        DecimalFormat df = new DecimalFormat("00");
        long hour = 0;
        long minute = 0;
        long second = 0;
        StringBuilder buf = new StringBuilder();
        long duration = millis / 1000;
        // Example: 3725000 ms is 3725 s, giving "01:02:05"; 59000 ms gives "00:59".
        if (duration >= 3600) {
            hour = duration / 3600;
            minute = (duration % 3600) / 60;
            second = (duration % 3600) % 60;
            buf.append(df.format(hour)).append(":").append(df.format(minute))
                    .append(":").append(df.format(second));
        } else {
            minute = duration / 60;
            second = duration % 60;
            buf.append(df.format(minute)).append(":").append(df.format(second));
        }
        return buf.toString();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // Only allow progress bar dragging for remote playback
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
            // The value is read on the UI thread now, because the bar may change before the worker
            // runs the seek.
            final int progress = seekBar.getProgress();
            // The seek runs on the worker thread, between two polls, so no poll is running while
            // polling stops and mSeekTime changes, and none adds the old engine time to the new
            // offset or reschedules itself.
            mHandler.post(new Runnable() {
                public void run() {
                    stopGetCurrTime();
                    mSeekTime = progress;
                    mCurrentTime = mSeekTime * 1000;
                    mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_PLAYBACK_POSITION);
                    // The current remote session is stopped before a new one starts at the chosen
                    // offset; the new START message restarts polling.
                    stopPlay();
                    startPlayRemote();
                }
            });
            // Shown until a poll of the new session sees a positive engine time.
            mHmLoading.showLoadingAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the bar and label to zero so nothing stale stays on screen while the activity
        // closes.
        mHmLoading.clearLoadingAnimation();
        mskPlayRecordSeekBar.setProgress(0);
        mtvDisplayTime.setText(millis2Time(0));
        // Polling stops before playback stops, so queued polls are dropped instead of reading a
        // stopped engine.
        stopGetCurrTime();
        stopPlay();
        // Posted last, so a seek already queued on the worker runs before the looper quits.
        postExitWorkThread();
        super.onDestroy();
    }

    void startGetCurrTime() {
        // First poll runs 500 ms from now on the worker thread and is tagged with token.
        mHandler.postAtTime(mGetCurrTimeRun, token, SystemClock.uptimeMillis() + 500);
    }

    void stopGetCurrTime() {
        mHandler.removeCallbacksAndMessages(token);
    }

    private void stopPlay() {
        // The current device's mIsLocalPlayback flag picks which engine session to stop.
        if (HMEngine.getEngine().getData().getCurrDevice().mIsLocalPlayback) {
            HMEngine.getEngine().hm_stopLocalPlayback();
        } else
            HMEngine.getEngine().hm_stopRemotePlayback();
    }

    /**
     * Exit event loop thread
     */
    private void postExitWorkThread() {
        mHandler.post(new Runnable() {
            public void run() {
                // quit() drops any messages still queued and ends the worker looper; the thread is
                // then interrupted.
                mHandler.getLooper().quit();
                mHandlerThread.interrupt();
            }
        });
    }
}
