/*
 * Runs the login screen: it restores up to three remembered user/password pairs from the
 * "user_info" preferences, checks the input, and when the login button is pressed it fills the
 * engine's login info and connects to the server. Engine results come back as messages on
 * mServerHandler, and each success starts the next request (device list, user info, optional
 * transfer info, tree, tree sort) until the sorted tree completes login, opens MainActivity and
 * finishes this screen; any failure ends in loginFail. A Timer posts MSG_SWITCH_AD to mUIHandler
 * every 3 seconds to rotate a three-page banner, and the same handler runs the APK upgrade check.
 * The remembered pairs live in mPopupList and are rewritten to preferences after every change, so
 * the list and the user1..user3 keys stay in step.
 */
package com.syrovan.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.account.RegisterActivity;
import com.syrovan.account.RetrievePwdActivity;
import com.syrovan.app.AppManager;
import com.syrovan.app.YunApplication;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMPool;
import com.syrovan.engine.HMTool;
import com.syrovan.home.LanListActivity;
import com.syrovan.home.MainActivity;
import com.syrovan.push.TokenManager;
import com.syrovan.setting.PlatFormDialog;
import com.syrovan.trafficstat.ThreadManager;
import com.syrovan.trafficstat.TrafficStatistic;
import com.syrovan.upgrade.DownloadService;
import com.syrovan.upgrade.PhoneInfo;
import com.syrovan.utility.HMActivity;
import com.syrovan.webservice.OperationLogModuleUpdate;
import com.igexin.sdk.PushManager;
import com.witeyes.client.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends HMActivity {
	/**
	 * List sizes matched by the switch in saveRememberMe, one case per number of filled
	 * user/password slots.
	 */
	private static final int REMEMBER_ME_ITEM_1 = 1;
	private static final int REMEMBER_ME_ITEM_2 = 2;
	private static final int REMEMBER_ME_ITEM_3 = 3;
	/**
	 * Caps mPopupList in updateRememberMe, matching the three user/pwd slot pairs kept in
	 * preferences.
	 */
	private static final int MAX_REMEMBER_ME_COUNT	= 3;
	/**
	 * Page positions of the banner ViewPager; AD_INDEX_2 is the last page, after which the
	 * rotation wraps back to AD_INDEX_0.
	 */
	private static final int AD_INDEX_0 = 0;
	private static final int AD_INDEX_1 = 1;
	private static final int AD_INDEX_2 = 2;
	private CheckBox cbAutoLogin;
	/**
	 * Filled from "user1" when the server connection succeeds, before the remembered list is
	 * rewritten, so it still holds the previous user when login completes and push enabling is
	 * decided.
	 */
	private String userBefore;//记录上一名用户
	private EditText metUser = null;
	private EditText metPassword = null;
	private CheckBox mcbRemember = null;
	private HMImageButton mbtnLogin = null;
	private ImageButton mibShowPopup = null;
	private TextView mtvAD = null;
	private ImageView mivAD = null;
	/**
	 * Holds RememberData entries with the most recent at index 0, mirroring the user1..user3 and
	 * pwd1..pwd3 keys; typed as Object, so every read casts back to RememberData.
	 */
	private final List<Object> mPopupList = new ArrayList<Object>();			//存储用户名和密码，用于弹出框存储之用
	private PopupWindow mPopupWindow = null;
	private PopupAdapter mPopupAdapter = null;
	private ListView mListView = null;
	private TextView mtvRegisger = null;
	private TextView mtvRetirevePwd = null;
	private TextView mtvLoginFail = null;
	private ViewPager mADViewPager = null;
	private ADAdapter mADAdapter = null;
	private List<View> mADList = null;
	private HMLoading mLoading = null;
	private HMAlertDialog mAlertDialog = null;
	private Button mBtnPlatform = null;
	private String error=null;//平台返回的错误信息
	/**
	 * Drives banner rotation; cancelled in onDestroy and also cancelled and nulled in
	 * exitApplication.
	 */
	private Timer mTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);	
		// initView must run first because setListener and init use the views it finds;
		// checkIfAutoLogin runs last because it needs the mLoading that init creates.
		this.initView();
		this.setListener();
		this.init();
		checkIfAutoLogin();
	}

	/**
	 * Connects only when both the "autologin" intent extra and the stored "auto_login" preference
	 * are true; unlike the login button it does not copy the edit-box text into mLoginServerInfo
	 * before connecting.
	 */
	private void checkIfAutoLogin(){//自动登录

		SharedPreferences set = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		boolean autoLogin = getIntent().getBooleanExtra("autologin", false);

		if(autoLogin&&set.getBoolean("auto_login", false)){
			HMEngine.getEngine().hm_connectServer();
			mLoading.showLoadingAnimation();
		}

	}

	private void init() {
		// Loading indicator and alert dialog are created before anything else here, since the
		// handlers and the login button use them.
		this.mLoading = new HMLoading(LoginActivity.this, true);
		this.mAlertDialog = new HMAlertDialog(LoginActivity.this);
    	this.initLoginAD();
    	// Setting the user text fires the TextWatcher that clears the password, which is why
    	// getRememberMe sets the password after the user.
    	this.getRememberMe();	
    	HMTool.checkNetworkStatus(this);
    	//如果是平台，显示登录的平台选择按钮
    	if(HMEngine.getEngine().getData().mAppBusiness == 3){
    		this.mBtnPlatform.setVisibility(View.VISIBLE);
    	}

		// 检查APK升级
		mHandlers.mUIHandler.sendEmptyMessageDelayed(HMMsgDefines.MSG_CHECK_NEW_VERSION, 0);
		//注册流量统计监听网络服务
		ThreadManager.instance();
		TrafficStatistic.getInstance().init();
		// Static reference used by DownloadService; it is cleared again in onDestroy.
		DownloadService.act = LoginActivity.this;
		
    	//判断网络是否可用,如果不可用，弹出网络不可用。
    	if (!HMTool.isNetworkAvailable(getApplicationContext())) {
    		// At startup a missing network only shows a toast; pressing login without a network
    		// shows the settings dialog instead.
    		Toast.makeText(LoginActivity.this, R.string.if_no_network, Toast.LENGTH_SHORT).show();
    	}
	}
	
	private void setListener() {
		//局域网设备搜索
		findViewById(R.id.btn_lan).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, LanListActivity.class));
			}
		});
    	
		// Validation order: network first, then user, then password, so with both fields empty
		// only the missing-user message is shown.
		this.mbtnLogin.setOnClickHandler(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Closes an upgrade dialog left open by DownloadService so the loading animation
				// is not hidden behind it.
				if(DownloadService.dlg != null && DownloadService.dlg.isShowing()) {
					DownloadService.dlg.dismiss();
				}
				mtvLoginFail.setVisibility(View.GONE);
				String user = metUser.getText().toString().trim();
				String password = metPassword.getText().toString().trim();
		    	//判断网络是否可用,如果不可用，弹出网络不可用。
		    	if (!HMTool.isNetworkAvailable(getApplicationContext())) {
		    		showNetworkErrorDialog();
		    		return;
		    	}
				if (user.equals("")) {	
					mtvLoginFail.setText(R.string.login_no_user);
					mtvLoginFail.setVisibility(View.VISIBLE);
					return;
				} if (password.equals("")) {
					mtvLoginFail.setText(R.string.login_no_pwd);
					mtvLoginFail.setVisibility(View.VISIBLE);
					return;
				} else {
					// Credentials and device model/OS version are written into the engine's shared
					// login info before hm_connectServer is called.
					HMEngine.getEngine().getData().mLoginServerInfo.user = user;
					HMEngine.getEngine().getData().mLoginServerInfo.password = password;
					HMEngine.getEngine().getData().mLoginServerInfo.model = Build.MODEL;
					HMEngine.getEngine().getData().mLoginServerInfo.version = Build.VERSION.RELEASE;
					// In business mode 3 the server address, port and push web-service address
					// come from the "ServerAddress", "serverport" and "WebServiceAddr"
					// preferences, falling back to the values already held; the port is narrowed
					// to short to fit the field.
					if(HMEngine.getEngine().getData().mAppBusiness == 3){
						SharedPreferences set = LoginActivity.this.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
						HMEngine.getEngine().getData().mLoginServerInfo.ip = set.getString("ServerAddress", HMEngine.getEngine().getData().mLoginServerInfo.ip);
						HMEngine.getEngine().getData().mLoginServerInfo.port = (short)set.getInt("serverport", HMEngine.getEngine().getData().mLoginServerInfo.port);
						HMEngine.getEngine().getData().mPushWebServiceAddr = set.getString("WebServiceAddr", HMEngine.getEngine().getData().mPushWebServiceAddr);
					}
					HMEngine.getEngine().hm_connectServer();				
					mLoading.showLoadingAnimation();
					// Progress starts at stage 0; later stages are set by mServerHandler as each
					// engine reply arrives.
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_0, R.string.progress_login_server);
				}
			}
		});
		this.mibShowPopup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow();
			}
		});
    	this.mtvRegisger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
    	this.mtvRetirevePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RetrievePwdActivity.class);
				startActivity(intent);			
			}
		});
		// Any change to the user field, typed or set from code, empties the password, so a stored
		// password is never left beside a different user.
		this.metUser.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				metPassword.setText("");
			}
		});
		mBtnPlatform.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlatformDialog();
			}
		});
	}
	
	private void initView() {
		this.metUser = (EditText)this.findViewById(R.id.user);
		this.metPassword = (EditText)this.findViewById(R.id.password);
		this.mcbRemember = (CheckBox)this.findViewById(R.id.remember);
		this.mbtnLogin = (HMImageButton)this.findViewById(R.id.login_button);
		this.mibShowPopup = (ImageButton)this.findViewById(R.id.show_popup);
		this.mtvAD = (TextView)this.findViewById(R.id.text_ad);
		this.mivAD = (ImageView)this.findViewById(R.id.dot_ad);
		this.mtvRegisger = (TextView)this.findViewById(R.id.text_register);
		this.mtvRetirevePwd = (TextView)this.findViewById(R.id.text_retireve);
		this.mtvLoginFail = (TextView)this.findViewById(R.id.tv_login_fail);
		this.mBtnPlatform = (Button)this.findViewById(R.id.btn_platform_address);

		this.cbAutoLogin = (CheckBox)this.findViewById(R.id.cb_autologin);
		SharedPreferences set = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		// The checkbox shows the stored "auto_login" flag, and each toggle commits the new value
		// immediately.
		this.cbAutoLogin.setChecked(set.getBoolean("auto_login", false));
		cbAutoLogin.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				SharedPreferences preferences = getSharedPreferences("user_info", Activity.MODE_PRIVATE) ;
				Editor editor = preferences.edit() ;
				editor.putBoolean("auto_login", isChecked);
				editor.commit();
			}

		});

	}
	
	/**
	 * Returns the app's versionName, or an empty string when the package lookup fails, which
	 * mUIHandler treats as a reason to skip the upgrade query.
	 */
	public String buildCheckVersionUrl(){
		String strVersionName="";
		try {
			strVersionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return strVersionName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("LoginActivity", "onResume");

	}

	/**
	 * 登录页面点击back按钮,退出应用  
	 */

	
	@Override
    public void onBackPressed() {  
		// After the default back handling finishes the activity, the engine and thread pool are
		// shut down and the app exits.
		super.onBackPressed();
		exitApplication();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further MSG_SWITCH_AD posts once the activity is gone.
		if (this.mTimer != null) {
			this.mTimer.cancel();
		}
		DownloadService.act = null;
		if(DownloadService.dlg != null && DownloadService.dlg.isShowing()) {
			DownloadService.dlg.dismiss();
		}
		// Dismisses the network dialog so it does not outlive the activity window.
		if (this.mAlertDialog.isShowing()) {
			this.mAlertDialog.dismissAlertDialog();
		}
	
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onMessageHandled() {
		// Each success case issues the next engine request, so the login steps run strictly one
		// after another, driven by the replies.
		this.mHandlers.mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HMMsgDefines.MSG_GET_UPGRADE_INFO: // 有新版本，开始升级
					startUpgradeVersion();
					return;
				case HMMsgDefines.MSG_GET_UPGRADE_INFO_FAIL:
					//没有更新
					Log.d("see1000", "There is no latsted apk!");
					break;
				case HMMsgDefines.MSG_CONNECT_SERVER: // 连接服务器成功
					SharedPreferences set = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
					// Read before updateRememberMe or clearRememberMe rewrites "user1", so it
					// captures the user from the previous session.
					userBefore = set.getString("user1", "");
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_2, R.string.progress_get_device_list);
					HMEngine.getEngine().hm_getDeviceList();
					// Unchecked still calls clearRememberMe, which moves the user to the front of
					// the list but stores an empty password for it.
					if (mcbRemember.isChecked()) {
						updateRememberMe(metUser.getText().toString().trim(), metPassword.getText().toString().trim());
					} else {
						clearRememberMe(metUser.getText().toString().trim(), "");
					}
					break;
				case HMMsgDefines.MSG_GET_DEVICE_LIST: // 获取设备列表成功
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_4, R.string.progress_get_user_info);
					HMEngine.getEngine().hm_getUserInfo();
					break;
				case HMMsgDefines.MSG_GET_USER_INFO: // 获取用户信息成功
					// A non-zero useTransferService adds the transfer-info step; both its success
					// and failure replies continue with the tree request.
					if (HMEngine.getEngine().getData().mUserInfo.useTransferService != 0) {
						mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_transfer_info);
						HMEngine.getEngine().hm_getTransferInfo();
						break;
					} else {
						mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_tree);
						HMEngine.getEngine().hm_getTree();
						break;						
					}
				case HMMsgDefines.MSG_GET_TREE: // 获取树成功
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_8, R.string.progress_sort_tree);
					HMEngine.getEngine().hm_sortTree();
					break;
				case HMMsgDefines.MSG_GET_TRANSFER_INFO:
				case HMMsgDefines.MSG_GET_TRANSFER_INFO_FAIL:
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_6, R.string.progress_get_tree);
					HMEngine.getEngine().hm_getTree();
					break;				
				// A connect failure goes straight to loginFail; later failures first disconnect,
				// because the connection was already made.
				case HMMsgDefines.MSG_CONNECT_SERVER_FAIL:
					if (msg.obj != null) {
						error =msg.obj.toString();
						loginFail(error);
					} else {
						loginFail("");
					}
					break;
				case HMMsgDefines.MSG_GET_DEVICE_LIST_FAIL:
				case HMMsgDefines.MSG_GET_USER_INFO_FAIL:
				case HMMsgDefines.MSG_GET_TREE_FAIL:
				case HMMsgDefines.MSG_SORT_TREE_FAIL:
					HMEngine.getEngine().hm_disconnectServer();
					if (msg.obj != null) {
						error =msg.obj.toString();
						loginFail(error);
					} else {
						loginFail("");
					}
					break;
				case HMMsgDefines.MSG_SORT_TREE: // 排序树成功，登录完成
					HMEngine.getEngine().getData().mNodeMgr.refresh();
					mLoading.setProgress(HMMsgDefines.LOADING_PROGRESS_10, R.string.progress_login_server_success);
					mLoading.clearLoadingAnimation();
					// Push is turned on again whenever the logged-in user differs from the one
					// stored before, or no earlier user was read.
					if(userBefore==null||!userBefore.equals(HMEngine.getEngine().getData().mLoginServerInfo.user)){
						TokenManager.setPushEnabled(true);
					}
					//注册推送
					PushManager.getInstance().initialize(YunApplication.mContext);
					//推送服务打开和关闭控制
					if(TokenManager.isPushEnabled()){
						PushManager.getInstance().turnOnPush(YunApplication.mContext);
						TokenManager.saveToken(true);
					}else{
						PushManager.getInstance().turnOffPush(YunApplication.mContext);
						PushManager.getInstance().stopService(YunApplication.mContext);
						TokenManager.saveToken(false);
					}
					// Runs after the remembered list was saved at connect time, so "user1" and
					// "pwd1" end up with the values written here.
					saveUserInfo();

					OperationLogModuleUpdate.OpThreadStart();
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// Login is complete, so this screen is closed and MainActivity takes over.
					finish();
					break;
				}
			}
		};
		
		this.mHandlers.mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HMMsgDefines.MSG_CHECK_NEW_VERSION: // 检查APK升级
					String version = buildCheckVersionUrl();
					// An empty version means the package lookup failed, and no upgrade query is
					// sent.
					if (!version.equals("")) {
						HMEngine.getEngine().hm_getAPKUpgradeInfo(version);
					}
					break;
				case HMMsgDefines.MSG_LOADING_TEXT: // 更新加载进度
					mLoading.setProgressText(msg.arg1, msg.arg2);
					break;
				case HMMsgDefines.MSG_SWITCH_AD: // 广告轮播切换
					int currentItem = mADViewPager.getCurrentItem();
					// Cycles through the three pages, for example 0 to 1, 1 to 2, then 2 back to
					// 0.
					if (AD_INDEX_2 == currentItem) {
						mADViewPager.setCurrentItem(AD_INDEX_0);				
					} else {
						mADViewPager.setCurrentItem(++currentItem);
					}
					break;
				}
			}
		};
	}
	/**
	 * Writes server address, port, user, device model and OS version to "user_info" and resets
	 * "isAppExit"; the "user1" and "pwd1" written here replace the entry saveRememberMe stored at
	 * index 0.
	 */
	private void saveUserInfo() {
		//将当前用户信息保存到user_info中
		SharedPreferences set=getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        //获取到编辑器，并对它赋值读取到的账号密码
        Editor editor=set.edit();
        editor.putString("server_addr", HMEngine.getEngine().getData().mLoginServerInfo.ip);
        editor.putInt("server_port", HMEngine.getEngine().getData().mLoginServerInfo.port);
        editor.putString("user1", HMEngine.getEngine().getData().mLoginServerInfo.user);
        //密码只在记住密码或自动登录（启动时用它登录）时保存，否则同101中的记住列表一样为空
        editor.putString("pwd1", mcbRemember.isChecked() || cbAutoLogin.isChecked() ? HMEngine.getEngine().getData().mLoginServerInfo.password : "");
        //当前系统型号和版本
        editor.putString("model", HMEngine.getEngine().getData().mLoginServerInfo.model);
        editor.putString("version_release", HMEngine.getEngine().getData().mLoginServerInfo.version);
        editor.putBoolean("isAppExit", false);		//登录成功后，置退出标志为false		
        // commit()之后才能保存数据  
        editor.commit();
	}
    /**
     * <p>获取保存的用户名和密码，共存储3组</p>
     * @description getRememberMe
     */
	private void getRememberMe() {
        //创建SharedPreferences对象
        SharedPreferences set=getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        //获取user_info中的账号密码，若没有，则值为空字符串
        String user1 = set.getString("user1", "");
        String pwd1 = set.getString("pwd1", "");
        String user2 = set.getString("user2", "");
        String pwd2 = set.getString("pwd2", "");
        String user3 = set.getString("user3", "");
        String pwd3 = set.getString("pwd3", "");
        this.mPopupList.clear();
        if (!user1.equals("")) {
        	this.mPopupList.add(new RememberData(user1, pwd1));
        } 
        if (!user2.equals("")) {
        	this.mPopupList.add(new RememberData(user2, pwd2));
        }
        if (!user3.equals("")) {
        	this.mPopupList.add(new RememberData(user3, pwd3));
        }
        if (this.mPopupList.size() > 0) {
    		String user = ((RememberData)this.mPopupList.get(0)).mUser.trim();
    		String password = ((RememberData)this.mPopupList.get(0)).mPwd.trim();  
    		this.metUser.setText(user);
            this.metUser.setSelection(this.metUser.getText().length());
    		this.metPassword.setText(password);
        }
	}
	
    /**
     * <p>更新用户名和密码，分情况更新</p>
     * @description updateRememberMe
     * @param user	用户名
     * @param password	密码
     */
	private void updateRememberMe(String user, String password) {
		RememberData data = null;
		boolean isFound = false;
		for (int i=0; i<this.mPopupList.size(); i++) {
			data = (RememberData) this.mPopupList.get(i);
			if (data.mUser.equals(user)) {
				data.mPwd = password;
				isFound = true;
				break;
			}
		}
		if (!isFound) {
			this.mPopupList.add(0,new RememberData(user, password));
			if (this.mPopupList.size() > MAX_REMEMBER_ME_COUNT) {
				this.mPopupList.remove(this.mPopupList.size()-1);			//只保留3个有效数据
			}
		} else {
			// deleteRememberMe removes the entry by name and saves; the same object is then put
			// back at index 0 and saveRememberMe runs again with the new order.
			deleteRememberMe(data.mUser);
			this.mPopupList.add(0,data);
		}
        //保存用户名和密码
        saveRememberMe();

	}
	
	/**
	 * <p>删除保存的用户名和密码</p>
	 * @description deleteRememberMe
	 * @param user 删除的用户名
	 */
	private void deleteRememberMe(String user) {
		RememberData data = null;
		for (int i=0; i<this.mPopupList.size(); i++) {
			data = (RememberData) this.mPopupList.get(i);
			if (data.mUser.equals(user)) {
				this.mPopupList.remove(i);
				break;
			} 
		}
        //保存用户名和密码
        saveRememberMe();

	}
	
    /**
     * <p>将用户名和密码保存，实际保存以下几种情况：</p>
     * <ul>
     * 	<li>1.保存一个用户名和密码，其它用户名和密码置空;</li>
     * 	<li>2.保存两个用户名和密码，其它用户名和密码置空;</li>
     * 	<li>3.保存三个用户名和密码，其它用户名和密码置空;</li>
     * </ul>
     * @description saveRememberMe
     */
	private void saveRememberMe() {
        if (this.mPopupAdapter != null) {
        	this.mPopupAdapter.notifyDataSetChanged();
        }
        //创建SharedPreferences对象
        SharedPreferences set=getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        //获取到编辑器，并对它赋值读取到的账号密码
        Editor editor=set.edit();
        switch(this.mPopupList.size()){
        case 0:
        	editor.putString("user1", "");
        	editor.putString("pwd1", "");
        	editor.putString("user2", "");
        	editor.putString("pwd2", "");
        	editor.putString("user3", "");
        	editor.putString("pwd3", "");
        	break;
        case REMEMBER_ME_ITEM_1:
        	editor.putString("user1", ((RememberData)this.mPopupList.get(0)).mUser);
        	editor.putString("pwd1", ((RememberData)this.mPopupList.get(0)).mPwd);
        	editor.putString("user2", "");
        	editor.putString("pwd2", "");
        	editor.putString("user3", "");
        	editor.putString("pwd3", "");
        	break;
        case REMEMBER_ME_ITEM_2:
        	editor.putString("user1", ((RememberData)this.mPopupList.get(0)).mUser);
        	editor.putString("pwd1", ((RememberData)this.mPopupList.get(0)).mPwd);
        	editor.putString("user2", ((RememberData)this.mPopupList.get(1)).mUser);
        	editor.putString("pwd2", ((RememberData)this.mPopupList.get(1)).mPwd);
        	editor.putString("user3", "");
        	editor.putString("pwd3", "");
        	break;
        case REMEMBER_ME_ITEM_3:
        	editor.putString("user1", ((RememberData)this.mPopupList.get(0)).mUser);
        	editor.putString("pwd1", ((RememberData)this.mPopupList.get(0)).mPwd);
        	editor.putString("user2", ((RememberData)this.mPopupList.get(1)).mUser);
        	editor.putString("pwd2", ((RememberData)this.mPopupList.get(1)).mPwd);
        	editor.putString("user3", ((RememberData)this.mPopupList.get(2)).mUser);
        	editor.putString("pwd3", ((RememberData)this.mPopupList.get(2)).mPwd);
        	break;
        }
        // commit()之后才能保存数据  
        editor.commit();

	}
	
	/**
	 * Delegates to updateRememberMe, so the user stays in the list and moves to the front, holding
	 * the password passed in.
	 */
	private void clearRememberMe(String user, String password) {
		this.updateRememberMe(user, password);
	}
	
	/**
	 * The window is built once, on first use, with its width taken from the user field at that
	 * moment; later calls only toggle it between shown and dismissed.
	 */
	private void showPopupWindow() {
		if (this.mPopupWindow == null) {
			View root = this.getLayoutInflater().inflate(R.layout.popup, null);
			this.mPopupAdapter = new PopupAdapter(LoginActivity.this);
			this.mPopupWindow = new PopupWindow(root, this.metUser.getWidth(), LayoutParams.WRAP_CONTENT);
			// A background drawable is set so that outside touches, allowed by
			// setOutsideTouchable, dismiss the window.
			this.mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			this.mPopupWindow.setOutsideTouchable(true);
			this.mPopupWindow.setFocusable(true);
			this.mPopupWindow.setTouchable(true);
			this.mPopupWindow.update();
			this.mPopupWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// Restores the down-arrow icon whatever way the window was closed, including
					// outside touches.
					mibShowPopup.setImageResource(R.drawable.login_more);
				}
			});
			this.mListView = (ListView) root.findViewById(R.id.popup_list);
			this.mListView.setAdapter(mPopupAdapter);
		}
		if (this.mPopupWindow.isShowing()) {
			this.mPopupWindow.dismiss();
		} else {
			this.mPopupWindow.showAsDropDown(this.metUser);
			this.mibShowPopup.setImageResource(R.drawable.login_more_up);
		}
	}

	/**
	 * Reads mPopupList directly instead of keeping a copy, so saveRememberMe's
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	public class PopupAdapter extends BaseAdapter {
		private Context mContext = null;
		public PopupAdapter(Context context) {
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			return LoginActivity.this.mPopupList.size();
		}

		@Override
		public Object getItem(int postion) {
			return LoginActivity.this.mPopupList.get(postion);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {
			// User and password are captured per row so the click handlers below act on this row's
			// entry even after the row view is reused.
			final String user = ((RememberData)LoginActivity.this.mPopupList.get(postion)).mUser;
			final String password = ((RememberData)LoginActivity.this.mPopupList.get(postion)).mPwd;
			Holder holder = null;
			// Rows are reused through the Holder tag, and click listeners are attached again on
			// every bind so they always hold the current row's values.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.popup_item, null);
				holder = new Holder();	
				holder.tv = (TextView)convertView.findViewById(R.id.tv_user);
				holder.ib = (ImageButton)convertView.findViewById(R.id.user_delete);
				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}
			
			if(holder != null) {
				convertView.setId(postion);
				holder.setId(postion);
				holder.tv.setText(user);
				
				holder.tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (LoginActivity.this.mPopupWindow.isShowing()) {
							LoginActivity.this.mPopupWindow.dismiss();
						}
						// The user is set first, which clears the password through the
						// TextWatcher, and then the row's password is filled in.
						LoginActivity.this.metUser.setText(user);
			            LoginActivity.this.metUser.setSelection(LoginActivity.this.metUser.getText().length());
						LoginActivity.this.metPassword.setText(password);
					}
				});
				holder.ib.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Deleting saves the list and notifies this adapter, so the row disappears
						// at once while the popup stays open.
						deleteRememberMe(user);
					}
				});
			}
			
			return convertView;
		}
		/**
		 * Caches the row's text and delete button to avoid looking them up again each time the row
		 * is reused.
		 */
		public class Holder {
			TextView tv = null;
			ImageButton ib = null;
			public void setId(int postion) {
				this.tv.setId(postion);
				this.ib.setId(postion);
			}
		}
	}
	
	/**
	 * Mutable user/password pair; updateRememberMe changes mPwd in place on an existing entry.
	 */
	public class RememberData {
		public String mUser;
		public String mPwd;
		public RememberData(String user, String password) {
			this.mUser = user;
			this.mPwd = password;
		}
	}
	
	/**
	 * Builds three fixed banner pages once, keeps the dot and caption in step with page changes,
	 * and starts the rotation timer.
	 */
	private void initLoginAD() {
		this.mtvAD.setText(getString(R.string.login_ad_1));
		LayoutInflater inflater = LayoutInflater.from(this);
		View v1 = inflater.inflate(R.layout.login_ad_1, null);
		View v2 = inflater.inflate(R.layout.login_ad_2, null);
		View v3 = inflater.inflate(R.layout.login_ad_3, null);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_ad_pic_1);
		
		this.mADList = new ArrayList<View>();
		this.mADList.add(v1);
		this.mADList.add(v2);
		this.mADList.add(v3);
		this.mADAdapter = new ADAdapter(this.mADList);
		this.mADViewPager = (ViewPager)this.findViewById(R.id.login_ad);
		this.mADViewPager.setAdapter(this.mADAdapter);
		// The first picture is decoded only to size the pager to its height.
		this.mADViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight()));
		this.mADViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setCurrentDot(position);
			}
			
		});
		// 每3秒切换一次广告
		this.mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_SWITCH_AD);
			}
		}, 3000, 3000);
	}
	
	/**
	 * Maps a page position to its caption and dot image; any other position changes nothing.
	 */
	private void setCurrentDot(int position) {
		switch(position) {
		case AD_INDEX_0:
			this.mtvAD.setText(getString(R.string.login_ad_1));
			this.mivAD.setImageResource(R.drawable.login_ad_1);
			break;
		case AD_INDEX_1:
			this.mtvAD.setText(getString(R.string.login_ad_2));
			this.mivAD.setImageResource(R.drawable.login_ad_2);
			break;
		case AD_INDEX_2:
			this.mtvAD.setText(getString(R.string.login_ad_3));
			this.mivAD.setImageResource(R.drawable.login_ad_3);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Serves prebuilt views: instantiateItem adds the stored view and returns it as the page key,
	 * so isViewFromObject can compare by identity.
	 */
	public class ADAdapter extends PagerAdapter {
		private List<View> mList = null;
		public ADAdapter(List<View> list) {
			this.mList = list;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(this.mList.get(position));				
		}
		
		
		@Override
		public int getCount() {
			return this.mList!=null ? this.mList.size() : 0;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(this.mList.get(position), 0);

			
			return this.mList.get(position);
		}
	}
	
	
	/**
	 * <p>退出应用</p>
	 * @description exitApplication
	 */
	private void exitApplication() {
		if (this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer = null;
		}
	
		HMEngine.getEngine().hm_uninit();
		HMPool.getPool().shutdown();
		AppManager.AppExit(this);
	}
	
	/**
	 * <p>登录失败</p>
	 * @description loginFail
	 * @param errorId 错误信息
	 */
	private void loginFail(String errorId) {
		int sdkErrorId;
		try {
			sdkErrorId = Integer.parseInt(errorId);
		}catch (Exception ex) {
			sdkErrorId = 99;
			if (errorId != null && errorId.length() > 0) {
				sdkErrorId = 999;
			}
		}		
		Log.e("see1000"+"平台返回值：", sdkErrorId+"");
		// Numbers without their own case, such as 1 or 10, show the general login_fail text; code
		// 0 only logs and keeps the label's current text.
		switch(sdkErrorId) {
		case 0:
			Log.d("see1000", "login success");
			break;
		case 2:	mtvLoginFail.setText(R.string.loginfail_2);break;
		case 3:	mtvLoginFail.setText(R.string.loginfail_3);break;
		case 4:	mtvLoginFail.setText(R.string.loginfail_4);break;
		case 5:	mtvLoginFail.setText(R.string.loginfail_5);break;
		case 6:	mtvLoginFail.setText(R.string.loginfail_6);break;
		case 7:	mtvLoginFail.setText(R.string.loginfail_7);break;
		case 8:	mtvLoginFail.setText(R.string.loginfail_8);break;
		case 9:	mtvLoginFail.setText(R.string.loginfail_9);break;
		case 13:mtvLoginFail.setText(R.string.loginfail_13);break;
		case 99:mtvLoginFail.setText(R.string.loginfail_99);break;
		case 999:
			mtvLoginFail.setText(Html.fromHtml(errorId));
			break;
		default:mtvLoginFail.setText(R.string.login_fail);break;
		}
		// The label is shown and the loading animation stopped for every code, so the user can try
		// again.
		mtvLoginFail.setVisibility(View.VISIBLE);
		mLoading.clearLoadingAnimation();
	}
	
	/**
	 * <p>点击设置的时候默认打开setting中的wireless设置</p>
	 * @description showNetworkErrorDialog
	 */
	private void showNetworkErrorDialog() {
		this.mAlertDialog.showAlertDialog(getText(R.string.if_set_network).toString(), 
				getText(R.string.set).toString(), getText(R.string.no).toString());
		this.mAlertDialog.setOnClickLeftHandler(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				mAlertDialog.dismissAlertDialog();
			}
		});
		this.mAlertDialog.setOnClickRightHandler(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();
				exitApplication();
			}
		});
	}
	
	/**
	 * The dialog is shown before its window is adjusted, then placed at the bottom of the screen
	 * with the background blurred.
	 */
	private void showPlatformDialog() {
		PlatFormDialog platFormDialog = new PlatFormDialog(this);
		platFormDialog.show();
		Window window = platFormDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}
	/**
	 * Runs on a ThreadManager worker: with a network it starts DownloadService with "isMain" set
	 * when the service is not running, and stops it when it already is.
	 */
	public void startUpgradeVersion() {
		ThreadManager.instance().add(new Runnable() {
			
			@Override
			public void run() {
				//判断网络状态，再开启服务
				if (!HMTool.isNetworkAvailable(YunApplication.mContext)) {
					Log.d("see1000", "Network unavailable.");
					return;
				}
				Intent intentService = new Intent(YunApplication.mContext, DownloadService.class);
				intentService.putExtra("isMain", true);
				if (!PhoneInfo.isServiceRunning(YunApplication.mContext, DownloadService.class.getName())) {
					YunApplication.mContext.startService(intentService);
				} else {
					YunApplication.mContext.stopService(intentService);
				}
			}
		});
	}
}
