/*
 * Drives sign-in under Robolectric from the launch screen onward: registration by mobile or mail,
 * password recovery, login with its progress steps and failures, remembered accounts, auto-login,
 * the platform-address dialog, the device tree, logout and exit. loginScreen starts the app
 * through Phone and sets the engine's business type, which decides whether registration and
 * recovery ask for a mobile number or a mail address. Accounts come from World, and captchas and
 * mails come from Platform; tests that add accounts or groups change World before they sign in.
 * Two @After hooks end whatever a test left running and set the business type back to 1.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syrovan.account.RegisterActivity;
import com.syrovan.account.ResetMobileActivity;
import com.syrovan.account.RetrieveMailActivity;
import com.syrovan.account.RetrieveMobileActivity;
import com.syrovan.client.LoginActivity;
import com.syrovan.custom.HMInput;
import com.syrovan.engine.HMEngine;
import com.syrovan.home.MainActivity;
import hmsdk.Platform;
import hmsdk.World;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    /**
     * Runs after every test, so timers, threads and screens the test started do not run into the
     * next test.
     */
    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        Phone.endAll();
    }

    @After
    public void businessAsConfigured() {
        // loginScreen writes the business type into the engine's shared data, so it is set back to
        // 1 for the next test.
        HMEngine.getEngine().getData().mAppBusiness = 1;
    }

    /** From the start to the login screen, with the app's business type as given. */
    private static Activity loginScreen(int business) throws Exception {
        // Starts the app and lets the launch screen run for 1500 ms. It then sets the business
        // type and returns the activity the launch screen started.
        Activity launch = Phone.launch();
        Phone.settle(1500);
        HMEngine.getEngine().getData().mAppBusiness = business;
        return Phone.follow(launch);
    }

    private static void tap(Activity a, int id, long settle) {
        Phone.tap(a, id);
        Phone.settle(settle);
    }

    // ------------------------------------------------------------------ register

    private static Activity registerScreen(int business) throws Exception {
        // Opens registration through the login screen's register link and returns the activity
        // that link started.
        Activity login = loginScreen(business);
        login.findViewById(R.id.text_register).performClick();
        return Phone.follow(login);
    }

    /**
     * Fills the first registration step and taps Next; 200 ms lets that step's checks finish,
     * including the check that finds a name already taken.
     */
    private static void next(Activity reg, String user, String pwd, String confirm) {
        Phone.type(reg, R.id.et_register_user, user);
        Phone.type(reg, R.id.et_register_pwd, pwd);
        Phone.type(reg, R.id.et_register_confirm_pwd, confirm);
        tap(reg, R.id.ib_register_next, 200);
    }

    /**
     * Registers with a mobile number and captcha. After the first step, the password and mobile
     * sections show. A code request starts a countdown that disables another request, and the
     * captcha from the last request completes registration. The new account then signs in and has
     * no devices.
     */
    @Test
    public void registerByMobileThenSignIn() throws Exception {
        Activity reg = registerScreen(1);
        assertEquals(RegisterActivity.class, reg.getClass());
        next(reg, "newshop", "shop2026", "shop2026");
        assertTrue(reg.findViewById(R.id.rl_register_body_pwd).isShown());
        assertTrue(reg.findViewById(R.id.rl_register_mobile).isShown());
        Phone.type(reg, R.id.et_register_mobile, "13700137000");
        reg.findViewById(R.id.btn_reg_get_code).performClick();
        Phone.settle(200);
        assertEquals(reg.getString(R.string.register_get_code_success), Phone.toast());
        assertTrue(reg.findViewById(R.id.rl_register_mobile_get_code).isShown());
        // the button waits out a minute's countdown after each request (a Timer's thread counts;
        // its last second is all that is left here)
        Button getCode = (Button) reg.findViewById(R.id.btn_reg_get_code);
        for (int request = 1; request <= 2; request++) {
            assertFalse(getCode.isEnabled());
            // Waits until the countdown shows a value that is not a multiple of 60, that is, until
            // the timer thread has ticked at least once after the request (for example 59).
            assertTrue(Phone.await(() -> Integer.parseInt(Phone.text(reg, R.id.tv_register_mobile_res_time)) % 60 > 0));
            // Jumps the countdown to its last second so the test need not wait a minute; the next
            // tick brings it to 0 and enables the button.
            ReflectionHelpers.setField(reg, "mTime", 1);
            assertTrue(Phone.await(getCode::isEnabled));
            assertEquals("0", Phone.text(reg, R.id.tv_register_mobile_res_time));
            // Only the first pass requests a code again, so the second pass checks that the second
            // request restarted the countdown.
            if (request == 1) {
                getCode.performClick();
                Phone.settle(200);
                assertEquals(reg.getString(R.string.register_get_code_success), Phone.toast());
            }
        }
        // Platform.lastCaptcha holds the code from the most recent request.
        Phone.type(reg, R.id.et_register_mobile_code, Platform.lastCaptcha);
        tap(reg, R.id.ib_register, 200);
        assertEquals(reg.getString(R.string.register_user_success), Phone.toast());
        assertTrue(reg.isFinishing());

        Activity main = Phone.signIn("newshop", "shop2026");
        assertEquals(MainActivity.class, main.getClass());
        // A new account has no devices, so a camera of the admin account must not appear.
        assertFalse(Phone.texts(main).contains("大门"));
    }

    /**
     * Each row holds a user, a password, the confirmation and the name of the string resource
     * expected in the prompt; every row keeps the form on its first step. After that, a short
     * mobile number is refused, and a wrong captcha leaves registration open.
     */
    @Test
    public void registerChecksFieldsTakenNameAndCaptcha() throws Exception {
        Activity reg = registerScreen(1);
        String[][] cases = {
            {"", "abc", "abc", "register_no_user"},
            {"ab", "abc", "abc", "register_invalid_user"},
            {"newshop", "", "abc", "register_no_pwd"},
            {"newshop", "a", "a", "register_invalid_pwd"},
            {"newshop", "abc", "abd", "register_different_pwd"},
            {"admin", "abc", "abc", "register_user_exist"},
        };
        for (String[] c : cases) {
            next(reg, c[0], c[1], c[2]);
            // Resource names that contain "pwd" show in the password prompt; all others show in
            // the user prompt.
            int prompt = c[3].contains("pwd") ? R.id.tv_register_pwd_prompt : R.id.tv_register_user_prompt;
            // Looks the resource up by name, so the table can hold names, which also serve as the
            // assertion message.
            int res = reg.getResources().getIdentifier(c[3], "string", reg.getPackageName());
            assertEquals(c[3], reg.getString(res), Phone.text(reg, prompt));
            assertFalse(reg.findViewById(R.id.rl_register_body_pwd).isShown());
        }
        next(reg, "newshop", "abc", "abc");
        Phone.type(reg, R.id.et_register_mobile, "12345");
        reg.findViewById(R.id.btn_reg_get_code).performClick();
        assertEquals(reg.getString(R.string.register_mobile_no_invalid), Phone.text(reg, R.id.tv_register_mobile_prompt));
        Phone.type(reg, R.id.et_register_mobile, "13700137000");
        reg.findViewById(R.id.btn_reg_get_code).performClick();
        Phone.settle(200);
        // Types a code that differs from the real one: "111111" if the captcha happens to be
        // "000000", otherwise "000000".
        Phone.type(reg, R.id.et_register_mobile_code, "000000".equals(Platform.lastCaptcha) ? "111111" : "000000");
        tap(reg, R.id.ib_register, 200);
        assertEquals(reg.getString(R.string.register_user_fail), Phone.toast());
        assertFalse(reg.isFinishing());
    }

    /**
     * With business type 2, the second step asks for a mail address instead of a mobile number. An
     * address with nothing after the @ is refused in the prompt; a full address registers, and the
     * account signs in.
     */
    @Test
    public void registerByMailWhenTheBusinessIsNotMobile() throws Exception {
        Activity reg = registerScreen(2);
        next(reg, "mailshop", "mail2026", "mail2026");
        assertTrue(reg.findViewById(R.id.rl_register_mail).isShown());
        assertFalse(reg.findViewById(R.id.rl_register_mobile).isShown());
        Phone.type(reg, R.id.et_register_mail, "mailshop@");
        tap(reg, R.id.ib_register, 200);
        assertEquals(reg.getString(R.string.register_invalid_mail), Phone.text(reg, R.id.tv_register_mail_prompt));
        Phone.type(reg, R.id.et_register_mail, "mailshop@example.com");
        tap(reg, R.id.ib_register, 200);
        assertEquals(reg.getString(R.string.register_user_success), Phone.toast());
        assertTrue(reg.isFinishing());
        assertEquals(MainActivity.class, Phone.signIn("mailshop", "mail2026").getClass());
    }

    // ------------------------------------------------------------------ recover a password

    @Test
    public void recoverPasswordByMobile() throws Exception {
        // Recovery by mobile: a number that does not match the account gets no code. The matching
        // number leads to the waiting screen and its countdown, and the captcha plus a new
        // password reset the account, so only the new password works.
        Activity login = loginScreen(1);
        login.findViewById(R.id.text_retireve).performClick();
        Activity ret = Phone.follow(login);
        Phone.type(ret, R.id.et_ret_input_user, "admin");
        Phone.type(ret, R.id.et_ret_input_info, "13900139000");
        tap(ret, R.id.ib_ret_complete, 200);
        assertEquals(ret.getString(R.string.register_get_code_fail), Phone.toast());
        Phone.type(ret, R.id.et_ret_input_info, "13800138000");
        tap(ret, R.id.ib_ret_complete, 200);
        Activity wait = Phone.follow(ret);
        assertEquals(RetrieveMobileActivity.class, wait.getClass());
        assertEquals("13800138000", Phone.text(wait, R.id.tv_ret_mobile_no));
        // The countdown drops below 60 once its timer thread has ticked.
        assertTrue(Phone.await(() -> Integer.parseInt(Phone.text(wait, R.id.tv_ret_mobile_text)) < 60)); // a Timer's thread counts

        tap(wait, R.id.ib_ret_next, 0);
        Activity reset = Phone.follow(wait);
        assertEquals(ResetMobileActivity.class, reset.getClass());
        Phone.type(reset, R.id.et_reset_mobile_code, Platform.lastCaptcha);
        Phone.type(reset, R.id.et_reset_mobile_pwd, "fresh789");
        Phone.type(reset, R.id.et_reset_mobile_confirm_pwd, "fresh789");
        tap(reset, R.id.ib_ret_back_login, 200);
        assertEquals(reset.getString(R.string.reset_pwd_success), Phone.toast());
        Activity again = Phone.follow(reset);
        // logIn returns null when sign-in fails, and the failure text names the wrong password.
        assertNull(Phone.logIn(again, "admin", "admin123"));
        assertEquals(again.getString(R.string.loginfail_3), Phone.text(again, R.id.tv_login_fail));
        assertEquals(MainActivity.class, Phone.logIn(again, "admin", "fresh789").getClass());
    }

    @Test
    public void recoverPasswordByMail() throws Exception {
        // businesses other than 1 and 2 ask for a mail address (business 2 sends a mail address the same way)
        Activity login = loginScreen(3);
        login.findViewById(R.id.text_retireve).performClick();
        Activity ret = Phone.follow(login);
        assertEquals(ret.getString(R.string.retrieve_input_info_prompt_mail), Phone.text(ret, R.id.tv_ret_info_prompt));
        Phone.type(ret, R.id.et_ret_input_user, "admin");
        Phone.type(ret, R.id.et_ret_input_info, "admin@witeyes.com");
        tap(ret, R.id.ib_ret_complete, 200);
        assertEquals(ret.getString(R.string.retrieve_pwd_success), Phone.toast());
        Activity sent = Phone.follow(ret);
        assertEquals(RetrieveMailActivity.class, sent.getClass());
        assertEquals("admin@witeyes.com", Phone.text(sent, R.id.tv_ret_mail_add));
        // Takes the new password from the last mail Platform sent: the first run of non-space
        // characters after the label.
        Matcher m = Pattern.compile("新密码：(\\S+)").matcher(Platform.lastMail);
        assertTrue(m.find());
        tap(sent, R.id.ib_ret_back_login, 0);
        Activity again = Phone.follow(sent);
        // The mailed password signs in.
        assertEquals(MainActivity.class, Phone.logIn(again, "admin", m.group(1)).getClass());
    }

    @Test
    public void recoverPasswordByMobileWhereTheBusinessTakesMobileOrMail() throws Exception {
        // business 2 asks for a mobile number or a mail address: a mobile number gets a code
        Activity login = loginScreen(2);
        login.findViewById(R.id.text_retireve).performClick();
        Activity ret = Phone.follow(login);
        assertEquals(ret.getString(R.string.retrieve_input_info_prompt_mobile_mail), Phone.text(ret, R.id.tv_ret_info_prompt));
        Phone.type(ret, R.id.et_ret_input_user, "admin");
        // A mobile number entered here gets a code and leads to the mobile waiting screen.
        Phone.type(ret, R.id.et_ret_input_info, "13800138000");
        tap(ret, R.id.ib_ret_complete, 200);
        assertEquals(ret.getString(R.string.register_get_code_success), Phone.toast());
        Activity wait = Phone.follow(ret);
        assertEquals(RetrieveMobileActivity.class, wait.getClass());
        assertEquals("13800138000", Phone.text(wait, R.id.tv_ret_mobile_no));

    }

    // ------------------------------------------------------------------ log in

    @Test
    public void logInRunsTheChainToTheAccountsOwnTree() throws Exception {
        // Logs in as admin and records every text the loading dialog's status line takes, which
        // must be the seven progress steps in order. The main screen then shows admin's tree and
        // the patrol entry, and the guest account sees only its own tree.
        Activity login = loginScreen(1);
        Phone.type(login, R.id.user, "admin");
        Phone.type(login, R.id.password, "admin123");
        // The click goes to the inner background view of the login button.
        login.findViewById(R.id.login_button).findViewById(R.id.ib_hm_ib_bg).performClick();
        final List<String> steps = new ArrayList<String>();
        TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_text);
        // The watcher is added right after the click and before settle runs the chain, so every
        // later status text is recorded.
        status.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(android.text.Editable s) {
                steps.add(s.toString());
            }
        });
        Phone.settle(3000);
        List<String> expected = new ArrayList<String>();
        for (int id : new int[] {R.string.progress_login_server, R.string.progress_get_device_list,
                R.string.progress_get_user_info, R.string.progress_get_transfer_info, R.string.progress_get_tree,
                R.string.progress_sort_tree, R.string.progress_login_server_success}) {
            expected.add(login.getString(id));
        }
        assertEquals(expected, steps);
        Activity main = Phone.follow(login);
        assertEquals(MainActivity.class, main.getClass());
        // Phone.texts lists the visible texts in order, each group followed by its count text.
        assertTrue(Phone.texts(main).contains("[二楼办公室] [[1/1]] [一楼门店] [[1/2]] [前台DVS] [[4/4]] [大门] [停车场]"));
        assertTrue(main.findViewById(R.id.rl_patrol).isShown());

        Activity guest = Phone.signIn("guest", "guest123");
        assertTrue(Phone.texts(guest).contains("[家里客厅]"));
        assertFalse(Phone.texts(guest).contains("大门"));
    }

    /**
     * Each case fails sign-in and shows its own message. The last case fails inside the chain with
     * no text of its own and shows the generic message loginfail_99.
     */
    @Test
    public void logInFailuresShowTheirMessage() throws Exception {
        LoginActivity login = (LoginActivity) loginScreen(1);
        Object[][] cases = {
            {"", "admin123", R.string.login_no_user},
            {"admin", "", R.string.login_no_pwd},
            {"nobody", "admin123", R.string.loginfail_2},
            {"admin", "wrong", R.string.loginfail_3},
        };
        for (Object[] c : cases) {
            assertNull(Phone.logIn(login, (String) c[0], (String) c[1]));
            assertEquals(login.getString((Integer) c[2]), Phone.text(login, R.id.tv_login_fail));
            assertTrue(login.findViewById(R.id.tv_login_fail).isShown());
        }
        // a failure that carries no text: the platform drops the session between connect and device list
        Phone.type(login, R.id.user, "admin");
        Phone.type(login, R.id.password, "admin123");
        login.findViewById(R.id.login_button).findViewById(R.id.ib_hm_ib_bg).performClick();
        // Runs the pooled work the click queued, then closes every platform connection, so the
        // next step of the chain fails.
        Phone.drainPool();
        Platform.closeAll();
        Phone.settle(500);
        assertEquals(login.getString(R.string.loginfail_99), Phone.text(login, R.id.tv_login_fail));
    }

    // ------------------------------------------------------------------ remembered accounts, auto-login

    private static void account(String user) {
        // Adds an account to World whose password is its name plus "pw", so the test can sign in
        // with it.
        World.Account a = new World.Account();
        a.user = user;
        a.password = user + "pw";
        World.get().accounts.add(a);
    }

    /** The rows of the popup as shown: the user's name, then its delete button. */
    private static List<String> popupUsers(ListView list) {
        // Settles first so the list has laid out its rows; only rows that are laid out are read.
        Phone.settle(100);
        List<String> users = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            users.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return users;
    }

    /**
     * After four sign-ins, the login screen offers the newest three accounts, newest first, and
     * fills in the last one. Picking an account fills its name and password and closes the popup.
     * Deleting an account removes it and blanks its preference slot. Logging in without
     * remember-password keeps the name but drops the password.
     */
    @Test
    public void rememberedAccountsKeepTheLastThree() throws Exception {
        account("carol");
        account("dave");
        Phone.signIn("admin", "admin123");
        Phone.signIn("guest", "guest123");
        Phone.signIn("carol", "carolpw");
        Phone.signIn("dave", "davepw");
        Activity login = loginScreen(1);
        assertEquals("dave", Phone.text(login, R.id.user));
        assertEquals("davepw", Phone.text(login, R.id.password));
        login.findViewById(R.id.show_popup).performClick();
        Phone.settle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_list);
        assertEquals(Arrays.asList("dave", "carol", "guest"), popupUsers(list));

        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
        // Tapping the name view of the third row chose the guest account.
        assertEquals("guest", Phone.text(login, R.id.user));
        assertEquals("guest123", Phone.text(login, R.id.password));
        assertFalse(popup.isShowing());
        login.findViewById(R.id.show_popup).performClick();
        popupUsers(list);
        ((ViewGroup) list.getChildAt(1)).getChildAt(1).performClick();
        // The delete button of the second row removed that account from the list.
        assertEquals(Arrays.asList("dave", "guest"), popupUsers(list));
        // The user3 entry of the user_info preferences now holds an empty string.
        assertEquals("", login.getSharedPreferences("user_info", 0).getString("user3", null));

        // without "remember password" the account is kept and its password is not
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(false);
        // Remember-password is unticked for this login.
        assertEquals(MainActivity.class, Phone.logIn(login, "guest", "guest123").getClass());
        Activity next = loginScreen(1);
        assertEquals("guest", Phone.text(next, R.id.user));
        assertEquals("", Phone.text(next, R.id.password));
    }

    @Test
    public void autoLoginAtTheNextStart() throws Exception {
        World.get().newestApp = null; // the app is up to date: the upgrade check answers 23
        Activity login = loginScreen(1);
        ((CheckBox) login.findViewById(R.id.cb_autologin)).setChecked(true);
        // Ticks auto-login and signs in as guest. Opening the login screen again then reaches the
        // main screen by itself within 3000 ms.
        assertEquals(MainActivity.class, Phone.logIn(login, "guest", "guest123").getClass());

        Activity again = Phone.loginScreen();
        Phone.settle(3000);
        Activity main = Phone.follow(again);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(Phone.texts(main).contains("[家里客厅]"));
        // follow took the one main screen that was started, and nothing else is started after it.
        assertNull(shadowOf(again).getNextStartedActivity()); // logged in once
    }

    // ------------------------------------------------------------------ platform address

    @Test
    public void platformAddressIsCheckedStoredAndUsed() throws Exception {
        // A blank address and a non-numeric port are refused, and the dialog stays open. An
        // accepted address is stored as its host part in user_info, and login against it fails
        // with loginfail_9 until the original address is put back.
        Activity login = loginScreen(3);
        login.findViewById(R.id.btn_platform_address).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText addr = (EditText) d.findViewById(R.id.platform_address);
        String platform = addr.getText().toString();
        addr.setText(" ");
        d.findViewById(R.id.platform_yes).performClick();
        assertEquals("平台地址不能为空", Phone.toast());
        assertTrue(d.isShowing());
        addr.setText("127.0.0.1:80a");
        d.findViewById(R.id.platform_yes).performClick();
        assertEquals("平台端口无效", Phone.toast());
        assertTrue(d.isShowing());
        addr.setText("127.0.0.1:50000"); // a port above a short's range, where nothing answers
        d.findViewById(R.id.platform_yes).performClick();
        assertEquals("平台地址设置成功", Phone.toast());
        assertFalse(d.isShowing());
        // Only the host is stored under ServerAddress, yet the reopened dialog shows both host and
        // port.
        assertEquals("127.0.0.1", login.getSharedPreferences("user_info", 0).getString("ServerAddress", null));
        assertNull(Phone.logIn(login, "admin", "admin123"));
        assertEquals(login.getString(R.string.loginfail_9), Phone.text(login, R.id.tv_login_fail));

        login.findViewById(R.id.btn_platform_address).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1:50000", ((EditText) d.findViewById(R.id.platform_address)).getText().toString());
        ((EditText) d.findViewById(R.id.platform_address)).setText(platform);
        // Confirming the address read at the start makes sign-in work again.
        d.findViewById(R.id.platform_yes).performClick();
        assertEquals(MainActivity.class, Phone.logIn(login, "admin", "admin123").getClass());
    }

    // ------------------------------------------------------------------ device tab

    private static ExpandableListView tree(Activity main) {
        // The tree is the list inside the pull-to-refresh wrapper.
        return ((PullToRefreshExpandableListView) main.findViewById(R.id.list)).getRefreshableView();
    }

    /**
     * Searches only the rows currently laid out, so a name scrolled out of view counts as missing;
     * the error lists the texts that are shown.
     */
    private static View row(Activity main, String name) {
        ExpandableListView list = tree(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.device);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + Phone.texts(main));
    }

    private static int icon(Activity main, String name) {
        // Returns the drawable resource the row's folder icon was created from, as recorded by its
        // shadow.
        return shadowOf(((ImageView) row(main, name).findViewById(R.id.folder)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deviceTabBrowsesTheTree() throws Exception {
        // a folder inside a folder: 一楼门店 / 仓库 / 仓库门口
        World.Group store = World.get().account("admin").groups.get(0);
        // Moves one camera of the first group into a new subgroup, giving a folder inside a folder
        // before sign-in reads the tree.
        World.Group shelf = new World.Group();
        shelf.name = "仓库";
        store.devices.remove("WE01A00000002");
        shelf.devices.add("WE01A00000002");
        store.groups.add(shelf);
        Activity main = Phone.signIn("admin", "admin123");
        assertEquals(R.drawable.list_camera_online, icon(main, "大门"));
        assertEquals(R.drawable.list_camera_offline, icon(main, "停车场"));

        Phone.tapDevice(main, "一楼门店");
        assertTrue(Phone.texts(main).contains("[一楼门店] [[1/2]] [仓库] [[0/1]] [收银台]"));
        Phone.tapDevice(main, "仓库");
        assertTrue(Phone.texts(main).contains("[仓库门口]"));
        assertFalse(Phone.texts(main).contains("大门"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.settle(200);
        assertTrue(Phone.texts(main).contains("[一楼门店] [[1/2]]"));
        assertTrue(Phone.texts(main).contains("[大门]"));
        // Back inside the tree must not raise the dialog that Back on the main screen shows.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deviceTabSearchesAndRefreshes() throws Exception {
        // Searching by name keeps only the matches and their group, and searching by a lower-case
        // serial finds that camera. Clearing the key restores the whole tree, and pulling the list
        // down loads a device that was added to the account in the meantime.
        Activity main = Phone.signIn("admin", "admin123");
        HMInput key = (HMInput) main.findViewById(R.id.keyvalue);
        key.setText("收银");
        main.findViewById(R.id.find).performClick();
        Phone.settle(500);
        String shown = Phone.texts(main);
        assertTrue(shown, shown.contains("[一楼门店] [[1/1]]"));
        assertFalse(shown.contains("大门"));
        key.setText("we01a00000004");
        main.findViewById(R.id.find).performClick();
        Phone.settle(500);
        assertTrue(Phone.texts(main).contains("[停车场]"));
        assertFalse(Phone.texts(main).contains("一楼门店"));
        key.findViewById(R.id.ib_hm_clear).performClick();
        Phone.settle(500);
        assertTrue(Phone.texts(main).contains("[一楼门店] [[1/2]] [前台DVS] [[4/4]] [大门] [停车场]"));

        // a camera bound to the account elsewhere shows after a pull
        World.get().account("admin").devices.add("WE01C00000003");
        PullToRefreshExpandableListView pull = (PullToRefreshExpandableListView) main.findViewById(R.id.list);
        // The drag must be long enough to start a refresh, which the next line checks.
        Phone.swipe(pull, pull.getWidth() / 2f, 10, pull.getWidth() / 2f, 900, 1000, 22); // a finger pulls the list down
        assertTrue(pull.isRefreshing());
        Phone.settle(1500);
        assertTrue(Phone.texts(main).contains("[客厅摄像机]"));
        assertFalse(pull.isRefreshing());
    }

    // ------------------------------------------------------------------ log out, exit

    @Test
    public void logOutReturnsToLoginWithAutoLoginOff() throws Exception {
        // Logging out from the More tab asks first, then returns to the login screen with
        // auto-login unticked, so the next start stays on the login screen.
        Activity login = loginScreen(1);
        ((CheckBox) login.findViewById(R.id.cb_autologin)).setChecked(true);
        Activity main = Phone.logIn(login, "admin", "admin123");
        main.findViewById(R.id.more_layout).performClick();
        Phone.settle(200);
        main.findViewById(R.id.btn_more_logout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.more_logoff), ((TextView) d.findViewById(R.id.tv_alert_title)).getText().toString());
        d.findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(500);
        assertTrue(main.isFinishing());
        Activity back = Phone.follow(main);
        assertEquals(LoginActivity.class, back.getClass());
        assertFalse(((CheckBox) back.findViewById(R.id.cb_autologin)).isChecked());

        Activity next = Phone.loginScreen();
        Phone.settle(3000);
        // Nothing has been started after 3000 ms, so auto-login did not run.
        assertNull(Phone.follow(next));
    }

    @Test
    public void backOnTheMainScreenAsksThenExits() throws Exception {
        // Back on the main screen asks with a title built around the app's name; confirming
        // finishes the screen and kills the app's process.
        Activity main = Phone.signIn("admin", "admin123");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.if_exit_1) + main.getString(R.string.app_name) + main.getString(R.string.if_exit_2),
                ((TextView) d.findViewById(R.id.tv_alert_title)).getText().toString());
        d.findViewById(R.id.bt_alert_left).performClick();
        Phone.settle(500);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
