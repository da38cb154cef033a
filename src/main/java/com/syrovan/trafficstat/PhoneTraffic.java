/*
 * Accumulates received and sent byte counts separately for mobile and Wi-Fi from successive
 * cumulative readings. Each increment call adds the difference between its reading and the
 * previous one to that network's totals, then keeps its reading as the new baseline. Both methods
 * share that one baseline in mTrafficItem, so a reading taken for one network becomes the base for
 * the next call to either. clear zeroes the totals and drops the baseline, so the next reading
 * only sets a base.
 */
package com.syrovan.trafficstat;

public class PhoneTraffic {
	private TrafficItem ts_mobile=null;
	private TrafficItem ts_wifi=null;
	
	private TrafficItem mTrafficItem=null;
	
	public PhoneTraffic()
	{
		ts_mobile=new TrafficItem();
		ts_wifi=new TrafficItem();
	}
	
	public long getMobileTotal()
	{
		return ts_mobile!=null?ts_mobile.getTotal():0;
	}
	
	public long getWifiTotal()
	{
		return ts_wifi!=null?ts_wifi.getTotal():0;
	}
	
	public long getMobileRx()
	{
		return ts_mobile!=null?ts_mobile.getRX():0;
	}
	
	public long getMobileTx()
	{
		return ts_mobile!=null?ts_mobile.getTX():0;
	}
	
	public long getWifiRx()
	{
		return ts_wifi!=null?ts_wifi.getRX():0;
	}
	
	public long getWifiTx()
	{
		return ts_wifi!=null?ts_wifi.getTX():0;
	}
	
	public TrafficItem getMobileItem(){
		return ts_mobile;
	}
	
	public TrafficItem getWifiItem()
	{
		return ts_wifi;
	}
	
	public void doMobileIncrement(TrafficItem item)
	{
		if(item!=null)
		{
			if(mTrafficItem!=null)
			{
				// Difference from the previous reading, e.g. RX 1000 then 1500 gives 500. It is
				// added when neither counter went back (a counter reset), even if one did not grow.
				long rx=item.getRX()-mTrafficItem.getRX();
				long tx=item.getTX()-mTrafficItem.getTX();
				if(tx>=0&&rx>=0)
				{
					ts_mobile.setRX(ts_mobile.getRX()+rx);
					ts_mobile.setTX(ts_mobile.getTX()+tx);
				}
			}
			mTrafficItem=item;
		}
	}
	
	public void doWifiIncrement(TrafficItem item)
	{
		if(item!=null)
		{
			if(mTrafficItem!=null)
			{
				long rx=item.getRX()-mTrafficItem.getRX();
				long tx=item.getTX()-mTrafficItem.getTX();
				if(tx>=0&&rx>=0)
				{
					ts_wifi.setRX(ts_wifi.getRX()+rx);
					ts_wifi.setTX(ts_wifi.getTX()+tx);
				}
			}
			mTrafficItem=item;
		}
	}	
	
	
	public void clear()
	{
		if(ts_mobile!=null)
		{
			ts_mobile.setRX(0);
			ts_mobile.setTX(0);
		}
		
		if(ts_wifi!=null)
		{
			ts_wifi.setRX(0);
			ts_wifi.setTX(0);
		}
		
		mTrafficItem=null;
	}
}
