/*
 * Shows a full-screen dialog of share buttons at the bottom of the screen and turns each tap into
 * an ACTION_SEND intent. show() builds or reuses the dialog and inflates the layout. It then finds
 * and wires the buttons, sets the two text-share targets and the share text, and prepares
 * share.png on external storage. onClick relies on that state: text buttons pass share and an
 * AppInfo target to setOnClick, and picture buttons pass file to shareToFriend or shareToTimeLine.
 * Every button dismisses the dialog, and a failed launch ends in a toast.
 */
package com.syrovan.setting;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.engine.HMEngine;
import com.witeyes.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Acts as the single click listener for all six buttons; onClick tells them apart by view id.
 */
public class ShareDialog implements View.OnClickListener {

	// 常量定义
	private static final String TAG = "Share";

	private Context mContext;

	private Button mbtnShareCancel = null;
	private ImageButton mibSina = null;
	private ImageButton mibTencent = null;
	private ImageButton mibWeChatFriends = null;
	private ImageButton mibWeChat = null;
	private ImageButton mibMore = null;
	private Dialog dialog = null;
	private Window mWindow = null;
	/**
	 * Text sent by the text shares and the timeline share; stays null if the decode in show()
	 * fails on the first call.
	 */
	private String share = null;

	private TextView tv_sina_weibo = null;
	private TextView tv_tecent_weibo = null;
	private TextView tv_More = null;
	/**
	 * The picture for the image shares, or null when none could be prepared; assigned in
	 * getSharePicture.
	 */
	private File file = null;

	private AppInfo app_sina = null;
	private AppInfo app_tencentweibo = null;
	/**
	 * Never assigned here, so the more button reaches setOnClick with a null AppInfo and its
	 * intent gets no explicit component.
	 */
	private AppInfo app_More = null;

	public ShareDialog(Context context) {
		mContext = context;
	}

