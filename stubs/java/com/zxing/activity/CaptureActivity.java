/*
 * Stand-in for the ZXing scanner module's CaptureActivity: the QR code scanner that adds a
 * camera by the QR code on its body.
 *
 * The phone camera is a device here; the picture it sees (its frame) is an image file named by
 * the setting
 *     SharedPreferences "capture", key "frame_file" (String: path of the image file).
 * While the scanner is in front it looks at the frame once a second (again whenever the file
 * changes), shows it in preview_view and decodes it with com.google.zxing:core. The QR text is
 * "<serial number>,<key>" (a text without a comma is the serial number alone, with an empty key).
 * A code found starts com.syrovan.bind.BindByBarActivity with the extras "sn" and "key" and ends
 * the scanner; a frame without a code leaves it waiting, and viewfinder_view says so.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrovan.bind.BindByBarActivity;
import com.syrovan.engine.HMMsgDefines;
import com.witeyes.client.R;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";
	private static final String PREFS = "capture";
	private static final String KEY_FRAME_FILE = "frame_file";
	private static final long FRAME_INTERVAL = 1000;

	private ImageView mivPreview = null;
	private TextView mtvViewfinder = null;
	private Handler mHandler = new Handler();
	private MultiFormatReader mReader = new MultiFormatReader();

	// the frame last looked at: path and modification time
	private String mFramePath = null;
	private long mFrameTime = 0;

	private Runnable mScan = new Runnable() {
		@Override
		public void run() {
			if (!scanFrame()) {
				mHandler.postDelayed(this, FRAME_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_camera);

		mivPreview = (ImageView) findViewById(R.id.preview_view);
		mtvViewfinder = (TextView) findViewById(R.id.viewfinder_view);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		mReader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the camera opens: look at the frame from scratch
		mFramePath = null;
		mFrameTime = 0;
		mtvViewfinder.setText("正在打开摄像头…");
		mHandler.post(mScan);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mScan);
	}

	/** Looks at the current frame; true when a code was found and the scanner is done. */
	private boolean scanFrame() {
		String path = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FRAME_FILE, null);
		File file = (path == null || path.length() == 0) ? null : new File(path);
		if (file == null || !file.isFile()) {
			mFramePath = null;
			mivPreview.setImageDrawable(null);
			mtvViewfinder.setText("摄像头无画面，等待中…");
			return false;
		}
		if (path.equals(mFramePath) && file.lastModified() == mFrameTime) {
			// the same picture as before, already looked at
			return false;
		}
		mFramePath = path;
		mFrameTime = file.lastModified();

		// the bytes of the frame, decoded from memory (decodeFile's descriptor handling fails on Java 17 hosts)
		Bitmap frame = null;
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
			frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (java.io.IOException e) {
			Log.w(TAG, "frame unreadable: " + e);
		}
		if (frame == null) {
			mivPreview.setImageDrawable(null);
			mtvViewfinder.setText("无法读取摄像头画面，等待中…");
			return false;
		}
		mivPreview.setImageBitmap(frame);

		String text = decode(frame);
		if (text == null) {
			mtvViewfinder.setText("未发现二维码，请将摄像机机身上的二维码放入取景框内");
			return false;
		}
		Log.d(TAG, "QR code: " + text);

		String sn = text.trim();
		String key = "";
		int comma = sn.indexOf(',');
		if (comma >= 0) {
			key = sn.substring(comma + 1).trim();
			sn = sn.substring(0, comma).trim();
		}
		if (sn.length() == 0) {
			mtvViewfinder.setText("二维码中没有序列号，请扫描摄像机机身上的二维码");
			return false;
		}

		mtvViewfinder.setText("扫描成功：" + sn);
		Intent intent = new Intent(this, BindByBarActivity.class);
		intent.putExtra(HMMsgDefines.QR_SCAN_SN, sn);
		intent.putExtra(HMMsgDefines.QR_SCAN_KEY, key);
		startActivity(intent);
		finish();
		return true;
	}

	/** The QR text in the frame, or null when it shows none. */
	private String decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			mReader.reset();
		}
	}
}
