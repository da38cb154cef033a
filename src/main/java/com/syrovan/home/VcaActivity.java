/*
 * Shows daily in and out visitor counts as a chart over a chosen day range and device.
 * initDefaultTime turns startTime and endTime into the per-day dateList and widens the bounds to
 * whole days. LoadAnalytics fetches records off the main thread and hands them to updateChart,
 * which lines them up with dateList and redraws. Picking a device or range in another activity
 * comes back through onActivityResult, which updates the labels and reruns those steps in that
 * order. The two checkboxes only redraw from the stored records.
 */
package com.syrovan.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovan.custom.VcaChart;
import com.syrovan.utility.AppHelper;
import com.syrovan.utility.HMActivity;
import com.syrovan.webservice.CountedVca;
import com.syrovan.webservice.WebServiceConnect;
import com.squareup.timessquare.CalendarPickerView;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VcaActivity extends HMActivity implements View.OnClickListener {
    /**
     * The default range is the last seven days counting today: today plus the six days before it.
     * initDefaultTime later widens both ends to whole days.
     */
    private long endTime = System.currentTimeMillis();
    private long startTime = endTime - TimeUnit.DAYS.toMillis(6);
    /**
     * Empty means no device filter; onActivityResult labels that case as all devices.
     */
    private String SN = "";
    public static final int REQUEST_CODE_SELECT_TIME = 9998;
    public static final int REQUEST_CODE_SELECT_DEVICE = 9999;
    private TextView tvTime;
    private TextView tvDevice;
    private View vLoading;
    /**
     * The last fetched records, kept so that a checkbox toggle can redraw without fetching again.
     */
    ArrayList<CountedVca> dataList = new ArrayList<CountedVca>();
    /**
     * Holds one entry per day of the selected range, filled by initDefaultTime; its size sets the
     * chart's length.
     */
    private final List<Date> dateList = new ArrayList<>();
    private CheckBox cbIn;
    private CheckBox cbOut;
    /**
     * Summed over every fetched record, including any that never match a day in dateList.
     */
    int totalIn, totalOut;
    private RelativeLayout rlChart;
    private TextView tvTotal;
    /** Counts the queries; only the latest one's answer is drawn. */
    private int mToken = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vca);
        // Must run before LoadAnalytics so that dateList is filled and the bounds are widened to
        // whole days before the query.
        initDefaultTime();

        tvDevice = (TextView) findViewById(R.id.tv_device);
        tvTime = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.rl_device).setOnClickListener(this);
        findViewById(R.id.rl_date).setOnClickListener(this);

        cbIn = (CheckBox) findViewById(R.id.cb_in);
        cbOut = (CheckBox) findViewById(R.id.cb_out);

        vLoading = findViewById(R.id.hpb_loading);
        rlChart = (RelativeLayout) findViewById(R.id.hsv_chart);
        tvTotal = (TextView) findViewById(R.id.tv_total);

        cbIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateChart();
            }
        });

        cbOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateChart();
            }
        });

        // The views are bound before this call because the result callback writes into them.
        LoadAnalytics();
    }

    private void updateChart() {
        updateChart(null);
    }

    /**
     * A non-null list replaces the stored records and totals; null redraws the stored records, as
     * a checkbox toggle does.
     */
    private void updateChart(List<CountedVca> list) {
        if (list != null) {
            dataList.clear();
            totalIn = 0;
            totalOut = 0;
            for (int i = 0; i < list.size(); i++) {
                CountedVca item = list.get(i);
                dataList.add(item);
                totalIn += item.InValue;
                totalOut += item.OutValue;
            }
        }
        double[] inValue = new double[dateList.size()];
        double[] outValue = new double[dateList.size()];
        String[] xLable = new String[dateList.size()];
        // Cursor into dataList. Records must come in the same ascending day order as dateList, and
        // a record is consumed only when its Dtime begins with the current day's yyyy-MM-dd. For
        // example, with days 1, 2 and 3 and records for days 1 and 3: day 1 takes record 0, day 2
        // finds that record 1 belongs to day 3 and draws zero, and day 3 takes record 1.
        int dataIndex = 0;
        for (int i = 0; i < dateList.size(); i++) {
            Date date = dateList.get(i);
            // The axis label is only the day of the month.
            xLable[i] = date.getDate() + "";
            CountedVca item = null;
            if (dataIndex < dataList.size()) {
                item = dataList.get(dataIndex);
            }

            if (item != null && item.Dtime.startsWith(AppHelper.convertTime2Date(date.getTime(), "yyyy-MM-dd"))) {
                inValue[i] = item.InValue;
                outValue[i] = item.OutValue;
                dataIndex++;
            } else {
                inValue[i] = 0;
                outValue[i] = 0;
            }
        }

        // The chart view is rebuilt from scratch each time, and each series is shown or hidden by
        // its checkbox.
        rlChart.removeAllViews();
        rlChart.addView(new VcaChart().getView(this, xLable, inValue, outValue, cbIn.isChecked(), cbOut.isChecked()));
        tvTotal.setText("总计进：" + totalIn + "（人）， 出：" + totalOut + "（人）");
    }

    private void LoadAnalytics() {
        vLoading.setVisibility(View.VISIBLE);
        // The token is taken on the main thread, and a result whose token is no longer current is
        // dropped. An older, slower reply therefore cannot overwrite a newer query's chart, and
        // the loading view stays up until the current reply arrives.
        final int token = ++mToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<CountedVca> list = WebServiceConnect.GetVcaAnalytics(startTime, endTime, SN);
                // The network call runs on the worker thread; the views are touched only after
                // posting back to the main looper.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (token != mToken) {
                            return; // a newer query (other device or dates) is under way
                        }
                        vLoading.setVisibility(View.GONE);
                        updateChart(list);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onMessageHandled() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_device:
                startActivityForResult(new Intent(VcaActivity.this, SelectDeviceActivity.class), REQUEST_CODE_SELECT_DEVICE);
                break;
            case R.id.rl_date:
                // The current range is passed so the picker opens on it; maxSelectCount is passed
                // as a long.
                startActivityForResult(new Intent(VcaActivity.this, SelectTimeActivity.class).putExtra("startTime", startTime).putExtra("endTime", endTime).putExtra("maxSelectCount", 30L), REQUEST_CODE_SELECT_TIME);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_DEVICE) {
                String sn = data.getStringExtra("SN");
                String name = data.getStringExtra("name");
                // Reloads only for a new serial that comes with a non-empty name. An empty serial
                // is kept and shown with the all-devices label.
                if (sn != null && !sn.equals(SN) && !TextUtils.isEmpty(name)) {
                    SN = sn;
                    if (sn.equals("")) {
                        name = "默认为全部";
                    }
                    tvDevice.setText(name);
                    LoadAnalytics();
                }
            }
            if (requestCode == REQUEST_CODE_SELECT_TIME) {
                long newStartTime = data.getLongExtra("startTime", 0);
                long newEndTime = data.getLongExtra("endTime", 0);
                // Zero or missing extras, or an unchanged range, leave everything as it is.
                if (newStartTime > 0 && newEndTime > 0 && (newStartTime != startTime || endTime != newEndTime)) {
                    startTime = newStartTime;
                    endTime = newEndTime;
                    String start = AppHelper.convertTime2Date(startTime, "yyyy-MM-dd");
                    String end = AppHelper.convertTime2Date(endTime, "yyyy-MM-dd");
                    // Compares dates as yyyy-MM-dd strings. A range from six days ago to today
                    // counts as the default week and gets the default label and larger text,
                    // whatever the times of day.
                    if (AppHelper.convertTime2Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6), "yyyy-MM-dd").equals(start) &&
                            AppHelper.convertTime2Date(System.currentTimeMillis(), "yyyy-MM-dd").equals(end)) {
                        tvTime.setText("默认为最近一周");
                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    } else {
                        tvTime.setText(start + "至" + end);
                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
                    }
                    // Rebuilds dateList from the new bounds and widens them to whole days before
                    // the fetch.
                    initDefaultTime();
                    LoadAnalytics();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initDefaultTime() {
        // The picker is never shown. It is used only to expand the start and end dates into the
        // full list of selected days, within bounds running from a year ago to tomorrow.
        CalendarPickerView dialogView = new CalendarPickerView(this, null);
        Calendar calendar = Calendar.getInstance();
        ArrayList<Date> dates = new ArrayList<>();
        calendar.setTimeInMillis(startTime);
        dates.add(calendar.getTime());
        calendar.setTimeInMillis(endTime);
        dates.add(calendar.getTime());
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(System.currentTimeMillis());
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        dialogView.init(lastYear.getTime(), tomorrow.getTime())
                .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dates);
        List<Date> list = dialogView.getSelectedDates();
        dateList.clear();
        if (list != null && list.size() > 0) {
            dateList.addAll(list);
            if (list.size() == 1) {
                startTime = list.get(0).getTime();
                // With one selected day, the range runs from that day's date to 23:59 later.
                endTime = startTime + TimeUnit.DAYS.toMillis(1) - TimeUnit.MINUTES.toMillis(1);
            } else {
                Date firstDate = list.get(0);
                Date lastDate = list.get(list.size() - 1);
                startTime = firstDate.getTime();
                // The end is the last day's date plus 23 hours 59 minutes. For example, a last
                // date at 00:00 on the 9th gives 23:59 on the 9th, so that day's records fall
                // inside the query.
                endTime = lastDate.getTime() + TimeUnit.DAYS.toMillis(1) - TimeUnit.MINUTES.toMillis(1);
            }
        }
    }
}
