package com.witeyes.client;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the app as the launcher does, lets it run, follows each screen it opens and shows
 * each one (class, visible texts and those of a dialog over it printed, picture in target/screens/). Its name keeps it out of the
 * plain test run: `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Activity screen = Phone.launch();
        for (int n = 1; screen != null; n++) {
            Phone.settle(1500);
            Phone.startedService();
            String name = n + "-" + screen.getClass().getSimpleName();
            System.out.println("SCREEN " + screen.getClass().getName() + " -> " + Phone.render(screen, name));
            System.out.println("TEXTS " + Phone.texts(screen));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View root = dialog.getWindow().getDecorView();
                System.out.println("DIALOG " + Phone.render(root, name + "-dialog") + " " + Phone.texts(root));
            }
            screen = Phone.follow(screen);
        }
    }
}
