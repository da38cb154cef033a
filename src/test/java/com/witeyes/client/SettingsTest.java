/*
 * Drives the settings, About, password, privacy, traffic, share, cache, shortcut, PTZ speed and
 * local-picture screens under Robolectric, and checks what each one shows, stores and starts. Each
 * test either signs in through Phone and reaches a screen from the More tab, or opens the screen
 * directly with an intent that carries no extras. State lives in shared singletons: World's
 * accounts, the engine's HMData, the traffic table and the image loader's disk cache. Tests that
 * change that state either put it back or clear it before they read it. The @After hook ends
 * whatever a test left running before the next test starts.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrovan.client.LoginActivity;
import com.syrovan.client.PlayActivity;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMTurn;
import com.syrovan.engine.HMData;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMTool;
import com.syrovan.home.MainActivity;
import com.syrovan.home.ModifyPwdActivity;
import com.syrovan.setting.AboutActivity;
import com.syrovan.setting.SettingActivity;
import com.syrovan.setting.TrafficStatActivity;
import com.syrovan.trafficstat.MyDbHelper;
import com.syrovan.trafficstat.TrafficStatistcsDO;
import com.syrovan.trafficstat.TrafficStatistic;
import hmsdk.World;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11: the More tab and Settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SettingsTest {

    /**
     * Runs after every test, so threads, timers or screens that one test started do not run on
     * into the next test, which reads the same singletons.
     */
    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    /** A screen opened as the More tab opens it (an intent naming the class, no extras). */
    private static Activity open(Class<?> screen) throws Exception {
        // Builds the intent from only the application context and the class, so the screen starts
        // with no extras.
        return Phone.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Fills the old password and both new-password fields, taps OK, and lets 1000 ms of work run,
     * so the answer and its toast arrive before the caller asserts.
     */
    private static void passwords(Activity a, String old, String first, String second) {
        ((HMInput) a.findViewById(R.id.et_oldpass)).setText(old);
        ((HMInput) a.findViewById(R.id.et_newpass)).setText(first);
        ((HMInput) a.findViewById(R.id.et_newpass2)).setText(second);
        a.findViewById(R.id.hib_ok).performClick();
        Phone.settle(1000);
    }

    private static void tapAlarm(Activity main, String camera) {
        // Finds the alarm row whose camera-name view shows the given name, in the list inside the
        // pull-to-refresh wrapper, and taps it; 200 ms lets the tap's handling finish.
        Phone.tapRow(((PullToRefreshListView) main.findViewById(R.id.lv_alarm)).getRefreshableView(), R.id.alarm_cameraname, camera);
        Phone.settle(200);
    }

    /**
     * Changes the password from Settings and follows the chain of results: the change screen
     * finishes, Settings finishes, and the main screen logs off to the login screen, where only
     * the new password works.
     */
    @Test
    public void changingThePasswordLogsOffAndTheNewOneSignsIn() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        Activity settings = Phone.more(main, R.id.ll_more_setting);
        settings.findViewById(R.id.rl_setting_modifypwd).performClick();
        Activity modify = Phone.follow(settings);
        Phone.render(modify, "settings-modifypwd");
        passwords(modify, "admin123", "Shop2026", "Shop2026");
        // The account in World holds the new password as soon as the change screen reports
        // success.
        assertEquals("Shop2026", World.get().account("admin").password);
        assertTrue(modify.isFinishing());

        // Android hands the results back: Settings closes with RESULT_OK, the More tab logs off
        shadowOf(settings).receiveResult(new Intent(settings, ModifyPwdActivity.class), shadowOf(modify).getResultCode(), null);
        // Robolectric does not pass results between activities by itself, so each hop is handed on
        // in the order Android would use: the change screen's result code to Settings, then
        // Settings' result code to the main screen.
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), shadowOf(settings).getResultCode(), null);
        // 1500 ms covers the logoff before the login screen is started.
        Phone.settle(1500);
        Activity login = Phone.follow(main);
        assertEquals(LoginActivity.class, login.getClass());
        // The old password now fails and leaves the failure text shown; the new password reaches
        // the main screen.
        Phone.logIn(login, "admin", "admin123");
        assertTrue(login.findViewById(R.id.tv_login_fail).isShown());
        assertEquals(MainActivity.class, Phone.logIn(login, "admin", "Shop2026").getClass());
    }

    /**
     * Each refused case leaves the change screen open with its toast. The last check shows that
     * the change still fails when the typed old password matches what the app signed in with but
     * World's stored password differs.
     */
    @Test
    public void passwordChangeChecksItsInputAndTheOldPassword() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        Activity modify = open(ModifyPwdActivity.class);
        // Each row holds the old password, the first new password, the second new password and the
        // expected toast: empty old, empty new, a one-letter new, two different new passwords, and
        // a wrong old password.
        String[][] refused = {
                { "", "Shop2026", "Shop2026", "请输入原密码" },
                { "admin123", "", "", main.getString(R.string.register_no_pwd) },
                { "admin123", "x", "x", main.getString(R.string.register_invalid_pwd) },
                { "admin123", "Shop2026", "Shop2027", main.getString(R.string.register_different_pwd) },
                { "admin321", "Shop2026", "Shop2026", "原密码错误" } };
        for (String[] c : refused) {
            passwords(modify, c[0], c[1], c[2]);
            assertEquals(c[3], Phone.toast());
        }
        // the platform checks the old password too: changed elsewhere meanwhile, it refuses
        World.get().account("admin").password = "Other2026";
        // The refusal comes from the stored account, and the stored password stays unchanged.
        passwords(modify, "admin123", "Shop2026", "Shop2026");
        assertEquals("修改密码失败，请确认原密码是否正确", Phone.toast());
        assertEquals("Other2026", World.get().account("admin").password);
        assertFalse(modify.isFinishing());
    }

    /**
     * Turning on privacy mode in Settings puts every serial of the account into privacySns. After
     * that, tapping a camera on the device tab or in the alarm list gives the privacy toast and
     * starts no player, until the mode is turned off again.
     */
    @Test
    public void privacyModeBlocksVideoOnTheDeviceTabAndTheAlarmListUntilTurnedOff() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        Activity settings = Phone.more(main, R.id.ll_more_setting);
        View privacy = settings.findViewById(R.id.cb_setting_shutdown);
        privacy.performClick();
        Phone.settle(1000);
        World.Account admin = World.get().account("admin");
        assertTrue(admin.privacySns.containsAll(admin.allSns()));
        String blocked = main.getString(R.string.setting_privacy_on);

        main.findViewById(R.id.device_layout).performClick();
        Phone.settle(300);
        Phone.tapDevice(main, "大门");
        assertEquals(blocked, Phone.toast());
        // follow returns null here, meaning no activity was started.
        assertNull(Phone.follow(main));
        main.findViewById(R.id.msg_layout).performClick();
        Phone.settle(1500);
        // Clears the toast from the device tab, so the next assertion can only pass on a toast
        // from the alarm tap.
        ShadowToast.reset();
        tapAlarm(main, "大门");
        assertEquals(blocked, Phone.toast());
        assertNull(Phone.follow(main));

        privacy.performClick();
        Phone.settle(1000);
        assertTrue(admin.privacySns.isEmpty());
        // each toggle logs into each device once, not once more for every toggle before
        assertEquals(admin.allSns().size(), ReflectionHelpers.<java.util.List<?>>getField(settings, "mNodeList").size());
        tapAlarm(main, "大门");
        // With privacy off, the same alarm tap now starts the player.
        assertEquals(PlayActivity.class, Phone.follow(main).getClass());
        main.findViewById(R.id.device_layout).performClick();
        Phone.settle(300);
        Phone.tapDevice(main, "大门");
        assertEquals(PlayActivity.class, Phone.follow(main).getClass());
    }

    /**
     * Checks the About screen against the configured OEM data; tapping the telephone row starts a
     * dial intent for that number.
     */
    @Test
    public void aboutShowsTheVersionAndTheTelephoneAndCopyrightOfTheConfig() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        Activity about = Phone.more(main, R.id.ll_more_about);
        Phone.render(about, "settings-about");
        assertEquals("1.0.0(Build1)", Phone.text(about, R.id.setting_about_version));
        assertEquals("Copyright 2026 WitEyes", Phone.text(about, R.id.setting_about_copyright_oem));
        about.findViewById(R.id.setting_about_phone).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:400-000-0000"), dial.getData());
    }

    /**
     * The OEM fields live in the engine's shared HMData, so the test saves them and restores them
     * in finally, which keeps the configured values for other tests.
     */
    @Test
    public void aboutFallsBackToItsDefaultsAndHidesWhatTheConfigMarksInvisible() throws Exception {
        HMData data = HMEngine.getEngine().getData();
        String tel = data.mOemTel, copyright = data.mOemCopyRight;
        try {
            data.mOemTel = "";
            data.mOemCopyRight = "null";
            Activity about = open(AboutActivity.class);
            assertEquals(about.getString(R.string.copyright_default), Phone.text(about, R.id.setting_about_copyright_oem));
            about.findViewById(R.id.setting_about_phone).performClick();
            assertEquals(Uri.parse("tel:4000000000"), shadowOf(about).getNextStartedActivity().getData());

            // The value "invisible" hides the matching row, while the version row stays visible.
            data.mOemTel = "invisible";
            data.mOemCopyRight = "invisible";
            about = open(AboutActivity.class);
            assertFalse(about.findViewById(R.id.setting_about_phone).isShown());
            assertFalse(about.findViewById(R.id.setting_about_copyright_oem).isShown());
            assertTrue(about.findViewById(R.id.setting_about_version).isShown());
        } finally {
            data.mOemTel = tel;
            data.mOemCopyRight = copyright;
        }
    }

    /**
     * Traffic counted while the app talks over a mobile network shows on the traffic screen, and
     * confirming Clear brings the day, week and month totals back to 0B.
     */
    @Test
    public void trafficStatisticsShowTheAppsMobileTrafficAndClear() throws Exception {
        // a phone's mobile network names its type (Robolectric's default network names none)
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // Sets the type and subtype names on the shadow-built instance, which leaves them unset.
        ReflectionHelpers.setField(lte, "mTypeName", "MOBILE");
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lte);
        // Byte count before sign-in, so the await below can tell when the app has received data
        // over HTTP.
        long received = hmsdk.WebServer.receivedByApp();
        Activity main = Phone.signIn("admin", "admin123");
        Phone.await(() -> hmsdk.WebServer.receivedByApp() > received); // the operation log signs in over HTTP
        Activity traffic = Phone.more(main, R.id.ll_more_trafficstatistic);
        // the screen reads the figures on a worker thread of its own
        assertTrue(Phone.await(() -> !Phone.text(traffic, R.id.tv_traffic_month_data).equals("0B")));
        Phone.render(traffic, "settings-traffic");
        // Today's total is also nonzero, because the same traffic falls on today.
        assertFalse(Phone.text(traffic, R.id.tv_traffic_day_data).equals("0B"));

        traffic.findViewById(R.id.traffic_clear).performClick();
        // The left button of the alert confirms the clear.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick();
        assertTrue(Phone.await(() -> Phone.text(traffic, R.id.tv_traffic_day_data).equals("0B")
                && Phone.text(traffic, R.id.tv_traffic_week_data).equals("0B")
                && Phone.text(traffic, R.id.tv_traffic_month_data).equals("0B")));
    }

    /** Local midnight of `days` days after the given day's midnight, as the app keys its rows. */
    private static long midnight(Calendar day, int days) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /**
     * The traffic screen over a table of just these rows (day, mobile bytes received, sent) shows
     * `expected` as the total of the view `id` (it reads them on a worker thread of its own).
     */
    private static void total(String expected, int id, long... rows) throws Exception {
        // Empties the table first, so the total depends only on these rows; rows is read in
        // triples, so its length must be a multiple of three.
        MyDbHelper.getInstance().delete(TrafficStatistcsDO.DATABASE_TABLE, null, null);
        for (int i = 0; i < rows.length; i += 3) {
            ContentValues cv = new ContentValues();
            cv.put(TrafficStatistcsDO.KEY_MOBILE_RX, rows[i + 1]);
            cv.put(TrafficStatistcsDO.KEY_MOBILE_TX, rows[i + 2]);
            // Wi-Fi received is seven times the mobile figure, so a total that counted Wi-Fi would
            // not match expected.
            cv.put(TrafficStatistcsDO.KEY_WIFI_RX, 7 * rows[i + 1]); // Wi-Fi is kept but not shown
            cv.put(TrafficStatistcsDO.KEY_WIFI_TX, 0);
            cv.put(TrafficStatistcsDO.KEY_DAY, rows[i]);
            MyDbHelper.getInstance().insert(TrafficStatistcsDO.DATABASE_TABLE, null, cv);
        }
        Activity traffic = open(TrafficStatActivity.class);
        // The await may time out; the assertEquals after it then reports the value actually shown.
        Phone.await(() -> Phone.text(traffic, id).equals(expected));
        assertEquals(expected, Phone.text(traffic, id));
    }

    /**
     * Each total gets one row inside its period and one row of 3 << 20 = 3145728 bytes on the day
     * before the period starts; the expected figure counts only the first row.
     */
    @Test
    public void trafficSumsTheDaysOfTodayThisWeekAndThisMonth() throws Exception {
        // Keeps the traffic the app has counted so far out of the rows under test.
        TrafficStatistic.getInstance().finish(); // what the app counted so far is saved, then cleared
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);
        // weeks start on Sunday, and a week may start in the month before
        Calendar week = (Calendar) today.clone();
        // Steps back to Sunday. On a Wednesday DAY_OF_WEEK is 4, so the step is 1 - 4 = -3 days;
        // on a Sunday the step is 0 days.
        week.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - today.get(Calendar.DAY_OF_WEEK));
        Calendar month = (Calendar) today.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Today: 600 + 400 = 1000 bytes, shown as "1000B".
        total("1000B", R.id.tv_traffic_day_data, midnight(today, 0), 600, 400, midnight(today, -1), 3 << 20, 0);
        // This week and this month: 2000 + 48 = 2048 bytes each, shown as "2K". The large rows
        // fall on the day before the week's Sunday and on the day before the 1st.
        total("2K", R.id.tv_traffic_week_data, midnight(week, 0), 2000, 48, midnight(week, -1), 3 << 20, 0);
        total("2K", R.id.tv_traffic_month_data, midnight(month, 0), 2000, 48, midnight(month, -1), 3 << 20, 0);
    }

    @Test
    public void shareSendsTheAppWithItsPictureAndAMissingAppGivesCheckapp() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as a phone: no such app, no start
        ArrayList<View> found = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(found, "分享", View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains the share label opens the share dialog.
        found.get(0).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.im_share_sina).performClick();
        assertEquals(main.getString(R.string.checkapp), Phone.toast());
        assertFalse(share.isShowing());

        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        // Registers the target component and gives it a filter for sending images, so the send
        // intent resolves to it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter sendImages = new IntentFilter(Intent.ACTION_SEND);
        sendImages.addCategory(Intent.CATEGORY_DEFAULT);
        sendImages.addDataType("image/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(wechat, sendImages);
        found.get(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.im_share_wechat_friend).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(wechat, sent.getComponent());
        // The stream extra is a file URI, and its path names the copied share picture.
        File picture = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(picture.getPath().endsWith("see1000/pictures/share.png"));
        // Reads the first four bytes and compares them with the start of the PNG file signature.
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(picture);
        assertEquals(4, in.read(head));
        in.close();
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1")); // the assets picture, copied
    }

    /**
     * Cancel leaves the cached entry in place; confirming clears the loader's disk cache and shows
     * a toast.
     */
    @Test
    public void clearingTheImageCacheEmptiesTheLoadersDiskCache() throws Exception {
        Activity settings = open(SettingActivity.class);
        DiskCache cache = ImageLoader.getInstance().getDiskCache();
        String uri = "http://127.0.0.1/snapshot/alarm/1.jpg";
        // Stores a three-byte entry under a local snapshot URI, so Clear has something to remove.
        cache.save(uri, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
        settings.findViewById(R.id.rl_clear_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_right).performClick(); // 取消
        // After Cancel the file is still in the disk cache.
        assertTrue(cache.get(uri).exists());
        settings.findViewById(R.id.rl_clear_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick(); // 确定
        assertEquals("已清空", Phone.toast());
        // A cleared cache may return no file at all, or a file that no longer exists.
        assertTrue(cache.get(uri) == null || !cache.get(uri).exists());
    }

    /**
     * The shortcut broadcast carries the app's name and a main-action intent for MainActivity that
     * the package manager can resolve.
     */
    @Test
    public void desktopShortcutOpensTheMainScreen() throws Exception {
        Activity settings = open(SettingActivity.class);
        settings.findViewById(R.id.rl_setting_desktop_shortcut).performClick();
        Intent shortcut = null;
        // Keeps the last install-shortcut broadcast the application sent; if none was sent,
        // shortcut stays null and the assertion below fails.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                shortcut = i;
            }
        }
        assertEquals(settings.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertNotNull(settings.getPackageManager().resolveActivity(open, 0)); // the launcher can open it
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * The dial starts at the stored PTZ speed. A swipe that lowers it by two steps is saved at
     * once, and a newly opened Settings screen shows the saved value.
     */
    @Test
    public void ptzSpeedDialIsSavedAndShownAgain() throws Exception {
        Activity settings = open(SettingActivity.class);
        HMTurn dial = (HMTurn) settings.findViewById(R.id.turn_setting_set_speed);
        int before = dial.getVolume();
        // The dial's starting value equals the speed HMTool holds for this context.
        assertEquals(HMTool.getPTZSpeed(settings), before);
        View slider = dial.findViewById(R.id.hm_iv_slider);
        Phone.swipe(slider, 100, 10, 30, 10, 150, 2); // moves at 65 and 30: two steps slower
        Phone.settle(200);
        assertEquals(settings.getString(R.string.set_success), Phone.toast());
        assertEquals(before - 2, HMTool.getPTZSpeed(settings)); // what live video turns the camera with
        settings.finish();
        // The reopened screen's dial must show the reduced speed.
        assertEquals(before - 2, ((HMTurn) open(SettingActivity.class).findViewById(R.id.turn_setting_set_speed)).getVolume());
    }

    /**
     * The local-picture entry starts a pick intent for images. When nothing can handle that
     * intent, a toast instead says where screenshots are saved, using PlayActivity.path.
     */
    @Test
    public void localPicturesOpenTheGalleryOrSayWhereTheyAre() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        main.findViewById(R.id.more_layout).performClick();
        Phone.settle(200);
        main.findViewById(R.id.ll_more_local_picture).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone without a gallery
        // Sets the shared path that the toast reports, so the expected text can be built from it.
        PlayActivity.path = HMTool.getFilePath(2, "WE01A00000003_1_1.png", main);
        main.findViewById(R.id.ll_more_local_picture).performClick();
        assertEquals("截图成功，已保存到" + PlayActivity.path + "，可在相册中查看", Phone.toast());
    }
}
