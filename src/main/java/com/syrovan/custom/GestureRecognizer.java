/*
 * Turns raw touch events on the video view into tap, double-tap, drag, fling and two-finger scale
 * callbacks on one Listener. Each event passed to onTouchEvent goes first to a GestureDetector and
 * then to a ScaleGestureDetector, whose inner listeners forward to the Listener. Drags and flings
 * are dropped while a scale is in progress, so a pinch does not also pan. Listener return values
 * go back to the platform detectors, not to the caller of onTouchEvent.
 */
package com.syrovan.custom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 视频画面的手势识别：单击、双击、拖动、滑动和双指缩放
 */
public class GestureRecognizer {

	public interface Listener {
		boolean onSingleTapUp(MotionEvent e);

		boolean onDoubleTap(float x, float y);

		/**
		 * @param dx 本次移动的距离（上一点减当前点，同GestureDetector）
		 * @param dy
		 * @param totalX 从按下到当前点的总位移
		 * @param totalY
		 */
		boolean onScroll(float dx, float dy, float totalX, float totalY);

		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

		boolean onScaleBegin(float focusX, float focusY);

		/**
		 * @param scale 相对上一次的缩放倍数
		 */
		boolean onScale(float focusX, float focusY, float scale);

		void onScaleEnd();
	}

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private final Listener mListener;

	public GestureRecognizer(Context context, Listener listener) {
		mListener = listener;
		mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
		mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
	}

	public void onTouchEvent(MotionEvent event) {
		// Because the gesture detector runs first, isInProgress in its callbacks reflects the
		// scale state from earlier events, not from this one.
		mGestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return mListener.onSingleTapUp(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return mListener.onDoubleTap(e.getX(), e.getY());
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			// 缩放过程中不报告拖动
			if (mScaleDetector.isInProgress() || e1 == null) {
				// A scroll without its down event has no totals to report, so it is not passed on.
				return false;
			}
			// dx is the previous point minus the current one, while the totals are the current
			// point minus the down point: down at x=100, previous 120, now 130 gives dx=-10 and
			// totalX=30.
			return mListener.onScroll(dx, dy, e2.getX() - e1.getX(), e2.getY() - e1.getY());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mScaleDetector.isInProgress()) {
				return false;
			}
			return mListener.onFling(e1, e2, velocityX, velocityY);
		}
	}

	private class MyScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning false here makes the detector ignore the rest of this pinch.
			return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is the current finger span over the previous one, so fingers 200 px apart
			// moving to 220 px give 1.1.
			return mListener.onScale(detector.getFocusX(), detector.getFocusY(),
					detector.getScaleFactor());
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mListener.onScaleEnd();
		}
	}
}
