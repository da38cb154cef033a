/*
 * Combines an EditText and a clear button, set up from the attributes input_hint and
 * input_edit_src. A TextWatcher shows the clear button while there is text and hides it when the
 * text is empty. Tapping the button empties the text and then calls the listener from
 * setOnClearBtnClick. The other methods pass input type, length, accepted characters and layout on
 * to the EditText.
 */
package com.syrovan.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.witeyes.client.R;

public class HMInput extends RelativeLayout
{
	private EditText mText = null;	
	private ImageButton mClear = null;;				//清除按钮	
	private OnClickListener mOnClearBtnClick;		//清除按钮点击操作接口
	
	/**
	 * This constructor inflates nothing, so mText and mClear stay null and the other methods need
	 * an instance built with attributes.
	 */
	public HMInput(Context context)
	{
		super(context);
	}

    public HMInput(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.hm_input, this, true);
        mText = (EditText)findViewById(R.id.et_hm_input);
        mClear = (ImageButton) findViewById(R.id.ib_hm_clear);
        
        //取得自描述的属性
        TypedArray mAttributesArray = context.obtainStyledAttributes(attrs, com.witeyes.client.R.styleable.HMInput);
        String hint = mAttributesArray.getString(com.witeyes.client.R.styleable.HMInput_input_hint);
        Drawable imgDrawable = mAttributesArray.getDrawable(com.witeyes.client.R.styleable.HMInput_input_edit_src);
        
        mText.setHint(hint);
        if(imgDrawable != null)
		{
        	mText.setBackgroundDrawable(imgDrawable);
		}
        		
        mAttributesArray.recycle();
        
        //设置清除按钮点击事件响应
        mClear.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				mText.setText("");
				// The optional callback runs after the text is already empty.
				if(mOnClearBtnClick != null)
				{
					mOnClearBtnClick.onClick(v);
				}
			};
		});
        
        //添加 TextChange 监听
		mText.addTextChangedListener(new TextWatcher() 
	       {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count)
	        {}
	       
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, 
	                          int after)
	        {}
	       
	        @Override
	        public void afterTextChanged(Editable s)
	        {
	        	// Emptying the text, including through the clear button, hides the button; the
	        	// isShown checks skip visibility changes that would change nothing.
	        	if(s.length() == 0)
	        	{
	        		if(mClear.isShown())
			        {
	        			mClear.setVisibility(View.GONE);
			        }
	        		return;
	        	}
	        	if(!mClear.isShown())
		        {
		        	mClear.setVisibility(View.VISIBLE);
		        }
	        }
	    });
    }
	
	//设置输入方式
	public void setInputType(int type)
	{
		mText.setInputType(type);
	}
	
	//获取当前输入的内容
	public String getText()
	{
		return mText.getText().toString();
	}
	
	//设置输入的内容
	public void setText(String value)
	{
		mText.setText(value);
	}
	
	//设置布局
	public void setLayoutAdaption(int w, int h)
	{
		// Replaces the EditText's RelativeLayout parameters, which drops any layout rules it had.
		mText.setLayoutParams(new LayoutParams(w,h));
	}
	
	public void setHint(String hint)
	{
		mText.setHint(hint);
	}
	
	//设置最大字数限制
	public void setMaxLength(int maxlength)
	{
		// setFilters replaces all existing filters: a negative limit leaves none, while 0 allows
		// no input at all.
		if(maxlength >= 0)
		{
			mText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxlength)}); 
		}
		else
		{
			mText.setFilters(new InputFilter[] {});
		}
	}
	
	
	//设置输入内容限制
	public void setDigits(String digits)
	{
		mText.setKeyListener(DigitsKeyListener.getInstance(digits));
	}
	
	public void setAcceptedChars(final String digits)
	{
	   // Accepts only the characters in digits and reports a text-password input type, so the
	   // keyboard treats the field as a password.
	   mText.setKeyListener(new  NumberKeyListener()
	   {        
	        public int getInputType()
	        {
	            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;    
	        }  
	          
	        @Override
	        protected char[] getAcceptedChars() {
	            return digits.toCharArray();    
	        }   
	    });
	}
	
	//设定清除按钮点击事件
	public void setOnClearBtnClick(OnClickListener onClickListener)
	{
		mOnClearBtnClick = onClickListener;
	}
	
	//清除内容
	public boolean clearText()
	{
		boolean isClear = false;
		// Text made only of whitespace counts as empty: nothing is cleared and false is returned.
		// Otherwise performClick runs the same path as a tap, callback included.
		if(mText.getText().toString().trim().length() > 0)
		{
			mClear.performClick();
			isClear = true;
		}
		return isClear;
	}
}
