package com.witeyes.client;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as the launcher does, lets it run, follows each screen it opens and shows
 * each one (class and visible texts printed, picture in target/screens/). Its name keeps it out of the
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
            String name = n + "-" + screen.getClass().getSimpleName();
            System.out.println("SCREEN " + screen.getClass().getName() + " -> " + Phone.render(screen, name));
            System.out.println("TEXTS " + Phone.texts(screen));
            screen = Phone.follow(screen);
        }
    }
}
