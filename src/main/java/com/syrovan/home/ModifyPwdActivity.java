/*
 * Lets a logged-in user change the password: modifyPassword checks the three trimmed fields in
 * order, compares the old one with the password stored for this session, then sends the change on
 * a background thread and posts the result back to the main thread. On success onPasswordModified
 * updates the session password and any remembered password of the same user in the three
 * preference slots, returns RESULT_OK and closes the screen.
 */
package com.syrovan.home;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import com.syrovan.client.ToastShow;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.syrovan.webservice.WebServiceConnect;
import com.witeyes.client.R;

/**
 * 修改登录密码：原密码、新密码、确认新密码
 */
public class ModifyPwdActivity extends HMActivity {
	/**
	 * Same bounds as registration (RegisterActivity), inclusive, on the trimmed password.
	 */
	private final static int MIN_PASSWORD_LENGTH = 2;
	private final static int MAX_PASSWORD_LENGTH = 24;

	private HMInput metOldPass = null;		// 原密码
	private HMInput metNewPass = null;		// 新密码
	private HMInput metNewPass2 = null;		// 确认新密码
	private Button mbtnOk = null;			// 确定
	private HMLoading mLoading = null;
	private final ToastShow mToastShow = new ToastShow();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypwd);

		metOldPass = (HMInput) findViewById(R.id.et_oldpass);
		metNewPass = (HMInput) findViewById(R.id.et_newpass);
		metNewPass2 = (HMInput) findViewById(R.id.et_newpass2);
		mbtnOk = (Button) findViewById(R.id.hib_ok);

		metOldPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		metNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		metNewPass2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		mLoading = new HMLoading(this, false);

		mbtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyPassword();
			}
		});
	}

	/**
	 * 检查输入，通过后在后台线程提交修改
	 */
	private void modifyPassword() {
		// Spaces around each entry are dropped before every check and before sending, so " ab "
		// counts as the 2-character ab.
		final String strOld = metOldPass.getText().trim();
		final String strNew = metNewPass.getText().trim();
		String strNew2 = metNewPass2.getText().trim();

		// The checks stop at the first failure, so only one message shows.
		if (strOld.equals("")) {
			mToastShow.show(this, "请输入原密码");
			return;
		}
		if (strNew.equals("") || strNew2.equals("")) {
			mToastShow.show(this, R.string.register_no_pwd);
			return;
		}
		// The bounds are inclusive: lengths 2 and 24 pass, 1 and 25 fail.
		if (strNew.length() < MIN_PASSWORD_LENGTH || strNew.length() > MAX_PASSWORD_LENGTH) {
			mToastShow.show(this, R.string.register_invalid_pwd);
			return;
		}
		if (!strNew.equals(strNew2)) {
			mToastShow.show(this, R.string.register_different_pwd);
			return;
		}
		// The password this session logged in with; the platform checks the old password again.
		String strLoginPwd = HMEngine.getEngine().getData().mLoginServerInfo.password;
		// A null session password skips this local check and leaves the decision to the server.
		if (strLoginPwd != null && !strLoginPwd.equals(strOld)) {
			mToastShow.show(this, "原密码错误");
			return;
		}

		// Disabling the button stops a second request while one runs; it is enabled again when the
		// result arrives.
		mbtnOk.setEnabled(false);
		mLoading.showLoadingAnimation();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// SOAP call through sendCmd2Server; it must not run on the main thread.
				final boolean result = WebServiceConnect.ModifyPassword(strOld, strNew);
				// Views may only be touched on the main thread, so the result is posted to its
				// looper.
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// When the screen is already finishing, the result is dropped without
						// touching views or stored passwords.
						if (isFinishing()) {
							return;
						}
						mLoading.clearLoadingAnimation();
						mbtnOk.setEnabled(true);
						if (result) {
							onPasswordModified(strNew);
						} else {
							mToastShow.show(ModifyPwdActivity.this, "修改密码失败，请确认原密码是否正确");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 修改成功：更新登录信息和记住的密码，返回RESULT_OK（设置界面随后注销）
	 */
	private void onPasswordModified(String strNew) {
		String user = HMEngine.getEngine().getData().mLoginServerInfo.user;
		// The session keeps the new password, so a later old-password check in this session
		// compares against it.
		HMEngine.getEngine().getData().mLoginServerInfo.password = strNew;

		// A remembered password of this user is replaced, so the next (auto) login uses the new
		// one; an empty (not remembered) password stays empty.
		SharedPreferences set = getSharedPreferences(HMMsgDefines.PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = set.edit();
		String[][] slots = {
				{ HMMsgDefines.PREFERENCE_USER_1, HMMsgDefines.PREFERENCE_PASSWORD_1 },
				{ HMMsgDefines.PREFERENCE_USER_2, HMMsgDefines.PREFERENCE_PASSWORD_2 },
				{ HMMsgDefines.PREFERENCE_USER_3, HMMsgDefines.PREFERENCE_PASSWORD_3 } };
		for (String[] slot : slots) {
			// Each of the three slots is checked, so every slot holding this user is updated, and
			// a null user updates none.
			if (user != null && user.equals(set.getString(slot[0], ""))
					&& !set.getString(slot[1], "").equals("")) {
				editor.putString(slot[1], strNew);
			}
		}
		// commit writes synchronously, so the values are stored before finish runs.
		editor.commit();

		mToastShow.show(this, "密码修改成功，请重新登录");
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onMessageHandled() {
	}
}
