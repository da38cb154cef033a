/*
 * Checks the messages tab of the main screen under Robolectric: paging of alarm and system
 * messages, the alarm right, read marks and the unread badge, the snapshot viewer, opening video
 * from an alarm, and the layout after rotation. Each test signs in through messages, then works
 * the pull-to-refresh lists with real drags and item clicks, letting time pass with Phone.settle.
 * Unread state is checked on both sides: the badge and the row marks on screen, and the platform's
 * own count read through the engine's JNI. Pictures arrive from background loader threads, so
 * picture polls until a 16:9 bitmap is shown.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.client.PlayActivity;
import com.syrovan.engine.HMEngine;
import com.syrovan.home.ImagePagerActivity;
import com.syrovan.home.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The messages tab: alarm messages of the last day, read marks, snapshots, video of an alarm, system messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        // Runs after every test, failed or not, so nothing left running reaches the next one.
        Phone.endAll();
    }

    /** Signs in and taps the messages tab. */
    private static MainActivity messages(String user, String password) throws Exception {
        MainActivity main = Phone.signIn(user, password);
        Phone.settle(300);
        main.findViewById(R.id.msg_layout).performClick();
        // Gives the tab time to load its first page before the test reads it.
        Phone.settle(1000);
        return main;
    }

    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Rows of messages in the list (without the pull-to-refresh header and footer). */
    private static int rows(ListView list) {
        // The adapter's count includes header and footer views: with 10 messages, one header and
        // one footer, it counts 12, which gives 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A finger drawn along the view by dy pixels (negative: upwards). */
    private static void drag(View v, int dy) {
        // The start is chosen so the drag fits in the view: an upward drag starts at 80% of the
        // height, a downward one at 20%. For a height of 500 and dy of -250, y runs from 400 to
        // 150.
        float x = v.getWidth() / 2f, y = dy < 0 ? v.getHeight() * 0.8f : v.getHeight() * 0.2f;
        Phone.swipe(v, x, y, x, y + dy, 220, 10);
    }

    /** Flings to the end of the list and pulls it further up (next page). */
    private static void pullUp(Activity a, int id) {
        ListView list = list(a, id);
        // getCount includes the header and footer, so the last position puts the list at its very
        // end before the pull.
        list.setSelection(list.getCount() - 1);
        Phone.settle(100);
        // Half the list height, using integer division, drawn upwards.
        drag(a.findViewById(id), -list.getHeight() / 2);
        Phone.settle(1000);
    }

    /** Flings to the top of the list and pulls it down (first page again). */
    private static void pullDown(Activity a, int id) {
        ListView list = list(a, id);
        list.setSelection(0);
        Phone.settle(100);
        drag(a.findViewById(id), list.getHeight() / 2);
        Phone.settle(1000);
    }

    /** The shown alarm row of that camera. */
    private static View row(ListView list, String camera) {
        // Only laid-out children are searched, so the camera's row must be on screen; the first
        // match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.alarm_cameraname);
            if (name != null && name.getText().toString().equals(camera)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + camera);
    }

    private static void tap(ListView list, View row) {
        // The position is taken from the view itself, so header rows are counted the way the list
        // counts them.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Phone.settle(300);
    }

    private static boolean unreadMark(View row) {
        return row.findViewById(R.id.alarm_message_unread).getVisibility() == View.VISIBLE;
    }

    private static String badge(Activity a) {
        TextView tv = (TextView) a.findViewById(R.id.tv_alarm_unread_count);
        // A hidden badge reads as "", so "" means no unread count is shown.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    private static int platformUnread() {
        // The platform's own unread count for the signed-in server, read through the engine's JNI
        // rather than from the screen.
        return HMEngine.getEngine().getJNI().getAlarmHistoryUnreadCount(HMEngine.getEngine().getData().mServerID);
    }

    /** The alarm picture (16:9) an image view shows once the image loader's threads are done, else null. */
    private static Bitmap picture(ImageView iv) {
        // Up to 50 polls of 100 ms each, five seconds of settled time.
        for (int i = 0; i < 50; i++) {
            Drawable d = iv.getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                // the stand-by picture of the list and of a failed load is 4:3
                if (Math.abs(b.getWidth() * 9 - b.getHeight() * 16) <= 16) {
                    return b;
                }
            }
            Phone.settle(100);
        }
        return null;
    }

    @Test
    public void alarmsOfTheLastDayComePageByPage() throws Exception {
        MainActivity main = messages("admin", "admin123");
        ListView alarms = list(main, R.id.lv_alarm);
        // 13 of the account's alarms fall in the last 24 hours; pages hold 10, newest first
        assertEquals(10, rows(alarms));
        assertTrue(Phone.texts(main).contains("[视频遮挡报警] [收银台] [10分钟前] [I/O报警] [前台DVS] [35分钟前]"));
        // The second page adds the remaining 3.
        pullUp(main, R.id.lv_alarm);
        assertEquals(13, rows(alarms));
        // past the last page nothing is added twice
        pullUp(main, R.id.lv_alarm);
        assertEquals(13, rows(alarms));
        // Pulling down loads the first page again, replacing the loaded rows instead of adding to
        // them.
        pullDown(main, R.id.lv_alarm);
        assertEquals(10, rows(alarms));
    }

    @Test
    public void withoutTheAlarmRightTheListIsRefused() throws Exception {
        MainActivity main = messages("guest", "guest123");
        // The refusal is shown as soon as the tab opens.
        assertEquals("你没有权限查询报警信息", ShadowToast.getTextOfLatestToast());
        ListView alarms = list(main, R.id.lv_alarm);
        pullDown(main, R.id.lv_alarm);
        // A pull down asks for nothing either: the list never gets an adapter.
        assertNull(alarms.getAdapter());
        assertEquals("", badge(main));
        assertEquals(View.GONE, main.mivUnreadMessage.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_read).getVisibility());
    }

    @Test
    public void openingAMessageMarksItReadAndMarkAllClearsTheCounts() throws Exception {
        MainActivity main = messages("admin", "admin123");
        ListView alarms = list(main, R.id.lv_alarm);
        // Four of the account's alarms are unread at sign-in.
        assertEquals("4", badge(main));
        assertEquals(View.VISIBLE, main.mivUnreadMessage.getVisibility());
        View first = row(alarms, "收银台");
        assertTrue(unreadMark(first));
        tap(alarms, first);
        // the message opens live video of its camera and is read now, here and on the platform
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), video.getComponent().getClassName());
        // The node id in the intent names the camera of the message.
        assertEquals("收银台", HMEngine.getEngine().hm_getNodeName(video.getIntExtra("nodeId", 0)));
        assertFalse(unreadMark(row(alarms, "收银台")));
        assertEquals("3", badge(main));
        // The screen and the platform each drop by one.
        assertEquals(3, platformUnread());
        // a read message opened again counts nothing
        tap(alarms, row(alarms, "收银台"));
        assertEquals("3", badge(main));
        assertEquals(3, platformUnread());

        main.findViewById(R.id.btn_read).performClick();
        Phone.settle(300);
        assertEquals("", badge(main));
        assertEquals(View.GONE, main.findViewById(R.id.btn_read).getVisibility());
        assertEquals(View.GONE, main.mivUnreadMessage.getVisibility());
        assertFalse(unreadMark(row(alarms, "前台DVS")));
        // Mark-all clears the platform's count as well, not only the screen.
        assertEquals(0, platformUnread());
        // reloaded from the platform, the marks stay
        pullDown(main, R.id.lv_alarm);
        // After the reload, a row that had been unread is no longer marked.
        assertFalse(unreadMark(row(alarms, "大门")));
    }

    @Test
    public void theSnapshotOpensFromTheWebServer() throws Exception {
        MainActivity main = messages("admin", "admin123");
        ListView alarms = list(main, R.id.lv_alarm);
        ImageView thumb = (ImageView) row(alarms, "大门").findViewById(R.id.alarm_messgae_image);
        // picture accepts only a 16:9 bitmap, so the thumbnail must have loaded the alarm picture
        // itself.
        assertNotNull(picture(thumb));

        thumb.performClick();
        Phone.settle(100);
        // Opening the snapshot counts as reading the message: the badge shows 3, one below the
        // four this account starts with.
        assertEquals("3", badge(main));
        Activity pager = Phone.follow(main);
        assertEquals(ImagePagerActivity.class, pager.getClass());
        // The pager's url is kept to build the address of a missing picture below.
        String url = pager.getIntent().getStringExtra("url");
        assertNotNull(picture((ImageView) pager.findViewById(R.id.message_zoom_image)));
        assertEquals(View.GONE, pager.findViewById(R.id.loading).getVisibility());
        // A tap on the zoomed picture closes the viewer.
        pager.findViewById(R.id.message_zoom_image).performClick();
        assertTrue(pager.isFinishing());

        // a picture the server does not have
        Activity missing = Phone.open(new Intent(main, ImagePagerActivity.class)
                .putExtra("url", url.replaceAll("/[^/]*$", "/999.png")).putExtra("position", 0));
        // The regex swaps the last path segment, so ".../pics/12.png" would become
        // ".../pics/999.png"; the load fails on another thread, so the test waits for any toast.
        Phone.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, missing.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void anAlarmOpensVideoOfItsCameraOrSaysItIsOffline() throws Exception {
        // Raised before sign-in, so the list holds an alarm of this camera, which is offline.
        hmsdk.Platform.raiseAlarm("WE01A00000002", "移动侦测报警");
        MainActivity main = messages("admin", "admin123");
        ListView alarms = list(main, R.id.lv_alarm);
        tap(alarms, row(alarms, "仓库门口"));
        assertEquals("设备不在线", ShadowToast.getTextOfLatestToast());
        // No video screen was started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // an alarm of the 4-channel DVS opens its first channel
        tap(alarms, row(alarms, "前台DVS"));
        Activity play = Phone.follow(main);
        assertEquals(PlayActivity.class, play.getClass());
        // Two seconds pass so the first channel's stream text is shown.
        Phone.settle(2000);
        assertTrue(Phone.texts(play), Phone.texts(play).contains("[前台DVS CH1 "));
    }

    @Test
    public void systemMessagesPageAndTheViewsSwitch() throws Exception {
        MainActivity main = messages("admin", "admin123");
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.vf_content);
        main.findViewById(R.id.rl_type_system).performClick();
        // The system tab flips to child 1 at once, but its list still needs time to load.
        assertEquals(1, flipper.getDisplayedChild());
        Phone.settle(300);
        ListView system = list(main, R.id.lv_system);
        assertEquals(10, rows(system));
        assertTrue(Phone.texts(main).contains("[【系统维护通知】平台将于本周六凌晨2:00至4:00进行系统维护，期间可能无法观看视频。] [50分钟前]"));
        pullUp(main, R.id.lv_system);
        // The second page adds the last 2, and a third pull adds nothing.
        assertEquals(12, rows(system));
        pullUp(main, R.id.lv_system);
        assertEquals(12, rows(system));
        main.findViewById(R.id.rl_type_alarm).performClick();
        // The alarm tab flips back to child 0.
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(list(main, R.id.lv_alarm).isShown());
    }

    @Test
    public void turningThePhoneOnTheMessagesTabShowsOneTab() throws Exception {
        MainActivity main = messages("admin", "admin123");
        // The activity's ActivityController is read from a private field of the Robolectric
        // shadow; recreate on it rebuilds the screen as a rotation would.
        org.robolectric.android.controller.ActivityController<?> screen =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(main), "controller");
        // Adds the land qualifier before the recreate reads the configuration.
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        Phone.settle(1000);
        // screen.get() is the rebuilt activity; main still refers to the old one.
        ViewGroup content = (ViewGroup) screen.get().findViewById(R.id.content);
        int shown = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            shown += content.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        // Exactly one child of the content frame may be visible.
        assertEquals(1, shown);
    }
}
