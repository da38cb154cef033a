/*
 * Keeps normal SeekBar behaviour but refuses every touch while the bar is not clickable, so its
 * progress then changes only from code.
 */
package com.syrovan.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 回放进度条：setClickable(false) 时不响应拖动（本地回放）
 */
public class PlayerSeekBar extends SeekBar {

	public PlayerSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
