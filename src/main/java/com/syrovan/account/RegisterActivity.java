/*
 * Runs a two-step account sign-up screen. Step one checks the user name and both password fields
 * locally, then asks the engine whether the name is taken; the server handler's reply either shows
 * an error or swaps to step two. Step two sends the account with either a mail address or a mobile
 * number plus a texted captcha, chosen once in onCreate from the engine's business type, and a
 * success reply closes the screen. Server replies reach mHandlers.mServerHandler and are passed to
 * mHandlers.mUIHandler as toasts, while a Timer thread feeds a 60-second captcha countdown into
 * that same UI handler.
 */
package com.syrovan.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Register Interface implementation
 * @ClassName: RegisterActivity
 * 
 */
public class RegisterActivity extends HMActivity
{
	/**
	 * These are the two values of mPwdSave: the register button validates the mail field for the
	 * first, and the phone and captcha fields for any other value.
	 */
	private final static int PASSWROD_SAVE_MAIL = 0;							// Storage password mailbox UI
	private final static int PASSWROD_SAVE_PHONE = 1;							// Phone number for the storage password UI
	
	/**
	 * Both bounds are inclusive and apply to the trimmed password: 2 to 24 characters pass, so "a"
	 * is rejected and so is a 25-character password.
	 */
	private final static int MIN_PASSWORD_LENGTH = 2;							// Password minimum length
	private final static int MAX_PASSWORD_LENGTH = 24;							// Maximum password length

	private HMImageButton mibNext = null;										// Next step button
	private	HMInput metUser = null;												// User enter a string
	private TextView mtvUserPrompt = null;										// Wrong user name to enter a prompt
	private	TextView mtvPwdPrompt = null;										// Password error enter the prompt
	private	HMInput metPwd = null;												// Password input
	private HMInput metConfirmPwd = null;										// Confirm password input
	private HMInput metMail = null;												// Mail enter a string
	private TextView mtvMailPrompt = null;										// Mailbox input error prompt
	private EditText metPhone = null;											// Phone number input string
	private EditText metCode = null;											// Captcha string entry
	
	private TextView mtvMobilePrompt = null;									// Wrong phone number input prompt
	private TextView mtvCodePrompt = null;										// Captcha input error prompt
	/**
	 * Only a free-name reply from the server hides this layout and shows mrlPwd; nothing in this
	 * class switches back.
	 */
	private	RelativeLayout mrlUser = null;										// First step layout
	private	RelativeLayout mrlPwd = null;										// Second step layout
	private	ImageView mivProgress = null;										// Progress bar image
	private RelativeLayout mrlMail = null;										// Mailbox entry layout
	private	RelativeLayout mrlMobile = null;									// Phone number entry layout
	/**
	 * Made visible only when the server confirms a captcha request.
	 */
	private RelativeLayout mrlGetCode = null;									// Phone number to obtain authentication code interface
	private HMImageButton mibRegister = null;									// Register button
	private Button mbtnGetCode = null;											// Get captcha button
	private TextView mtvTimer = null;											// Phone number registration countdown show
	
	/**
	 * Set once near the end of onCreate from the engine's business type, and read only by the
	 * register button.
	 */
	private int mPwdSave = PASSWROD_SAVE_MAIL;									// Password storage type
	
	/**
	 * Chooses between scheduling mTimerTask on the initial Timer and building a new Timer; it
	 * turns false when the UI handler sees the first countdown reach zero.
	 */
	private boolean mIsFirstGetCaptcha = true;									// Whether the captcha is requested for the first time
	
	private HMLoading mLoading = null;											// Loading animation

