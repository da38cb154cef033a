/*
 * Robolectric tests that sign in through Phone and open the patrol tab or the people counting
 * screen. They drive the device picker, the date picker and the item editor there, and compare
 * what the screens show with the data World holds. A picker is started from a screen, worked in
 * its own activity, and its result is handed back by deliver. That makes the opener reload before
 * the test reads its views. Each test leaves screens, services and log threads running, and endAll
 * in the @After method ends them before the next test starts.
 */
package com.witeyes.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.timessquare.CalendarPickerView;
import com.syrovan.home.ImagePagerActivity;
import com.syrovan.home.MainActivity;
import com.syrovan.home.PatrolFragment;
import com.syrovan.home.PatrolListActivity;
import com.syrovan.home.SelectDeviceActivity;
import com.syrovan.home.SelectTimeActivity;
import com.syrovan.home.VcaActivity;
import hmsdk.World;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shop patrol (statistics, device and date choice, items, records) and people counting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatrolTest {
    /**
     * Serial of the cashier device, so that vcaTotal can add up the same records the screen shows
     * once that device is picked.
     */
    private static final String CASHIER = "WE01A00000001"; // 收银台

    @After
    public void endWhatTheTestLeftRunning() throws Exception {
        // Closes the screens newest first, destroys the services and joins the operation log's
        // threads. Without this, a later test would also see the looper and thread work this test
        // left behind.
        Phone.endAll();
    }

    /**
     * Signs in, then switches the main screen to the patrol tab.
     */
    private static MainActivity patrolTab(String user, String password) throws Exception {
        MainActivity main = Phone.signIn(user, password);
        main.findViewById(R.id.rl_patrol).performClick();
        // Gives the tab's load time to run on the engine's pool thread and the main looper, so the
        // statistics list has rows before a caller reads it.
        Phone.settle(500);
        return main;
    }

    /** The screen that `from` started for a result closes; its result reaches `from`. */
    private static void deliver(Activity from, Activity started) {
        // Robolectric finds the request code through the intent that `from` started, so `from`'s
        // onActivityResult gets the same code, along with the code and data the picker set before
        // finishing.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        // Lets the reload that the result sets off finish before the caller looks at the screen.
        Phone.settle(500);
    }

    /** Statistics rows "name=count" and the bar widths in px, in list order. */
    private static List<String> bars(Activity main, List<Integer> widths) {
        ListView lv = (ListView) main.findViewById(R.id.lv_patrol);
        List<String> rows = new ArrayList<String>();
        // Only rows the ListView has laid out as children are read, so rows scrolled off the
        // screen are not counted.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + "="
                    + ((TextView) row.findViewById(R.id.tv_number)).getText());
            // A null `widths` reads the texts alone.
            if (widths != null) {
                widths.add(row.findViewById(R.id.iv_progress).getLayoutParams().width);
            }
        }
        return rows;
    }

    /** Picks the device whose row matches `key` in SelectDeviceActivity started by `from`. */
    private static void pickDevice(Activity from, String key) throws Exception {
        from.findViewById(R.id.rl_device).performClick();
        SelectDeviceActivity sel = Phone.follow(from);
        ((EditText) sel.findViewById(R.id.et_key)).setText(key);
        ListView lv = ((PullToRefreshListView) sel.findViewById(R.id.lv_list)).getRefreshableView();
        // Lets the filtered list lay out its rows before one is tapped.
        Phone.settle(0);
        // The row at position 1 is taken. With "收银" this picks the cashier, and with an empty key
        // it brings back all devices, as the statistics test checks.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        deliver(from, sel);
    }

    /** Opens SelectTimeActivity from `from` and taps the days `firstAgo` .. `lastAgo` days before today. */
    private static SelectTimeActivity pickDays(Activity from, int firstAgo, int lastAgo) throws Exception {
        from.findViewById(R.id.rl_date).performClick();
        // follow brings up the activity that the date row started.
        SelectTimeActivity time = Phone.follow(from);
        CalendarPickerView cal = (CalendarPickerView) time.findViewById(R.id.calendar_view);
        cal.selectDate(daysAgo(firstAgo).getTime());
        // The two taps mark the first and last day of the range.
        cal.selectDate(daysAgo(lastAgo).getTime());
        // The confirm tap may be refused, and the screen then stays open. Callers check
        // isFinishing before they deliver the result.
        time.findViewById(R.id.tv_yes).performClick();
        return time;
    }

    private static Calendar daysAgo(int days) {
        // Counts back from the current clock, the same clock the app reads, so `days` ago lands on
        // the same date in both.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    private static String day(int ago) {
        // Matches the date form of the tv_time text, where two such days are joined by "至".
        return new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(ago).getTime());
    }

    private static List<String> items(Activity main) {
        GridView gv = (GridView) main.findViewById(R.id.gv_patrol);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < gv.getChildCount(); i++) {
            names.add(((TextView) gv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static List<String> platformItems() {
        List<String> names = new ArrayList<String>();
        // The admin account's item list as World holds it, used to check what add and delete did
        // on that side.
        for (World.PatrolType t : World.get().account("admin").patrolTypes) {
            names.add(t.name);
        }
        return names;
    }

    private static void addItem(Activity main, String name) {
        main.findViewById(R.id.tv_add).performClick();
        // Expects that tv_add opened a dialog whose view is the name field. At the ten-item limit
        // no dialog opens, and the latest one would be an old one, so that case taps tv_add
        // directly.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        // The positive button submits the name, and the app checks it and may answer with a toast
        // instead.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle(300);
    }

    private static String vcaTotal(int maxDaysAgo, String sn) {
        int in = 0, out = 0;
        for (World.VcaRecord v : World.get().vca) {
            // A record counts when it lies at most `maxDaysAgo` days back. A null `sn` takes every
            // device. With maxDaysAgo 6, today and the six days before it count, which is the
            // default week.
            if (v.daysAgo <= maxDaysAgo && (sn == null || sn.equals(v.sn))) {
                in += v.in;
                out += v.out;
            }
        }
        // Built in the exact form of the screen's tv_total text, so the two strings can be
        // compared whole.
        return "总计进：" + in + "（人）， 出：" + out + "（人）";
    }

    @Test
    public void patrolTabShowsTheWeekStatisticsOfAllDevices() throws Exception {
        MainActivity main = patrolTab("admin", "admin123");
        // This static flag tells whether the signed-in account may use patrol.
        assertTrue(PatrolFragment.hasPower);
        assertTrue(main.findViewById(R.id.rl_patrol).isShown());
        assertEquals("默认为全部", Phone.text(main, R.id.tv_device));
        assertEquals("默认为最近一周", Phone.text(main, R.id.tv_time));
        List<Integer> widths = new ArrayList<Integer>();
        List<String> rows = bars(main, widths);
        // The statistics list has one row per patrol item, and admin starts with four.
        assertEquals(4, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("卫生=") && rows.get(3).startsWith("消防="));
        // the longest bar is 200dp, the others in proportion to their counts
        int max = 0;
        for (String r : rows) {
            max = Math.max(max, Integer.parseInt(r.split("=")[1]));
        }
        // 200dp in pixels. With density 1.5 the longest bar is 300 px, and a count half the
        // maximum gives 150 px.
        float px = main.getResources().getDisplayMetrics().density * 200;
        for (int i = 0; i < rows.size(); i++) {
            int n = Integer.parseInt(rows.get(i).split("=")[1]);
            // Up to 1.5 px of difference is allowed, since a width in px is a whole number while
            // px * n / max need not be.
            assertEquals(rows.toString(), px * n / max, widths.get(i), 1.5f);
        }
        Phone.render(main, "patrol_tab");
    }

    @Test
    public void statisticsFollowTheChosenDeviceAndDates() throws Exception {
        MainActivity main = patrolTab("admin", "admin123");
        // Rows for all devices, kept to check that choosing no device again brings them back.
        List<String> allDevices = bars(main, null);
        pickDevice(main, "收银");
        assertEquals("收银台", Phone.text(main, R.id.tv_device));
        assertEquals("[卫生=2, 陈列=2, 着装=1, 消防=2]", bars(main, null).toString());

        pickDevice(main, "");
        assertEquals("默认为全部", Phone.text(main, R.id.tv_device));
        assertEquals(allDevices, bars(main, null));

        // The range from twenty to ten days back. Patrol takes it, so the picker finishes.
        SelectTimeActivity time = pickDays(main, 20, 10);
        assertTrue(time.isFinishing());
        deliver(main, time);
        assertEquals(day(20) + "至" + day(10), Phone.text(main, R.id.tv_time));
        assertEquals("[卫生=1, 陈列=0, 着装=0, 消防=1]", bars(main, null).toString());
    }

    @Test
    public void patrolItemsAreAddedAndDeletedOnThePlatform() throws Exception {
        MainActivity main = patrolTab("admin", "admin123");
        // Switches to edit mode, and the edit label turns to "取消".
        main.findViewById(R.id.tv_edit).performClick();
        assertTrue(main.findViewById(R.id.rl_edit_patrol).isShown());
        assertEquals("取消", Phone.text(main, R.id.tv_edit));

        addItem(main, "收银台整洁");
        // A new item is put at the end of the list.
        assertEquals("[卫生, 陈列, 着装, 消防, 收银台整洁]", platformItems().toString());
        assertEquals(platformItems(), items(main));

        GridView gv = (GridView) main.findViewById(R.id.gv_patrol);
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        // Selects the first item and the new fifth one; delete then asks for confirmation.
        gv.performItemClick(gv.getChildAt(4), 4, 0);
        main.findViewById(R.id.tv_del).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Phone.settle(300);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[陈列, 着装, 消防]", platformItems().toString());
        assertEquals(platformItems(), items(main));
        Phone.render(main, "patrol_items");
    }

    @Test
    public void theItemDialogChecksNamesSelectionAndTheLimitOfTen() throws Exception {
        MainActivity main = patrolTab("admin", "admin123");
        GridView gv = (GridView) main.findViewById(R.id.gv_patrol);
        // outside edit mode a tap selects nothing, so nothing is deleted
        gv.performItemClick(gv.getChildAt(0), 0, 0);
        main.findViewById(R.id.tv_edit).performClick();
        main.findViewById(R.id.tv_del).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Phone.settle(0);
        // Nothing is selected, so the delete is refused with a toast.
        assertEquals("请选择要删除的巡查项", ShadowToast.getTextOfLatestToast());

        // Checks a one-character name, a nine-character name, and names with punctuation or a
        // slash.
        for (String bad : new String[] {"卫", "123456789", "卫生！", "a/b"}) {
            addItem(main, bad);
            assertEquals(bad, "请输入2-8个字符或汉字，不能包含特殊字符", ShadowToast.getTextOfLatestToast());
        }
        addItem(main, "陈列");
        assertEquals("巡查项命名不能相同", ShadowToast.getTextOfLatestToast());
        // The refused names and the duplicate left the four items as they were.
        assertEquals(4, platformItems().size());

        // "全选" selects every item, a second tap clears them
        main.findViewById(R.id.tv_selectall).performClick();
        assertEquals("取消", Phone.text(main, R.id.tv_selectall));
        main.findViewById(R.id.tv_selectall).performClick();
        assertEquals("全选", Phone.text(main, R.id.tv_selectall));

        // Six more names bring the list to exactly ten.
        for (String name : new String[] {"收银台整洁", "货架 A 区", "灯光", "音乐", "价签", "库存"}) {
            addItem(main, name);
        }
        assertEquals(10, platformItems().size());
        // Clears the dialogs seen so far, so the null check below proves tv_add opened none.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.tv_add).performClick();
        assertEquals("巡查项最多只能有10项", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void patrolRecordsArePagedAndAPictureOpensLarge() throws Exception {
        MainActivity main = patrolTab("admin", "admin123");
        main.findViewById(R.id.rl_recode).performClick();
        PatrolListActivity list = Phone.follow(main);
        Phone.settle(1000);
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.lv_list)).getRefreshableView();
        // Counts the records in the adapter apart from its header and footer views; the first page
        // holds ten.
        assertEquals(10, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
        View first = lv.getChildAt(1);
        assertEquals("收银台", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("陈列，消防", ((TextView) first.findViewById(R.id.tv_patrol)).getText().toString());
        Phone.render(list, "patrol_list");

        // pull up at the end of the list: the next page is added
        lv.setSelection(lv.getCount() - 1);
        Phone.settle(0);
        View ptr = list.findViewById(R.id.lv_list);
        Phone.swipe(ptr, ptr.getWidth() / 2f, 400, ptr.getWidth() / 2f, 80, 400, 16);
        Phone.settle(1000);
        int rows = lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
        assertTrue("rows " + rows, rows > 10);

        // Back to the top, so child 1 is the first record's row again.
        lv.setSelection(0);
        Phone.settle(0);
        lv.getChildAt(1).findViewById(R.id.iv_pic).performClick();
        ImagePagerActivity pager = Phone.follow(list);
        assertTrue(pager.getIntent().getStringExtra("url").contains("/snapshot/patrol/1.png"));
        // Gives the pager time to fetch and decode the picture.
        Phone.settle(1500);
        ImageView image = (ImageView) pager.findViewById(R.id.message_zoom_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Checks a 16:9 picture without dividing: 1280 x 720 gives 16*720 = 9*1280 = 11520.
        assertEquals(16 * bmp.getHeight(), 9 * bmp.getWidth());
        assertFalse(pager.findViewById(R.id.loading).isShown());
    }

    /** How many pixels of the chart have the colour of a series. */
    private static int pixels(Activity vca, int color) {
        // The chart is the first child of hsv_chart. It is drawn into a bitmap of its own size.
        View chart = ((ViewGroup) vca.findViewById(R.id.hsv_chart)).getChildAt(0);
        Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only pixels of exactly this ARGB value count, so blended edges are left out.
                // Callers therefore test only for zero against more than zero. The class's native
                // graphics mode is what makes draw fill real pixels.
                if (b.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void peopleCountingDrawsInAndOutWithTotals() throws Exception {
        MainActivity main = Phone.signIn("admin", "admin123");
        VcaActivity vca = Phone.more(main, R.id.ll_vca);
        Phone.settle(500);
        // With no date chosen, the total covers the week, records up to six days back.
        assertEquals(vcaTotal(6, null), Phone.text(vca, R.id.tv_total));
        Phone.render(vca, "vca");
        int blue = 0xFF2E8BE6, orange = 0xFFF08A24;
        // Blue is the "in" series and orange the "out" series, as the checkbox taps below show.
        assertTrue(pixels(vca, blue) > 0 && pixels(vca, orange) > 0);
        // Unchecking "in" takes the blue series off the chart.
        vca.findViewById(R.id.cb_in).performClick();
        Phone.settle(0);
        assertEquals(0, pixels(vca, blue));
        assertTrue(pixels(vca, orange) > 0);
        vca.findViewById(R.id.cb_out).performClick();
        // Now only "in" is checked again, so only blue is drawn.
        vca.findViewById(R.id.cb_in).performClick();
        Phone.settle(0);
        assertTrue(pixels(vca, blue) > 0);
        assertEquals(0, pixels(vca, orange));

        pickDevice(vca, "收银");
        assertEquals("收银台", Phone.text(vca, R.id.tv_device));
        // After the cashier is picked, the total counts only that device's records.
        assertEquals(vcaTotal(6, CASHIER), Phone.text(vca, R.id.tv_total));
    }

    @Test
    public void peopleCountingTakesAtMostThirtyDaysPatrolAnyNumber() throws Exception {
        MainActivity main = patrolTab("admin", "admin123");
        // Patrol accepts a forty-one-day range, since it sets no limit.
        SelectTimeActivity time = pickDays(main, 40, 0);
        assertTrue(time.isFinishing());
        deliver(main, time);
        assertEquals(day(40) + "至" + day(0), Phone.text(main, R.id.tv_time));

        VcaActivity vca = Phone.more(main, R.id.ll_vca);
        Phone.settle(500);
        // Thirty to zero days back spans thirty-one days counting both ends, so people counting
        // refuses it and the picker stays open.
        time = pickDays(vca, 30, 0);
        assertEquals("选择日期不能大于30天,请重新选择", ShadowToast.getTextOfLatestToast());
        assertFalse(time.isFinishing());
        CalendarPickerView cal = (CalendarPickerView) time.findViewById(R.id.calendar_view);
        // Twenty-nine to zero is thirty days, the most allowed, so this range finishes the picker.
        cal.selectDate(daysAgo(29).getTime());
        cal.selectDate(daysAgo(0).getTime());
        time.findViewById(R.id.tv_yes).performClick();
        assertTrue(time.isFinishing());
        deliver(vca, time);
        assertEquals(day(29) + "至" + day(0), Phone.text(vca, R.id.tv_time));
        assertEquals(vcaTotal(29, null), Phone.text(vca, R.id.tv_total));
    }

    @Test
    public void anAccountWithoutRightsHasNoPatrolTabNorPeopleCounting() throws Exception {
        MainActivity main = Phone.signIn("guest", "guest123");
        // The guest account lacks the patrol right, so the patrol tab stays hidden.
        assertFalse(PatrolFragment.hasPower);
        assertFalse(main.findViewById(R.id.rl_patrol).isShown());
        main.findViewById(R.id.more_layout).performClick();
        Phone.settle(300);
        assertFalse(main.findViewById(R.id.ll_vca).isShown());
        // The settings row shows, so the More tab did open, and ll_vca is hidden rather than not
        // yet shown.
        assertTrue(Phone.texts(main).contains("[设置]"));
    }
}
