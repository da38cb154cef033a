/*
 * Edits the daily time window for push alerts with two time pickers. On open, the window is read
 * from the user_info preferences, falling back to 00:00 to 23:59. Save writes both values back and
 * returns RESULT_OK. Cancel closes the screen without saving and without setting a result.
 */
package com.syrovan.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syrovan.custom.HMTime;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class SelectAlarmTime extends HMActivity {
	private HMTime mTimeStart=null;
	private HMTime mTimeEnd=null;
	private TextView mtvSave=null;
	private TextView mtvCancel=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.select_alarm_time_activity);
		
		mTimeStart = (HMTime)findViewById(R.id.time_setting_start);
		mTimeEnd = (HMTime)findViewById(R.id.time_setting_stop);
		mtvSave = (TextView)findViewById(R.id.tv_setting_save); 
		mtvCancel = (TextView)findViewById(R.id.tv_setting_cancel); 
		
		this.mtvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String timeStart=mTimeStart.getTime().toString();
				String timeEnd=mTimeEnd.getTime().toString();
				SharedPreferences.Editor cfgEditor = getSharedPreferences("user_info", MODE_PRIVATE).edit();	
				cfgEditor.putString("push_time_start", timeStart);
				cfgEditor.putString("push_time_end", timeEnd);
				// commit writes synchronously, so both values are stored before the caller handles
				// the result.
				cfgEditor.commit();
				setResult(RESULT_OK, new Intent());	
				SelectAlarmTime.this.finish();
			}
		}); 
		
		this.mtvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SelectAlarmTime.this.finish();
			}
		}); 
		// Runs after the pickers are looked up, because it writes the stored times into them.
		InitAlarmTime();
	}
	@Override
	public void onMessageHandled() {
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Each key is read on its own, so a missing end time still falls back to 23:59 even when a
	 * start time was saved.
	 */
	private void InitAlarmTime() {
		SharedPreferences cfg = getSharedPreferences("user_info", MODE_PRIVATE);
		String timeStart = cfg.getString("push_time_start", "00:00");
		String timeEnd = cfg.getString("push_time_end", "23:59");
		this.mTimeStart.setTime(timeStart);
		this.mTimeEnd.setTime(timeEnd);
	}
}
