/*
 * Builds a bar chart view with one group per label, with an in bar and an out bar side by side
 * when both series are shown. ChartView sizes itself from the label count and scales every shown
 * bar against the largest shown value, which it also marks at the top of the vertical axis.
 * VcaChart keeps no state, so each getView call returns a new view over the caller's arrays, which
 * are kept by reference.
 */
package com.syrovan.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 客流统计图：每天一组柱子，"进"和"出"两个系列可分别显示
 */
public class VcaChart {
	private static final int COLOR_IN = 0xFF2E8BE6;
	private static final int COLOR_OUT = 0xFFF08A24;
	private static final int COLOR_AXIS = 0xFF999999;

	/**
	 * @param ctx
	 * @param xLabels 横坐标（每天一个，几号）
	 * @param inValues 进入人数，与xLabels一一对应
	 * @param outValues 离开人数，与xLabels一一对应
	 * @param showIn 是否显示"进"
	 * @param showOut 是否显示"出"
	 * @return 图表View
	 */
	public View getView(Context ctx, String[] xLabels, double[] inValues, double[] outValues,
			boolean showIn, boolean showOut) {
		// The label count sets the number of groups, so each shown value array needs at least as
		// many entries as xLabels.
		return new ChartView(ctx, xLabels, inValues, outValues, showIn, showOut);
	}

	private static class ChartView extends View {
		private final String[] mLabels;
		private final double[] mIn;
		private final double[] mOut;
		private final boolean mShowIn;
		private final boolean mShowOut;
		private final float mDensity;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		/** 每天占用的宽度（dp），宽度受限时缩小 */
		private static final int SLOT_DP = 44;
		private static final int LEFT_DP = 40;
		private static final int RIGHT_DP = 12;
		private static final int TOP_DP = 12;
		private static final int BOTTOM_DP = 24;
		private static final int DEFAULT_HEIGHT_DP = 220;

		ChartView(Context context, String[] labels, double[] in, double[] out, boolean showIn,
				boolean showOut) {
			super(context);
			mLabels = labels;
			mIn = in;
			mOut = out;
			mShowIn = showIn;
			mShowOut = showOut;
			mDensity = context.getResources().getDisplayMetrics().density;
			setBackgroundColor(Color.WHITE);
		}

		private float dp(float v) {
			return v * mDensity;
		}

		private int count() {
			return mLabels.length;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// With 7 labels at density 2 this asks for (40+12+44*7)*2 = 720 px; with no labels it
			// still reserves one slot.
			int wanted = (int) dp(LEFT_DP + RIGHT_DP + SLOT_DP * Math.max(count(), 1));
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int width;
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				width = wanted; // 在可横向滚动的容器里按天数展开
			} else {
				width = widthSize; // 否则铺满可用宽度，柱子按比例缩窄
			}

			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int height;
			// AT_MOST fills its whole limit rather than shrinking; a zero limit or UNSPECIFIED
			// falls back to 220 dp.
			if (heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && heightSize > 0)) {
				height = heightSize;
			} else {
				height = (int) dp(DEFAULT_HEIGHT_DP);
			}
			setMeasuredDimension(width, height);
		}

		private double maxValue() {
			// Only shown series count, so hiding the larger series lets the other one fill the
			// height.
			double max = 0;
			for (int i = 0; i < count(); i++) {
				if (mShowIn && mIn[i] > max) {
					max = mIn[i];
				}
				if (mShowOut && mOut[i] > max) {
					max = mOut[i];
				}
			}
			return max;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int n = count();
			float left = dp(LEFT_DP);
			float right = getWidth() - dp(RIGHT_DP);
			float top = dp(TOP_DP);
			float bottom = getHeight() - dp(BOTTOM_DP);
			if (right <= left || bottom <= top) {
				return;
			}

			// 坐标轴：纵轴顶端标出最大人数，横轴下面标出几号
			double yMax = Math.max(1, maxValue());
			// yMax is held at 1 or more so all-zero data draws flat bars instead of dividing by
			// zero, and its label drops any fraction, showing 12.7 as 12.
			float textSize = dp(10);
			mPaint.setTextSize(textSize);
			mPaint.setColor(COLOR_AXIS);
			mPaint.setStrokeWidth(dp(1));
			canvas.drawLine(left, top, left, bottom, mPaint);
			canvas.drawLine(left, bottom, right, bottom, mPaint);
			mPaint.setTextAlign(Paint.Align.RIGHT);
			// Moving the baseline down by a third of the text size places the number near the top
			// end of the axis.
			canvas.drawText(String.valueOf((long) yMax), left - dp(4), top + textSize / 3, mPaint);

			// With no labels slot becomes infinite, but the loop below never runs, so only the
			// axes and the top value appear.
			float slot = (right - left) / n;
			int series = (mShowIn ? 1 : 0) + (mShowOut ? 1 : 0);
			// Bars share 70% of a slot among the shown series, capped at 18 dp: a 44 dp slot gives
			// 15.4 dp each for two series and 18 dp for one.
			float barWidth = series == 0 ? 0 : Math.min(dp(18), slot * 0.7f / series);
			mPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < n; i++) {
				float center = left + slot * i + slot / 2;
				// Starting half the group width left of centre keeps the in bar, then the out bar,
				// centred in the slot.
				float x = center - barWidth * series / 2;
				if (mShowIn) {
					drawBar(canvas, x, barWidth, mIn[i], yMax, top, bottom, COLOR_IN);
					x += barWidth;
				}
				if (mShowOut) {
					drawBar(canvas, x, barWidth, mOut[i], yMax, top, bottom, COLOR_OUT);
				}
				mPaint.setColor(COLOR_AXIS);
				canvas.drawText(mLabels[i], center, bottom + dp(4) + textSize, mPaint);
			}
		}

		private void drawBar(Canvas canvas, float x, float w, double v, double yMax, float top,
				float bottom, int color) {
			// Height is the plot height times v over yMax, so 184 px, 30 and 120 give 46 px, drawn
			// up from the baseline.
			float h = (float) ((bottom - top) * (v / yMax));
			mPaint.setColor(color);
			canvas.drawRect(x, bottom - h, x + w, bottom, mPaint);
		}
	}
}
