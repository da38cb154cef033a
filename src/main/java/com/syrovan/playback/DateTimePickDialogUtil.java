/*
 * Shows a dialog with a date picker and a 24-hour time picker, starting from a text time, and
 * writes the chosen minute into an EditText. dateTimePicKDialog finds both pickers, sets them from
 * initCalendar and then builds the dialog. Both pickers report changes back to this object, and
 * each change re-formats mDateTime and shows it as the dialog title. mDateTime is the state shared
 * by the listeners and the positive button. updateDateTime reads the pickers, so it can only run
 * after dateTimePicKDialog has assigned them.
 */
package com.syrovan.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.witeyes.client.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期时间选择对话框：选中的时间按 "yyyy-MM-dd HH:mm" 写回输入框（与DateTimePickerActivity初始化的格式相同）
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	private final Activity mActivity;
	private final String mInitDateTime;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private AlertDialog mDialog;
	/**
	 * Last formatted picker value, rewritten on every picker change and again just before it is
	 * written to the target.
	 */
	private String mDateTime;

	/**
	 * @param activity
	 * @param initDateTime 初始时间，格式 "yyyy-MM-dd HH:mm"；为空或无法解析时取当前时间
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		mActivity = activity;
		mInitDateTime = initDateTime;
	}

	@SuppressLint("SimpleDateFormat")
	private Calendar initCalendar() {
		Calendar calendar = Calendar.getInstance();
		// Blank or whitespace-only text keeps the current time. Other text is trimmed and must
		// match DATE_TIME_FORMAT, or the current time is used.
		if (mInitDateTime != null && !mInitDateTime.trim().equals("")) {
			try {
				calendar.setTime(new SimpleDateFormat(DATE_TIME_FORMAT).parse(mInitDateTime.trim()));
			} catch (ParseException e) {
				calendar = Calendar.getInstance();
			}
		}
		return calendar;
	}

	/**
	 * 弹出日期时间选择框
	 * 
	 * @param target 确定后写入选中时间的输入框
	 * @return 对话框
	 */
	public AlertDialog dateTimePicKDialog(final EditText target) {
		View dateTimeLayout = mActivity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		mDatePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		mTimePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);

		Calendar calendar = initCalendar();
		// Calendar months start at 0, as DatePicker months do, so the month goes across unchanged.
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		// The 24-hour view matches the HH in the format, so the shown hour and the written hour
		// agree.
		mTimePicker.setIs24HourView(true);
		mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
		mTimePicker.setOnTimeChangedListener(this);
		// Fills mDateTime before the builder reads it as the title; without this the first title
		// would be null.
		updateDateTime();

		mDialog = new AlertDialog.Builder(mActivity)
				.setTitle(mDateTime)
				.setView(dateTimeLayout)
				.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 确定时再读一次，输入框里只写入最终选中的时间
						updateDateTime();
						target.setText(mDateTime);
					}
				})
				.setNegativeButton("取消", null)
				.show();
		return mDialog;
	}

	public boolean isShowing() {
		// False until dateTimePicKDialog has built a dialog.
		return mDialog != null && mDialog.isShowing();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		updateDateTime();
		// mDialog stays null until show() returns, so a change during setup only updates
		// mDateTime.
		if (mDialog != null) {
			mDialog.setTitle(mDateTime);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// The arguments are placeholders: onDateChanged ignores them and re-reads both pickers.
		onDateChanged(null, 0, 0, 0);
	}

	@SuppressLint("SimpleDateFormat")
	private void updateDateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getHour(), mTimePicker.getMinute(), 0);
		calendar.set(Calendar.MILLISECOND, 0);
		mDateTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(calendar.getTime());
	}
}