	/**
	 * 显示分享dialog
	 */
	public void show() {
		// The Dialog is built once and reused on later show() calls; only the window setup and
		// views are redone each time.
		if (dialog == null) {
			dialog = new Dialog(mContext, android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
		if (mWindow == null) {
			mWindow = dialog.getWindow();
		}
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setGravity(Gravity.BOTTOM);
		// The content view is set again on every show(), so init() must come after this line to
		// find the fresh views before setListener() attaches listeners to them.
		mWindow.setContentView(R.layout.set_share_activity);

		init();
		setListener();

		app_sina = new AppInfo("com.sina.weibo", "com.sina.weibo.EditActivity");
		app_tencentweibo = new AppInfo("com.tencent.WBlog", "com.tencent.WBlog.intentproxy.TencentWeiboIntent");

		try {
			// Turns each char of the engine's app name into one ISO-8859-1 byte, then decodes
			// those bytes as GBK, so a name held byte-for-byte in a Latin-1 String becomes
			// readable Chinese text.
			share = "我正在使用" + new String(HMEngine.getEngine().getData().mAppChineseName.getBytes("ISO-8859-1"), "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		getSharePicture();
	}

	/**
	 * 获取分享图片
	 */
	private void getSharePicture() {
		// SD卡根目录
		File sdcardDir = Environment.getExternalStorageDirectory();
		// Nothing is touched unless external storage is mounted; otherwise file keeps whatever
		// value it already had.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 分享文件存放路径 
			String filepatch = sdcardDir.getPath() + "/see1000/pictures";
			final File folder = new File(filepatch);
			// file is set before anything is written, and set back to null when the picture
			// cannot be written, so the null check in onClick catches that and unmounted storage.
			file = new File(filepatch, "share.png");

			if (!folder.exists()) {
				folder.mkdirs();
			}
			// An existing share.png is reused as is, and the asset is copied only when the file is
			// missing. If the asset cannot be decoded, the empty file just created stays and file
			// still points to it.
			if (!file.exists()) {
				try {
					file.createNewFile();
					Bitmap bitmap = getImageFromAssetsFile("share.png");
					if (bitmap != null) {
						// writeBitmp2File returns null on failure, which reaches onClick's null
						// check just like the IOException path below.
						file = ShareDialog.writeBitmp2File(file, bitmap);
						// Only the written file is shared afterwards, so the decoded bitmap's
						// memory is released at once.
						bitmap.recycle();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// No picture: the picture share buttons show share_fail.
					file = null;
				}
			}
		}
	}

	private void init() {
		mbtnShareCancel = (Button) mWindow.findViewById(R.id.share_cancel);
		mibSina = (ImageButton) mWindow.findViewById(R.id.im_share_sina);
		mibTencent = (ImageButton) mWindow.findViewById(R.id.im_share_tencent);
		mibWeChat = (ImageButton) mWindow.findViewById(R.id.im_share_wechat);
		mibWeChatFriends = (ImageButton) mWindow.findViewById(R.id.im_share_wechat_friend);
		mibMore = (ImageButton) mWindow.findViewById(R.id.im_share_more);
	}

	private void setListener() {
		mibSina.setOnClickListener(this);
		mibTencent.setOnClickListener(this);
		mibWeChatFriends.setOnClickListener(this);
		mibWeChat.setOnClickListener(this);
		mibMore.setOnClickListener(this);
		mbtnShareCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Text buttons go through setOnClick with share. Picture buttons need file and toast
		// share_fail when it is null.
		switch (v.getId()) {
		case R.id.im_share_sina: {
			setOnClick(tv_sina_weibo, app_sina, share);
			dialog.dismiss();
			Log.d(TAG, "你点了新浪微博");
			break;
		}
		case R.id.im_share_tencent: {
			setOnClick(tv_tecent_weibo, app_tencentweibo, share);
			dialog.dismiss();
			Log.d(TAG, "你点了腾讯微博");
			break;
		}
		case R.id.im_share_wechat_friend: {
			if (file != null) {
				shareToFriend(file);
			} else {
				Toast.makeText(mContext, R.string.share_fail, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
			Log.d(TAG, "你点了微信好友");
			break;
		}
		case R.id.im_share_wechat: {
			if (file != null) {
				shareToTimeLine(file);
			} else {
				Toast.makeText(mContext, R.string.share_fail, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
			Log.d(TAG, "你点了朋友圈");
			break;
		}
		case R.id.im_share_more: {
			setOnClick(tv_More, app_More, share);
			dialog.dismiss();
			Log.d(TAG, "你点了more");
			dialog.dismiss();
			break;
		}
		case R.id.share_cancel: {
			// 点击取消按钮，取消分享
			dialog.dismiss();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 设置分享
	 * 
	 * @param app_tv
	 *          按钮
	 * @param appinfo
	 *          获取分享的包名
	 * @param sharecontent
	 *          分享的文字内容
	 */
	protected void setOnClick(TextView app_tv, AppInfo appinfo, String sharecontent) {
		// Any exception while building or starting the intent, such as no activity matching the
		// component, becomes a checkapp toast.
		try {
			Intent intent = new Intent();
			if (appinfo != null && appinfo.getAppPkgName() != null) {
				intent.setComponent(new ComponentName(appinfo.getAppPkgName(), appinfo.getAppLauncherClassName()));
			}

			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			intent.putExtra(Intent.EXTRA_TEXT, sharecontent);
			// NEW_TASK lets startActivity work even when mContext is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.checkapp, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 把图片分享给好友
	 * 
	 * @param file
	 */
	private void shareToFriend(File file) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			// Uri.fromFile passes a file URI to the picture on external storage for the receiving
			// app to read.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			mContext.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.checkapp, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 把图片分享到朋友圈
	 * 
	 * @param file
	 */
	private void shareToTimeLine(File file) {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// Unlike shareToFriend, the timeline share also carries the share text.
			intent.putExtra(Intent.EXTRA_TEXT, share);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.checkapp, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 将Bitmap写入SD卡中的一个文件中,并返回该文件
	 * 
	 * @param file
	 *          目标文件
	 * @param bmp
	 *          需要写入的Bitmap
	 * @return 写入的文件, 写入失败时返回null
	 */
	public static File writeBitmp2File(File file, Bitmap bmp) {
		// Overwrites any old content, since append is false. On failure the file is deleted and
		// null is returned.
		FileOutputStream fos = null;
		try {

			// 创建新文件
			if (!file.exists()) {
				file.createNewFile();
			}
			// 将Boimap压缩写入文件
			fos = new FileOutputStream(file, false);
			// 若写入文件的图片有透明背景，最好转换成PNG格式
			// Bitmap.CompressFormat为JPEG会抛弃透明度信息
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// 如果发生异常，清理掉已创建的文件
			if (file != null && file.exists()) {
				file.delete();
			}
			// Nulling the parameter only changes the returned value, which is how callers learn
			// the write failed.
			file = null;
		} finally {
			if (fos != null) {
				// 关闭文件流
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * 读取assets某文件
	 * 
	 * @param fileName
	 *          assets目录下的文件名，包括扩展名
	 * @return 读取到的图片， 若读取异常，则返回null
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = mContext.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			// decodeStream returns null for data it cannot decode, so the caller must check the
			// result.
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;

	}

}
