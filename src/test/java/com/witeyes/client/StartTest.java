/*
 * Starts the app from its launcher activity under Robolectric and checks that, after a wait, the
 * next screen is the login activity with its login button shown.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.syrovan.client.LauchActivity;
import com.syrovan.client.LoginActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        // Ends what each test left running, so the next test starts without it.
        Phone.endAll();
    }

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Activity launch = Phone.launch();
        assertEquals(LauchActivity.class, launch.getClass());
        Phone.settle(1500);
        Activity login = Phone.follow(launch);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }
}
