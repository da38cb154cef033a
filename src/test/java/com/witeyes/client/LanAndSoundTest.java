/*
 * Drives the app under Robolectric through adding a camera by sound and through the local-network
 * device list, checking screens, toasts and rows. The network the phone is on is set by writing
 * the shadow ConnectivityManager and WifiManager, so a test calls onWifi or onMobileData before
 * the step that should see it. The sound path runs from the device tab to the chooser, then the
 * Wi-Fi screen, then the sound screen, each reached through Phone.follow from the screen before
 * it. pairWith fires the SoundPool load callback by hand because the start button waits for it.
 * Camera availability is changed on the shared World object under its lock.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrovan.bind.BindActivity;
import com.syrovan.bind.BindByAudioActivity;
import com.syrovan.bind.WifiConfActivity;
import com.syrovan.home.LanListActivity;
import com.syrovan.home.MainActivity;
import hmsdk.World;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: add a camera by sound; the devices on the local network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LanAndSoundTest {

    /**
     * Runs after every test, failed or not, so nothing a test started carries into the next one.
     */
    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    /** The phone joins a Wi-Fi network: its SSID, the DHCP lease 192.168.(subnet).50/24, Wi-Fi the active network. */
    private static void onWifi(String ssid, int subnet) {
        Context app = RuntimeEnvironment.getApplication();
        // The same connected Wi-Fi info is registered both as the Wi-Fi network and as the active
        // network, so code asking either question sees Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is what the Wi-Fi screen shows, and a saved password is kept per SSID, as the
        // checks at the end of the second test show.
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 192 | 168 << 8 | subnet << 16 | 50 << 24;
        dhcp.gateway = 192 | 168 << 8 | subnet << 16 | 1 << 24;
        dhcp.netmask = 255 | 255 << 8 | 255 << 16;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** The phone leaves the Wi-Fi: mobile data is the active network. */
    private static void onMobileData() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is replaced; the SSID, the Wi-Fi entry and the DHCP lease from
        // an earlier onWifi stay set.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Device tab's add button, then the chooser's sound button. */
    private static Activity soundButton(MainActivity main) throws Exception {
        main.findViewById(R.id.adddevice).performClick();
        // Phone.follow yields the screen the given one started, or null when it started none, as
        // happens on mobile data, where the sound button only shows a toast.
        Activity chooser = Phone.follow(main);
        assertEquals(BindActivity.class, chooser.getClass());
        chooser.findViewById(R.id.ib_bind_audio).performClick();
        return Phone.follow(chooser);
    }

    /** On the Wi-Fi screen: the password typed, next; the sound screen with its prompt sound loaded. */
    private static BindByAudioActivity pairWith(Activity wifiConf, String password) throws Exception {
        // Fails here, naming the class, when the sound button led somewhere else, instead of
        // failing later on a missing view.
        assertEquals(WifiConfActivity.class, wifiConf.getClass());
        ((EditText) wifiConf.findViewById(R.id.edt_wifi_pass)).setText(password);
        wifiConf.findViewById(R.id.bind_audio_next).performClick();
        BindByAudioActivity audio = Phone.follow(wifiConf);
        Button start = (Button) audio.findViewById(R.id.bind_audio_restart);
        assertFalse(start.isEnabled());
        // Reads the private field by its name, so renaming soundPool in the activity breaks this
        // helper.
        SoundPool pool = ReflectionHelpers.getField(audio, "soundPool");
        // The start button stays disabled until the prompt sound reports loaded, and the shadow
        // pool reports that only when told; settle(0) then lets the posted enable run before it is
        // checked.
        shadowOf(pool).notifyResourceLoaded(R.raw.send_audio, true);
        Phone.settle(0);
        assertTrue(start.isEnabled());
        // Tapping start here means callers get a sound screen that is already sending, or has
        // already refused to send.
        start.performClick();
        return audio;
    }

    private static boolean shown(Activity a, int id) {
        // Throws NullPointerException when the layout has no such view, so the test fails instead
        // of reporting the view as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void soundPairingAddsTheCameraThatHeardTheWifi() throws Exception {
        // Subnet 0 puts the phone at 192.168.0.50.
        onWifi("Home-5G", 0);
        MainActivity main = Phone.signIn("admin", "admin123");
        Activity wifiConf = soundButton(main);
        assertEquals("Home-5G", ((TextView) wifiConf.findViewById(R.id.currentwifi)).getText().toString());
        Phone.render(wifiConf, "LanAndSound-wifi");

        BindByAudioActivity audio = pairWith(wifiConf, "home2024");
        // Three seconds pass so pairing can finish before the success view is checked.
        Phone.settle(3000);
        Phone.render(audio, "LanAndSound-paired");
        assertTrue(shown(audio, R.id.ll_bind_success));
        Button ok = (Button) audio.findViewById(R.id.bind_audio_restart);
        // One button starts, retries and closes, so its label is what tells these states apart.
        assertEquals("确定", ok.getText().toString());

        // "OK": back to the device list, which shows the camera
        ok.performClick();
        assertTrue(audio.isFinishing());
        Intent toList = shadowOf(audio).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toList.getComponent().getClassName());
        // Brings the main screen back with the intent the sound screen started it with.
        Phone.back(main, toList);
        Phone.settle(1500);
        // The first argument prints every text on the screen when the camera name is missing.
        assertTrue(Phone.texts(main), Phone.texts(main).contains("智能摄像机"));
    }

    @Test
    public void soundPairingNeedsWifiAndAWrongPasswordEndsInTheFailureView() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        // on mobile data the sound button only says so
        assertNull(soundButton(main));
        assertEquals("请先连接WiFi", ShadowToast.getTextOfLatestToast());

        onWifi("Home-5G", 0);
        Activity wifiConf = soundButton(main);
        // Next with the password field still empty is refused with a toast, and the Wi-Fi screen
        // stays usable for pairWith.
        wifiConf.findViewById(R.id.bind_audio_next).performClick();
        assertEquals("请输入WiFi密码", ShadowToast.getTextOfLatestToast());
        // the phone drops back to mobile data on the sound screen: start says so and can be tapped again
        onMobileData();
        BindByAudioActivity audio = pairWith(wifiConf, "home2025");
        assertEquals("未连接WiFi", ShadowToast.getTextOfLatestToast());
        Button start = (Button) audio.findViewById(R.id.bind_audio_restart);
        assertTrue(start.isEnabled());
        onWifi("Home-5G", 0);
        start.performClick();
        // After 30 seconds the sound is still being sent while the button already offers another
        // try; after 31 more, 61 in all, only the failure views are shown.
        Phone.settle(30000);
        assertEquals("再试一次", ((Button) audio.findViewById(R.id.bind_audio_restart)).getText().toString());
        assertTrue(shown(audio, R.id.ll_send_audio));
        Phone.settle(31000);
        Phone.render(audio, "LanAndSound-failed");
        assertTrue(shown(audio, R.id.ll_bind_fail) && shown(audio, R.id.bind_by_zixing));
        assertFalse(shown(audio, R.id.ll_send_audio) || shown(audio, R.id.ll_bind_success));

        // the password is remembered for that network only
        assertEquals("home2025", ((EditText) soundButton(main).findViewById(R.id.edt_wifi_pass)).getText().toString());
        onWifi("WitEyes-Office", 8);
        assertEquals("", ((EditText) soundButton(main).findViewById(R.id.edt_wifi_pass)).getText().toString());
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Only laid-out children are read, so rows scrolled out of sight are not listed; a child
        // without a device name adds nothing, and an empty list gives "".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.device);
            if (name != null) {
                out.append(name.getText()).append('|');
            }
        }
        return out.toString();
    }

    @Test
    public void lanListFiltersAndRefreshes() throws Exception {
        // Subnet 1 puts the phone at 192.168.1.50.
        onWifi("WitEyes-Shop", 1);
        Activity login = Phone.loginScreen();
        login.findViewById(R.id.btn_lan).performClick();
        LanListActivity lan = Phone.follow(login);
        // The rows come from a search, so time passes before they are read.
        Phone.settle(1500);
        PullToRefreshListView ptr = (PullToRefreshListView) lan.findViewById(R.id.lv_list);
        ListView list = ptr.getRefreshableView();
        Phone.render(lan, "LanAndSound-lan");
        // one row per channel, digits and letters before Chinese, Chinese by pinyin
        assertEquals("客厅摄像机|前台DVS-1路|前台DVS-2路|前台DVS-3路|前台DVS-4路|收银台|", rows(list));

        // the cashier camera is unplugged; pulling the list searches again
        World w = World.get();
        // The World object is locked while the flag changes, as everywhere these tests touch
        // camera state.
        synchronized (w) {
            w.camera("WE01A00000001").online = false;
        }
        // x stays in the middle while y runs from 50 to 650, a 600-pixel pull.
        Phone.swipe(ptr, ptr.getWidth() / 2f, 50, ptr.getWidth() / 2f, 650, 700, 20); // a finger pulls the list down
        Phone.settle(1500);
        assertEquals("客厅摄像机|前台DVS-1路|前台DVS-2路|前台DVS-3路|前台DVS-4路|", rows(list));

        ((EditText) lan.findViewById(R.id.et_key)).setText("DVS-3");
        // Lets the filter that follows the text change update the list.
        Phone.settle(0);
        assertEquals("前台DVS-3路|", rows(list));

        // with every camera unplugged no device answers a pull; its indicator still ends
        ((EditText) lan.findViewById(R.id.et_key)).setText("");
        synchronized (w) {
            for (World.Camera c : w.cameras) {
                c.online = false;
            }
        }
        Phone.swipe(ptr, ptr.getWidth() / 2f, 50, ptr.getWidth() / 2f, 650, 700, 20);
        // Checked straight after the pull, before any time passes, so it must still be refreshing;
        // 21 seconds later it has ended with no rows.
        assertTrue(ptr.isRefreshing());
        Phone.settle(21000);
        assertFalse(ptr.isRefreshing());
        assertEquals("", rows(list));
    }
}
