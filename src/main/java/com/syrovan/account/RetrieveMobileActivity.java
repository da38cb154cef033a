/*
 * Counts down from 60 seconds after a code is sent and shows the mobile number it went to, then
 * hands the user name and number on to ResetMobileActivity. A java.util.Timer thread decrements
 * mTime once a second and posts MSG_COUNT_DOWN to the UI handler installed in onMessageHandled.
 * That handler prints the value and re-enables the send button at zero. The Timer is started in
 * onCreate and cancelled either by its own task at zero or in onDestroy.
 */
package com.syrovan.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrovan.custom.HMImageButton;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

import java.util.Timer;
import java.util.TimerTask;

public class RetrieveMobileActivity extends HMActivity
{
    /**
     * Seconds left. The Timer thread writes it and the UI handler reads it. Starting at 60 gives
     * 60 ticks, and the last one, at about 60 s, shows 0.
     */
    private int                 mTime           = 60;

    private ImageButton         mSendCode       = null;
    private TextView            mtvTime         = null;
    private TextView            mtvMobileNo     = null;
    private HMImageButton       mibNext         = null;
    
    /**
     * Cleared once the countdown reaches zero. onCreate reads it only before starting the timer,
     * when it is still true.
     */
    private boolean             mIsFirstRetrieve= true;

    private String              mUser           = "";
    private String              mMobile         = "";
    
    private Timer               mTimer          = new Timer();
    /**
     * Runs on the Timer's background thread, so it touches no views and only posts a message for
     * the UI handler to draw. Cancelling the Timer after the tick that reaches 0 stops further
     * ticks, so mTime is not decremented below 0 here.
     */
    private TimerTask           mTimerTask      = new TimerTask()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        mTime--;

                                                        // 1010: countdown changed
                                                        mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_COUNT_DOWN);

                                                        if (mTime == 0)
                                                        {
                                                            mTimer.cancel();
                                                        }
                                                    }
                                                };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.retrieve_mobile_activity);
        
        mSendCode       = (ImageButton)     findViewById(R.id.iv_ret_mobile_no);
        mtvTime         = (TextView)        findViewById(R.id.tv_ret_mobile_text);
        mibNext         = (HMImageButton)   findViewById(R.id.ib_ret_next);
        mtvMobileNo     = (TextView)        findViewById(R.id.tv_ret_mobile_no);
        
        // Next forwards the user and info extras this screen received and then finishes, so Back
        // from the reset screen skips this countdown.
        mibNext.setOnClickHandler(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();

                intent.putExtra("user", mUser);
                intent.putExtra("info", mMobile);
                intent.setClass(RetrieveMobileActivity.this, ResetMobileActivity.class);
                startActivity(intent);
                RetrieveMobileActivity.this.finish();
            }
        });

        mSendCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap only disables the button again; the UI handler enables it once the
                // countdown reaches 0.
                mSendCode.setEnabled(false);
            }
        });

        // Starts disabled because the previous screen has just requested a code.
        mSendCode.setEnabled(false);
        
        if ((mIsFirstRetrieve) && (mTimer != null))
        {
            // The first tick comes after 1000 ms, then one every 1000 ms. A TimerTask can be
            // scheduled only once and a cancelled Timer accepts no new tasks, so this counts down
            // once per activity instance.
            mTimer.schedule(mTimerTask, 1000, 1000);
        }
        
        Intent intent = getIntent();
        
        // These are the trimmed "user" and "info" texts that RetrievePwdActivity puts into the
        // Intent on a successful captcha request.
        mUser = intent.getStringExtra("user");
        mMobile = intent.getStringExtra("info");
        mtvMobileNo.setText(mMobile);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The Timer's thread lives until it is cancelled, also when Next closes the screen
        // mid-countdown.
        mTimer.cancel();
    }

    @Override
    public void onMessageHandled()
    {
        mHandlers.mUIHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                	case HMMsgDefines.MSG_COUNT_DOWN:
                	{
                        // mTime is read when the message is handled, not when it was posted, so a
                        // delayed message shows the newest value.
                        mtvTime.setText(String.valueOf(mTime));

                        if (mTime == 0)
                        {
                            // At 0 the user may tap send again. Clearing mIsFirstRetrieve here
                            // does not restart anything, because onCreate has already run.
                            mSendCode.setEnabled(true);
                            mIsFirstRetrieve = false;
                        }
                	}
                	break;
                	
            		default:
            		    break;
                }
            }
        };
    }
}
