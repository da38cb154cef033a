/*
 * Builds the settings screen. Its controls turn push on or off, pick the push sound, choose which
 * cameras and times get pushes, switch privacy mode on the server and on each device, set the PTZ
 * knob speed, clear the image cache, add a desktop shortcut, check for an upgrade and open the
 * platform address dialog. onCreate binds the views, then attaches listeners, then loads data. The
 * push filter values come from the "user_info" preferences into fields, are shown by
 * updatePushViews, and are read again when a picker screen returns OK. DownloadService.act and the
 * static mLoading are shared with other code and are released in onDestroy.
 */
package com.syrovan.setting;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.app.YunApplication;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMLoading;
import com.syrovan.custom.HMTurn;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMPool;
import com.syrovan.engine.HMTool;
import com.syrovan.home.ModifyPwdActivity;
import com.syrovan.push.TokenManager;
import com.syrovan.upgrade.DownloadService;
import com.syrovan.upgrade.PhoneInfo;
import com.syrovan.utility.HMActivity;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面
 */
public class SettingActivity extends HMActivity {

  /**
   * Extra key passed to DownloadService. checkUpdate always puts false under it when starting the
   * service from this screen.
   */
  public static final String IS_MAIN_UPGRADE = "isMain";

  private CheckBox mcbPrivacy = null;
  private CheckBox mcbSwitchPush = null;
  private ImageButton mibSelectCamera = null;
  private ImageButton mibSelectAlarmTime = null;
  private ImageButton mibAddShortcut = null;
  private ImageButton miPlatformAddressButton = null;
  private ImageButton mibCheckUpdate = null;
  private TextView mtvTimeDetail = null;
  private TextView mtvCameraDetail = null;
  private RelativeLayout mrlSelectCamera = null;
  private RelativeLayout mrlSelectAlarmTime = null;
  private RelativeLayout mrlSelectShortcut = null;
  private RelativeLayout mrlPlatformAddress = null;
  private RelativeLayout mrlCheckUpdate = null;
  private HMTurn mturnPTZSpeed = null;
  private View rlSound;
  private TextView tvCurrentSound;

  /* 加载提示框 */
  public static HMLoading mLoading = null;

  // 存储推送时间
  private String mPushTimeStart = "00:00";
  // 存储推送时间
  private String mPushTimeEnd = "23:59";
  // 推送设备数量
  private int mPushCount = 0;
  // 推送设备总数量
  private int mAllPushCount = 0;
  // 所有设备的节点ID
  private final List<Integer> mNodeList = new ArrayList<Integer>();
  // 标记隐私模式
  private int mPrivacy = 0;

