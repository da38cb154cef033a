package com.syrovan.trafficstat;

import java.util.Calendar;

public class TrafficHelper {
	
	// get time when 00:00 , both today
	public static long getZeroHourOfDay()
	{
		Calendar day = Calendar.getInstance();    
	    int year=day.get(Calendar.YEAR);
	    int month=day.get(Calendar.MONTH);
	    int dayofmonth=day.get(Calendar.DAY_OF_MONTH);
	    
	    // Clearing first zeroes the milliseconds, which set() leaves unchanged, so the result
	    // exactly equals the day values stored earlier.
	    day.setTimeInMillis(0);
	    day.set(year, month, dayofmonth, 0, 0, 0);
	     
	    return day.getTimeInMillis();
	}
	// get time when 00:00 ,first day of  week
	public static long getFirstDayOfWeek()
	{
		Calendar day = Calendar.getInstance();    
	    int year=day.get(Calendar.YEAR);
	    int month=day.get(Calendar.MONTH);
	    int dayofmonth=day.get(Calendar.DAY_OF_MONTH);
	    int dayOfweek=day.get(Calendar.DAY_OF_WEEK);
	    day.setTimeInMillis(0);
	    // Goes back to the Sunday (DAY_OF_WEEK 1) of the current week. E.g. a Wednesday the 10th
	    // (DAY_OF_WEEK 4) gives the 7th; a day before the 1st falls in the previous month.
	    day.set(year, month, dayofmonth-dayOfweek+1, 0, 0, 0);
	    return day.getTimeInMillis();
	}
	// get time when 00:00 , first day of  month
	public static long getFirstDayOfMonth()
	{
		Calendar day = Calendar.getInstance();    
	    int year=day.get(Calendar.YEAR);
	    int month=day.get(Calendar.MONTH);
	    
	    day.setTimeInMillis(0);
	    day.set(year, month, 1, 0, 0, 0);
	    
	    return day.getTimeInMillis();
	}

}
