/*
 * Lets the user pick one day or a range of days on a calendar and returns the choice as start and
 * end timestamps. onCreate preselects the days given by the caller's startTime and endTime extras.
 * The confirm button turns the selection back into millisecond bounds and rejects a selection
 * longer than maxSelectCount.
 */
package com.syrovan.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.syrovan.utility.HMActivity;
import com.squareup.timessquare.CalendarPickerView;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelectTimeActivity extends HMActivity{

	private CalendarPickerView calendarView;
	private long startTime;
	private long endTime;
	private long     maxSelectCount = Long.MAX_VALUE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		endTime       = getIntent().getLongExtra("endTime", -1);
		startTime     = getIntent().getLongExtra("startTime", -1);
		maxSelectCount = getIntent().getLongExtra("maxSelectCount", Long.MAX_VALUE);
		// -1 marks a missing extra, and both times are required.
		if(-1 == endTime
		|| -1 == startTime){
			finish();	
			return;
		}
		
		setContentView(R.layout.patrol_select_time);
		
		calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);
		
		Calendar calendar = Calendar.getInstance();
		ArrayList<Date> list = new ArrayList<Date>();
		
		calendar.setTimeInMillis(startTime);
		list.add(calendar.getTime());
		
		calendar.setTimeInMillis(endTime);
		list.add(calendar.getTime());
		
		// Selectable dates run from one year ago up to tomorrow.
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(System.currentTimeMillis());
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		
		calendarView.init(lastYear.getTime(), tomorrow.getTime()) 
		.inMode(CalendarPickerView.SelectionMode.RANGE) 
		.withSelectedDates(list);
		
		findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List<Date> list = calendarView.getSelectedDates();
				if(null != list 
				&& list.size() > 0){
					// The number of selected dates is compared with maxSelectCount, whose default
					// of Long.MAX_VALUE sets no limit.
					if(list.size() > maxSelectCount){
						Toast.makeText(SelectTimeActivity.this, "选择日期不能大于"+maxSelectCount+"天,请重新选择", Toast.LENGTH_SHORT).show();
						return;
					}else if(list.size() == 1){
						startTime    = list.get(0).getTime();
						// The end is set to one minute before the next day, so a date at 00:00
						// gives 23:59 on the same day.
						endTime   = startTime + DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS;
					}else{
						Date firstDate = list.get(0);
						Date endDate   = list.get(list.size() - 1);
						startTime    = firstDate.getTime();
						// In a range, the first and last selected dates give the bounds, and the
						// last day gets the same 23:59 end.
						endTime   = endDate.getTime() + DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS;
					}
					// With nothing selected, no result is set and the caller receives
					// RESULT_CANCELED.
					setResult(RESULT_OK, new Intent().putExtra("startTime", startTime).putExtra("endTime", endTime));
				}
				finish();
			}
			
		});
	}

	@Override
	public void onMessageHandled() {
	}
	
}
