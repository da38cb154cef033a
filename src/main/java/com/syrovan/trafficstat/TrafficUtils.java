/*
 * Reads the received and sent byte counters for one UID from TrafficStats and puts both into a
 * TrafficItem. It gives null when either counter is unsupported.
 */
package com.syrovan.trafficstat;

import android.net.TrafficStats;

public class TrafficUtils {

	/**
	 * 获取uid自开机以来的累计流量
	 * 
	 * @param uid
	 * @return 不支持流量统计时返回null
	 */
	public static TrafficItem getTrafficStatistic(int uid) {
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);
		if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
			return null;
		}
		TrafficItem ti = new TrafficItem();
		ti.setRX(rx);
		ti.setTX(tx);
		return ti;
	}
}
