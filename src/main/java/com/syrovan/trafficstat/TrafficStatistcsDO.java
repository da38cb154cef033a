/*
 * Defines the traffic table's schema and a plain row holder. Each row stores mobile and Wi-Fi
 * received and sent byte totals for the day given in the day column, which TrafficStatistic fills
 * with that day's midnight in epoch milliseconds.
 */
package com.syrovan.trafficstat;

public class TrafficStatistcsDO {
	 public static final String DATABASE_TABLE = "traffic_statistics";    	   
     public static final String KEY_ID = "_id";
     public static final String KEY_MOBILE_RX   = "mobile_rx";
     public static final String KEY_MOBILE_TX   = "mobile_tx";
     public static final String KEY_WIFI_RX   = "wifi_rx";
     public static final String KEY_WIFI_TX   = "wifi_tx";
     public static final String KEY_DAY = "day";
     
	 /**
	  * Schema used by onCreate and onUpgrade. The day column has no default, so every insert must
	  * supply it.
	  */
	 public static final String TABEL_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ DATABASE_TABLE + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ KEY_MOBILE_RX + " LONG DEFAULT 0 NOT NULL, "
			+ KEY_MOBILE_TX + " LONG DEFAULT 0 NOT NULL, "
			+ KEY_WIFI_RX + " LONG DEFAULT 0 NOT NULL, "
			+ KEY_WIFI_TX + " LONG DEFAULT 0 NOT NULL, "			
			+ KEY_DAY + " LONG NOT NULL "
			+ " )";


   
    public long mobile_rx;
    public long mobile_tx;
    public long wifi_rx;
    public long wifi_tx;
    public long day;
    
}
