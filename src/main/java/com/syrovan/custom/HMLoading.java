/*
 * Shows a modal loading dialog with a spinning image, a status line and an optional progress
 * label. showLoadingAnimation builds the dialog and finds its views, clearLoadingAnimation stops
 * the spin and drops the dialog, and mIsShowLoading records which of the two ran last. setProgress
 * queues a progress message to the owning activity's UI handler. setProgressText writes the texts
 * into views that only exist after a show.
 */
package com.syrovan.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.syrovan.utility.HMFragmentActivity;
import com.syrovan.utility.HMHandlers;
import com.witeyes.client.R;

public class HMLoading
{
    private ProgressDialog mLoadingDlg = null;
    /**
     * Set only by the HMActivity or HMFragmentActivity constructors, which setProgress relies on
     * to find the UI handler.
     */
    private Activity mContext = null;
    private ImageView mivLoading = null;

    private Animation mLoadingAni = null;
    private TextView mtvProgress = null;
    private TextView mtvStatus = null;
    private boolean mIsShowText = false;
    private boolean mIsShowLoading = false;
    
    //消息处理
    public HMHandlers mHandlers = new HMHandlers();

    public HMLoading(HMActivity context, boolean isShowText)
    {
        mContext = context;
        mIsShowText = isShowText;
    }
    
    public HMLoading(HMFragmentActivity context, boolean isShowText)
    {
        mContext = context;
        mIsShowText = isShowText;
    }
    
    public void showLoadingAnimation()
    {
        if (mLoadingDlg == null)
        {
            mLoadingDlg = new ProgressDialog(mContext);
        }
        
        mLoadingDlg.setCanceledOnTouchOutside(false);
        mLoadingDlg.show();
        // The layout is set after show so the dialog's own content setup on first show does not
        // replace it; the views are looked up again on every show.
        mLoadingDlg.setContentView(R.layout.hm_loading);

        mivLoading = (ImageView) mLoadingDlg.findViewById(R.id.loading_pic);
        mtvProgress = (TextView) mLoadingDlg.findViewById(R.id.loading_progress_text);
        mtvStatus = (TextView) mLoadingDlg.findViewById(R.id.loading_text);
        
        mLoadingAni = AnimationUtils.loadAnimation(mContext, R.anim.loading_anim);
        mLoadingAni.setInterpolator(new LinearInterpolator());
        mivLoading.startAnimation(mLoadingAni);
        
        // Only turns the label on; false leaves it as the layout defines it.
        if(mIsShowText)
        {
        	mtvProgress.setVisibility(View.VISIBLE);
        }
        mIsShowLoading = true;
    }

    public void clearLoadingAnimation()
    {
        if (mivLoading != null)
        {
            mivLoading.clearAnimation();
            mivLoading = null;
        }

        if (mLoadingDlg != null)
        {
            mLoadingDlg.dismiss();
            // Clearing the reference makes the next show build a new dialog.
            mLoadingDlg = null;
        }
        mIsShowLoading = false;
    }

    //设置是否显示进度百分比文字
    public void setLoadingWithText(boolean isShowText)
    {
        // Takes effect on the next showLoadingAnimation call.
        mIsShowText = isShowText;
    }
    
    public boolean isShowLoading()
    {
        return mIsShowLoading;
    }
    
    //进度回调接口
    public void setProgress(int value, int resId)
    {
    	  //开始更新
        Message msg = new Message();
        // value goes in arg1 and the string resource id in arg2. sendMessage only queues the
        // message, so the text changes when the UI handler processes it.
        msg.what = HMMsgDefines.MSG_LOADING_TEXT;
        msg.arg1 = value;
        msg.arg2 = resId;
        
        // With any other context type the update is dropped.
        if(mContext instanceof HMActivity)
        {
        	((HMActivity) mContext).mHandlers.mUIHandler.sendMessage(msg);
        }
        else if(mContext instanceof HMFragmentActivity)
        {
        	((HMFragmentActivity) mContext).mHandlers.mUIHandler.sendMessage(msg);
        }
    }

    public void setProgressText(int value, int resId)
    {
        // value picks which of the eleven strings loading_0 to loading_10 goes in the progress
        // label, e.g. LOADING_PROGRESS_3 gives loading_3. LOADING_PROGRESS_NULL changes only the
        // status line, and an unknown value changes nothing. The views must exist from an earlier
        // show.
        switch (value)
        {
            case HMMsgDefines.LOADING_PROGRESS_NULL:
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_0:
                mtvProgress.setText(R.string.loading_0);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_1:
                mtvProgress.setText(R.string.loading_1);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_2:
                mtvProgress.setText(R.string.loading_2);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_3:
                mtvProgress.setText(R.string.loading_3);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_4:
                mtvProgress.setText(R.string.loading_4);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_5:
                mtvProgress.setText(R.string.loading_5);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_6:
                mtvProgress.setText(R.string.loading_6);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_7:
                mtvProgress.setText(R.string.loading_7);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_8:
                mtvProgress.setText(R.string.loading_8);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_9:
                mtvProgress.setText(R.string.loading_9);
                mtvStatus.setText(resId);
                break;
            case HMMsgDefines.LOADING_PROGRESS_10:
                mtvProgress.setText(R.string.loading_10);
                mtvStatus.setText(resId);
                break;
        }
    }
}
