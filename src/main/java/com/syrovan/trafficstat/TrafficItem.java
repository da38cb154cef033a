/*
 * Holds one pair of received and sent byte counts, used both as raw readings and as accumulated
 * totals.
 */
package com.syrovan.trafficstat;

public class TrafficItem {
	
	private long TX=0;
	private long RX=0;
	
	public long getTX() {
		return TX;
	}
	public void setTX(long tX) {
		TX = tX;
	}
	public long getRX() {
		return RX;
	}
	public void setRX(long rX) {
		RX = rX;
	}
	
	/**
	 * 获得增量数据
	 * @param ts 之后的数据
	 * @return　返回增量，为负时返回null　
	 */
	public TrafficItem getThroughput(TrafficItem ts)
	{
		TrafficItem ti=null;
		if(ts!=null)
		{
			ti=new TrafficItem();
			// The result is ts minus this, so this must be the earlier reading.
			ti.RX=ts.RX-this.RX;
			ti.TX=ts.TX-this.TX;
			
			if(ti.RX<0||ti.TX<0)ti=null;
		}
		
		return ti;
	}
	
	public long getTotal()
	{
		return RX+TX;
	}
}
