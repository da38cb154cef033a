/*
 * Reuses one Toast, so repeated calls replace the message instead of queueing new toasts. The
 * duration is fixed by whichever overload creates it first: short for a resource id, long for a
 * string.
 */
package com.syrovan.client;

import android.content.Context;
import android.widget.Toast;

public class ToastShow
{	
	private Toast mToast = null;
	
	public void show(Context context,int resId)
	{
		if(context != null)
		{
			String text = context.getText(resId).toString();
			if(mToast == null)
			{
				mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			}
			else
			{
				mToast.setText(text);
			}
			mToast.show();
		}
	}
	
	public void show(Context context,String text)
	{
		if(context != null)
		{  
			if(mToast == null)
			{
				mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			}
			else
			{
				mToast.setText(text);
			}
			mToast.show();
		}
	}
}