	/**
	 * Shared by the timer thread, which decrements it, and the UI handler, which displays it; it
	 * starts at 60 and is set back to 60 before every later countdown.
	 */
	private int mTime = 60;														// Countdown seconds
	private Timer mTimer = new Timer();											// Timing device
	/**
	 * Each run lowers mTime by one and then notifies the UI handler, which displays it; starting
	 * from 60, the 60th tick, about 60 seconds after scheduling, posts 0.
	 */
	private TimerTask mTimerTask = new TimerTask() {
		
		@Override
		public void run() {

			mTime--;
			mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_COUNT_DOWN);

			// At zero the timer stops. Clearing the field makes the captcha click start a new
			// Timer for the next countdown.
			if (mTime == 0) {
				mTimer.cancel();
				mTimer = null;
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register_activity);
		
		mibNext = (HMImageButton)findViewById(R.id.ib_register_next);
		metUser = (HMInput)findViewById(R.id.et_register_user);
		metPwd = (HMInput)findViewById(R.id.et_register_pwd);
		metMail = (HMInput)findViewById(R.id.et_register_mail);
		metPhone = (EditText)findViewById(R.id.et_register_mobile);
		metCode = (EditText)findViewById(R.id.et_register_mobile_code);
		metConfirmPwd = (HMInput)findViewById(R.id.et_register_confirm_pwd);
		mrlUser = (RelativeLayout)findViewById(R.id.rl_register_body_user);
		mrlPwd = (RelativeLayout)findViewById(R.id.rl_register_body_pwd);
		mivProgress = (ImageView)findViewById(R.id.iv_register_progress);
		mrlMail = (RelativeLayout)findViewById(R.id.rl_register_mail);
		mrlMobile = (RelativeLayout)findViewById(R.id.rl_register_mobile);
		mibRegister = (HMImageButton)findViewById(R.id.ib_register);
		mtvUserPrompt = (TextView)findViewById(R.id.tv_register_user_prompt);
		mtvPwdPrompt = (TextView)findViewById(R.id.tv_register_pwd_prompt);
		mtvMailPrompt = (TextView)findViewById(R.id.tv_register_mail_prompt);
		mtvMobilePrompt = (TextView)findViewById(R.id.tv_register_mobile_prompt);
		mtvCodePrompt = (TextView)findViewById(R.id.tv_register_code_prompt);
		mbtnGetCode = (Button)findViewById(R.id.btn_reg_get_code);
		mrlGetCode = (RelativeLayout)findViewById(R.id.rl_register_mobile_get_code);
		mtvTimer = (TextView)findViewById(R.id.tv_register_mobile_res_time);
		
		// Phone number, email and password input types
		metMail.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		metPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		metPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		metConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		/**
		 * Processing the next step button events
		 */
		mibNext.setOnClickHandler(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Text is trimmed before any check and before sending, so surrounding spaces never
				// count toward lengths or comparisons.
				String strUser = metUser.getText().trim();
				String strPwd = metPwd.getText().trim();
				String strConfirmPwd = metConfirmPwd.getText().trim(); 

				// Visual error message initialization
				mtvUserPrompt.setVisibility(View.GONE);
				mtvPwdPrompt.setVisibility(View.GONE);
				
				// Checks run in order and stop at the first failure, so at most one prompt shows
				// per click once both were hidden above.
				if (strUser.equals(""))
				{
					mtvUserPrompt.setText(R.string.register_no_user);
					mtvUserPrompt.setVisibility(View.VISIBLE);
				}
				else if (!strUser.matches("^[\\w\u4e00-\u9fa5]{3,24}$"))
				{
					// Reached when the name is not 3 to 24 characters, each an ASCII letter,
					// digit, underscore or a CJK ideograph in U+4E00 to U+9FA5; "ab" fails on
					// length and "a-b-c" fails on the hyphen.
					mtvUserPrompt.setText(R.string.register_invalid_user);
					mtvUserPrompt.setVisibility(View.VISIBLE);
				}
				else if (strPwd.equals("") || strConfirmPwd.equals(""))
				{
					mtvPwdPrompt.setText(R.string.register_no_pwd);
					mtvPwdPrompt.setVisibility(View.VISIBLE);
				}
				else 
				{
					// Only the first password's length is checked; the equality test below then
					// holds the confirm field to the same 2-to-24 bounds.
					int iLength = strPwd.length();
					if (iLength < MIN_PASSWORD_LENGTH ||
							iLength > MAX_PASSWORD_LENGTH)
					{
						mtvPwdPrompt.setText(R.string.register_invalid_pwd);
						mtvPwdPrompt.setVisibility(View.VISIBLE);
					}
					else if (!strPwd.equals(strConfirmPwd))
					{
						mtvPwdPrompt.setText(R.string.register_different_pwd);
						mtvPwdPrompt.setVisibility(View.VISIBLE);
					}
					else
					{
						// Passing every local check only asks the server whether the name exists;
						// the step does not change until MSG_IS_USER_EXIST reaches the server
						// handler.
						HMEngine.getEngine().hm_isUserExist(strUser);
						// The server handler clears this animation on any reply.
						mLoading.showLoadingAnimation();
					}
				}
				
			}
		});
		
		/**
		 * Handle registration message
		 */
		mibRegister.setOnClickHandler(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Name and password are read again from their fields at this click rather than
				// kept from the earlier next-step check.
				String strUser = metUser.getText().trim();
				String strPwd = metPwd.getText().trim();
				
				if (mPwdSave == PASSWROD_SAVE_MAIL)
				{
					String strMail = metMail.getText().trim();
					mtvMailPrompt.setVisibility(View.GONE);
					
					// The mail is tested for emptiness, then by HMTool.isEmail, and is sent only
					// when it passes both.
					if (strMail.equals(""))
					{
						mtvMailPrompt.setText(R.string.register_no_mail);
						mtvMailPrompt.setVisibility(View.VISIBLE);
					}
					else if (!HMTool.isEmail(strMail))
					{
						mtvMailPrompt.setText(R.string.register_invalid_mail);
						mtvMailPrompt.setVisibility(View.VISIBLE);
					}
					else 
					{
						HMEngine.getEngine().hm_registerByEmail(strUser, strPwd, strMail);
						mLoading.showLoadingAnimation();
					}
				
				}
				else
				{
					// These plain EditText fields return an Editable, so they need toString()
					// before trimming, unlike the HMInput fields read above.
					String strMobile = metPhone.getText().toString().trim();
					String strCode = metCode.getText().toString().trim();

					mtvMobilePrompt.setVisibility(View.GONE);
					mtvCodePrompt.setVisibility(View.GONE);
					
					// Checks stop at the first failure: an empty or rejected number means the code
					// field is not checked at all.
					if (strMobile.equals(""))
					{
						mtvMobilePrompt.setText(R.string.register_mobile_input_no);
						mtvMobilePrompt.setVisibility(View.VISIBLE);
					}
					else if(!HMTool.isMobileNo(strMobile))
					{
						mtvMobilePrompt.setText(R.string.register_mobile_no_invalid);
						mtvMobilePrompt.setVisibility(View.VISIBLE);
					}
					else if (strCode.equals(""))
					{
						mtvCodePrompt.setText(R.string.register_input_code);
						mtvCodePrompt.setVisibility(View.VISIBLE);
					}
					else
					{
						HMEngine.getEngine().hm_registerByMobile(strUser, strPwd, strMobile, strCode);
						mLoading.showLoadingAnimation();
					}

				}
				
			}
		});
		
		/**
		 * Request a captcha text message
		 */
		mbtnGetCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The user name goes with the captcha request as it is typed; the step-one checks
				// are not repeated here.
				String user = metUser.getText().trim();
				String strMobile = metPhone.getText().toString().trim();
				
				mtvMobilePrompt.setVisibility(View.GONE);
				
				if (strMobile.equals(""))
				{
					mtvMobilePrompt.setText(R.string.register_mobile_input_no);
					mtvMobilePrompt.setVisibility(View.VISIBLE);
				}
				else if(!strMobile.matches("^1[3-9]{1}\\d{9}$"))
				{
					// Reached unless the number is exactly 11 digits, the first being 1 and the
					// second 3 to 9; a 10-digit number or one starting with 12 lands here.
					mtvMobilePrompt.setText(R.string.register_mobile_no_invalid);
					mtvMobilePrompt.setVisibility(View.VISIBLE);
				}
				else
				{
					HMEngine.getEngine().hm_requestCaptcha(user, strMobile);
					mLoading.showLoadingAnimation();
					
					// The button stays disabled until the countdown posts 0, whatever the server
					// answers to this request.
					mbtnGetCode.setEnabled(false);							
					// Each request starts a countdown. The first tick comes after 1 s, then one per
					// second.
					if (mIsFirstGetCaptcha && mTimer != null) {
						mTimer.schedule(mTimerTask, 1000, 1000);
					} else {
						// The last countdown cancelled its Timer, and a TimerTask is scheduled only
						// once: a new Timer runs the same ticks from 60 again.
						mTime = 60;
						mTimer = new Timer();
						// At zero, the delegated run cancels mTimer, which by then refers to this
						// new Timer, and clears it.
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								mTimerTask.run();
							}
						}, 1000, 1000);
					}
				}
			}
		});
		
		// Business type 1 registers by mobile phone, the others by mail
		if (HMEngine.getEngine().getData().mAppBusiness == 1)
		{
			mrlMail.setVisibility(View.GONE);
			mrlMobile.setVisibility(View.VISIBLE);
			mPwdSave = PASSWROD_SAVE_PHONE;
		}
		else
		{
			mrlMail.setVisibility(View.VISIBLE);
			mrlMobile.setVisibility(View.GONE);
			mPwdSave = PASSWROD_SAVE_MAIL;
		}
		
		// Created last; the click listeners use it only when a button is clicked, after onCreate
		// has finished.
		mLoading = new HMLoading(this, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Timer's thread lives until it is cancelled, also when no countdown ran or finished.
		Timer timer = mTimer;
		// mTimer is null once a countdown has reached zero, so the local copy is checked before
		// cancelling.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onMessageHandled() {
		
		// Every server message clears the loading animation first, including messages the switch
		// ignores.
		mHandlers.mServerHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				 
				mLoading.clearLoadingAnimation();
				
				switch (msg.what) {
				
					case HMMsgDefines.MSG_IS_USER_EXIST:
					{
						// Reads the result the engine stored in its shared data, not anything
						// carried in the message.
						if (HMEngine.getEngine().getData().mIsUserExist)
						{
							mtvUserPrompt.setText(R.string.register_user_exist);
							mtvUserPrompt.setVisibility(View.VISIBLE);
						}
						else 
						{
							// The name is free: step one is hidden, step two shown, and the
							// progress image advances to its second stage.
							mrlUser.setVisibility(View.GONE);
							mrlPwd.setVisibility(View.VISIBLE);
							mivProgress.setBackgroundResource(R.drawable.reg_progress_line_2);
						}
					}
						break;
					case HMMsgDefines.MSG_REGISTER_BY_MOBILE:
					{
						// Success queues a toast message on the UI handler and then closes the
						// screen.
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_REGISTER_SUCCESS);
						
						finish();
					}
						break;
					case HMMsgDefines.MSG_REGISTER_BY_EMAIL:
					{
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_REGISTER_SUCCESS);
						finish();
					}
						break;
					case HMMsgDefines.MSG_REGISTER_BY_MOBILE_FAIL:
					{
						// Failure only shows a toast; the screen and the typed fields stay as they
						// were for another attempt.
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_REGISTER_FAIL);
					}
						break;
					case HMMsgDefines.MSG_REGISTER_BY_EMAIL_FAIL:
					{
						 mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_REGISTER_FAIL);
					}
						break;
					case HMMsgDefines.MSG_REQUEST_CAPTCHA:
					{
						 // Reveals the code area on the first confirmed request; later
						 // confirmations leave it visible.
						 mrlGetCode.setVisibility(View.VISIBLE);
						 mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_GET_CODE_SUCCESS);						 
					}
						break; 
					case HMMsgDefines.MSG_REQUEST_CAPTCHA_FAIL:
					{
						mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_GET_CODE_FAIL);
					}
						break;
					default:
						break;
				}

			}
			
		};
		
		// The timer thread posts MSG_COUNT_DOWN here rather than touching views itself, and the
		// server handler relays its results here as toast requests.
		mHandlers.mUIHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
					
					case HMMsgDefines.MSG_REGISTER_SUCCESS:
					{
						Toast.makeText(RegisterActivity.this, getString(R.string.register_user_success), Toast.LENGTH_SHORT).show();
					}
						break;
					case HMMsgDefines.MSG_REGISTER_FAIL:
					{
						Toast.makeText(RegisterActivity.this, getString(R.string.register_user_fail), Toast.LENGTH_SHORT).show();
					}
						break;
					case HMMsgDefines.MSG_COUNT_DOWN:
					{
						// At zero the button is re-enabled, and later requests start their
						// countdown on a new Timer.
						mtvTimer.setText(String.valueOf(mTime));
						
						if (mTime == 0)
						{
							mbtnGetCode.setEnabled(true);  
							mIsFirstGetCaptcha = false;
						}
					}
						break;
					case HMMsgDefines.MSG_GET_CODE_SUCCESS: 
					{
						Toast.makeText(RegisterActivity.this, getString(R.string.register_get_code_success), Toast.LENGTH_SHORT).show();
					}
						break;
					case HMMsgDefines.MSG_GET_CODE_FAIL:
					{
						Toast.makeText(RegisterActivity.this, getString(R.string.register_get_code_fail), Toast.LENGTH_SHORT).show();  
					}
						break; 
					default:
						break;
					
				}
				
			}
		};

	}
}
