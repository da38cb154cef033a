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
	private static final int COLOR_GRID = 0xFFE5E5E5;
	private static final int COLOR_TEXT = 0xFF555555;

	public VcaChart() {
	}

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
		private static final int TOP_DP = 28;
		private static final int BOTTOM_DP = 24;
		private static final int DEFAULT_HEIGHT_DP = 220;

		ChartView(Context context, String[] labels, double[] in, double[] out, boolean showIn,
				boolean showOut) {
			super(context);
			mLabels = labels == null ? new String[0] : labels;
			mIn = in == null ? new double[0] : in;
			mOut = out == null ? new double[0] : out;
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
			if (heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && heightSize > 0)) {
				height = heightSize;
			} else {
				height = (int) dp(DEFAULT_HEIGHT_DP);
			}
			setMeasuredDimension(width, height);
		}

		private double maxValue() {
			double max = 0;
			for (int i = 0; i < count(); i++) {
				if (mShowIn && i < mIn.length && mIn[i] > max) {
					max = mIn[i];
				}
				if (mShowOut && i < mOut.length && mOut[i] > max) {
					max = mOut[i];
				}
			}
			return max;
		}

		/** 纵轴刻度取整：1、2、5 × 10^n，至少为 5 */
		private static double niceMax(double max) {
			if (max <= 5) {
				return 5;
			}
			double exp = Math.pow(10, Math.floor(Math.log10(max)));
			double f = max / exp;
			double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
			return nice * exp;
		}

		private static String format(double v) {
			if (v == Math.floor(v)) {
				return String.valueOf((long) v);
			}
			return String.format("%.1f", v);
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

			float textSize = dp(10);
			mPaint.setTextSize(textSize);

			// 图例
			float lx = left;
			float ly = dp(6);
			float box = dp(10);
			if (mShowIn) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(COLOR_IN);
				canvas.drawRect(lx, ly, lx + box, ly + box, mPaint);
				mPaint.setColor(COLOR_TEXT);
				mPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText("进", lx + box + dp(4), ly + box, mPaint);
				lx += box + dp(4) + mPaint.measureText("进") + dp(16);
			}
			if (mShowOut) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(COLOR_OUT);
				canvas.drawRect(lx, ly, lx + box, ly + box, mPaint);
				mPaint.setColor(COLOR_TEXT);
				mPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText("出", lx + box + dp(4), ly + box, mPaint);
			}

			// 纵轴刻度和网格
			double yMax = niceMax(maxValue());
			int steps = 5;
			mPaint.setTextAlign(Paint.Align.RIGHT);
			for (int s = 0; s <= steps; s++) {
				float y = bottom - (bottom - top) * s / steps;
				mPaint.setColor(s == 0 ? COLOR_AXIS : COLOR_GRID);
				mPaint.setStrokeWidth(s == 0 ? dp(1) : dp(0.5f));
				canvas.drawLine(left, y, right, y, mPaint);
				mPaint.setColor(COLOR_TEXT);
				canvas.drawText(format(yMax * s / steps), left - dp(4), y + textSize / 3, mPaint);
			}
			mPaint.setColor(COLOR_AXIS);
			mPaint.setStrokeWidth(dp(1));
			canvas.drawLine(left, top, left, bottom, mPaint);

			if (n == 0) {
				return;
			}

			float slot = (right - left) / n;
			int series = (mShowIn ? 1 : 0) + (mShowOut ? 1 : 0);
			float barWidth = series == 0 ? 0 : Math.min(dp(18), slot * 0.7f / series);
			// 横坐标标签过密时隔几个画一个
			float labelWidth = mPaint.measureText("30") + dp(4);
			int labelStep = Math.max(1, (int) Math.ceil(labelWidth / slot));
			// 每根柱子占的宽度放得下数字时在柱顶标出人数
			boolean showValues = series > 0 && slot / series >= mPaint.measureText("0000");

			mPaint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < n; i++) {
				float center = left + slot * i + slot / 2;
				float x = center - barWidth * series / 2;
				if (mShowIn) {
					double v = i < mIn.length ? mIn[i] : 0;
					drawBar(canvas, x, barWidth, v, yMax, top, bottom, COLOR_IN, showValues);
					x += barWidth;
				}
				if (mShowOut) {
					double v = i < mOut.length ? mOut[i] : 0;
					drawBar(canvas, x, barWidth, v, yMax, top, bottom, COLOR_OUT, showValues);
				}
				if (i % labelStep == 0 && mLabels[i] != null) {
					mPaint.setColor(COLOR_TEXT);
					mPaint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(mLabels[i], center, bottom + dp(4) + textSize, mPaint);
				}
			}
		}

		private void drawBar(Canvas canvas, float x, float w, double v, double yMax, float top,
				float bottom, int color, boolean showValue) {
			float h = (float) ((bottom - top) * (v / yMax));
			mPaint.setColor(color);
			canvas.drawRect(x, bottom - h, x + w, bottom, mPaint);
			if (showValue && v > 0) {
				mPaint.setColor(COLOR_TEXT);
				mPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(format(v), x + w / 2, bottom - h - dp(2), mPaint);
			}
		}
	}
}
