/*
 * Shows where a password-reset mail was sent and lets the user send it again after a 60-second
 * wait. The name and mail address come from the "user" and "info" Intent extras, and a countdown
 * starts as soon as the screen is created, with the resend button disabled. Timer ticks post
 * MSG_COUNT_DOWN to mHandlers.mUIHandler, which shows the seconds left and re-enables the button
 * at zero. Each resend asks the engine to send the mail again and restarts the wait on a new
 * Timer, and server replies become success or failure toasts.
 */
package com.syrovan.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.client.LoginActivity;
import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

import java.util.Timer;
import java.util.TimerTask;

public class RetrieveMailActivity extends HMActivity
{
	/**
	 * Decremented on the timer thread and displayed by the UI handler; starting from 60 with one
	 * tick a second, it reads 0 after 60 ticks.
	 */
	private int mTime = 60;																// Countdown seconds
	private ImageButton mSendMail = null;												// Resend mail
	private TextView mtvTime = null;													// Remaining time
	private HMImageButton mibBackLogin = null;												// Return button
	private TextView mtvMail = null;													// Mail address display
	private	boolean mIsFirstRetrieve = true;											// For the first time
	
	private String mUser = "";
	private String mInfo = "";
	
	private HMLoading mLoading = null;

	private Timer mTimer = new Timer();													// Timing device
	/**
	 * Each tick lowers mTime and posts MSG_COUNT_DOWN; the same task runs directly on the first
	 * Timer and through wrappers on later ones.
	 */
	private TimerTask mTimerTask = new TimerTask() {
		
		@Override
		public void run() {

			mTime--;
			mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_COUNT_DOWN);

			// mTimer is not cleared here, so onDestroy can always cancel it; a further cancel on a
			// Timer has no effect.
			if (mTime == 0) {
				mTimer.cancel();
			}
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.retrieve_mail_activity);
		
		mSendMail = (ImageButton)findViewById(R.id.iv_ret_mail_add);
		mtvTime = (TextView)findViewById(R.id.tv_ret_mail_text);
		mibBackLogin = (HMImageButton)findViewById(R.id.ib_ret_back_login);
		mtvMail = (TextView)findViewById(R.id.tv_ret_mail_add);

		/**
		 * Back to the login interface
		 */
		mibBackLogin.setOnClickHandler(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the login screen explicitly and finishes, rather than only closing this
				// screen.
				Intent intent = new Intent();
				intent.setClass(RetrieveMailActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();

			}
		});
		
		/**
		 * Resend the reset password mail
		 */
		mSendMail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Resends using the name and address from the Intent; the button is disabled right
				// after, so repeat taps must wait for the countdown.
				HMEngine.getEngine().hm_resetPasswordByEmail(mUser, mInfo);
				mLoading.showLoadingAnimation();
				
				mSendMail.setEnabled(false);			
				// The last countdown cancelled its Timer, and a TimerTask is scheduled only once:
				// a new Timer runs the same ticks from 60 again, which re-enable the button.
				mTime = 60;
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mTimerTask.run();
					}
				}, 1000, 1000);
				
			}
		});
		
		// The button starts disabled and the first countdown begins as the screen is created, so
		// the first resend is possible 60 seconds later.
		mSendMail.setEnabled(false);
		if (mIsFirstRetrieve && mTimer != null) {
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
		
		// The extras are read after the countdown starts; the resend handler reads mUser and mInfo
		// only when clicked.
		Intent intent = getIntent();
		mUser = intent.getStringExtra("user");
		mInfo = intent.getStringExtra("info");
		
		mtvMail.setText(mInfo);
		
		mLoading = new HMLoading(this, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Timer's thread lives until it is cancelled, also when the screen closes mid-countdown.
		mTimer.cancel();
	}
	
	@Override
	public void onMessageHandled() {
		
		mHandlers.mServerHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				 
				// Every server message clears the loading animation, including messages the switch
				// ignores.
				mLoading.clearLoadingAnimation();
				
				switch (msg.what) {

					case HMMsgDefines.MSG_RESET_PWD_BY_EMAIL:
					{
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_RETRIEVE_SUCCESS);
					}
						break;
					case HMMsgDefines.MSG_RESET_PWD_BY_EMAIL_FAIL:
					{
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_RETRIEVE_FAIL);
					}
						break;
					default:
						break;
				}

			}
			
		};
		
		mHandlers.mUIHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				
					case HMMsgDefines.MSG_COUNT_DOWN:
					{
						mtvTime.setText(String.valueOf(mTime));
						
						// At zero the resend button becomes usable again.
						if (mTime == 0)
						{
							mSendMail.setEnabled(true);  
							mIsFirstRetrieve = false;
						}
					}
						break;
					case HMMsgDefines.MSG_RETRIEVE_SUCCESS:
					{
						Toast.makeText(RetrieveMailActivity.this, getString(R.string.retrieve_pwd_success), Toast.LENGTH_SHORT).show();
					}
						break;
					case HMMsgDefines.MSG_RETRIEVE_FAIL:
					{
						Toast.makeText(RetrieveMailActivity.this, getString(R.string.retrieve_pwd_fail), Toast.LENGTH_SHORT).show();
					}
						break;
					default:
						break;
				}
				
			}
		};
	}
}
