/*
 * Drives the signed-in app under Robolectric against the simulated platform (World, Platform) and
 * checks push from end to end. It covers the client id registered at sign-in, the notifications
 * that camera alarms raise and where tapping them leads, and how the switch, camera and hour
 * settings reach the stored registration. It also covers the unread badge and history list, and
 * the push sound. Tests read the platform's side through token(), which finds the registration by
 * the engine's client id, and raise alarms through alarm(). HMEngine's data comes from a static
 * getter and can carry over between tests, so freshProcess resets the push fields around every
 * test.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.syrovan.client.PlayActivity;
import com.syrovan.engine.HMData;
import com.syrovan.engine.HMEngine;
import com.syrovan.home.MainActivity;
import com.syrovan.setting.HistoryActivity;
import com.syrovan.setting.PushMessageActivity;
import com.syrovan.setting.PushSoundSettingActivity;
import com.syrovan.setting.SelectAlarmTime;
import com.syrovan.setting.SelectCamera;
import hmsdk.Platform;
import hmsdk.World;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push: registration, alarm notifications, push settings, unread pushes, the push sound. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    /** A fresh process: no push waiting to open the message tab, nothing counted unread. */
    @Before
    @After
    public void freshProcess() {
        // Runs both before and after each test, so no test starts with, or leaves behind, a
        // pending push flag or unread count on the shared engine data.
        HMData data = HMEngine.getEngine().getData();
        data.mIsPushMsg = false;
        data.mPushNotRead = 0;
    }

    @Test
    public void signInHandsTheClientIdToThePlatform() throws Exception {
        // Signing in is expected to store the client id in the "igexin_push" preferences and
        // register it with the platform.
        Phone.signIn("admin", "admin123");
        String clientId = RuntimeEnvironment.getApplication().getSharedPreferences("igexin_push", 0)
                .getString("clientid", null);
        // The registration starts with push on (status 1), all cameras (forAll 1) and the whole
        // day from 00:00 to 23:59.
        assertNotNull(clientId);
        World.PushToken t = token();
        assertEquals(clientId, t.clientId);
        assertEquals(1, t.status);
        assertEquals(1, t.forAll);
        assertEquals("00:00", t.startTime);
        assertEquals("23:59", t.endTime);
    }

    @Test
    public void alarmNotifiesAndTheTapOpensTheMessageTab() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        // The text shows the camera's name, not its serial: the alarm from WE01A00000001 reads
        // "收银台：移动侦测".
        Notification n = alarm("WE01A00000001", "移动侦测");
        assertNotNull(n);
        assertEquals("云眼", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("收银台：移动侦测", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the PendingIntent makes Robolectric record the activity it starts, which the
        // next line takes from the application.
        n.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity is singleTask: the running one gets the intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
        // Gives the new intent time to switch the main screen to its message tab before the
        // screen's texts are read.
        Phone.settle(1500);
        String texts = Phone.texts(main);
        assertTrue(texts, texts.contains("[报警消息]") && texts.contains("[移动侦测] [收银台] [刚刚]"));
    }

    @Test
    public void withTheAppClosedTheTapShowsThePushAndPlaysItsCamera() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        // Back on the main screen asks for confirmation, and the dialog's left button confirms
        // leaving; mServerID 0 afterwards shows that the app logged out.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(500);
        Phone.end(main);
        assertEquals(0, HMEngine.getEngine().getData().mServerID);

        Notification n = alarm("WE04D00000001", "视频遮挡");
        // With no running app to receive it, the notification's saved intent is opened as a fresh
        // activity, and it must land on PushMessageActivity rather than MainActivity.
        Activity push = Phone.open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(PushMessageActivity.class, push.getClass());
        assertTrue(Phone.texts(push).contains("[前台DVS：视频遮挡]"));
        // Tapping the message raises a dialog whose left button accepts, and the 3000 settle
        // leaves time for signing in again before playback starts.
        push.findViewById(R.id.tv_push_msg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(3000);
        // logged in again with the remembered account, and the camera of the alarm plays
        Intent play = shadowOf(push).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The "nodeId" extra must be the engine's node for the alarm's serial, so playback opens
        // that camera and not another.
        assertEquals(HMEngine.getEngine().hm_findDeviceBySn("WE04D00000001"), play.getIntExtra("nodeId", -1));
    }

    @Test
    public void theSwitchAndTheChosenCamerasGoToThePlatform() throws Exception {
        Activity settings = Phone.more(Phone.signIn("admin", "admin123"), R.id.ll_more_setting);
        // cb_setting_privacy serves as the push switch: the first click turns it off (status 0),
        // the second turns it back on (status 1).
        View push = settings.findViewById(R.id.cb_setting_privacy);
        push.performClick();
        Phone.settle(300);
        assertEquals(0, token().status);
        push.performClick();
        Phone.settle(300);
        assertEquals(1, token().status);

        // select all on, select all off, then only 收银台, found by a search
        settings.findViewById(R.id.rl_setting_select_camera).performClick();
        Activity cameras = Phone.follow(settings);
        assertEquals(SelectCamera.class, cameras.getClass());
        // Two clicks on select-all turn every camera on and then off, so afterwards only the
        // camera tapped below is chosen.
        cameras.findViewById(R.id.cb_setting_select_all).performClick();
        cameras.findViewById(R.id.cb_setting_select_all).performClick();
        Phone.type(cameras, R.id.setting_list_keyvalue, "收银");
        cameras.findViewById(R.id.setting_list_find).performClick();
        Phone.settle(300);
        ListView list = (ListView) cameras.findViewById(R.id.lv_setting_camera_list);
        // Searching for "收银" leaves exactly one row.
        assertEquals(1, list.getCount());
        Phone.tapRow(list, R.id.tv_cam_item_name, "收银台");
        // The OK control is a compound view, and the click must go to its inner ib_hm_ib_bg
        // button.
        cameras.findViewById(R.id.ib_setting_select_ok).findViewById(R.id.ib_hm_ib_bg).performClick();
        returnTo(settings, cameras);
        // "(1/6)" means one of six cameras is chosen, so the platform gets forAll 0 and just that
        // serial in sns.
        assertTrue(Phone.texts(settings), Phone.texts(settings).contains("[选择推送摄像机] [(1/6)]"));
        assertEquals(0, token().forAll);
        assertEquals("WE01A00000001", token().sns);
    }

    @Test
    public void theChosenHoursGoToThePlatform() throws Exception {
        Activity settings = Phone.more(Phone.signIn("admin", "admin123"), R.id.ll_more_setting);
        settings.findViewById(R.id.rl_setting_select_time).performClick();
        Activity time = Phone.follow(settings);
        assertEquals(SelectAlarmTime.class, time.getClass());
        int from = 8, to = 20;
        // The start hour steps up from 00 once per click, so 8 clicks give 08.
        for (int i = 0; i < from; i++) {
            time.findViewById(R.id.time_setting_start).findViewById(R.id.ib_hm_time_hour_up).performClick();
        }
        // The stop hour steps down from 23, and the loop runs for i = 23, 22, 21, which makes 3
        // clicks and gives 20.
        for (int i = 23; i > to; i--) {
            time.findViewById(R.id.time_setting_stop).findViewById(R.id.ib_hm_time_hour_down).performClick();
        }
        time.findViewById(R.id.tv_setting_save).performClick();
        returnTo(settings, time);
        // With from 8 and to 20 this is "08:00 - 20:59", the form in which the settings row shows
        // the window.
        String window = String.format("%02d:00 - %02d:59", from, to);
        assertTrue(Phone.texts(settings).contains("[推送时间段] [" + window + "]"));
        assertEquals(String.format("%02d:00", from), token().startTime);
        assertEquals(String.format("%02d:59", to), token().endTime);
    }

    @Test
    public void unreadPushesAreCountedListedAndClearedOnLeaving() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        // alarm() cancels shown notifications each time, so the badge's "2" comes from the app's
        // own unread count and not from the notification list.
        alarm("WE01A00000001", "移动侦测");
        alarm("WE01A00000003", "视频丢失");
        TextView badge = (TextView) main.findViewById(R.id.tv_hm_title_push_msg_count);
        assertTrue(badge.isShown());
        assertEquals("2", badge.getText().toString());

        main.findViewById(R.id.iv_hm_title_push_msg_count).performClick();
        Activity history = Phone.follow(main);
        assertEquals(HistoryActivity.class, history.getClass());
        String texts = Phone.texts(history);
        assertTrue(texts, texts.contains("[收银台：移动侦测]") && texts.contains("[大门：视频丢失]"));
        Phone.tapRow((ListView) history.findViewById(R.id.lv_history_alarm), R.id.tv_alarm_sn, "WE01A00000003");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(300);
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(HMEngine.getEngine().hm_findDeviceBySn("WE01A00000003"), play.getIntExtra("nodeId", -1));

        // Starting playback finishes the history screen, and ending it must zero mPushNotRead,
        // hide the badge, cancel the notifications and empty the history list.
        assertTrue(history.isFinishing());
        Phone.end(history);
        assertEquals(0, HMEngine.getEngine().getData().mPushNotRead);
        assertFalse(badge.isShown());
        assertTrue(notifications().isEmpty());
        main.findViewById(R.id.iv_hm_title_push_msg_count).performClick();
        assertEquals(0, ((ListView) Phone.follow(main).findViewById(R.id.lv_history_alarm)).getCount());
    }

    @Test
    public void theChosenSoundIsShownSentAndPlayed() throws Exception {
        Activity settings = Phone.more(Phone.signIn("admin", "admin123"), R.id.ll_more_setting);
        settings.findViewById(R.id.rl_push_sound).performClick();
        Activity sounds = Phone.follow(settings);
        assertEquals(PushSoundSettingActivity.class, sounds.getClass());
        ListView list = (ListView) sounds.findViewById(R.id.lv_push_sound);
        // Choosing a sound and pressing back sets the result, which returnTo then hands to the
        // settings screen.
        Phone.tapRow(list, R.id.tv_name, "小狗叫声");
        sounds.onBackPressed();
        returnTo(settings, sounds);
        assertTrue(Phone.texts(settings).contains("[推送提示音] [小狗叫声]"));
        assertEquals("小狗叫声", token().sound);
        // The next alarm's notification sound is the app's raw resource URI, built from the
        // package name and R.raw.push_sound_smalldog_bark.
        assertEquals("android.resource://com.witeyes.client/" + R.raw.push_sound_smalldog_bark,
                String.valueOf(alarm("WE01A00000001", "移动侦测").sound));

        // the system sound: the system's picker chooses which one
        settings.findViewById(R.id.rl_push_sound).performClick();
        sounds = Phone.follow(settings);
        Phone.tapRow((ListView) sounds.findViewById(R.id.lv_push_sound), R.id.tv_name, "系统默认提示音");
        sounds.onBackPressed();
        returnTo(settings, sounds);
        // Choosing the system sound makes settings open the system ringtone picker, while the
        // platform stores only the name.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals("系统默认提示音", token().sound);
    }

    // ---------------------------------------------------------------- helpers

    /** The camera raises an alarm; the notification the phone shows then, or null. */
    private static Notification alarm(String sn, String content) {
        // Clearing first means the shown list holds only what this alarm posted, so item 0 is its
        // notification; callers that need one assert it is not null.
        notificationManager().cancelAll();
        Platform.raiseAlarm(sn, content);
        Phone.settle(300);
        List<Notification> shown = notifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The platform's push registration of this phone (admin's account). */
    private static World.PushToken token() {
        // Several tokens can hang on the admin account, so the match is made on the engine's
        // client id; without a match the test fails, naming that id.
        String clientId = HMEngine.getEngine().getData().mGetuiClientId;
        for (World.PushToken t : World.get().account("admin").tokens) {
            if (t.clientId.equals(clientId)) {
                return t;
            }
        }
        throw new AssertionError("no push registration for " + clientId);
    }

    /** The screen started for a result has finished: its result goes back and `under` comes to the front. */
    private static void returnTo(Activity under, Activity finished) {
        // The steps go in this order: check that the screen finished, take the request `under`
        // made for a result, and pass the finished screen's code and intent to it through
        // receiveResult so its onActivityResult runs. Only then is the finished screen ended and
        // `under` brought back.
        assertTrue(finished.isFinishing());
        Intent request = shadowOf(under).getNextStartedActivityForResult().intent;
        shadowOf(under).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Phone.end(finished);
        Phone.back(under);
        Phone.settle(300);
    }
}
