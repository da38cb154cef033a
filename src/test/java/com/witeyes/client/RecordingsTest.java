/*
 * Drives the recordings feature from the More tab under Robolectric with native graphics. On the
 * remote side it walks the device tree to a time screen, checks that screen's input rules,
 * searches a camera's recordings and plays one, with pause, seeking and stopping. On the local
 * side it records live video, then lists and plays back the clip. The helpers chain the screens:
 * moreRecordings opens the choice dialog, choose presses one of its buttons, remoteList opens the
 * tree with every group expanded, timeScreen taps one child and pick fills a time field. The
 * expected rows are built from World's recording list through start(), so they follow whatever
 * start times the simulated platform holds.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syrovan.engine.HMEngine;
import com.syrovan.playback.DateTimePickerActivity;
import com.syrovan.playback.PlaybackDisplay;
import com.syrovan.playback.PlaybackFileList;
import com.syrovan.playback.RemotePlaybackList;
import hmsdk.World;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** More tab -> recordings: remote search and playback, local recordings and their playback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {

    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        // Runs after every test, so screens and playback left open by one test do not reach the
        // next.
        Phone.endAll();
    }

    /** Signs in, opens the More tab and its recordings entry; the choice dialog is up. */
    private static Activity moreRecordings(String user, String password) throws Exception {
        // The settles leave time for the tab switch and for the choice dialog; main is returned so
        // callers can follow whatever the dialog starts from it.
        Activity main = Phone.signIn(user, password);
        main.findViewById(R.id.more_layout).performClick();
        Phone.settle(500);
        main.findViewById(R.id.ll_more_playback).performClick();
        Phone.settle(100);
        return main;
    }

    private static void choose(int button) {
        // Across these tests the left button leads to local recordings and the right one to the
        // remote list.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Phone.settle(100);
    }

    /** admin -> More -> recordings -> remote: the tree, every group open. */
    private static RemotePlaybackList remoteList() throws Exception {
        Activity main = moreRecordings("admin", "admin123");
        choose(R.id.bt_alert_right);
        RemotePlaybackList list = Phone.follow(main);
        ExpandableListView tree = (ExpandableListView) list.findViewById(R.id.remote_list);
        // Every group is expanded so that child rows exist as views, because timeScreen clicks a
        // view it finds through getChildAt.
        for (int i = 0; i < tree.getExpandableListAdapter().getGroupCount(); i++) {
            tree.expandGroup(i);
        }
        Phone.settle(500);
        return list;
    }

    /** Taps a camera or channel of the tree: the time screen, or null. */
    private static DateTimePickerActivity timeScreen(RemotePlaybackList list, int group, int child) throws Exception {
        ExpandableListView tree = (ExpandableListView) list.findViewById(R.id.remote_list);
        // The flat position counts group headers and the children of expanded groups; for example,
        // with group 0 holding k children, group 1's child 1 sits at k + 3.
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt indexes only views on screen, hence the offset by the first visible position;
        // the tap starts nothing for an offline camera, and follow then gives null.
        tree.performItemClick(tree.getChildAt(flat - tree.getFirstVisiblePosition()), flat, 0);
        return Phone.follow(list);
    }

    /** Sets a time field through its picker dialog. */
    private static void pick(Activity screen, int field, Calendar c) {
        // The date is set first, then the hour and minute, and only then is the positive button
        // pressed, which writes the field.
        screen.findViewById(field).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        TimePicker t = (TimePicker) d.findViewById(R.id.timepicker);
        t.setHour(c.get(Calendar.HOUR_OF_DAY));
        t.setMinute(c.get(Calendar.MINUTE));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle(100);
    }

    private static Calendar hoursAgo(int hours) {
        // add() carries across days, so hoursAgo(30) lands on the previous day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -hours);
        return c;
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Only rows laid out as views are read, each name followed by '|', for example "A 手动录像|B
        // 手动录像|".
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_recordfile_name)).getText()).append('|');
        }
        return out.toString();
    }

    private static String start(String sn, int index) {
        // Gives the start text of the camera's recording at that index in World, which is what a
        // file row shows before its kind.
        return World.get().camera(sn).recordings.get(index).start;
    }

    private static String shown(Activity play) {
        // The text has the form mm:ss, so plain string comparison orders the times correctly.
        return ((TextView) play.findViewById(R.id.display_time)).getText().toString();
    }

    /** A finger drag along the seek bar to a fraction of its track. */
    private static void drag(SeekBar bar, float fraction) {
        // The drag runs along the vertical middle, from just inside the left padding to the
        // fraction of the padded track. For example, with width 500 and padding 20 on each side,
        // 0.5 gives x1 = 20 + 0.5 × 460 = 250.
        float y = bar.getHeight() / 2f;
        float x0 = bar.getPaddingLeft() + 1;
        float x1 = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        Phone.swipe(bar, x0, y, x1, y, 100, 1);
    }

    @Test
    public void remoteRecordingsOfTheChosenTimeNewestFirst() throws Exception {
        // 一楼门店 / 收银台 (WE01A00000001)
        DateTimePickerActivity pick = timeScreen(remoteList(), 1, 1);
        Calendar from = hoursAgo(2);
        // The start field must then show the picked time as yyyy-MM-dd HH:mm.
        pick(pick, R.id.ed_startTime, from);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(from.getTime()),
                ((EditText) pick.findViewById(R.id.ed_startTime)).getText().toString());
        pick.findViewById(R.id.btn_search_device).performClick();
        PlaybackFileList files = Phone.follow(pick);
        // Starting the search finishes the time screen.
        assertTrue(pick.isFinishing());
        Phone.settle(500);
        Phone.render(files, "recordings_remote_files");
        // the camera's recordings of the last two hours, newest first, with their kind
        assertEquals(start("WE01A00000001", 0) + " 手动录像|" + start("WE01A00000001", 1) + " 手动录像|",
                rows((ListView) files.findViewById(R.id.lv_record_list)));
        assertEquals("远程录像", ((TextView) files.findViewById(R.id.tv_record_title)).getText().toString());
    }

    @Test
    public void timeScreenChecksAndEmptySearch() throws Exception {
        RemotePlaybackList list = remoteList();
        // 仓库门口 is offline
        assertNull(timeScreen(list, 1, 0));
        DateTimePickerActivity pick = timeScreen(list, 1, 1);
        EditText start = (EditText) pick.findViewById(R.id.ed_startTime);
        EditText end = (EditText) pick.findViewById(R.id.ed_endTime);
        View search = pick.findViewById(R.id.btn_search_device);
        // The default end text is kept so that later steps can restore a valid end.
        String endText = end.getText().toString();

        // An end 30 hours back falls before the start, so search must refuse with a toast and
        // start nothing.
        pick(pick, R.id.ed_endTime, hoursAgo(30));
        search.performClick();
        assertEquals("开始时间必须小于结束时间!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pick).getNextStartedActivity());

        end.setText(endText);
        // A blank start counts as missing, just like an empty end.
        start.setText(" ");
        search.performClick();
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
        start.setText(endText);
        end.setText("");
        search.performClick();
        assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pick).getNextStartedActivity());

        pick(pick, R.id.ed_startTime, hoursAgo(24));
        end.setText(endText);
        ((CheckBox) pick.findViewById(R.id.cb_type1)).setChecked(false);
        ((CheckBox) pick.findViewById(R.id.cb_type2)).setChecked(false);
        ((CheckBox) pick.findViewById(R.id.cb_type3)).setChecked(false);
        // With all three recording kinds unchecked, search refuses.
        search.performClick();
        assertEquals("请至少选择一种录像类型", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pick).getNextStartedActivity());

        // only timer recordings: 收银台 has none in the last day
        ((CheckBox) pick.findViewById(R.id.cb_type3)).setChecked(true);
        search.performClick();
        PlaybackFileList files = Phone.follow(pick);
        Phone.settle(500);
        assertEquals(0, ((ListView) files.findViewById(R.id.lv_record_list)).getCount());
        assertEquals("没有录像文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nvsBoxAddsTheRecordsKeptOnTheNvs() throws Exception {
        // 前台DVS / 通道1 (channel 0 of WE04D00000001)
        DateTimePickerActivity pick = timeScreen(remoteList(), 2, 0);
        ((CheckBox) pick.findViewById(R.id.cb_nvs)).setChecked(true);
        pick.findViewById(R.id.btn_search_device).performClick();
        PlaybackFileList files = Phone.follow(pick);
        Phone.settle(500);
        String sn = "WE04D00000001";
        assertEquals(start(sn, 0) + " 手动录像|" + start(sn, 1) + " 报警录像|" + start(sn, 6) + " 手动录像|",
                rows((ListView) files.findViewById(R.id.lv_record_list)));
    }

    @Test
    public void remotePlaybackPausesSeeksAndStops() throws Exception {
        DateTimePickerActivity pick = timeScreen(remoteList(), 1, 1);
        pick.findViewById(R.id.btn_search_device).performClick();
        PlaybackFileList files = Phone.follow(pick);
        Phone.settle(500);
        ListView rows = (ListView) files.findViewById(R.id.lv_record_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        PlaybackDisplay play = Phone.follow(files);
        Phone.settle(2000);
        // the newest recording lasts 15 minutes; the time follows the camera's playback
        assertEquals("/15:00", ((TextView) play.findViewById(R.id.total_time)).getText().toString());
        // After 2 s of playing, the shown time must be at least 00:01.
        assertTrue(shown(play).compareTo("00:01") >= 0);
        Phone.render(play, "recordings_remote_play");

        View control = play.findViewById(R.id.record_control);
        // The same control pauses and resumes: while paused, the time stands still over 2 s, and
        // after resuming it moves past the paused value.
        control.performClick();
        Phone.settle(600);
        assertEquals("录像已暂停", ShadowToast.getTextOfLatestToast());
        String paused = shown(play);
        Phone.settle(2000);
        assertEquals(paused, shown(play));
        control.performClick();
        Phone.settle(2000);
        assertEquals("继续播放录像", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(play).compareTo(paused) > 0);

        // dragging restarts the playback at that second, which then goes on
        SeekBar bar = (SeekBar) play.findViewById(R.id.record_seekbar);
        // Half of 15:00 is 450 s, which is 07:30, and the upper bound 07:35 leaves room for the 2
        // s of play after the seek.
        drag(bar, 0.5f);
        Phone.settle(2000);
        assertTrue(shown(play), shown(play).compareTo("07:30") >= 0 && shown(play).compareTo("07:35") <= 0);
        // The bar's progress counts seconds: "07:32" gives 7 × 60 + 32 = 452.
        assertEquals(Integer.parseInt(shown(play).substring(0, 2)) * 60 + Integer.parseInt(shown(play).substring(3)),
                bar.getProgress());
        // at the end the screen closes
        drag(bar, 1f);
        Phone.settle(1000);
        assertTrue(play.isFinishing());
        Phone.end(play);

        // Back stops a playback
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        play = Phone.follow(files);
        Phone.settle(2000);
        assertEquals("/20:00", ((TextView) play.findViewById(R.id.total_time)).getText().toString());
        // The engine's remote time is above 0 while playing and drops to 0 once Back has stopped
        // playback.
        assertTrue(HMEngine.getEngine().hm_getRemoteCurrentTime() > 0);
        play.onBackPressed();
        Phone.end(play);
        assertEquals(0, HMEngine.getEngine().hm_getRemoteCurrentTime());
    }

    @Test
    public void localRecordingOfTheLiveVideoPlaysBack() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        // record the live video of 大门 for six seconds
        ExpandableListView tree = ((PullToRefreshExpandableListView) main.findViewById(R.id.list)).getRefreshableView();
        // Group 3 of the main tree is clicked as a group, which opens its live video.
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3));
        tree.performItemClick(tree.getChildAt(flat - tree.getFirstVisiblePosition()), flat, 0);
        Activity live = Phone.follow(main);
        Phone.settle(1000);
        View record = live.findViewById(R.id.recordvideo).findViewById(R.id.iv_hm_pu_bg);
        // The same button starts and then stops recording, 6000 apart, which gives the clip of
        // "/00:06" checked below.
        record.performClick();
        Phone.settle(6000);
        record.performClick();
        Phone.settle(300);
        live.finish();
        Phone.end(live);

        main.findViewById(R.id.more_layout).performClick();
        Phone.settle(100);
        main.findViewById(R.id.ll_more_playback).performClick();
        Phone.settle(100);
        choose(R.id.bt_alert_left);
        PlaybackFileList files = Phone.follow(main);
        ListView rows = (ListView) files.findViewById(R.id.lv_record_list);
        assertEquals("本地录像", ((TextView) files.findViewById(R.id.tv_record_title)).getText().toString());
        // The whole text must match a single row: the serial, "_1_", 14 digits and ".hmv".
        assertTrue(rows(rows), rows(rows).matches("WE01A00000003_1_\\d{14}\\.hmv\\|"));
        Phone.render(files, "recordings_local_files");

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        PlaybackDisplay play = Phone.follow(files);
        Phone.settle(1000);
        assertEquals("/00:06", ((TextView) play.findViewById(R.id.total_time)).getText().toString());
        assertTrue(shown(play).compareTo("00:00") > 0);
        View control = play.findViewById(R.id.record_control);
        control.performClick();
        Phone.settle(600);
        assertEquals("录像已暂停", ShadowToast.getTextOfLatestToast());
        String paused = shown(play);
        Phone.settle(2000);
        assertEquals(paused, shown(play));
        // the bar does not move by dragging a local playback
        SeekBar bar = (SeekBar) play.findViewById(R.id.record_seekbar);
        // The drag must leave both the bar's progress and the shown time unchanged.
        int at = bar.getProgress();
        drag(bar, 0.9f);
        assertEquals(at, bar.getProgress());
        Phone.settle(600);
        assertEquals(paused, shown(play));
        control.performClick();
        Phone.settle(1500);
        assertEquals("继续播放录像", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(play).compareTo(paused) > 0);
        // it plays to its end and stops
        Phone.settle(4000);
        assertTrue(play.isFinishing());
        Phone.end(play);
        assertEquals(0, HMEngine.getEngine().hm_getLocalPlaybackpostion(), 0);
    }

    @Test
    public void recordingsEntryRefuses() throws Exception {
        // an account without the playback right gets no remote list
        World.get().account("guest").rights &= ~4;
        Activity main = moreRecordings("guest", "guest123");
        choose(R.id.bt_alert_right);
        assertEquals("你没有权限查看远程录像", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // no local recordings yet
        main.findViewById(R.id.ll_more_playback).performClick();
        Phone.settle(100);
        choose(R.id.bt_alert_left);
        PlaybackFileList files = Phone.follow(main);
        assertEquals("没有本地录像", ShadowToast.getTextOfLatestToast());
        assertTrue(files.isFinishing());
    }
}
