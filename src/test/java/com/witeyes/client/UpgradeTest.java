/*
 * Drives the app's upgrade check and its operation log against the simulated World platform. The
 * upgrade tests reach the login screen and take the DownloadService the check starts. They then
 * act on the service's static dialog: putting the upgrade off, downloading to external storage,
 * installing through an ACTION_VIEW intent, and failing or retrying as the server's file name
 * changes. The operation-log tests sign in, open a device's video and poll World's operationLogs
 * for an entry of the expected user and type. Phone.endAll in the @After method ends what a test
 * leaves running before the next one starts.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import com.syrovan.client.LoginActivity;
import com.syrovan.client.PlayActivity;
import com.syrovan.home.MainActivity;
import com.syrovan.upgrade.DownloadService;
import com.syrovan.webservice.OperationLogModuleUpdate;
import com.syrovan.webservice.OperationLogModuleUpdate.OperationLogType;
import hmsdk.World;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: the app upgrade and the operation log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class UpgradeTest {
    /**
     * The dialog's tv_message must show exactly this text, both at login and from settings.
     */
    private static final String NOTES = "1. 新增客流统计图表\n2. 优化视频播放的流畅度\n3. 修复已知问题";

    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The login screen, after the launcher. */
    private static Activity loginScreen() throws Exception {
        // The extra settle gives the check begun at login time room to run before callers read
        // DownloadService's static fields.
        Activity login = Phone.loginScreen();
        Phone.settle(500);
        return login;
    }

    private static File apk(String name) {
        // APKs land under see1000/apk on external storage; the size-failure test also checks that
        // no .tmp file of the same name appears there.
        return new File(Environment.getExternalStorageDirectory(), "see1000/apk/" + name);
    }

    /** Waits (real time: the app's threads sleep) until the file is there. */
    private static void waitFor(File f, long ms) throws InterruptedException {
        // Polls every 100 ms, so 30000 ms means at most 300 sleeps; it returns quietly on timeout,
        // leaving the failure to the caller's assertTrue(f.exists()).
        for (long t = 0; t < ms && !f.exists(); t += 100) {
            Thread.sleep(100);
        }
    }

    private static void setVersion(String name) throws Exception {
        // Overwrites versionName in Robolectric's package info for this app, the version the
        // upgrade check weighs against the newest one.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = name;
    }

    @Test
    public void upgradeCheckAtLoginAndFromSettingsOffersTheNewVersion() throws Exception {
        Activity login = loginScreen();
        Phone.startedService();
        // The service keeps its activity and dialog in static fields; act must be the screen that
        // triggered the check, here the login screen.
        assertSame(login, DownloadService.act);
        assertTrue(DownloadService.dlg.isShowing());
        assertEquals(NOTES, ((TextView) DownloadService.dlg.findViewById(R.id.tv_message)).getText().toString());
        DownloadService.dlg.findViewById(R.id.new_version_upgrade_later).performClick();
        assertFalse(DownloadService.dlg.isShowing());

        Activity main = Phone.signIn("admin", "admin123");
        Activity settings = Phone.more(main, R.id.ll_more_setting);
        // A manual check from settings starts the service again, and act becomes the settings
        // screen.
        settings.findViewById(R.id.rl_setting_check_update).performClick();
        DownloadService service = (DownloadService) Phone.startedService();
        assertNotNull(service);
        assertSame(settings, DownloadService.act);
        assertTrue(DownloadService.dlg.isShowing());
        assertEquals(NOTES, ((TextView) DownloadService.dlg.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void downloadShowsItsProgressThenOffersToInstallTheApk() throws Exception {
        loginScreen();
        Phone.startedService();
        // new_version_upgrade starts the download on the app's own threads, so the test waits in
        // real time with waitFor.
        DownloadService.dlg.findViewById(R.id.new_version_upgrade).performClick();
        File apk = apk("witeyes-2.0.0.apk");
        waitFor(apk, 30000);
        assertTrue(apk.exists());
        // Opening the file as a zip and finding the manifest entry shows a whole archive arrived,
        // not an empty or cut-off file.
        assertTrue(new java.util.zip.ZipFile(apk).getEntry("META-INF/MANIFEST.MF") != null);

        // the progress, as the notification shows it while the looper catches up
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        String percent = "";
        // Runs at most 30 main-looper tasks, one at a time, and stops once notification 0 exists
        // with a non-empty down_percent text; apply inflates its RemoteViews so the text can be
        // read.
        for (int i = 0; i < 30 && percent.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Notification n = shadowOf(nm).getNotification(0);
            if (n != null) {
                percent = ((TextView) n.contentView.apply(app(), null).findViewById(R.id.down_percent)).getText().toString();
            }
        }
        // The text itself is the failure message, so a value such as "45" without "%" shows in the
        // report.
        assertTrue(percent, percent.matches("\\d+%"));
        Phone.settle(500);
        // After settling, the progress notification (id 0) is gone and id 1 carries the
        // download_end ticker.
        assertNull(shadowOf(nm).getNotification(0));
        assertEquals(app().getString(R.string.download_end), shadowOf(nm).getNotification(1).tickerText.toString());
        // The finished download opens the installer: a VIEW intent with the APK MIME type whose
        // data path is the downloaded file.
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void theNewestVersionIsOfferedOnlyWhenItIsNewer() throws Exception {
        World.get().newestApp.version = "v1.10.5"; // compared as text, or part by part, 1.9.9 and 1.11.0 go wrong
        // Worked case: 1.9.9 against v1.10.5 compares 9 < 10 in the second part, so the dialog
        // opens; 1.11.0 later compares 11 > 10, so the app_is_new toast appears instead.
        setVersion("1.9.9");
        Activity login = loginScreen();
        Phone.startedService();
        assertSame(login, DownloadService.act);
        assertTrue(DownloadService.dlg.isShowing());
        DownloadService.dlg.dismiss();

        setVersion("1.11.0");
        Activity main = Phone.signIn("admin", "admin123");
        Activity settings = Phone.more(main, R.id.ll_more_setting);
        settings.findViewById(R.id.rl_setting_check_update).performClick();
        assertNotNull(Phone.startedService());
        assertEquals(settings.getString(R.string.app_is_new), Phone.toast());
        assertFalse(DownloadService.dlg.isShowing());
    }

    @Test
    public void aServerFailureGivesDownloadFailAndTheDownloadResumesWhenTheServerIsBack() throws Exception {
        loginScreen();
        Phone.startedService();
        // The check has already offered the upgrade, so only the download that follows meets the
        // missing file.
        World.get().newestApp.file = "witeyes-2.0.0-gone.apk"; // the server loses the file
        DownloadService.dlg.findViewById(R.id.new_version_upgrade).performClick();
        Phone.await(() -> app().getString(R.string.download_fail).equals(Phone.toast()));
        assertEquals(app().getString(R.string.download_fail), Phone.toast());
        File apk = apk("witeyes-2.0.0.apk");
        assertFalse(apk.exists());

        World.get().newestApp.file = "witeyes-2.0.0.apk"; // back: the app's thread tries again every 10 seconds
        // await must outlast the retry interval for a later try to fetch the restored file.
        assertTrue(Phone.await(apk::exists));
        Phone.settle(500);
        assertEquals("application/vnd.android.package-archive", shadowOf(app()).getNextStartedActivity().getType());
    }

    /** The app's threads that retry a failed download. */
    private static boolean retrying() {
        // Scans every live thread's stack and answers true as soon as one frame belongs to
        // ContinueDownThread.
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().equals(DownloadService.ContinueDownThread.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theRetriesOfAFailedDownloadEndWithTheService() throws Exception {
        loginScreen();
        Phone.startedService();
        World.get().newestApp.file = "witeyes-2.0.0-gone.apk"; // the server loses the file, and keeps it lost
        DownloadService.dlg.findViewById(R.id.new_version_upgrade).performClick();
        Phone.await(() -> app().getString(R.string.download_fail).equals(Phone.toast()));
        // Proving a retry thread exists first gives meaning to the later check that none remains.
        assertTrue(Phone.await(UpgradeTest::retrying));
        Phone.endAll(); // Android ends the service
        assertTrue(Phone.await(() -> !retrying())); // its next try (every 10 seconds) is its last
    }

    @Test
    public void withoutAFileSizeTheServersErrorIsShownAndNothingIsDownloaded() throws Exception {
        loginScreen();
        // Unlike the test above, the file is gone before the service starts.
        World.get().newestApp.file = "witeyes-2.0.0-gone.apk"; // the size request fails
        DownloadService service = (DownloadService) Phone.startedService();
        DownloadService.dlg.findViewById(R.id.new_version_upgrade).performClick();
        Phone.settle(1000);
        assertEquals(app().getString(R.string.server_response_error), Phone.toast());
        // After the server error, the service stops itself, writes no .tmp file and posts no
        // notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(apk("witeyes-2.0.0.apk.tmp").exists());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    // ------------------------------------------------------------------ operation log

    /** True when the platform has the entry. */
    private static boolean logged(String user, int type) {
        World w = World.get();
        // Locked on World because the log's own thread adds entries to operationLogs while the
        // test reads them.
        synchronized (w) {
            for (World.OperationLog l : w.operationLogs) {
                if (l.user.equals(user) && l.type == type) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Activity logOff(Activity main) throws Exception {
        // Opens the more panel, taps logout, confirms with the left alert button, then follows to
        // the screen logout opens.
        main.findViewById(R.id.more_layout).performClick();
        Phone.settle(200);
        main.findViewById(R.id.btn_more_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(500);
        return Phone.follow(main);
    }

    @Test
    public void operationLogUploadsTheVideoOperationsOfTheSignedInAccount() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        Phone.tapDevice(main, "大门");
        Activity play = Phone.follow(main);
        assertEquals(PlayActivity.class, play.getClass());
        Phone.settle(2000);
        assertTrue(Phone.await(() -> logged("admin", OperationLogType.LOG_OPEN_VIDEO.type))); // the log's own thread
        assertTrue(World.get().webSessions.containsValue("admin"));
    }

    @Test
    public void operationLogStopsAtLogOutAndSignsInAgainAsTheNextAccount() throws Exception {
        Activity main = Phone.signIn("admin", "admin123");
        Activity login = logOff(main);
        assertEquals(LoginActivity.class, login.getClass());
        // queued while nobody is signed in: kept, not sent, for no log thread runs
        assertTrue(Phone.operationLog().isEmpty());
        // Queued while signed out, this capture entry must reach the platform under guest, the
        // next account, and not under admin.
        OperationLogModuleUpdate.addQue(OperationLogType.LOG_CAPTURE);

        ((TextView) login.findViewById(R.id.user)).setText("guest");
        ((TextView) login.findViewById(R.id.password)).setText("guest123");
        // The click goes to the inner ib_hm_ib_bg view of login_button.
        login.findViewById(R.id.login_button).findViewById(R.id.ib_hm_ib_bg).performClick();
        Phone.settle(3000);
        main = Phone.follow(login);
        assertEquals(MainActivity.class, main.getClass());
        Phone.tapDevice(main, "家里客厅");
        Phone.follow(main);
        Phone.settle(2000);
        assertTrue(Phone.await(() -> logged("guest", OperationLogType.LOG_CAPTURE.type)));
        assertTrue(Phone.await(() -> logged("guest", OperationLogType.LOG_OPEN_VIDEO.type)));
        assertFalse(logged("admin", OperationLogType.LOG_CAPTURE.type));
    }
}
