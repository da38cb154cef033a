package com.witeyes.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.syrovan.custom.HMInput;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMPool;
import com.syrovan.engine.HMTool;
import com.syrovan.webservice.OperationLogModuleUpdate;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What a person does with the phone: start the app, wait, follow the screens it opens, look at them. */
public final class Phone {
    /** The screens and services brought up in this test, in that order. */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<ActivityController<?>>();
    private static final List<ServiceController<?>> SERVICES = new ArrayList<ServiceController<?>>();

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

    /**
     * Runs the main looper, with the phone's clock standing still, until `done` holds: for what
     * another thread does in its own time (a download, a picture, a camera). False when it never did.
     */
    public static boolean await(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.call()) {
            if (System.nanoTime() > end) {
                return false;
            }
            drainPool();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * The test is over, and ends what it left running as Android ends it: its screens (the newest
     * first) and services, and the operation log's threads (one per login) as at log-out. The log's
     * queue dies with the process.
     */
    public static void endAll() throws Exception {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            SCREENS.get(i).close();
        }
        for (ServiceController<?> service : SERVICES) {
            service.destroy();
        }
        SCREENS.clear();
        SERVICES.clear();
        settle(0);
        if (HMEngine.getEngine().getData().mLoginServerInfo == null) {
            return; // the app's start never ran: no login, no operation log
        }
        ReflectionHelpers.setStaticField(OperationLogModuleUpdate.class, "isLogin", false);
        for (Thread t : operationLog()) {
            t.join();
        }
        ReflectionHelpers.<java.util.Collection<?>>getStaticField(OperationLogModuleUpdate.class, "queue").clear();
    }

    /** The operation log's threads that run now. */
    public static List<Thread> operationLog() {
        List<Thread> found = new ArrayList<Thread>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith(OperationLogModuleUpdate.class.getName())) {
                    found.add(t.getKey());
                    break;
                }
            }
        }
        return found;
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

    /** From the start to the screen the start screen opens: the login screen (which may log in by itself). */
    public static <T extends Activity> T loginScreen() throws Exception {
        Activity launch = launch();
        settle(1500);
        return follow(launch);
    }

    /** From the start, through the login screen, to the main screen of the account. */
    public static <T extends Activity> T signIn(String user, String password) throws Exception {
        return logIn(loginScreen(), user, password);
    }

    /** Logs in on the login screen; the screen it opens then (null when the login failed). */
    public static <T extends Activity> T logIn(Activity login, String user, String password) throws Exception {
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
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
        SCREENS.add(screen);
        T activity = screen.setup().get();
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
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(finished), "controller");
        controller.close();
        settle(0);
    }

    /** Types text into the field `id`: an HMInput or a plain text field. */
    public static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof HMInput) {
            ((HMInput) v).setText(text);
        } else {
            ((TextView) v).setText(text);
        }
    }

    /** A tap on the HMImageButton `id` (its inner view takes the tap). */
    public static void tap(Activity a, int id) {
        a.findViewById(id).findViewById(R.id.ib_hm_ib_bg).performClick();
    }

    /** The More tab of the main screen, then its row `row`; the screen that row opens. */
    public static <T extends Activity> T more(Activity main, int row) throws Exception {
        main.findViewById(R.id.more_layout).performClick();
        settle(200);
        main.findViewById(row).performClick();
        return follow(main);
    }

    /** A tap on the shown row of the list whose view textId reads text. */
    public static void tapRow(AbsListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A tap on the camera, DVS or group `name` in the device tab of the main screen. */
    public static void tapDevice(Activity main, String name) {
        tapRow(((PullToRefreshExpandableListView) main.findViewById(R.id.list)).getRefreshableView(), R.id.device, name);
        settle(200);
    }

    /**
     * A finger drawn along a straight line: down at (x0, y0), then `moves` moves spread evenly along the line
     * and in time (the last at (x1, y1)), lifted there ms milliseconds after it went down.
     */
    public static void swipe(View v, float x0, float y0, float x1, float y1, long ms, int moves) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= moves; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / (moves + 1), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A finger put on v at (x, y) (MotionEvent.ACTION_DOWN) or lifted there (ACTION_UP), now. */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The text of the latest toast; null when none was shown. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the TextView `id`. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Brings up the service the app asked for last, as Android does; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Service startedService() throws Exception {
        Intent last = null;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            last = i;
        }
        if (last == null) {
            return null;
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(last.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, last);
        SERVICES.add(controller);
        Service service = controller.create().startCommand(0, 1).get();
        settle(2000);
        return service;
    }

    /** The texts of the visible views, in screen order. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible views under v, in screen order. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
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
        return render(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's root view (an activity's or a dialog's) into target/screens/NAME.png. */
    public static File render(View root, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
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
