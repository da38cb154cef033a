/*
 * Shows mobile data usage for today, this week and this month, and lets the user clear the stored
 * records. onCreate loads the unit strings, then init() finds the views and shows placeholder
 * totals. A GetTrafficStat task queued on ThreadManager then queries the three periods and posts
 * each result to handler. handleMessage writes each total into its TextView. The clear link opens
 * a confirm dialog whose left button queues DelAllTrafficStat, which posts MESSAGE_REFRESH_CLEAR
 * only when delAll reports success.
 */
package com.syrovan.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.syrovan.custom.HMAlertDialog;
import com.syrovan.trafficstat.ThreadManager;
import com.syrovan.trafficstat.TrafficStatistcsDO;
import com.syrovan.trafficstat.TrafficStatistcsData;
import com.syrovan.trafficstat.TrafficStatistic;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class TrafficStatActivity extends HMActivity implements Handler.Callback, View.OnClickListener{

  /**
   * Message codes for handleMessage: the first three carry a TrafficStatistcsDO or null in obj,
   * while CLEAR carries nothing.
   */
  public static final int MESSAGE_REFRESH_TOADY   = 100;
  public static final int MESSAGE_REFRESH_WEEK    = 101;
  public static final int MESSAGE_REFRESH_MONTH   = 102;
  public static final int MESSAGE_REFRESH_CLEAR   = 103;
  
  /**
   * Built in init() on the thread running onCreate with this as callback, so messages posted by
   * the queued tasks are handled on that thread.
   */
  private Handler handler;
  private TextView tvTrafficClear              = null;
  private TextView tvMobileTodayTotal          = null;
  private TextView tvMobileWeekTotal          = null;
  private TextView tvMobileMonthTotal          = null;
  private HMAlertDialog mClearDialog              = null;
  
  /**
   * Used by both queued tasks; created in init() before either task can be added.
   */
  private TrafficStatistcsData mTrafficStatistcsData = null;
  
  private String unitB;
  private String unitK;
  private String unitM;
  
  @Override
   protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.traffic_stat_activity);
    
    // The units must be loaded before init(), because init() already formats the placeholder
    // totals with them.
    unitB = getString(R.string.traffic_unit_b);
    unitK = getString(R.string.traffic_unit_k);
    unitM = getString(R.string.traffic_unit_m);
    
    init();
    
    // Queued after init() so handler and mTrafficStatistcsData exist by the time the task runs.
    ThreadManager.instance().add(new GetTrafficStat());
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void init(){
    mTrafficStatistcsData = new TrafficStatistcsData();
    handler = new Handler(this);
    mClearDialog = new HMAlertDialog(this);
    tvTrafficClear    = (TextView)findViewById(R.id.traffic_clear);
    tvTrafficClear.setOnClickListener(this);
    
    tvMobileTodayTotal     = (TextView)findViewById(R.id.tv_traffic_day_data);
    tvMobileWeekTotal     = (TextView)findViewById(R.id.tv_traffic_week_data);
    tvMobileMonthTotal     = (TextView)findViewById(R.id.tv_traffic_month_data);
    
    showToadyTraffic(null);
    showWeekTraffic(null);
    showMonthdayTraffic(null);
  }
  
  
  private class DelAllTrafficStat implements Runnable{

    @Override
    public void run() {
      // When delAll fails nothing is posted, so the shown totals stay as they were.
      if (mTrafficStatistcsData.delAll()) {
        handler.sendEmptyMessage(MESSAGE_REFRESH_CLEAR);
      }
    }
  }
  
  private class GetTrafficStat implements Runnable{
    @Override
    public void run() {
      // Called before the three queries are read from mTrafficStatistcsData.
      TrafficStatistic.getInstance().finish();
      // query periods: 1 = day, 2 = week, 3 = month
      Message msg = handler.obtainMessage();
      msg.what = MESSAGE_REFRESH_TOADY;
      msg.obj = mTrafficStatistcsData.query(TrafficStatistcsData.TYPE_TODAY);
      handler.sendMessage(msg);
      
      msg = handler.obtainMessage();
      msg.what = MESSAGE_REFRESH_WEEK;
      msg.obj = mTrafficStatistcsData.query(TrafficStatistcsData.TYPE_WEEK);
      handler.sendMessage(msg);
      
      msg = handler.obtainMessage();
      msg.what = MESSAGE_REFRESH_MONTH;
      msg.obj = mTrafficStatistcsData.query(TrafficStatistcsData.TYPE_MONTH);
      handler.sendMessage(msg);
    }
  }
  
  private void showToadyTraffic(TrafficStatistcsDO traffStatToday){
    if (traffStatToday == null) {
      traffStatToday = new TrafficStatistcsDO();
    }
    // Each period's total is mobile bytes sent plus mobile bytes received.
    tvMobileTodayTotal.setText(formatTraffic(traffStatToday.mobile_tx + traffStatToday.mobile_rx));
  }
  
  private void showWeekTraffic(TrafficStatistcsDO traffStatWeek){
    if (traffStatWeek == null) {
      traffStatWeek = new TrafficStatistcsDO();
    }
    tvMobileWeekTotal.setText(formatTraffic(traffStatWeek.mobile_tx + traffStatWeek.mobile_rx));
  }
  
  private void showMonthdayTraffic(TrafficStatistcsDO traffStatMonth){
    if (traffStatMonth == null) {
      traffStatMonth = new TrafficStatistcsDO();
    }
    tvMobileMonthTotal.setText(formatTraffic(traffStatMonth.mobile_tx + traffStatMonth.mobile_rx));
  }
  
  /**
   * Picks one unit by size using integer division, which truncates at each step. For example, 500
   * gives "500" plus unitB, and 1536 gives 1536/1024 = 1 and "1" plus unitK. 3,000,000 gives 2929,
   * then 2929/1024 = 2 and "2" plus unitM. Values above 1023 M stay in M.
   */
  private String formatTraffic(long traffic){
    String value = "0";
    if (traffic < 1024) {
      value = traffic + unitB;
    }else{
      traffic /= 1024;
      if (traffic < 1024) {
        value = traffic + unitK;
      } else {
        value = traffic/1024 + unitM;
      }
    }
    
    return value;
    
  }
  
  @Override
   public void onMessageHandled() {
  }

  private void showClearDialog(){
   mClearDialog.showAlertDialog(getText(R.string.if_traffic_clear).toString(), getText(R.string.yes).toString(), getText(R.string.no)
      .toString());
    // The left button only queues the deletion; the rows are refreshed later through
    // MESSAGE_REFRESH_CLEAR.
    mClearDialog.setOnClickLeftHandler(new View.OnClickListener(){
      public void onClick(View v) {
        ThreadManager.instance().add(new DelAllTrafficStat());
        mClearDialog.dismissAlertDialog();
      }
    });

    mClearDialog.setOnClickRightHandler(new View.OnClickListener(){
      public void onClick(View v) {
        mClearDialog.dismissAlertDialog();
      }
    });
  }

  @Override
  public boolean handleMessage(Message msg) {
    // A null obj is passed on as null, and each show method then displays the totals of a freshly
    // constructed TrafficStatistcsDO.
    TrafficStatistcsDO tsdo = null;
    switch (msg.what) {
    case MESSAGE_REFRESH_TOADY:
      showToadyTraffic(null != msg.obj ? (TrafficStatistcsDO)msg.obj : tsdo);
      break;
    case MESSAGE_REFRESH_WEEK:
      showWeekTraffic(null != msg.obj ? (TrafficStatistcsDO)msg.obj : tsdo);
      break;
    case MESSAGE_REFRESH_MONTH:
      showMonthdayTraffic(null != msg.obj ? (TrafficStatistcsDO)msg.obj : tsdo);
      break;
    case MESSAGE_REFRESH_CLEAR:
      // After a successful clear, all three rows are reset the same way as for an empty query
      // result.
      showToadyTraffic(null);
      showWeekTraffic(null);
      showMonthdayTraffic(null);
      break;
    }
    // Returning false lets the Handler also run its own handleMessage after this callback.
    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.traffic_clear:
        showClearDialog();
        break;
    }
  }
}
