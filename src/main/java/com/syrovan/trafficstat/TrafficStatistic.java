/*
 * Tracks the traffic counted for the app's uid per network type and saves it as daily totals. init
 * registers a ConnectionChangeReceiver with this singleton as its listener. On each change, the
 * traffic read since the last reading is credited through PhoneTraffic to the network active
 * before the switch. finish credits the latest reading, writes today's totals through
 * TrafficStatistcsData and clears them once saved; destroy does this and then unregisters the
 * receiver. init must run before finish, which needs the data object init creates.
 */
package com.syrovan.trafficstat;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.syrovan.app.YunApplication;
import com.syrovan.engine.HMTool;

import java.util.concurrent.locks.ReentrantLock;

public class TrafficStatistic implements OnConnectionChangeListener {
	private static TrafficStatistic instance=null;
	private static  ReentrantLock lock = new ReentrantLock();
	private ConnectionChangeReceiver mReceiver=null;
	private PhoneTraffic phoneTraffic=new PhoneTraffic();
	private String strCurrentNetwork="";
	private int uid=0;
	private TrafficStatistcsData mTrafficStatistcsData;
	
	private TrafficStatistic()
	{		
	}
	
	public void init(){
		int uid=YunApplication.mContext.getApplicationInfo().uid;
		getInstance().setUid(uid);

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);	   
        mReceiver = new ConnectionChangeReceiver();
        
        mReceiver.addListener(getInstance());        
        // Fires onConnectionChange once with the current state, giving PhoneTraffic its first
        // baseline before any broadcast.
        mReceiver.init(YunApplication.mContext);
        YunApplication.mContext.registerReceiver(mReceiver, intentFilter);

		mTrafficStatistcsData=new TrafficStatistcsData();
	}
	
	public static TrafficStatistic getInstance()
	{		
		// Checked again under the lock, so concurrent first calls create one instance.
		if(instance==null)
		{
			try
			{
				lock.lock();			
				if(instance==null)
				{				
	           		   instance=new TrafficStatistic();
				}
			}finally
			{
				lock.unlock();
			}
		}
		return instance;
	}
	
	public void setUid(int id)
	{
		uid=id;
	}
	
	/**
	 * 完成
	 */
	public void finish()
	{
		TrafficItem ti= TrafficUtils.getTrafficStatistic(uid);		
		_doTrafficIncrement(strCurrentNetwork,ti);
		TrafficStatistcsDO trastat=new TrafficStatistcsDO();
		trastat.mobile_rx= getInstance().getMobileRx();
		trastat.mobile_tx= getInstance().getMobileTx();
		trastat.wifi_rx= getInstance().getWifiRx();
		trastat.wifi_tx= getInstance().getWifiTx();
		trastat.day=TrafficHelper.getZeroHourOfDay();
		// Tries up to RETRY_COUNT saves. After a success, reset clears the totals and takes a new
		// baseline, so saved bytes are not counted again.
		for(int i = 0 ; i< MyDbHelper.RETRY_COUNT; i++)
		{
			if( mTrafficStatistcsData.addData(trastat))
			{
				reset();
				break;
			}						
		}
	}
	
	/**
	 * 重置
	 */
	public void reset()
	{
		phoneTraffic.clear();		
		TrafficItem ti= TrafficUtils.getTrafficStatistic(uid);		
		_doTrafficIncrement(strCurrentNetwork,ti);
	}

	@Override
	public void onConnectionChange(Context context, String access,
			String access_subType) {

		TrafficItem ti= TrafficUtils.getTrafficStatistic(uid);
		if(ti!=null)
		{
			// Bytes since the last reading belong to the network in use before this change. Only
			// the first call, with no previous network, uses the new one, and that call just sets
			// a baseline.
			if(!HMTool.isEmpty(strCurrentNetwork))
			{
				_doTrafficIncrement(strCurrentNetwork,ti);
			}else
				_doTrafficIncrement(access,ti);
		}
		strCurrentNetwork=access;
	}
	
	public void destroy()
	{
		finish();
		if(mReceiver!=null)YunApplication.mContext.unregisterReceiver(mReceiver);
		instance=null;
	}
	
	/**
	 * 处理中转过程
	 */
	private void _doTrafficIncrement(String  access,TrafficItem ti)
	{
		if(ti!=null&&!HMTool.isEmpty(access))
		{
			// Any non-empty type other than the exact string Wi-Fi counts as mobile.
			if(access.equals("Wi-Fi"))
			{
				phoneTraffic.doWifiIncrement(ti);
			}else
			{
				phoneTraffic.doMobileIncrement(ti);
			}
		}
	}
	
	public long getMobileTotal()
	{
		return phoneTraffic.getMobileTotal();
	}
	
	public long getWifiTotal()
	{
		return phoneTraffic.getWifiTotal();
	}
	
	public long getMobileRx()
	{
		return phoneTraffic.getMobileRx();
	}
	
	public long getMobileTx()
	{
		return phoneTraffic.getMobileTx();
	}
	
	public long getWifiRx()
	{
		return phoneTraffic.getWifiRx();
	}
	
	public long getWifiTx()
	{
		return phoneTraffic.getWifiTx();
	}

}
