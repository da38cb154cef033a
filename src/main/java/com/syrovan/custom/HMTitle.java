/*
 * Title bar showing a title from the title_text XML attribute, plus a push-message count and its
 * button; both are hidden when the count is not positive.
 */
package com.syrovan.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.witeyes.client.R;

/**
 * @describe 自定义处理表头
 */
public class HMTitle extends RelativeLayout {
	private TextView mtvTitle = null;
	private TextView mtvCount = null;
	private ImageButton mibMsgList = null;

	public HMTitle(Context context) {
		// No layout is inflated here, so the child views stay null and setPushMsgCount does
		// nothing.
		super(context);
	}

	public HMTitle(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.hm_title, this, true);

		mtvTitle = (TextView) findViewById(R.id.iv_hm_title_text);
		mtvCount = (TextView) findViewById(R.id.tv_hm_title_push_msg_count);
		mibMsgList = (ImageButton) findViewById(R.id.iv_hm_title_push_msg_count);

		TypedArray mAttributesArray = context.obtainStyledAttributes(attrs,
				com.witeyes.client.R.styleable.HMTitle);

		String text = mAttributesArray.getString(com.witeyes.client.R.styleable.HMTitle_title_text);

		// A missing or empty attribute leaves the title text from the layout.
		if (text != null && !text.equals("")) {
			mtvTitle.setText(text);
		}

		mAttributesArray.recycle();
	}

	public void setTextColor(int id) {
		// Takes a color resource id, not a color value.
		mtvTitle.setTextColor(getResources().getColor(id));
	}

	public void setPushMsgCount(int count) {
		if (mtvCount != null) {
			// Caps the label, so 150 shows "99+" and 42 shows "42".
			if (count > 99) {
				mtvCount.setText("99+");
			} else {
				mtvCount.setText(String.valueOf(count));
			}

			// Zero or negative hides the count and the button together; the text is still set
			// first.
			if (count <= 0) {
				mtvCount.setVisibility(View.GONE);
				mibMsgList.setVisibility(View.GONE);
			} else {
				mtvCount.setVisibility(View.VISIBLE);
				mibMsgList.setVisibility(View.VISIBLE);
			}
		}
	}

	public void resetPushMsgCount(int count) {
		setPushMsgCount(count);
	}
}
