/*
 * Shows the engine's video through OpenGL ES 2.0 and lets the user zoom and pan it by touch. The
 * renderer passes surface creation, resize and drawing to the shared HMEngine, and the engine's
 * render callback calls requestRender, so frames are drawn only when the engine asks. Touches go
 * to a GestureRecognizer that calls back into this view. Pinch and drag update a MatrixManager,
 * whose matrix is handed to the engine's JNI layer before a redraw. Taps, and flings while not
 * zoomed, go on to an optional EventListener.
 */
package com.syrovan.custom;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.syrovan.api.HMCallback;
import com.syrovan.engine.HMEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * @describe 自定义处理打开视频的GLSurfaceView view
 */
public class HMPlayView extends GLSurfaceView implements GestureRecognizer.Listener {

	public HMPlayView(Context context) {
		this(context, null);
	}

	public HMPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Must come before setRenderer, since GLSurfaceView fixes the context version when the
		// renderer is set.
		setEGLContextClientVersion(2);

		playRenderer = new PlayRenderer(); // 创建一个渲染器渲染摄像头视频数据
		setRenderer(playRenderer); // 设置渲染器
		// Allowed only after setRenderer. With WHEN_DIRTY, onDrawFrame runs only after
		// requestRender.
		setRenderMode(RENDERMODE_WHEN_DIRTY); // 设置渲染模式为按需渲染

		// 设置GL需要渲染数据回调
		HMEngine.getEngine().hm_setRenderCallback(new HMCallback.RenderCallback() {
			@Override
			public void onRequest() {
				// requestRender may be called from any thread, so the engine can trigger it from
				// its own thread.
				HMPlayView.this.requestRender();
			}
		});

		mGestureRecognizer = new GestureRecognizer(getContext(), this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the later events of a gesture coming to this view
		// after ACTION_DOWN.
		mGestureRecognizer.onTouchEvent(event);
		return true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		HMEngine.getEngine().hm_gLUninit();
	}

	public interface EventListener {
		public boolean onSingleTapUp(MotionEvent e);

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY);
	}

	private EventListener mEventListener;

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// performClick lets click listeners and accessibility see the tap, while returning false
		// reports the tap as not consumed.
		performClick();
		if (mEventListener != null) {
			mEventListener.onSingleTapUp(e);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onScroll(float dx, float dy, float totalX, float totalY) {
		// mMatrixManager stays null until the first onSurfaceChanged with transform mode on, so
		// earlier gestures are ignored.
		if (mMatrixManager != null && isTransformMode) {
			if(!zoomed){
			Log.d("onScroll", " no scale，so you cannot scroll……");	
			}
			else {
				zoomed = true;
				mMatrixManager.translate(-dx, -dy);
				setGLTransformMatrix();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// While zoomed a fling is dropped and reported unhandled; otherwise it is reported handled
		// whether or not a listener is set.
		if(zoomed){
			Log.d("OnFling", "zoomed,so you cannot on fling……");
			return false;
		}
		else if (mEventListener != null) {
			mEventListener.onFling(e1, e2, velocityX, velocityY);
			return true;
		} else {
			return true;
		}
	
	}

	@Override
	public boolean onScaleBegin(float focusX, float focusY) {
		return true;
	}

	@Override
	public boolean onScale(float focusX, float focusY, float scale) {
		if (mMatrixManager != null && isTransformMode) {
			// Uses one factor for both axes around the pinch focus; MatrixManager keeps the total
			// scale between its min and max, 1 to 4 by default.
			mMatrixManager.scale(scale, scale, focusX, focusY);
			setGLTransformMatrix();
			// While zoomed in, onScroll pans and onFling is not forwarded; back at scale 1 flings pass again.
			zoomed = mMatrixManager.getTransformMatrix()[0] > mMatrixManager.getMinScale();
			return true;
		}
		return false;
	}

	@Override
	public void onScaleEnd() {
	}

	private void setGLTransformMatrix() {
		// Reading getTransformMatrix also refreshes MatrixManager's current scale and offset,
		// which its next translate and scale clamp against.
		HMEngine.getEngine().getJNI()
				.gLResizeMaritx(mMatrixManager.getTransformMatrix());
		requestRender();
	}

	private PlayRenderer playRenderer = null;
	private boolean isFirstIn = true; // 丢弃第一次的渲染结果
	private GestureRecognizer mGestureRecognizer;
	private MatrixManager mMatrixManager = null;
	private boolean isTransformMode = true;
	boolean zoomed = false;

	public boolean isTransformMode() {
		return isTransformMode;
	}

	public void setTransformMode(boolean isTransformMode) {
		this.isTransformMode = isTransformMode;
	}

	public EventListener getEventListener() {
		return mEventListener;
	}

	public void setEventListener(EventListener mEventListener) {
		this.mEventListener = mEventListener;
	}

	class PlayRenderer implements Renderer {
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			HMEngine.getEngine().hm_gLResize(w, h);
			// Created once, with the first surface size; later size changes resize the GL view but
			// keep the same manager and its zoom.
			if (mMatrixManager == null && isTransformMode) {
				mMatrixManager = new MatrixManager(w, h);
			}
		}

		public void onDrawFrame(GL10 gl) {
			// Only the very first frame skips the engine render.
			if (isFirstIn == true) {
				isFirstIn = false;
			} else {
				HMEngine.getEngine().hm_gLRender();
			}
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			HMEngine.getEngine().hm_gLInit();
		}
	}
}
