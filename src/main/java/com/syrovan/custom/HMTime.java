/*
 * Lets the user pick an hour and minute with up and down buttons, wrapping round at both ends, and
 * reads or writes the choice as an "HH:mm" string. Each click parses the number currently shown,
 * steps it and writes it back zero-padded, so the text views themselves hold the state.
 */
package com.syrovan.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.witeyes.client.R;

/**
 * @describe 自定义处理 ”设置时间“界面选择时间控件
 */
public class HMTime extends RelativeLayout {

	private static final int TIME_HOUR = 23;

	private static final int TIME_MINUTE = 59;

	private static final int TIME_DECIMALISM = 10;

	// 小时增加控件
	private ImageButton mibHourUp = null;

	// 小时递减控件
	private ImageButton mibHourDown = null;

	// 分钟增加控件
	private ImageButton mibMinuteUp = null;

	// 分钟递减控件
	private ImageButton mibMinuteDown = null;

	// 时钟显示
	private TextView mtxHour = null;

	// 分钟显示
	private TextView mtxMin = null;

	public HMTime(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.hm_time, this, true);

		mibHourUp = (ImageButton) findViewById(R.id.ib_hm_time_hour_up);
		mibHourDown = (ImageButton) findViewById(R.id.ib_hm_time_hour_down);
		mibMinuteUp = (ImageButton) findViewById(R.id.ib_hm_time_min_up);
		mibMinuteDown = (ImageButton) findViewById(R.id.ib_hm_time_min_down);
		mtxHour = (TextView) findViewById(R.id.tv_hm_time_hour);
		mtxMin = (TextView) findViewById(R.id.tv_hm_time_min);

		mibHourUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown text must be a decimal number. It is parsed again on every click
				// rather than kept in a field.
				int hour = Integer.parseInt(mtxHour.getText().toString());
				hour++;
				// Wraps 23 to 0, so repeated presses cycle through the day.
				if (hour > TIME_HOUR) {
					mtxHour.setText(formatTime(0));
				} else {
					mtxHour.setText(formatTime(hour));
				}
			}
		});

		mibHourDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = Integer.parseInt(mtxHour.getText().toString());
				hour--;
				// Stepping down from 0 wraps to 23.
				if (hour < 0) {
					mtxHour.setText(formatTime(TIME_HOUR));
				} else {
					mtxHour.setText(formatTime(hour));
				}

			}
		});

		mibMinuteUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int min = Integer.parseInt(mtxMin.getText().toString());
				min++;
				// 59 rolls over to 00 without changing the hour.
				if (min > TIME_MINUTE) {
					mtxMin.setText(formatTime(0));
				} else {
					mtxMin.setText(formatTime(min));
				}
			}
		});

		mibMinuteDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int min = Integer.parseInt(mtxMin.getText().toString());
				min--;
				if (min < 0) {
					mtxMin.setText(formatTime(TIME_MINUTE));
				} else {
					mtxMin.setText(formatTime(min));
				}
			}
		});
	}

	/*
	 * format 0 to 00
	 */
	private String formatTime(int time) {
		String timeStr;
		// Pads single digits, so 7 gives "07" while 12 stays "12".
		if (time < TIME_DECIMALISM) {
			timeStr = "0" + String.valueOf(time);
		} else {
			timeStr = String.valueOf(time);
		}
		return timeStr;
	}

	/*
	 * get time HH:mm format
	 */
	public String getTime() {
		String hour = mtxHour.getText().toString();
		String min = mtxMin.getText().toString();

		// With hour "08" and minute "05" this returns "08:05".
		return hour + ":" + min;
	}

	/*
	 *  set time from HH:mm format
	 */
	public void setTime(String time) {
		// Expects at least one colon. "7:30" puts "7" in the hour view unchanged, so the caller
		// supplies any padding.
		String[] times = time.split(":");

		mtxHour.setText(times[0].toString());
		mtxMin.setText(times[1].toString());
	}
}