  Resources resource = null;
  String pkgName = null;
  /**
   * Last URI returned by the system ringtone picker. Its string form is saved under
   * "notification_sounds", which pickSystemSound reads back to preselect that entry.
   */
  private Uri notifiSounds = null;
  /**
   * Request code for the ringtone picker. It must stay distinct from 9527, 30, 40 and 50, because
   * onActivityResult branches on it.
   */
  protected static final int RINGTONE_PICKED = 9999;
  /**
   * Request code for PushSoundSettingActivity, which saves its choice itself and sets no result.
   */
  protected static final int PUSH_SOUND_SELECTED = 50;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initView must run first because setListener and initData use the fields it fills. mLoading
    // is only created in initData, but the listeners touch it only on a click, after onCreate has
    // returned.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setting_activity);
    initView();
    setListener();
    initData();
  }

  private void initData() {
    resource = getResources();
    pkgName = getPackageName();

    // 给 DownloadService 初始化 context
    DownloadService.act = this;

    // 设置云台滑块控制精度
    mturnPTZSpeed.setVolume(HMTool.getPTZSpeed(this));

    // 初始化
    mLoading = new HMLoading(this, false);

    // 读取推送信息
    getPushInfo();
    // 更新Views显示
    updatePushViews();

    // The platform address row is shown only when the engine's business type equals 3. Any other
    // value hides it.
    if ( HMEngine.getEngine().getData().mAppBusiness != 3 ) {
      mrlPlatformAddress.setVisibility( View.GONE );
    }
  }

  /**
   * @方法名: setListener
   * @功能描述: 设置监听
   */
  private void setListener() {
    // 清空图片缓存
    findViewById(R.id.rl_clear_cache).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The left button confirms the clear and the right button only closes the dialog.
            final HMAlertDialog mAlertDialog = new HMAlertDialog(
                SettingActivity.this);
            mAlertDialog.showAlertDialog("确定清空图片缓存吗？", "确定", "取消");
            mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Only Universal Image Loader's disk cache is emptied. The memory cache is left as
                // it is.
                ImageLoader.getInstance().clearDiskCache();
                Toast.makeText(SettingActivity.this, "已清空", Toast.LENGTH_SHORT)
                    .show();
                mAlertDialog.dismissAlertDialog();
              }
            });
            mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                mAlertDialog.dismissAlertDialog();
              }
            });
          }
        });
    // 系统设置,修改密码
    findViewById(R.id.rl_setting_modifypwd).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Request code 9527. When this returns RESULT_OK, onActivityResult also closes this
            // screen.
            startActivityForResult(new Intent().setClass(
                SettingActivity.this, ModifyPwdActivity.class), 9527);
          }
        });

    // 选择推送的摄像头
    mrlSelectCamera.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectCamera();
      }
    });

    // 选择接受推送的时间
    mrlSelectAlarmTime.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectAlarmTime();
      }
    });

    // 新建快捷方式
    mrlSelectShortcut.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        addShortcut();
      }
    });

    // 检查更新
    mrlCheckUpdate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkUpdate();
      }
    });

    // 设置平台地址
    mrlPlatformAddress.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setPlatfomAddress();
      }
    });
    // The row and its image button open the same dialog. The rows and buttons for camera, time,
    // shortcut and update below are paired the same way.
    miPlatformAddressButton.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        setPlatfomAddress();
      }
    } );

    // The switch is set from the SDK's current state before its listener is attached, so this
    // setChecked does not call startPush or stopPush.
    boolean isPushEnabled = PushManager.getInstance().isPushTurnedOn(YunApplication.mContext);
    if (isPushEnabled) {
      mcbSwitchPush.setChecked(true);
      rlSound.setVisibility( View.VISIBLE );
    } else {
      mcbSwitchPush.setChecked(false);
      rlSound.setVisibility( View.GONE );
    }
    // 推送开关
    mcbSwitchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The sound row is visible only while push is on, both at start and after each toggle.
        if (isChecked) {
          startPush();
          rlSound.setVisibility( View.VISIBLE );
        } else {
          stopPush();
          rlSound.setVisibility( View.GONE );
        }
      }
    });
    // 推送提示音：先选提示音，选中"系统默认提示音"时再用系统选择器选具体的铃声
    rlSound.setOnClickListener( new View.OnClickListener() {
      
      @Override
      public void onClick( View v ) {
        // The result arrives under PUSH_SOUND_SELECTED and is handled there whatever the result
        // code, including a cancel.
        startActivityForResult(new Intent(SettingActivity.this, PushSoundSettingActivity.class), PUSH_SOUND_SELECTED);
      }
    } );

    // 隐私模式
    mcbPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setServerPrivacy must run first because it fills mNodeList, which setDevicePrivacy
        // walks. The device pass runs on the engine's worker thread, so the loading animation is
        // cleared before the per-device logins finish.
        if (isChecked) {
          mLoading.showLoadingAnimation();
          // mPrivacy must be assigned before setServerPrivacy sends it and before setDevicePrivacy
          // copies it for the worker thread.
          mPrivacy = 1;
          setServerPrivacy();
          setDevicePrivacy();
          mLoading.clearLoadingAnimation();
        } else {
          mLoading.showLoadingAnimation();
          mPrivacy = 0;
          setServerPrivacy();
          setDevicePrivacy();
          mLoading.clearLoadingAnimation();
        }
      }
    });

    mibSelectCamera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectCamera();
      }
    });
    mibSelectAlarmTime.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectAlarmTime();
      }
    });
    mibAddShortcut.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        addShortcut();
      }
    });
    mibCheckUpdate.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        checkUpdate();
      }
    });

    // Each turn stores the knob's volume as the PTZ speed and shows a success toast. initData
    // loads the stored speed into the knob at start.
    mturnPTZSpeed.setOnTurnListen(new HMTurn.OnTurnListener() {

      @Override
      public void onTurn() {
        HMTool.setPTZSpeed(SettingActivity.this, mturnPTZSpeed.getVolume());
        Toast.makeText(SettingActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
      }
    });

  }

  /**
   * @方法名: initView
   * @功能描述: 初始化控件
   */
  private void initView() {
    mcbPrivacy = (CheckBox) findViewById(R.id.cb_setting_shutdown);
    mcbSwitchPush = (CheckBox) findViewById(R.id.cb_setting_privacy);
    mibSelectCamera = (ImageButton) findViewById(R.id.switch_setting_select_camera);
    mibSelectAlarmTime = (ImageButton) findViewById(R.id.switch_setting_select_time);
    mibAddShortcut = (ImageButton) findViewById(R.id.switch_setting_desktop_shortcut);
    mibCheckUpdate = (ImageButton) findViewById(R.id.switch_setting_check_update);
    miPlatformAddressButton = (ImageButton) findViewById( R.id.switch_setting_platform_address );
    mibCheckUpdate = (ImageButton) findViewById(R.id.switch_setting_check_update);
      miPlatformAddressButton = (ImageButton) findViewById( R.id.switch_setting_platform_address );
    mtvTimeDetail = (TextView) findViewById(R.id.tv_setting_select_time_des);
    mtvCameraDetail = (TextView) findViewById(R.id.tv_setting_select_camera_des);
    rlSound = findViewById( R.id.rl_push_sound );
    tvCurrentSound = (TextView)findViewById( R.id.tv_push_sound_select );

    mrlSelectCamera = (RelativeLayout) findViewById(R.id.rl_setting_select_camera);
    mrlSelectAlarmTime = (RelativeLayout) findViewById(R.id.rl_setting_select_time);
    mrlSelectShortcut = (RelativeLayout) findViewById(R.id.rl_setting_desktop_shortcut);
    mrlCheckUpdate = (RelativeLayout) findViewById(R.id.rl_setting_check_update);
    mrlPlatformAddress = (RelativeLayout) findViewById( R.id.rl_setting_platform_address );
    mrlCheckUpdate = (RelativeLayout) findViewById(R.id.rl_setting_check_update);

    // HMTurn is the knob that holds the PTZ speed, read and written through getVolume and
    // setVolume.
    mturnPTZSpeed = (HMTurn) findViewById(R.id.turn_setting_set_speed);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops the static activity reference set in initData, so DownloadService no longer points at
    // this finished screen.
    DownloadService.act = null;
    // The service's dialog is dismissed only if it exists and is still showing.
    if (null != DownloadService.dlg && DownloadService.dlg.isShowing()) {
      DownloadService.dlg.dismiss();
    }
    Log.d("see1000", "DownloadService Dialog is dismiss");

    // mLoading is static and outlives this instance, so an animation still showing when the screen
    // is destroyed is cleared here.
    if ( null != mLoading && mLoading.isShowLoading() ) {
      mLoading.clearLoadingAnimation();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // PUSH_SOUND_SELECTED (the sound chooser, which sets no result) sends the token again and, for
    // the system sound (entry 0), opens the system picker. Otherwise any result other than
    // RESULT_OK is ignored. Request 9527 (password change) finishes this screen and passes
    // RESULT_OK to the caller. Requests 30 and 40 (camera and time pickers) reload and redisplay
    // the push settings and send them with the token. RINGTONE_PICKED stores the chosen sound.
    if ( requestCode == PUSH_SOUND_SELECTED )
    {
      // The token is saved with true on every return from the sound chooser, even when the user
      // backs out without choosing.
      TokenManager.saveToken(true);
      // Entry 0 is the system sound, so the system picker then opens to choose which ringtone it
      // uses.
      if ( PushSoundManager.getInstance().getSelectedPosition() == 0 )
      {
        pickSystemSound();
      }
    }
    else if( resultCode == RESULT_OK )
    {
      if( requestCode == 9527 )
      {
        setResult( RESULT_OK );
        finish();
      }
      else if ( requestCode != RINGTONE_PICKED )
      {
        // 读取推送信息
        getPushInfo();
        // 更新Views显示
        updatePushViews();
        // Runs after the reload, so the token is sent once the camera and time choices have been
        // read again.
        TokenManager.saveToken(true);
      }
      else
      {
        // This is the default preferences store that pickSystemSound reads, not the "user_info"
        // file used by getPushInfo.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(YunApplication.mContext).edit();
        if(resultCode == RESULT_OK){  
        switch (requestCode) {  
        case RINGTONE_PICKED:  
          // The picked URI is stored as a string. commit writes it synchronously before this
          // method returns.
          notifiSounds = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);  
          editor.putString("notification_sounds", notifiSounds.toString());  
          editor.commit(); 
          break;  
   
        }
        }
      }
    }
  }

  @Override
  @SuppressLint({"HandlerLeak" })
  public void onMessageHandled() {
    // The server handler has no cases, so every message sent to it is ignored.
    mHandlers.mServerHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          default:
            break;
        }
      }
    };

    mHandlers.mUIHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          // Loading progress text comes from the message's two int arguments, passed straight to
          // the loading view.
          case HMMsgDefines.MSG_LOADING_TEXT:
            mLoading.setProgressText(msg.arg1, msg.arg2);
            break;
          default:
            break;
        }
      }
    };
  }

  /**
   * @方法名: startPush
   * @功能描述: 启动推送
   */
  private void startPush() {
    // The SDK is initialized before push is turned on. TokenManager records the enabled flag
    // before the token is saved with true.
    PushManager.getInstance().initialize(YunApplication.mContext);
    PushManager.getInstance().turnOnPush(YunApplication.mContext);
    TokenManager.setPushEnabled(true);
    TokenManager.saveToken(true);
  }

  /**
   * @方法名: stopPush
   * @功能描述: 停止推送
   */
  private void stopPush() {
    // Push is turned off before the SDK service is stopped. The token is then saved with false,
    // mirroring startPush.
    PushManager.getInstance().turnOffPush(YunApplication.mContext);
    PushManager.getInstance().stopService(YunApplication.mContext);
    TokenManager.setPushEnabled(false);
    TokenManager.saveToken(false);
  }

  /**
   * @方法名: selectCamera
   * @功能描述: 选择摄像头
   */
  private void selectCamera() {
    Intent intent = new Intent();
    intent.setClass(this, SelectCamera.class);
    // On RESULT_OK the picker's return makes onActivityResult reload the push info and save the
    // token.
    startActivityForResult(intent, HMMsgDefines.INTENT_SELECT_CAMERA);
  }

  /**
   * @方法名: selectAlarmTime
   * @功能描述: 设置时间
   */
  private void selectAlarmTime() {
    Intent intent = new Intent();
    intent.setClass(this, SelectAlarmTime.class);
    // Handled like the camera picker: an OK result reloads and redisplays the start and end times.
    startActivityForResult(intent, HMMsgDefines.INTENT_SELECT_ALARM_TIME);
  }

  /**
   * 系统铃声选择器：选中"系统默认提示音"后，选择具体使用的系统铃声
   */
  private void pickSystemSound() {
    // Reads the default preferences, the same store that onActivityResult writes the chosen URI
    // into.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(YunApplication.mContext);
    
    Intent it = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);  
    // The picker lists notification sounds and shows a default entry set to the system
    // notification URI. The silent option is hidden.
    it.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);  
    it.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));  
    it.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);   
    it.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);  
    String notifi_sound = sp.getString("notification_sounds", null);//上一次选中并保存结果  
    // A sound is preselected only when one was saved before. On the first run nothing is marked.
    if(notifi_sound != null){  
    it.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notifi_sound));  
    }  
    startActivityForResult(it, RINGTONE_PICKED);  
  }

  /**
   * 添加快捷方式到桌面
   */
  private void addShortcut() {
    // Sent as a broadcast to the launcher. The extra "duplicate" set to false asks the launcher
    // not to create a second shortcut with the same name.
    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
    // 快捷方式的标题
    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
    shortcut.putExtra("duplicate", false); // 不允许重复创建
    // The shortcut starts the main screen by its class name string through ACTION_MAIN, not
    // through a class reference.
    ComponentName comp = new ComponentName(this,
        "com.syrovan.home.MainActivity");
    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
        Intent.ACTION_MAIN).setComponent(comp)); // 点击快捷方式时启动的意图
    // 快捷方式的图标
    Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
        R.drawable.ic_launcher);
    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
    sendBroadcast(shortcut);
  }

  /**
   * 设置平台地址
   */
  private void setPlatfomAddress(){
    // PlatFormDialog handles its own input, and nothing is read back here after show.
    PlatFormDialog dialog = new PlatFormDialog( this );
    dialog.show();
  }

  /**
   * @方法名: checkUpdate
   * @功能描述: 检查更新
   */
  private void checkUpdate() {

    // The animation is cleared here only when there is no upgrade info. In the other branch this
    // method leaves it showing.
    mLoading.showLoadingAnimation();
    mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_10, R.string.progress_check_update);
    // 没有升级信息则已是最新版本
    if (HMEngine.getEngine().getData().mApkUpgradeInfo == null) {
      mLoading.clearLoadingAnimation();
      Toast.makeText(getApplicationContext(), R.string.app_is_new,
          Toast.LENGTH_SHORT).show();
    } else {
      // 启动检查更新服务
      Intent intentService = new Intent(this, DownloadService.class);
      intentService.putExtra(IS_MAIN_UPGRADE, false);
      // If DownloadService is already running, it is stopped first, so the following startService
      // starts a new instance with this intent.
      if (!PhoneInfo.isServiceRunning(this,
          "com.syrovan.upgrade.DownloadService")) {
        startService(intentService);
      } else {
        stopService(intentService);
        startService(intentService);
      }
    }
  }

  /**
   * 设置服务器隐私模式 hm_setServerPrivacy
   */
  private void setServerPrivacy() {

    // Builds a comma-joined list of device serials, e.g. three devices give "SN1,SN2,SN3" once the
    // trailing comma is removed. With no devices an empty string is sent. mNodeList is refilled with
    // every node ID visited.
    int count = HMEngine.getEngine().hm_getAllDeviceCount();
    String sns = "";
    mNodeList.clear();
    for (int i = 0; i < count; i++) {
      int nodeId = HMEngine.getEngine().hm_getAllDeviceAt(i);
      sns += HMEngine.getEngine().hm_getDeviceSn(nodeId) + ",";
      mNodeList.add(nodeId); // 保存所有的nodeid
    }
    // 去掉最后的逗号
    if (sns.length() > 0) {
      sns = sns.substring(0, sns.length() - 1);
    }
    // The joined serial list is sent together with the current mPrivacy, 1 for on and 0 for off.
    HMEngine.getEngine().hm_setServerPrivacy(sns, mPrivacy);
  }

  /**
   * 登录设备 设置隐私属性 退出登录
   */
  private void setDevicePrivacy() {

    // Devices are handled one at a time on the engine's single worker thread, after the pass of
    // any earlier toggle, with this toggle's node list and state. Each pass writes the
    // engine-wide mNodeId, mPrivacyUserId and mPrivacy before the matching jni call, so these
    // assignments must stay ahead of the calls that read them. A login counts as successful only
    // when the current device's mUserID is non-zero. A failed login or set is only logged, and the
    // loop moves on to the next device.
    final List<Integer> nodes = new ArrayList<Integer>(mNodeList);
    // Copies of the list and the flag are taken so that a later toggle, which clears and refills
    // mNodeList and changes mPrivacy, cannot change a pass that is already queued.
    final int privacy = mPrivacy;
    HMPool.getPool().execute(new Runnable(){
      @Override
      public void run() {
        for (int i = 0; i < nodes.size(); i++) {
          HMEngine.getEngine().getData().mNodeId = nodes.get(i);
          // The device to log into comes from the mNodeId written on the line above. Success is
          // judged by the current device's mUserID, not by this call's return value.
          HMEngine.getEngine().jni_loginEx(7);

          if (HMEngine.getEngine().getData().getCurrDevice().mUserID != 0) {
            Log.i("see1000", "[Priacy] login success.");

            // 设置账号ID
            HMEngine.getEngine().getData().mPrivacyUserId = HMEngine.getEngine().getData()
                .getCurrDevice().mUserID;
            // 设置状态
            HMEngine.getEngine().getData().mPrivacy = privacy;
            // 设置隐私模式
            if (HMEngine.getEngine().jni_setDevicePrivacy() == 0) {
              Log.i("see1000", "[Priacy] Set device privacy success.");
            } else {
              Log.e("see1000", "[Priacy] Set device privacy fail.");
            }
            // 退出登录
            if (HMEngine.getEngine().jni_logout() == 0) {
              Log.i("see1000", "[Priacy] logout success.");
            } else {
              Log.e("see1000", "[Priacy] logout fail.");
            }

          } else {
            Log.e("see1000", "[Priacy] login fail.");
          }
        }
      }
    });
  }

  /**
   * 读取配置文件
   */
  private void getPushInfo() {
    // The device count is the default for both saved counts. With five devices and nothing saved,
    // the screen shows "(5/5)".
    int allDeviceCount = HMEngine.getEngine().hm_getAllDeviceCount();

    SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
    // 读取推送起始时间
    mPushTimeStart = preferences.getString("push_time_start", "00:00");

    // 读取推送结束时间
    mPushTimeEnd = preferences.getString("push_time_end", "23:59");

    // 读取推送设备详细信息
    preferences.getString("push_device_detail", "");
    // These two reads do not store their values. Only the times and the two counts are kept in
    // fields.
    preferences.getBoolean("push_for_all", true);
    mPushCount = preferences.getInt("push_device_count", allDeviceCount);
    mAllPushCount = preferences.getInt("push_device_all_count", allDeviceCount);
  }

  /**
   * 更新推送数据显示
   */
  private void updatePushViews() {
    // With three of five cameras chosen and default times, the rows read "(3/5)" and "00:00 -
    // 23:59".
    mtvCameraDetail.setText("(" + mPushCount + "/" + mAllPushCount + ")");
    mtvTimeDetail.setText(mPushTimeStart + " - " + mPushTimeEnd);
  }

  @Override
  protected void onResume() {
    // The sound name is refreshed on every resume, so it updates after returning from the sound
    // chooser or the system picker.
    tvCurrentSound.setText( PushSoundManager.getInstance().getCurrentSoundName() );
    super.onResume();
  }


}
