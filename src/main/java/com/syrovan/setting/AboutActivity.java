package com.syrovan.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrovan.engine.HMEngine;
import com.syrovan.utility.AppHelper;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class AboutActivity extends HMActivity{
	
	private ImageButton mibPhoneNo = null;
	private String mPhoneNo = null;
	
	private TextView mTvAboutOem = null;
	private String mAboutOemCopyRight = null;

	@Override
	public void onMessageHandled() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.about_activity);
		
		mibPhoneNo = (ImageButton)findViewById(R.id.setting_about_phone);
		mTvAboutOem = (TextView)findViewById(R.id.setting_about_copyright_oem);
		
		// Builds text such as "2.1(Build7)" from the version name followed by the version code.
		String ver = AppHelper.getVersionName(this) + "(Build" + AppHelper.getVersionCode(this) + ")";
		TextView versionTv = (TextView)findViewById(R.id.setting_about_version);
		versionTv.setText(ver);
		
		mPhoneNo = HMEngine.getEngine().getData().mOemTel;
    	mAboutOemCopyRight = HMEngine.getEngine().getData().mOemCopyRight;
    	
    	// The text "null" is treated like a missing value, so a default number is dialed instead.
    	if (mPhoneNo == null || "null".equals(mPhoneNo) || "".equals(mPhoneNo)){
    		mPhoneNo = "4000000000";
    	}
    	else if ("invisible".equals(mPhoneNo)){
    		// Only the button is hidden; the click listener below is still attached to it.
    		mibPhoneNo.setVisibility(View.INVISIBLE);
    	}
    	
    	mibPhoneNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call itself.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + mPhoneNo));
				startActivity(intent);
			}
		});
    	
    	if (mAboutOemCopyRight == null||"null".equals(mAboutOemCopyRight) || "".equals(mAboutOemCopyRight)){
    		mTvAboutOem.setText(R.string.copyright_default);
    	}
    	else if ("invisible".equals(mAboutOemCopyRight)){
    		// The parent container is hidden rather than the text view, so everything inside that
    		// container disappears with it.
    		View parent = (View)mTvAboutOem.getParent();
    		parent.setVisibility(View.INVISIBLE);
    	}
    	else{
    		mTvAboutOem.setText(mAboutOemCopyRight);
    	}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
