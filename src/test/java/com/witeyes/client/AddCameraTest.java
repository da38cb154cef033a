/*
 * Robolectric tests that drive the app as a user would: sign in, open the device tab's add
 * chooser, and bind a camera by serial number or by QR code, or delete one with a long press.
 * addVia walks from MainActivity through BindActivity to the chosen bind screen. bindBySn fills
 * that screen and reads its prompt. qrFrame and cameraSees draw a PNG and store its path in the
 * "capture" preferences for the scanner step. longPress finds a visible tree row and holds it. The
 * @After step ends what each test left running.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syrovan.bind.BindActivity;
import com.syrovan.bind.BindByBarActivity;
import com.syrovan.bind.BindBySnActivity;
import com.syrovan.home.MainActivity;
import com.zxing.activity.CaptureActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: add a camera by serial number or QR code, delete a camera, the tree refreshing after each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AddCameraTest {

    /**
     * Runs after every test, including a failing one, so that screens or work left over from one
     * test do not reach the next.
     */
    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    /**
     * Acts only on the most recently shown dialog, so call it after the step that opens that
     * dialog; with no dialog, or no view with that id, it throws NullPointerException.
     */
    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Device tab's add button, then the chooser's button: the bind screen it opens. */
    private static Activity addVia(MainActivity main, int chooserButton) throws Exception {
        // Taps add first, then checks that the chooser opened, and only then taps the requested
        // chooser button.
        main.findViewById(R.id.adddevice).performClick();
        Activity chooser = Phone.follow(main);
        assertEquals(BindActivity.class, chooser.getClass());
        chooser.findViewById(chooserButton).performClick();
        return Phone.follow(chooser);
    }

    /** Fills the serial number screen, taps add and waits for the platform's answer. */
    private static String bindBySn(Activity sn, String serial, String pwd, String name) {
        Phone.type(sn, R.id.et_sn, serial);
        Phone.type(sn, R.id.et_sn_pwd, pwd);
        Phone.type(sn, R.id.et_sn_name, name);
        Phone.tap(sn, R.id.ib_sn_add);
        Phone.settle(1000);
        TextView prompt = (TextView) sn.findViewById(R.id.tv_sn_prompt);
        // A hidden prompt counts as "" whatever text it holds, and the tests read "" as no
        // complaint.
        return prompt.getVisibility() == View.VISIBLE ? prompt.getText().toString() : "";
    }

    @Test
    public void addBySerialNumberAndTheTreeShowsIt() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        Activity sn = addVia(main, R.id.ib_bind_by_sn);
        assertEquals(BindBySnActivity.class, sn.getClass());

        // "" here means the serial, password and name passed every check and the bind went
        // through.
        assertEquals("", bindBySn(sn, "WE01C00000001", "Nw4Tz8Qa2B", "店门口新机"));
        Phone.render(sn, "AddCamera-sn");
        dialogButton(R.id.bt_alert_right); // 返回列表
        // isFinishing is true because the screen closed itself after the dialog choice.
        assertTrue(sn.isFinishing());

        // back on the device tab, the tree reloads with the new camera
        Phone.back(main);
        // A longer wait than the other steps, giving the tree time to reload.
        Phone.settle(1500);
        Phone.render(main, "AddCamera-tree");
        // The screen's texts are passed as the failure message, so a failing run shows what was
        // actually displayed.
        assertTrue(Phone.texts(main), Phone.texts(main).contains("店门口新机"));
    }

    @Test
    public void serialNumberScreenChecksItsFieldsAndThePlatformRefuses() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        Activity sn = addVia(main, R.id.ib_bind_by_sn);

        // each rule, in field order, with the screen's own message
        assertEquals(sn.getString(R.string.sn_cam_no_sn), bindBySn(sn, "", "Nw4Tz8Qa2B", "新机新机"));
        // This serial is one character shorter than the accepted WE01C00000001.
        assertEquals(sn.getString(R.string.sn_cam_invalid_sn), bindBySn(sn, "WE01C0000001", "Nw4Tz8Qa2B", "新机新机"));
        // A password of a single space is reported as missing, not as invalid.
        assertEquals(sn.getString(R.string.sn_cam_no_pwd), bindBySn(sn, "WE01C00000001", " ", "新机新机"));
        // This password is one character shorter than the accepted one.
        assertEquals(sn.getString(R.string.sn_cam_invalid_pwd), bindBySn(sn, "WE01C00000001", "Nw4Tz8Qa2", "新机新机"));
        assertEquals(sn.getString(R.string.sn_cam_no_device_name), bindBySn(sn, "WE01C00000001", "Nw4Tz8Qa2B", ""));
        // A two-letter name is rejected as invalid rather than missing.
        assertEquals(sn.getString(R.string.sn_cam_invalid_device_name), bindBySn(sn, "WE01C00000001", "Nw4Tz8Qa2B", "ab"));

        // the platform refuses a wrong password
        assertEquals(sn.getString(R.string.sn_bind_fail), bindBySn(sn, "WE01C00000001", "Nw4Tz8Qa2C", "新机新机"));

        // a good one then binds; "continue" clears the fields for the next
        assertEquals("", bindBySn(sn, " WE01C00000001 ", "Nw4Tz8Qa2B", "新机新机"));
        // The left dialog button is the one that keeps the screen open for another bind.
        dialogButton(R.id.bt_alert_left);
        assertFalse(sn.isFinishing());
        // et_sn is a composite view; the editable field is the et_hm_input inside it.
        assertEquals("", ((EditText) sn.findViewById(R.id.et_sn).findViewById(R.id.et_hm_input)).getText().toString());
    }

    private static File qrFrame(String name, String text) throws Exception {
        // Starts as a 300 by 300 white frame, the same size the encoder is asked for below.
        Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFFFFFFFF);
        // A null text leaves the frame blank, which stands for a view with no code in it.
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Copies the code pixel by pixel: black where the matrix is set, white
                    // elsewhere.
                    frame.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        }
        // The file sits in the app's cache directory under the given name, so a second call with
        // the same name overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closes the stream even when compress throws.
            out.close();
        }
        return file;
    }

    private static void cameraSees(File frame) {
        // commit stores the path synchronously, so it is in place before the next step runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("capture", 0).edit()
                .putString("frame_file", frame.getPath()).commit();
    }

    @Test
    public void addByQrCode() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        // A blank frame is stored before the scanner opens, so its first reads find no code.
        cameraSees(qrFrame("wall", null));
        Activity scanner = addVia(main, R.id.ib_bind_by_barcode);
        assertEquals(CaptureActivity.class, scanner.getClass());
        Phone.settle(1000);
        // a frame without a QR code: the scanner waits and says so
        assertTrue(Phone.texts(scanner), Phone.texts(scanner).contains("未发现二维码"));
        // The scanner stays open while it finds no code.
        assertFalse(scanner.isFinishing());

        // The label carries the serial and the password separated by a comma; only the serial is
        // checked on the next screen.
        cameraSees(qrFrame("label", "WE01C00000001,Nw4Tz8Qa2B"));
        Phone.settle(1100);
        Phone.render(scanner, "AddCamera-scanner");
        Activity bar = Phone.follow(scanner);
        assertEquals(BindByBarActivity.class, bar.getClass());
        // The serial read from the code is shown as text on the bind screen rather than typed in.
        assertEquals("WE01C00000001", ((TextView) bar.findViewById(R.id.tv_bind_bar_sn_no)).getText().toString());
        Phone.type(bar, R.id.et_bind_bar_name, "仓库新机");
        Phone.tap(bar, R.id.ib_bind_bar_add);
        Phone.settle(1000);
        // Success is shown in the title of the latest dialog.
        assertEquals(bar.getString(R.string.sn_bind_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_title)).getText().toString());
        // "continue" scans again
        dialogButton(R.id.bt_alert_left);
        // Choosing continue closes the bind screen and starts CaptureActivity again, as the next
        // started activity shows.
        assertTrue(bar.isFinishing());
        Intent again = shadowOf(bar).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), again.getComponent().getClassName());
    }

    /** Touches the row of the device tab that shows `name` and holds it, as a finger does. */
    private static void longPress(MainActivity main, String name) {
        // Only rows currently laid out are searched, so the named camera must be on screen without
        // scrolling.
        ExpandableListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.list)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.device);
            if (label != null && name.equals(label.getText().toString())) {
                float x = row.getWidth() / 2f;
                // row.getTop is measured inside the list, so x and y are the row's centre in the
                // list's own coordinates.
                float y = row.getTop() + row.getHeight() / 2f;
                Phone.touch(list, MotionEvent.ACTION_DOWN, x, y);
                // Holds for the system long-press timeout plus 200 ms, so the press counts as
                // long.
                Phone.settle(ViewConfiguration.getLongPressTimeout() + 200);
                Phone.touch(list, MotionEvent.ACTION_UP, x, y);
                // A zero wait still runs the work the release queued.
                Phone.settle(0);
                return;
            }
        }
        // The failure lists the screen's texts so that a missing or misspelled row can be seen.
        throw new AssertionError("no row " + name + " in " + Phone.texts(main));
    }

    @Test
    public void deleteACameraWhenTheAccountMay() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        longPress(main, "大门");
        // The long press only opens a confirmation dialog and starts no other screen.
        assertNull("a long press only asks", shadowOf(main).getNextStartedActivity());
        // Confirms the deletion with the dialog's left button.
        dialogButton(R.id.bt_alert_left);
        Phone.settle(1500);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The row is gone after the reload that follows the success toast.
        assertFalse(Phone.texts(main).contains("大门"));
        Phone.render(main, "AddCamera-deleted");
    }

    @Test
    public void deleteRefusedWithoutTheRight() throws Exception {
        // Signs in with the guest account instead of admin.
        MainActivity main = Phone.signIn("guest", "guest123");
        longPress(main, "家里客厅");
        dialogButton(R.id.bt_alert_left);
        Phone.settle(1000);
        // The refusal arrives as a toast, and the row stays in the tree.
        assertEquals("对不起，你没有删除权限", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.texts(main).contains("家里客厅"));
    }
}
