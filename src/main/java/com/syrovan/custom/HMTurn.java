/*
 * Slider that changes a volume level from 1 to 10 by horizontal drags and plays a short two-image
 * animation after each step. The touch listener updates mVolume and starts a thread that posts
 * messages to a Handler. The handler then swaps the slider images, and sets the volume image, on
 * the thread that created the view. On finger up the OnTurnListener is told, so the caller can
 * read getVolume.
 */
package com.syrovan.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.witeyes.client.R;

/**
 * @describe 自定义处理 ”云台显示“ 通过滑动修改云台方向
 */
public class HMTurn extends RelativeLayout {

	private static final int MSG_TURN_LEFT = 1;

	private static final int MSG_TURN_RIGHT = 2;

	private static final int MSG_SET_VOLUME_PIC = 20;

	// 最大云台旋转次数
	private static final int MAX_TURN_TIMES = 5;

	// 最大灵敏度
	private static final int MAX_SENSITIVITY = 30;

	// 最大音量
	private static final int MAX_VOLUME = 10;

	// 音量显示
	private ImageView mivVolume = null;

	// 云台滑动控制
	private ImageView mivSlider = null;

	// 音量
	private int mVolume = 1;

	// 手指滑动起点坐标
	private float mXStart = 0;

	// 手指滑动终点坐标
	private float mXEnd = 0;

	// 不同音量图片显示
	private int[] mVolumeList = { R.drawable.hm_volume_0,
			R.drawable.hm_volume_1, R.drawable.hm_volume_2,
			R.drawable.hm_volume_3, R.drawable.hm_volume_4,
			R.drawable.hm_volume_5, R.drawable.hm_volume_6,
			R.drawable.hm_volume_7, R.drawable.hm_volume_8,
			R.drawable.hm_volume_9, R.drawable.hm_volume_10, };

	// 云台滑动控制接口
	private OnTurnListener mTurnListener = null;

	// 更新显示图片
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TURN_LEFT:
				mivSlider.setImageResource(R.drawable.hm_slider_1);
				break;

			case MSG_TURN_RIGHT:
				mivSlider.setImageResource(R.drawable.hm_slider_2);
				break;

			case MSG_SET_VOLUME_PIC:
				// mVolumeList has 11 entries, so mVolume must lie between 0 and MAX_VOLUME here.
				mivVolume.setImageResource(mVolumeList[mVolume]);
				break;

			default:
				break;
			}
		}
	};

	public HMTurn(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.hm_turn, this, true);

		mivVolume = (ImageView) findViewById(R.id.hm_iv_volume_state);
		mivSlider = (ImageView) findViewById(R.id.hm_iv_slider);

		mivSlider.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mXStart = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					mXEnd = event.getX();
					// Each 30-pixel move in one direction is one step, and mXStart then moves to
					// the current point, so a 95-pixel drag right gives three steps.
					if (Math.abs(mXStart - mXEnd) >= MAX_SENSITIVITY) {
						if (mXStart > mXEnd) {// 左滑
							mVolume--;
							// Left drags stop at 1, so dragging never shows the 0 image.
							mVolume = (mVolume < 1) ? 1 : mVolume;
						} else {// 右滑
							mVolume++;
							mVolume = (mVolume <= MAX_VOLUME) ? mVolume : MAX_VOLUME;
						}

						mXStart = mXEnd;

						showTurnAnimation();
					}
					break;

				case MotionEvent.ACTION_UP:
					mXEnd = event.getX();
					if (mTurnListener != null) {
						// Fires on every release, even when the drag changed nothing.
						mTurnListener.onTurn();
					}
					break;

				default:
					break;
				}
				// Consuming every event keeps the later MOVE and UP events coming to this
				// listener.
				return true;
			}
		});
	}

	private void showTurnAnimation() {
		// 开启线程，设置显示图片动画
		new Thread() {
			@Override
			public void run() {
				int i = MAX_TURN_TIMES;
				// 两幅图片每100毫秒交替一次
				do {
					// With five rounds, left frames are posted at 0, 200, 400, 600 and 800 ms, and
					// right frames 100 ms after each, ending at 900 ms.
					mHandler.sendEmptyMessageDelayed(MSG_TURN_LEFT, (MAX_TURN_TIMES - i) * 200);
					mHandler.sendEmptyMessageDelayed(MSG_TURN_RIGHT, (MAX_TURN_TIMES - i) * 200 + 100);
				} while (--i != 0);
				// Sent without delay, so the volume image changes at once while the slider frames
				// still play out.
				mHandler.sendEmptyMessage(MSG_SET_VOLUME_PIC);
			}
		}.start();
	}

	public void setVolume(int volume) {
		// The value is used as an index into mVolumeList, so callers pass 0 to 10.
		mVolume = volume;
		mHandler.sendEmptyMessage(MSG_SET_VOLUME_PIC);
	}

	public int getVolume() {
		return mVolume;
	}

	public interface OnTurnListener {

		void onTurn();
	}

	public void setOnTurnListen(OnTurnListener listener) {
		mTurnListener = listener;
	}
}
