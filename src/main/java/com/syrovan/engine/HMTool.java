/*
 * Static helpers used across the app: loading the bundled properties file into the engine's shared
 * HMData, storing the connection type there, checking input formats, throttling repeated clicks,
 * comparing time strings, building paths under the app folder on external storage, writing
 * captured images, hashing with MD5 and keeping the PTZ speed in shared preferences. getAssetsInfo
 * and checkNetworkStatus write into the object returned by HMEngine.getEngine().getData().
 * isFastDoubleClick keeps one process-wide timestamp shared by every caller.
 */
package com.syrovan.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.syrovan.api.HMDefines;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class HMTool {
    // 应用在外部存储上的目录，其下分 records / pictures / log
    private static final String APP_FOLDER = "see1000";
    // -1: no click yet
    private static long mLastClickTime = -1;

    /**
     * 读取 assets 下的配置文件（HMMsgDefines.ASSETS_FILE_NAME）到 HMData。
     * Properties.load reads ISO-8859-1, so Chinese values keep their GBK bytes as chars; readers
     * decode them (ShareDialog). mLoginServerInfo is created when missing and otherwise only gets
     * its address, so a logged-in user and password stay.
     */
    public static void getAssetsInfo(Context context) {
        HMData data = HMEngine.getEngine().getData();
        // Later lines write ip and port into this object, so it has to exist even when the file
        // fails to load.
        if (data.mLoginServerInfo == null) {
            data.mLoginServerInfo = new HMDefines.LoginServerInfo();
        }

        Properties config = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(HMMsgDefines.ASSETS_FILE_NAME);
            config.load(in);
        } catch (IOException e) {
            Log.e(HMMsgDefines.TAG, "Read " + HMMsgDefines.ASSETS_FILE_NAME + " fail: " + e);
            // On a read failure the method stops here, leaving every other HMData field as it was.
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        data.mAppChineseName = config.getProperty(HMMsgDefines.ASSETS_APP_CN_NAME, "");
        data.mAppEnglishName = config.getProperty(HMMsgDefines.ASSETS_APP_EN_NAME, "");
        data.mOemTel = config.getProperty(HMMsgDefines.ASSETS_APP_TEL, "");
        data.mOemCopyRight = config.getProperty(HMMsgDefines.ASSETS_APP_COPYRIGHT, "");
        // A missing or non-numeric business value keeps the current mAppBusiness.
        data.mAppBusiness = toInt(config.getProperty(HMMsgDefines.ASSETS_APP_BUSINESS), data.mAppBusiness);

        data.mLoginServerInfo.ip = config.getProperty(HMMsgDefines.ASSETS_SERVER_ADDR, "").trim();
        // A missing port becomes 0; the short cast keeps the low 16 bits, so 8080 stays 8080 but
        // 40000 becomes -25536.
        data.mLoginServerInfo.port = (short) toInt(config.getProperty(HMMsgDefines.ASSETS_SERVER_PORT), 0);

        data.mUpgradeWebServiceAddr = config.getProperty(HMMsgDefines.ASSETS_UPGRADE_SERVER_ADDR, "").trim();
        data.mUpgradeWebServicePort = toInt(config.getProperty(HMMsgDefines.ASSETS_UPGRADE_SERVER_PORT), 0);

        data.mPushWebServiceAddr = config.getProperty(HMMsgDefines.ASSETS_PUSH_WEB_SERVICE_ADDR, "").trim();
        data.mPushWebServicePort = toInt(config.getProperty(HMMsgDefines.ASSETS_PUSH_WEB_SERVICE_PORT), 0);
        data.mPushApiKey = config.getProperty(HMMsgDefines.ASSETS_PUSH_API_KEY, "");
    }

    private static int toInt(String value, int def) {
        try {
            // A null value throws inside the try and yields def like any bad text; " 8080 " parses
            // to 8080, while "80a" gives def.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * HMData.mNetworkStatus = 0 没有网络, 1 Wi-Fi, 2 移动网络 (HMMsgDefines.NETWORK_*)
     */
    public static void checkNetworkStatus(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        int status = HMMsgDefines.NETWORK_NOT_CONNECTED;
        if (info != null && info.isConnected()) {
            // Every connected type other than Wi-Fi, such as mobile or Ethernet, is stored as the
            // 3G value.
            status = info.getType() == ConnectivityManager.TYPE_WIFI
                    ? HMMsgDefines.NETWORK_WIFI_CONNECTED : HMMsgDefines.NETWORK_3G_CONNECTED;
        }
        HMEngine.getEngine().getData().mNetworkStatus = status;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectInternet(Context context) {
        // Only checks that the active network is connected; no host is contacted.
        return isNetworkAvailable(context);
    }

    /**
     * {接入方式, 子类型}: "Wi-Fi" for Wi-Fi, else the type name (e.g. "MOBILE") and its subtype
     * (e.g. "LTE"); null without a connection.
     */
    public static String[] getNetworkState(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return null;
        }
        String access = info.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : info.getTypeName();
        return new String[] { access == null ? "" : access,
                info.getSubtypeName() == null ? "" : info.getSubtypeName() };
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    // 手机号码：1开头，第二位3-9，共11位
    public static boolean isMobileNo(String mobile) {
        // Exactly 11 digits are required, and a leading 12 fails on the second digit.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    // 两次点击间隔小于 HMMsgDefines.CLICK_TIME_INTERVAL 时返回 true
    public static synchronized boolean isFastDoubleClick() {
        // elapsedRealtime is monotonic, so changing the wall clock does not affect the interval.
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime >= 0 && now - mLastClickTime < HMMsgDefines.CLICK_TIME_INTERVAL) {
            return true;
        }
        // Only accepted clicks are recorded: with interval I, taps at 0, 0.6I and 1.1I give false,
        // true and false, because the third is measured from 0.
        mLastClickTime = now;
        return false;
    }

    /**
     * Compares two "yyyy-MM-dd HH:mm" times: 1 if first is later, -1 if earlier, 2 if equal,
     * 0 if either cannot be parsed.
     */
    public static int compare_date(String date1, String date2) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; both
        // strings parse in the same default time zone, so the zone does not change the result.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date d1 = df.parse(date1);
            Date d2 = df.parse(date2);
            if (d1.getTime() > d2.getTime()) {
                return 1;
            } else if (d1.getTime() < d2.getTime()) {
                return -1;
            }
            // Equality returns 2 rather than 0 because 0 is reserved for a parse failure.
            return 2;
        } catch (ParseException e) {
            Log.e(HMMsgDefines.TAG, "compare_date: " + e);
            return 0;
        }
    }

    /**
     * Local file path. type HMMsgDefines.GET_FILE_RECORD gives the records folder to list;
     * FILE_TYPE_RECORD / FILE_TYPE_CAPTURE / FILE_TYPE_LOG give the file name in the records /
     * pictures / log folder (or the folder when name is empty), the folder being created.
     */
    public static String getFilePath(int type, String name, Context context) {
        String folderName;
        // Any type other than capture or log, including GET_FILE_RECORD, maps to the records
        // folder.
        switch (type) {
            case HMMsgDefines.FILE_TYPE_CAPTURE:
                folderName = HMMsgDefines.FOLDER_NAME_CAPTURE;
                break;
            case HMMsgDefines.FILE_TYPE_LOG:
                folderName = HMMsgDefines.FOLDER_NAME_LOG;
                break;
            default:
                folderName = HMMsgDefines.FOLDER_NAME_RECORD;
                break;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER + File.separator + folderName);
        // GET_FILE_RECORD only locates the folder for listing and never creates it; other types
        // create it, and the path is returned even when mkdirs fails.
        if (type != HMMsgDefines.GET_FILE_RECORD && !folder.exists()) {
            folder.mkdirs();
        }
        // An empty or null name returns the folder itself.
        if (isEmpty(name)) {
            return folder.getPath();
        }
        return folder.getPath() + File.separator + name;
    }

    // 保存抓图
    public static boolean saveCapturedPic(byte[] data, String path) {
        // Null data or an empty path returns false without touching storage.
        if (data == null || isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // An existing file at path is overwritten; the finally block closes the stream on both
            // success and failure.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(HMMsgDefines.TAG, "Save capture " + path + " fail: " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // MD5，32位小写十六进制
    public static String MD5Encode(byte[] data) {
        try {
            // Every Java platform must provide MD5, so the catch is not expected to run.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a signed byte into 0-255 so -1 prints ff, and %02x pads 0x0a to
                // 0a, giving 32 characters for the 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkSdCard() {
        // A read-only mount is a different state, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 云台速度，保存在 user_info 的 ptz_speed
    public static int getPTZSpeed(Context context) {
        return context.getSharedPreferences(HMMsgDefines.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                .getInt(HMMsgDefines.PREFERENCE_PTZ_SPEED, HMMsgDefines.PTZ_DEFAULT_SPEED);
    }

    public static void setPTZSpeed(Context context, int speed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(HMMsgDefines.PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putInt(HMMsgDefines.PREFERENCE_PTZ_SPEED, speed);
        // commit writes synchronously; its success flag is not checked.
        editor.commit();
    }
}
