/*
 * Builds a compound button from an ImageButton with an ImageView over it, taking both drawables
 * from the attributes img_btn_bg_src and img_btn_text_src. Clicks are delivered through the inner
 * ImageButton.
 */
package com.syrovan.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.witeyes.client.R;

public class HMImageButton extends RelativeLayout
{
	private ImageButton mib = null;
	private ImageView mivText = null;
		
	/**
	 * This constructor inflates nothing, so mib stays null and setOnClickHandler cannot be used on
	 * such an instance.
	 */
	public HMImageButton(Context context)
	{
		super(context);
	}

    public HMImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.hm_image_button, this, true);

        mib = (ImageButton)findViewById(R.id.ib_hm_ib_bg);
        mivText = (ImageView)findViewById(R.id.iv_hm_ib_bg);

        TypedArray mAttributesArray = context.obtainStyledAttributes(attrs, com.witeyes.client.R.styleable.HMImageButton);
		Drawable imgBgDrawable = mAttributesArray.getDrawable(com.witeyes.client.R.styleable.HMImageButton_img_btn_bg_src);
		Drawable imgDrawable = mAttributesArray.getDrawable(com.witeyes.client.R.styleable.HMImageButton_img_btn_text_src);
		
		// A missing attribute leaves the drawable set in the layout.
		if(imgDrawable != null)
		{
			mivText.setImageDrawable(imgDrawable);
		}
		
		if(imgBgDrawable != null)
		{
			mib.setImageDrawable(imgBgDrawable);
		}
		
        // The TypedArray must be recycled once its values are read.
        mAttributesArray.recycle();
    }

	
	public void setOnClickHandler(OnClickListener listener)
	{
		mib.setOnClickListener(listener);
	}
}
