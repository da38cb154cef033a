/*
 * Checks live video on PlayActivity, opened from the signed-in device tab or from the LAN list. It
 * covers stream choice, listen, talk, capture with patrol records, recording, fling and zoom
 * camera control, arming, leaving, and recovery from a lost camera. Each action goes through a
 * helper that taps the inner image of a toolbar button or sends touches to the play view, then
 * lets time pass with Phone.settle so the app's posted work runs. Results are read from screen
 * texts and labels, from the flags of HMEngine's current HMData.HMDevice, and from the World and
 * Cameras records. Online flags are written under the World lock, and text that comes from threads
 * running on their own time is waited for with Phone.await.
 */
package com.witeyes.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.client.PlayActivity;
import com.syrovan.engine.HMData;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMTool;
import com.syrovan.home.PatrolFragment;
import hmsdk.Cameras;
import hmsdk.Platform;
import hmsdk.World;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Live video (PlayActivity): reached from the device tab and the LAN list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest {

    /**
     * Runs after every test, failed or not, so nothing a test left running reaches the next one.
     */
    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void cameraAndDvsChannelPlayFromTheDeviceTab() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        // The name must match a row of the device list; play lets 1.5 seconds pass after the
        // screen opens, so the stream's text is there.
        PlayActivity play = play(main, "大门");
        String t = Phone.texts(play);
        assertTrue(t, t.contains("[中转模式]")); // admin's account uses the transfer service
        assertTrue(t, t.contains("[大门 20")); // the stream's OSD text
        assertFalse(play.findViewById(R.id.progress).isShown());
        // A video_stream extra of 2 expects one label; any other value, including a missing extra
        // read as 0, expects the other.
        assertEquals(play.getIntent().getIntExtra("video_stream", 0) == 2 ? "标清" : "高清", label(play, R.id.videostream));
        Phone.render(play, "live-camera");
        leave(play, main);

        // The DVS row opens its channel list in place, so the next play finds the channel rows on
        // the same screen.
        tapRow(main, "前台DVS"); // opens the DVS's channels
        play = play(main, "通道2");
        t = Phone.texts(play);
        assertTrue(t, t.contains("[直连模式]") && t.contains("[前台DVS CH2 20"));
        // a DVS channel offers no FHD and has no speaker
        tap(play, R.id.videostream);
        // popup returns the latest popup window, here the stream choice that the tap just opened.
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.fhd).getVisibility());
        popup().dismiss();
        // A press on a channel without a speaker gives the toast at once; the release that follows
        // leaves no talk pending.
        press(play, MotionEvent.ACTION_DOWN);
        assertEquals("对讲失败，该通道不支持对讲或设备忙", Phone.toast());
        press(play, MotionEvent.ACTION_UP);
    }

    @Test
    public void streamListenAndHoldToTalk() throws Exception {
        PlayActivity play = play(Phone.signIn("admin", "admin123"), "大门");
        // Fetched once; each check below reads its flags after the action.
        HMData.HMDevice device = HMEngine.getEngine().getData().getCurrDevice();
        tap(play, R.id.videostream);
        popup().getContentView().findViewById(R.id.fhd).performClick();
        // 600 ms passes, more than the 500 ms in which the screen ignores a second tap, before the
        // stream button is tapped again.
        Phone.settle(600);
        assertEquals("超清", label(play, R.id.videostream));
        // The FHD choice is stored as stream 3 in the device's video parameters.
        assertEquals(3, device.mVideoParam.codeStream);
        tap(play, R.id.videostream);
        popup().getContentView().findViewById(R.id.sd).performClick();
        Phone.settle(600);
        assertEquals("标清", label(play, R.id.videostream));

        tap(play, R.id.listen);
        assertTrue(device.mIsAudioPlaying);
        tap(play, R.id.listen);
        assertFalse(device.mIsAudioPlaying);

        press(play, MotionEvent.ACTION_DOWN);
        assertTrue(device.mIsTalking);
        assertTrue(play.findViewById(R.id.speak_prompt).isShown());
        press(play, MotionEvent.ACTION_UP);
        assertFalse(device.mIsTalking);
        assertFalse(play.findViewById(R.id.speak_prompt).isShown());
    }

    @Test
    public void captureSavesThePictureAndFilesItAsAPatrolRecord() throws Exception {
        PlayActivity play = play(Phone.signIn("admin", "admin123"), "大门");
        tap(play, R.id.capture);
        // Capture stores the saved picture's path in the static PlayActivity.path.
        File picture = new File(PlayActivity.path);
        assertEquals(HMTool.getFilePath(2, picture.getName(), play), PlayActivity.path);
        assertTrue(picture.getName(), picture.getName().startsWith("WE01A00000003_1_"));
        byte[] png = Files.readAllBytes(picture.toPath());
        // A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 must read
        // PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals("截图成功，已保存到" + PlayActivity.path + "，可在相册中查看", Phone.toast());

        // the patrol panel: items must be chosen, then the snapshot goes up as a record
        String t = Phone.texts(play);
        assertTrue(t, t.contains("[卫生] [陈列] [着装] [消防]"));
        Phone.render(play, "live-patrol");
        // Confirming with no item chosen is refused by toast and leaves the panel open.
        play.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请选择巡查项", Phone.toast());
        GridView items = (GridView) play.findViewById(R.id.gv_patrol);
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Grid positions 0 and 2 come back as types "1" and "3", one more than each position.
        items.performItemClick(items.getChildAt(2), 2, 2);
        int before = World.get().patrolHistory.size();
        // Cleared first so that a true value afterwards can only come from this submission.
        PatrolFragment.refresh = false;
        play.findViewById(R.id.tv_confirm).performClick();
        Phone.settle(1500);
        assertEquals("巡查记录已提交", Phone.toast());
        assertFalse(play.findViewById(R.id.rl_patrol_manage).isShown());
        assertEquals(before + 1, World.get().patrolHistory.size());
        // The new record's index is the old size, the end of the history.
        World.Patrol record = World.get().patrolHistory.get(before);
        assertEquals("WE01A00000003", record.sn);
        assertEquals(Arrays.asList("1", "3"), record.types);
        // The uploaded picture must be exactly the bytes of the saved file.
        assertArrayEquals(png, record.picture);
        assertTrue(PatrolFragment.refresh);
    }

    @Test
    public void recordShowsItsTimeAndSavesTheFile() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        PlayActivity play = play(main, "大门");
        tap(play, R.id.recordvideo);
        assertTrue(play.findViewById(R.id.record_dot).isShown());
        assertEquals("停止录像", label(play, R.id.recordvideo));
        // Three seconds pass while recording; the shown time may read 00:03 or 00:04 because the
        // tap before it adds its own settle.
        Phone.settle(3000);
        String time = ((TextView) play.findViewById(R.id.record_time)).getText().toString();
        assertTrue(time, time.matches("录像 00:0[34]"));
        Phone.render(play, "live-record");

        // while recording the stream and the camera stay as they are
        tap(play, R.id.videostream);
        popup().getContentView().findViewById(R.id.fhd).performClick();
        assertEquals("请先停止录像", Phone.toast());
        // A fling from the right edge would switch cameras; while recording it is refused with the
        // same toast, and the gate camera's text remains.
        fling(play, 315, 100, 100, 100);
        assertEquals("请先停止录像", Phone.toast());
        assertTrue(Phone.texts(play).contains("[大门 20"));

        tap(play, R.id.recordvideo);
        assertFalse(play.findViewById(R.id.record_dot).isShown());
        assertTrue(Phone.toast(), Phone.toast().startsWith("本地录像已保存："));
        // The file path is the rest of the toast after its fixed prefix.
        File file = new File(Phone.toast().substring("本地录像已保存：".length()));
        long length = recordLength(file);
        // The length written in the file must fall in [3000, 7000): the three seconds settled,
        // plus room for the settles of the taps, the popup and the fling around them.
        assertTrue("" + length, length >= 3000 && length < 7000);

        leave(play, main);
    }

    @Test
    public void flingAndZoomMoveTheCameraAndEdgeFlingsSwitchCameras() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        PlayActivity play = play(main, "大门");
        // x going from 120 to 240 with almost no change in y pans right; the next fling, with y
        // going from 180 to 60, tilts up.
        fling(play, 120, 100, 240, 110); // right
        fling(play, 160, 180, 170, 60); // up
        play.findViewById(R.id.zoomin).performClick();
        play.findViewById(R.id.zoomin).performClick();
        play.findViewById(R.id.zoomout).performClick();
        // Indexes 0, 1 and 2 of the result are read as pan, tilt and zoom of channel 0.
        int[] at = Cameras.position("WE01A00000003", 0);
        assertTrue(at[0] > 0 && at[1] > 0 && at[2] == 2); // turned right and up, zoomed in one step

        // from the outer eighth of the picture a horizontal fling goes to the next / previous online camera
        fling(play, 315, 100, 100, 100);
        Phone.settle(1500);
        String t = Phone.texts(play);
        assertTrue(t, t.contains("[会议室 20"));
        // The camera switched to has not been turned by the fling: its pan is still 0.
        assertEquals(0, Cameras.position("WE01A00000005", 0)[0]);
        // Two flings from the left edge step back twice and land on channel 4 of the DVS.
        fling(play, 5, 100, 220, 100);
        Phone.settle(1500);
        fling(play, 5, 100, 220, 100);
        Phone.settle(1500);
        t = Phone.texts(play);
        assertTrue(t, t.contains("[前台DVS CH4 20") && t.contains("[直连模式]"));
    }

    @Test
    public void armAndDisarmWithTheStateShown() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        PlayActivity play = play(main, "大门");
        World.Camera camera = World.get().camera("WE01A00000003");
        // Each tap is checked twice: by the label the screen shows, and by the armed flag of the
        // camera record.
        assertEquals("撤防", label(play, R.id.arming));
        tap(play, R.id.arming);
        assertEquals("布防成功", Phone.toast());
        assertEquals("布防", label(play, R.id.arming));
        assertTrue(camera.armed);
        // an alarm of the camera shows while watching
        Platform.raiseAlarm("WE01A00000003", "移动侦测报警");
        // The alarm raised on the platform for the watched camera shows as a toast once posted
        // work runs.
        Phone.settle(0);
        assertEquals("移动侦测报警", Phone.toast());
        leave(play, main);

        play = play(main, "大门"); // the state is read from the camera
        assertEquals("布防", label(play, R.id.arming));
        tap(play, R.id.arming);
        assertEquals("撤防成功", Phone.toast());
        assertEquals("撤防", label(play, R.id.arming));
        assertFalse(camera.armed);
    }

    @Test
    public void lanCameraPlaysWithoutAServerSession() throws Exception {
        DhcpInfo dhcp = new DhcpInfo(); // the phone is on the shop's Wi-Fi, 192.168.1.50/24
        dhcp.ipAddress = 192 | 168 << 8 | 1 << 16 | 50 << 24;
        dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 1 << 24;
        dhcp.netmask = 255 | 255 << 8 | 255 << 16;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Activity login = Phone.loginScreen();
        login.findViewById(R.id.btn_lan).performClick();
        Activity lan = Phone.follow(login);
        Phone.settle(1500);
        // Rows are found by the text of their device view; this name ends in the channel number.
        Phone.tapRow(((PullToRefreshListView) lan.findViewById(R.id.lv_list)).getRefreshableView(), R.id.device, "前台DVS-3路");
        Phone.settle(100);
        PlayActivity play = Phone.follow(lan);
        Phone.settle(1500);
        String t = Phone.texts(play);
        assertTrue(t, t.contains("[局域网 直连模式]") && t.contains("[前台DVS CH3 20"));
        Phone.render(play, "live-lan");

        // no camera switching and no patrol record on the LAN: an edge fling turns the camera
        fling(play, 315, 100, 100, 100);
        // The edge fling turns channel index 2, the DVS's third channel, by -10 instead of
        // switching cameras.
        assertEquals(-10, Cameras.position("WE04D00000001", 2)[0]);
        tap(play, R.id.capture);
        assertTrue(new File(PlayActivity.path).isFile());
        assertFalse(play.findViewById(R.id.rl_patrol_manage).isShown());
        tap(play, R.id.arming);
        // Arming also works without a server session.
        assertEquals("布防成功", Phone.toast());

        // nobody is signed in, so no log thread sends what the operation log queues: a hundred
        // zoom steps fill its queue, and the steps after that are still taken
        for (int i = 0; i < 100; i++) {
            // Zoom-outs past the widest leave the zoom there, so the hundred of them fix the start
            // point whatever the zoom was before.
            play.findViewById(R.id.zoomout).performClick();
        }
        for (int i = 0; i < 3; i++) {
            play.findViewById(R.id.zoomin).performClick();
        }
        assertEquals(4, Cameras.position("WE04D00000001", 2)[2]); // from the widest (1) in three steps
    }

    @Test
    public void leavingAsksThenStopsTalkAudioRecordVideoAndLogin() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        PlayActivity play = play(main, "大门");
        HMData.HMDevice device = HMEngine.getEngine().getData().getCurrDevice();
        tap(play, R.id.listen);
        tap(play, R.id.recordvideo);
        press(play, MotionEvent.ACTION_DOWN);
        // All three must be on before back, so that the leave path has each of them to stop.
        assertTrue(device.mIsAudioPlaying && device.mIsRecording && device.mIsTalking);

        back(play);
        // Back only asks; nothing stops until a button is chosen.
        assertEquals("确定退出视频播放吗？", title(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_right).performClick(); // 否
        Phone.settle(300);
        // The screen stays, and the video keeps playing.
        assertFalse(play.isFinishing());
        assertTrue(device.mIsVideoPlaying);

        back(play);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick(); // 是
        Phone.settle(300);
        assertTrue(play.isFinishing());
        // Every flag the screen set is cleared, including the device login.
        assertFalse(device.mIsTalking || device.mIsAudioPlaying || device.mIsRecording || device.mIsVideoPlaying
                || device.mIfLogin);
        assertTrue(recordLength(new File(device.mVideoRecordPath)) > 0); // the recording was closed with its length
    }

    // ------------------------------------------------------------ branches

    @Test
    public void failedLoginOffersReconnectAndALostStreamRecovers() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        PlayActivity play = play(main, "停车场"); // offline
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The failed login opens a dialog with this text, and the screen shows the same text.
        assertEquals("登录设备失败，设备可能不在线", title(dialog));
        assertTrue(Phone.texts(play).contains("[登录设备失败，设备可能不在线]"));

        World.Camera camera = World.get().camera("WE01A00000004");
        // Set online before the reconnect tap, so the new login succeeds.
        setOnline(camera, true);
        dialog.findViewById(R.id.bt_alert_left).performClick(); // 重新连接
        // The reconnect opens a loading dialog, now the latest one; it is gone once the login
        // ends.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在连接设备…", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        Phone.settle(1500);
        assertFalse(loading.isShowing());
        assertTrue(Phone.texts(play), Phone.texts(play).contains("[停车场 20"));

        setOnline(camera, false); // the stream is lost
        // The error text comes from threads running on their own time, so waitFor polls instead of
        // settling once.
        waitFor(play, "[网络异常，正在重新连接…]");
        assertTrue(play.findViewById(R.id.progress).isShown());
        // Capture fails with a toast while no picture arrives.
        tap(play, R.id.capture);
        assertEquals("抓拍失败", Phone.toast());
        setOnline(camera, true);
        // Recovery brings back the transfer-mode text, shows a toast and hides the progress view.
        waitFor(play, "[中转模式]");
        assertEquals("网络已恢复", Phone.toast());
        assertFalse(play.findViewById(R.id.progress).isShown());
    }

    // ------------------------------------------------------------ helpers

    private static PlayActivity play(Activity main, String row) throws Exception {
        tapRow(main, row);
        // Phone.follow returns the PlayActivity that the row's tap started.
        PlayActivity play = Phone.follow(main);
        Phone.settle(1500);
        return play;
    }

    private static void tapRow(Activity main, String name) {
        main.findViewById(R.id.device_layout).performClick(); // a push may have left the message tab open
        Phone.settle(0);
        // The expandable list sits inside the pull-to-refresh wrapper, and the rows are searched
        // in its inner view.
        AbsListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.list)).getRefreshableView();
        Phone.tapRow(list, R.id.device, name);
        Phone.settle(100);
    }

    /** A tap on a toolbar button; taps closer than 500 ms are ignored by the screen. */
    private static void tap(Activity play, int id) {
        // Each toolbar button is a compound view, and the click goes to its inner background
        // image.
        play.findViewById(id).findViewById(R.id.iv_hm_pu_bg).performClick();
        // Settling 600 ms keeps two taps further apart than the 500 ms the screen ignores.
        Phone.settle(600);
    }

    private static void press(Activity play, int action) {
        // The touch lands at 10, 10 inside the speak button's image; a down starts talk and an up
        // ends it, so a test must send both.
        Phone.touch(play.findViewById(R.id.speak).findViewById(R.id.iv_hm_pu_bg), action, 10, 10);
        Phone.settle(300);
    }

    private static void fling(Activity play, float x0, float y0, float x1, float y1) {
        // Swipes across the play view; each fling is followed by 300 ms of settled time.
        Phone.swipe(play.findViewById(R.id.play_view), x0, y0, x1, y1, 50, 4);
        Phone.settle(300);
    }

    /** Lets the stand-in's camera threads, which run on their own time, show the text. */
    private static void waitFor(Activity play, String text) throws Exception {
        // Phone.await reports whether the condition came true; when it did not, every text on the
        // screen is printed.
        assertTrue(Phone.texts(play), Phone.await(() -> Phone.texts(play).contains(text)));
    }

    private static void back(Activity play) {
        // Only a key-down is sent; the settle lets the confirm dialog appear.
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.settle(0);
    }

    /** Back, 是, and the screen under it comes to the front again. */
    private static void leave(Activity play, Activity under) {
        back(play);
        // The left button of the confirm dialog leaves the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(300);
        // Brings the screen underneath back to the front, so the next play can tap its rows.
        Phone.back(under);
    }

    private static String label(Activity play, int id) {
        // The label sits in the inner text view of the compound button.
        return ((TextView) play.findViewById(id).findViewById(R.id.tv_hm_pu_text)).getText().toString();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_alert_title)).getText().toString();
    }

    private static PopupWindow popup() {
        // The shadow application keeps track of the most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static long recordLength(File file) throws Exception {
        String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // (?s) lets the dot cross newlines, so the whole text collapses to the digits after the
        // last "length=": "a\nlength=4200\n" gives 4200. Without a match the whole text stays, and
        // parseLong throws NumberFormatException.
        return Long.parseLong(content.replaceAll("(?s).*length=(\\d+).*", "$1"));
    }

    private static void setOnline(World.Camera camera, boolean online) {
        // Writes under the World lock, the one the other tests also take for camera state.
        synchronized (World.get()) {
            camera.online = online;
        }
    }
}
