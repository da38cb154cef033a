/*
 * Wraps one AlertDialog that is created on first use and reused, with a custom layout set on each
 * show. showAlertDialog fills a title and two or three buttons, and showAlertDeleteDialog fills a
 * title and one button. The setOnClick handlers attach listeners to the buttons found by the
 * latest show.
 */
package com.syrovan.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syrovan.utility.HMFragmentActivity;
import com.witeyes.client.R;

public class HMAlertDialog {
	private Activity mContext = null;

	private TextView mtvTitle = null;
	private Button mbtLeft = null;
	private Button mbtRight = null;
	private Button mbtMid = null;
	private AlertDialog mAlertDialog = null;
	private Window mWindow = null;

	public HMAlertDialog(Activity context) {
		mContext = context;
	}
	
	public HMAlertDialog(HMFragmentActivity context) {
		mContext = context;
	}

	public void showAlertDialog(String title, String left, String right) {
		showAlertDialog(title, left, null, right);
	}

	public void showAlertDialog(String title, String left, String mid,
			String right) {
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(mContext).create();
		}

		// The layout is set after show because AlertDialog installs its own content when first
		// shown, which would replace a layout set earlier.
		mAlertDialog.show();

		if (mWindow == null) {
			mWindow = mAlertDialog.getWindow();
		}
		mWindow.setContentView(R.layout.hm_alert_dialog);

		mtvTitle = (TextView) mWindow.findViewById(R.id.tv_alert_title);
		mbtLeft = (Button) mWindow.findViewById(R.id.bt_alert_left);
		mbtRight = (Button) mWindow.findViewById(R.id.bt_alert_right);
		mbtMid = (Button) mWindow.findViewById(R.id.bt_alert_mid);
		mtvTitle.setText(title);

		mbtLeft.setText(left);
		mbtRight.setText(right);

		// A null or empty mid label hides the middle button, which the three-argument overload
		// always does.
		if (TextUtils.isEmpty(mid)) {
			mbtMid.setVisibility(View.GONE);
		} else {
			mbtMid.setVisibility(View.VISIBLE);
		}
		mbtMid.setText(mid);
	}

	public void showAlertDeleteDialog(String title, String left) {
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(mContext).create();
		}

		mAlertDialog.show();

		if (mWindow == null) {
			mWindow = mAlertDialog.getWindow();
		}
		// This layout refreshes only the title and the left button; mbtRight and mbtMid keep
		// whatever an earlier showAlertDialog found, or stay null.
		mWindow.setContentView(R.layout.hm_delete_dialog);

		mtvTitle = (TextView) mWindow.findViewById(R.id.tv_alert_title);
		mbtLeft = (Button) mWindow.findViewById(R.id.bt_alert_left);
		mtvTitle.setText(title);
		mbtLeft.setText(left);
	}

	public void dismissAlertDialog() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	public boolean isShowing() {
		return (mAlertDialog != null) ? mAlertDialog.isShowing() : false;
	}

	/**
	 * Needs a show call first, since the button fields are null until then.
	 */
	public void setOnClickLeftHandler(View.OnClickListener listener) {
		mbtLeft.setOnClickListener(listener);
	}

	public void setOnClickRightHandler(View.OnClickListener listener) {
		mbtRight.setOnClickListener(listener);
	}

	public void setOnClickMidHandler(View.OnClickListener listener) {
		mbtMid.setOnClickListener(listener);
	}
}
