/*
 * Lets a user set a new password with a code texted to their phone. The user name and phone number
 * arrive as the "user" and "info" Intent extras read in onCreate, and the number is shown on
 * screen. The confirm button checks the code and both password fields locally, then sends the
 * reset through the engine with the stored name and number. The server handler's reply shows a
 * toast and, on success, opens the login screen and closes this one.
 */
package com.syrovan.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.client.LoginActivity;
import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class ResetMobileActivity extends HMActivity
{
	private EditText metMobileCode = null;											// Mobile authentication code enter a string
	private HMInput minPassword = null;												// New password input
	private HMInput minConfirPwd = null;											// Confirm new password input
	/**
	 * Toggling it switches both password fields between hidden and visible password input types
	 * together.
	 */
	private CheckBox mcbShowPwd = null;												// Show password
	private HMImageButton mibGoto = null;												// Confirm button
	private TextView mtvResetStatus = null;											// Reset password status bar
	private TextView mtvMobileNo = null;
	
	private HMLoading mLoading = null;

	/**
	 * These empty defaults are replaced in onCreate by the Intent extras, and become null when an
	 * extra is absent.
	 */
	private String mUser = "";
	private String mMobile = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reset_mobile_activity);
		
		metMobileCode = (EditText)findViewById(R.id.et_reset_mobile_code);
		minPassword = (HMInput)findViewById(R.id.et_reset_mobile_pwd);
		minConfirPwd = (HMInput)findViewById(R.id.et_reset_mobile_confirm_pwd);
		mcbShowPwd = (CheckBox)findViewById(R.id.cb_reset_mobile_show_pwd);
		mibGoto = (HMImageButton)findViewById(R.id.ib_ret_back_login);
		mtvResetStatus = (TextView)findViewById(R.id.tv_reset_mobile_status);
		mtvMobileNo = (TextView)findViewById(R.id.tv_reset_mobile_input_2);
		
		minPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		minConfirPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		mcbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if (isChecked)
				{
					minPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					minConfirPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				else 
				{
					minPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					minConfirPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);					
				}
				
			}
		});

		/**
		 * Click the Confirm button
		 */
		mibGoto.setOnClickHandler(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order and stop at the first failure, all reporting through the
				// single status line; unlike registration, no length limits apply to the new
				// password.
				String strCode = metMobileCode.getText().toString().trim();
				String strPwd = minPassword.getText().trim(); 
				String strConfirmPwd = minConfirPwd.getText().trim();

				mtvResetStatus.setVisibility(View.GONE);
				
				if (strCode.equals(""))
				{
					mtvResetStatus.setText(R.string.register_input_code);
					mtvResetStatus.setVisibility(View.VISIBLE);
				}
				else if (strPwd.equals("") || strConfirmPwd.equals(""))
				{
					mtvResetStatus.setText(R.string.register_no_pwd);
					mtvResetStatus.setVisibility(View.VISIBLE);
				}
				else if (!strPwd.equals(strConfirmPwd))
				{
					mtvResetStatus.setText(R.string.register_different_pwd);
					mtvResetStatus.setVisibility(View.VISIBLE);
				}
				else
				{
					// Sends the name and number taken from the Intent, not anything typed here,
					// together with the entered password and code.
					HMEngine.getEngine().hm_resetPasswordByMobile(mUser, strPwd, mMobile, strCode);
					mLoading.showLoadingAnimation();
				}

			}
		});
		
		// The extras are read after the listeners are set; the confirm handler reads mUser and
		// mMobile only when clicked.
		Intent intent = getIntent();
		mUser = intent.getStringExtra("user");
		mMobile = intent.getStringExtra("info");
		
		mtvMobileNo.setText(mMobile);
		
		mLoading = new HMLoading(this, false);
		
	}
	
	@Override
	public void onMessageHandled() {
		
		mHandlers.mServerHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				 
				// Only the two reset replies clear the loading animation; any other message leaves
				// it running.
				switch (msg.what) {

					case HMMsgDefines.MSG_RESET_PWD_BY_MOBILE:
					{
						Toast.makeText(ResetMobileActivity.this, getString(R.string.reset_pwd_success), Toast.LENGTH_SHORT).show();
						mLoading.clearLoadingAnimation();
						// Success opens the login screen and finishes this one, so pressing back
						// does not return to the reset form.
						Intent intent = new Intent();
						intent.setClass(ResetMobileActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
						break;  
					case HMMsgDefines.MSG_RESET_PWD_BY_MOBILE_FAIL:
					{
						// Failure keeps the form as typed so the user can try again.
						Toast.makeText(ResetMobileActivity.this, getString(R.string.reset_pwd_fail), Toast.LENGTH_SHORT).show();
						mLoading.clearLoadingAnimation();
					}
						break;
					default:
						break;
				}

			}
			
		};
	}
}
