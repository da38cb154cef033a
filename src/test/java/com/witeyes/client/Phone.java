package com.witeyes.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.syrovan.engine.HMPool;
import com.syrovan.engine.HMTool;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What a person does with the phone: start the app, wait, follow the screens it opens, look at them. */
public final class Phone {
    private Phone() {
    }

    /** Lets the clock run for ms, with the main looper, the engine's pool thread and other threads doing their work. */
    public static void settle(long ms) {
        long step = 100;
        for (long t = 0; t <= ms; t += step) {
            drainPool();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the tasks queued on the engine's single worker thread have run. */
    public static void drainPool() {
        final CountDownLatch done = new CountDownLatch(1);
        HMPool.getPool().execute(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the launcher's activity of the app, as the home screen does. */
    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // a new start is a new process: the double-click guard remembers no click of an earlier run
        ReflectionHelpers.setStaticField(HMTool.class, "mLastClickTime", -1L);
        return open(launch);
    }

    /** From the start, through the login screen, to the main screen of the account. */
    public static <T extends Activity> T signIn(String user, String password) throws Exception {
        Activity launch = launch();
        settle(1500);
        Activity login = follow(launch);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).findViewById(R.id.ib_hm_ib_bg).performClick();
        settle(3000);
        return follow(login);
    }

    /** Brings up the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        // a phone's storage is mounted (Robolectric's default is "removed")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(0);
        return activity;
    }

    /** The activity that `from` started last, brought up as Android would; null when it started none. */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : Phone.<T>open(next);
    }

    /**
     * The screens started from `under` have closed: it was covered (onPause, onStop) and comes back to
     * the front (onRestart, onStart, onResume), as Android does.
     */
    public static void back(Activity under) {
        back(under, null);
    }

    /** As back(under), brought to the front by an intent (a singleTask screen gets it in onNewIntent). */
    public static void back(Activity under, Intent intent) {
        org.robolectric.android.controller.ActivityController<?> controller =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(under), "controller");
        controller.pause().stop().restart().start().resume();
        if (intent != null) {
            controller.newIntent(intent);
        }
        settle(0);
    }

    /** An activity that has finished is ended by Android (onPause, onStop, onDestroy). */
    public static void end(Activity finished) {
        org.robolectric.android.controller.ActivityController<?> controller =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(finished), "controller");
        controller.pause().stop().destroy();
        settle(0);
    }

    /** The texts of the visible views, in screen order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the window into target/screens/NAME.png. */
    public static File render(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return png;
    }
}
