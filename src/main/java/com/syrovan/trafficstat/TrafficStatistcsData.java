/*
 * Reads and writes daily traffic rows through the shared MyDbHelper. query sums the byte columns
 * of all rows in a period. addData runs the today query to fold the stored counts into the new
 * ones before it upserts the row for the given day, so repeated saves on one day keep one growing
 * row.
 */
package com.syrovan.trafficstat;

import android.content.ContentValues;
import android.database.Cursor;

public class TrafficStatistcsData {
    public static final int TYPE_TODAY=1;
    public static final int TYPE_WEEK=2;
    public static final int TYPE_MONTH=3;
    
    private MyDbHelper myDbHelper;

    public TrafficStatistcsData() {

        myDbHelper = MyDbHelper.getInstance();

    }
    
    /**
     * query result
     * @param  type TYPE_TODAY, TYPE_WEEK or TYPE_MONTH
     * @return TrafficStatistcsDO
     */
    public TrafficStatistcsDO query(int type) {
    	TrafficStatistcsDO tsdo=null;
        String sql = null;
        Cursor cursor = null;
        try {
        	sql="SELECT * FROM " + TrafficStatistcsDO.DATABASE_TABLE;
        	// Today matches this midnight exactly; week and month take every day from the period's
        	// first midnight up to today's. Any other type is treated as month.
        	if(type==TYPE_TODAY)
        	{        		
        		sql=sql+" WHERE "+TrafficStatistcsDO.KEY_DAY+"="+TrafficHelper.getZeroHourOfDay();
        	}else if(type==TYPE_WEEK)
        	{
        		sql=sql+" WHERE "+TrafficStatistcsDO.KEY_DAY+"<="+TrafficHelper.getZeroHourOfDay()+
        				" AND "+TrafficStatistcsDO.KEY_DAY+">="+TrafficHelper.getFirstDayOfWeek();
        	}else
        	{
        		sql=sql+" WHERE "+TrafficStatistcsDO.KEY_DAY+"<="+TrafficHelper.getZeroHourOfDay()+
        				" AND "+TrafficStatistcsDO.KEY_DAY+">="+TrafficHelper.getFirstDayOfMonth();
        	}
            if ((cursor = myDbHelper.query(sql, null)) != null) {
                if (cursor.moveToFirst()) {
                	// Null is returned when no row matches or on error. Otherwise the fields hold
                	// sums over all rows: e.g. two rows with mobile_rx 100 and 250 give 350.
                	tsdo=new TrafficStatistcsDO();
    				do {
    					tsdo.mobile_rx+=cursor.getLong(cursor.getColumnIndex(TrafficStatistcsDO.KEY_MOBILE_RX));
    					tsdo.mobile_tx+=cursor.getLong(cursor.getColumnIndex(TrafficStatistcsDO.KEY_MOBILE_TX));
    					tsdo.wifi_rx+=cursor.getLong(cursor.getColumnIndex(TrafficStatistcsDO.KEY_WIFI_RX));
    					tsdo.wifi_tx+=cursor.getLong(cursor.getColumnIndex(TrafficStatistcsDO.KEY_WIFI_TX));    					
    				} while (cursor.moveToNext());
    			}
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return tsdo;
    }
    
      /**
     * 将数据保存到数据库
     * 
     */
    public boolean addData(TrafficStatistcsDO traStat) {
    	// Changes the caller's object: its counts become the passed plus the stored values, e.g.
    	// 300 new mobile_rx over 1000 stored saves 1300.
    	TrafficStatistcsDO todayStat=query(TYPE_TODAY);
    	if(todayStat!=null)
    	{
    		traStat.mobile_rx+=todayStat.mobile_rx;
    		traStat.mobile_tx+=todayStat.mobile_tx;
    		traStat.wifi_rx+=todayStat.wifi_rx;
    		traStat.wifi_tx+=todayStat.wifi_tx;
    	}
    	
        ContentValues cv = new ContentValues();
    	cv.put(TrafficStatistcsDO.KEY_MOBILE_RX , traStat.mobile_rx);
    	cv.put(TrafficStatistcsDO.KEY_MOBILE_TX , traStat.mobile_tx);
    	cv.put(TrafficStatistcsDO.KEY_WIFI_RX , traStat.wifi_rx);
    	cv.put(TrafficStatistcsDO.KEY_WIFI_TX , traStat.wifi_tx);
    	cv.put(TrafficStatistcsDO.KEY_DAY , traStat.day);
    	// The numeric day is written into the where clause, so no bind arguments are needed.
    	return myDbHelper.insertUpdate(TrafficStatistcsDO.DATABASE_TABLE , cv,TrafficStatistcsDO.KEY_DAY+"="+traStat.day,null);
    }
    
    /**
     * delete all data
     * 
     */  
    public boolean delAll()
    {
    	// False when the table was already empty, since delete reports zero rows as failure.
    	return myDbHelper.delete(TrafficStatistcsDO.DATABASE_TABLE, null, null);
    }
}
