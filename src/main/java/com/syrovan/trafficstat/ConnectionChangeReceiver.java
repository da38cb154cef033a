/*
 * Relays network-type changes from connectivity broadcasts to registered listeners. init reads the
 * current state and, when one is available, notifies every listener already added, so addListener
 * must come first. onReceive then notifies only when the type or subtype differs from the state
 * kept in old_access.
 */
package com.syrovan.trafficstat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syrovan.engine.HMTool;

import java.util.Vector;

public class ConnectionChangeReceiver extends BroadcastReceiver{
	private Vector<OnConnectionChangeListener> listeners=new Vector<OnConnectionChangeListener>();
	/**
	 * Last state sent to listeners: index 0 is the type and index 1 the subtype. It is null until
	 * a state has been read.
	 */
	private String[] old_access=null;
	
	public ConnectionChangeReceiver addListener(OnConnectionChangeListener li)
	{
		if(li!=null&&(!listeners.contains(li)))listeners.add(li);
		return this;
	}
	
	/**
	 * 初始化数据
	 */
	public void init(Context context)
	{
		if(context!=null)
		{
			old_access=HMTool.getNetworkState(context);
			if(old_access!=null)
			{

				for(OnConnectionChangeListener li:listeners)
				{
					li.onConnectionChange(context, old_access[0], old_access[1]);
				}
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(context!=null&&HMTool.isConnectInternet(context))
		{
			String []access=HMTool.getNetworkState(context);
		
			// Broadcasts while not connected are skipped, so old_access keeps the last connected
			// state. A change is reported when no state is stored yet or when either part differs.
			if(access!=null&&(old_access==null||(!old_access[0].equals(access[0]))
					||(!old_access[1].equals(access[1]))))

			{
				Log.i("onConnectionChange", "Access:"+access[0]+"  Access_SubType:"+access[1]);	
				for(OnConnectionChangeListener li:listeners)
				{
					li.onConnectionChange(context, access[0], access[1]);
				}
				
				old_access=access;
			}
		}
	}
}
