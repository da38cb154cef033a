/*
 * Video-toolbar button made of a background ImageButton with an icon and a label on top. The icon
 * and label each come from XML attributes, in a normal and a changed form. Callers attach click,
 * long-click and touch listeners to the inner button. They then switch the icon and text between
 * the two forms with changControlStatus, or set them directly with setStatus.
 */
package com.syrovan.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.witeyes.client.R;

/**
 * @describe 自定义处理 视频上方控制 （“视频预览”下；“对讲，声音‘不录音’，录像，抓拍”等按钮）
 */
public class HMVideoControl extends RelativeLayout {
	private ImageButton mButton = null;
	private ImageView mIcon = null;
	private TextView mText = null;

	private Drawable mIconDrawable = null;
	private Drawable mChangedIconDrawable = null;
	private String mTextString = null;
	private String mTextChangedString = null;

	/**
	 * Delegates to the two-argument constructor, so the child views are inflated here too.
	 */
	public HMVideoControl(Context context) {
		this(context, null);
	}

	public HMVideoControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.hm_pu_control, this, true);

		mButton = (ImageButton) findViewById(R.id.iv_hm_pu_bg);
		mIcon = (ImageView) findViewById(R.id.iv_hm_pu_icon);
		mText = (TextView) findViewById(R.id.tv_hm_pu_text);

		TypedArray mAttributesArray = context.obtainStyledAttributes(attrs,
				com.witeyes.client.R.styleable.HMVideoControl);

		mIconDrawable = mAttributesArray
				.getDrawable(com.witeyes.client.R.styleable.HMVideoControl_video_icon_src);
		mChangedIconDrawable = mAttributesArray
				.getDrawable(com.witeyes.client.R.styleable.HMVideoControl_video_changed_icon_src);

		// Without video_icon_src the icon from the layout stays.
		if (mIconDrawable != null) {
			mIcon.setImageDrawable(mIconDrawable);
		}

		mTextString = mAttributesArray.getString(com.witeyes.client.R.styleable.HMVideoControl_video_text);//获取显示的文本
		mTextChangedString = mAttributesArray.getString(com.witeyes.client.R.styleable.HMVideoControl_video_changed_text);//点击状态改变后的文本

		// Without video_text the label from the layout stays.
		if (mTextString != null) {
			mText.setText(mTextString);
		}

		mAttributesArray.recycle();
	}

	//设置控件点击事件
	public void setOnClickHandler(OnClickListener listener) {
		// Listeners go to the inner button rather than this layout, so they fire only for touches
		// the button receives.
		mButton.setOnClickListener(listener);
	}

	//设置控件长按事件
	public void setOnLongClickHandler(OnLongClickListener listener) {
		mButton.setOnLongClickListener(listener);
	}

	//设置控件触摸事件
	public void setOnTouchHandler(OnTouchListener listener) {
		mButton.setOnTouchListener(listener);
	}

	//设置按钮是否可点击
	@Override
	public void setClickable(boolean flag) {
		// Overrides the layout's own clickability so it affects only the inner button.
		mButton.setClickable(flag);
	}

	public void changControlStatus(boolean flag) {
		// true restores the normal icon and text, false shows the changed ones; a form with no
		// attribute leaves that view as it is.
		if (flag) {
			if (mIconDrawable != null) {
				mIcon.setImageDrawable(mIconDrawable);
			}

			if (mTextString != null) {
				mText.setText(mTextString);
			}
		} else {
			if (mChangedIconDrawable != null) {
				mIcon.setImageDrawable(mChangedIconDrawable);
			}

			if (mTextChangedString != null) {
				mText.setText(mTextChangedString);
			}
		}
	}

	public void setStatus(int id, String text) {
		// The icon id is applied only when a changed icon was given in XML; the text is set in
		// every case, even if null.
		if (mChangedIconDrawable != null) {
			mIcon.setImageResource(id);
		}

		mText.setText(text);
	}
}
