/*
 * Runs each native engine operation on a pool thread and reports the outcome to the UI as an
 * Android Message. Every public thread_ method submits one Runnable to the shared HMPool executor
 * and returns at once. The Runnable calls a jni_ method on the HMEngine singleton, logs the
 * result, and posts a success or failure code from HMMsgDefines to a Handler held in the
 * HMHandlers object given to setMsgHandler. Most tasks report to mServerHandler, while the alarm,
 * arming and capture tasks report to mOtherHandler. Several tasks also set per-device flags
 * (login, video, audio, talk, recording) on the current device, and the two stop...Interactive
 * helpers read those flags to decide what to shut down.
 */
package com.syrovan.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrovan.home.PatrolFragment;
import com.syrovan.utility.HMHandlers;
import com.syrovan.webservice.WebServiceConnect;

/**
 * @brief 线程管理类
 */
public class HMThreadMgr {
	
	/**
	 * The field is read inside each task's run method, not when the task is submitted. The
	 * handlers used are therefore whichever object was set last before the task starts. The field
	 * must be non-null by then, because every task dereferences it.
	 */
	private HMHandlers mHmHandleMsg; // 界面下发下来的处理消息类
	
	/**
	 * Starts with no handlers, so setMsgHandler has to be called before any thread_ task begins
	 * running.
	 */
	public HMThreadMgr() {
		mHmHandleMsg = null;
	}
	
	/**
	 * Replaces the handler set only for tasks that have not yet read the field. A task that is
	 * already running keeps the Handler it copied into its local variable.
	 */
	public synchronized void setMsgHandler(HMHandlers hmHandleMsg) {
		mHmHandleMsg = hmHandleMsg;
	}
	
	/**
	 * @brief 初始化线程
	 */
	public void thread_init() {		
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// The Handler is fetched once per task, so both outcomes of this run are posted to
				// the same Handler even if setMsgHandler is called meanwhile.
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 初始化SDK
				int ret = HMEngine.getEngine().jni_init();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Initialize HM SDK fail.");
					// Any nonzero native result counts as failure, negative or positive. The code
					// itself is not forwarded; only MSG_INIT_FAIL is posted, with no payload.
					sendMsg(serverHandler, HMMsgDefines.MSG_INIT_FAIL);
				} else {
					Log.i("see1000", "Initialize HM SDK success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_INIT);
				}
			}
		});
	}
	
	/**
	 * @brief 清理线程
	 */
	public void thread_uninit() {		
		// Counterpart of thread_init. It queues jni_uninit and returns before the native shutdown
		// has run, so the caller learns the result only from MSG_UNINIT or MSG_UNINIT_FAIL.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 关闭SDK
				int ret = HMEngine.getEngine().jni_uninit();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Un-initialize HM SDK fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_UNINIT_FAIL);
				} else {
					Log.i("see1000", "Un-initialize HM SDK success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_UNINIT);
				}
			}
		});
	}
	
	/**
	 * @brief 获取APK升级信息
	 */
	public void thread_getAPKUpgradeInfo() {		
		// Only the outcome travels in the message. Neither MSG_GET_UPGRADE_INFO nor its failure
		// code carries a payload.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取APK升级信息
				int ret = HMEngine.getEngine().jni_getAPKUpgradeInfo();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Get APK upgrade information fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_UPGRADE_INFO_FAIL);
				} else {
					Log.i("see1000", "Get APK upgrade information success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_UPGRADE_INFO);
				}
			}
		});
	}
	
	/**
	 * @brief 连接服务器
	 */
	public void thread_connectServer() {	
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// Unlike the int-returning calls, jni_connectServer signals success with null, and
				// any non-null string is the error text.
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 连接服务器
				String errMsg = HMEngine.getEngine().jni_connectServer();
				// 插入主线程
				if ( errMsg != null ) {
					Log.e("see1000", "Connect server fail.");
					// The error string is attached as msg.obj, so the handler receives the text
					// along with MSG_CONNECT_SERVER_FAIL.
					sendMsg(serverHandler, HMMsgDefines.MSG_CONNECT_SERVER_FAIL, errMsg);
				} else {
					Log.i("see1000", "Connect server success.");
					// The success message is posted before the follow-up work below. The handler
					// may therefore process it while the patrol check and the data flags are still
					// being written on this pool thread.
					sendMsg(serverHandler, HMMsgDefines.MSG_CONNECT_SERVER);
					
					//查询巡检权限
					PatrolFragment.hasPower = WebServiceConnect.CheckShopPatrolPower();
					// The patrol item list is downloaded only when the web service grants patrol
					// power. The answer is kept in the static PatrolFragment.hasPower field for
					// other code to read.
					if(PatrolFragment.hasPower){
					PatrolFragment.DownloadPatrolItemList();
					}
					// The VCA power comes from the web service. The other four permission flags
					// are set to fixed values on every successful connect: alarm list, playback
					// and add are allowed, and delete is not.
					HMEngine.getEngine().getData().hasVcaPower = WebServiceConnect.GetPowerValue();
					HMEngine.getEngine().getData().mCanAccessAlarmMsgList = true;
					HMEngine.getEngine().getData().mPlayBack = true;
					HMEngine.getEngine().getData().mDelDev = false;
					HMEngine.getEngine().getData().mAddDev = true;
					
				}
			}
		});
	}
	
	/**
	 * @brief 断开服务器
	 */
	public void thread_disconnectServer() {	
		// Standalone disconnect. stopServerInteractive makes the same native call, but only after
		// releasing the tree.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 断开服务器
				int ret = HMEngine.getEngine().jni_disconnectServer();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Disconnect server fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_DISCONNECT_SERVER_FAIL);
				} else {
					Log.i("see1000", "Disconnect server success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_DISCONNECT_SERVER);
				}
			}
		});
	}
	
	/**
	 * @brief 获取设备列表线程
	 */
	public void thread_getDeviceList() {	
		// Posts MSG_GET_DEVICE_LIST or its failure code. The list itself is not attached to the
		// message.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取设备列表
				int ret = HMEngine.getEngine().jni_getDeviceList();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Get device list fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_DEVICE_LIST_FAIL);
				} else {
					Log.i("see1000", "Get device list success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_DEVICE_LIST);
				}
			}
		});
	}
	
	/**
	 * @brief 获取用户信息线程
	 */
	public void thread_getUserInfo() {	
		// Same pattern as the device list: a zero result posts MSG_GET_USER_INFO, and the fetched
		// data is not carried in the message.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取用户信息
				int ret = HMEngine.getEngine().jni_getUserInfo();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Get user information fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_USER_INFO_FAIL);
				} else {
					Log.i("see1000", "Get user information success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_USER_INFO);
				}
			}
		});
	}
	
	/**
	 * @brief 获取transfer
	 */
	public void thread_getTransferInfo() {	
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取transfer信息
				int ret = HMEngine.getEngine().jni_getTransferInfo();
				// 插入主线程
				if ( ret != 0 ) {
					// This is the only task that appends the native return code to its failure log
					// line. For example, a result of -3 is logged as "Get transfer information
					// fail.-3".
					Log.e("see1000", "Get transfer information fail." + ret);
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_TRANSFER_INFO_FAIL);
				} else {
					Log.i("see1000", "Get transfer information success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_TRANSFER_INFO);
				}
			}
		});
	}
	
	/**
	 * @brief 获取设备树线程
	 */
	public void thread_getTree() {	
		// Posts MSG_GET_TREE or MSG_GET_TREE_FAIL. Sorting and filtering are separate tasks queued
		// by the caller.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取设备树
				int ret = HMEngine.getEngine().jni_getTree();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Get tree fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_TREE_FAIL);
				} else {
					Log.i("see1000", "Get tree success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_TREE);
				}
			}
		});
	}
	
	/**
	 * @brief 对设备树进行排序线程
	 */
	public void thread_sortTree() {	
		// jni_sortTree takes no arguments from this side, so the sort works on whatever tree state
		// the engine already holds.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 设备树进行排序
				int ret = HMEngine.getEngine().jni_sortTree();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Sort tree fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SORT_TREE_FAIL);
				} else {
					Log.i("see1000", "Sort tree success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SORT_TREE);
				}
			}
		});
	}
	
	/**
	 * @brief 按关键字过滤设备树线程
	 */
	public void thread_filterTree() {	
		// jni_filterTree receives no argument, so the keyword it filters by is not passed from
		// this method.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 按关键字过滤设备树
				int ret = HMEngine.getEngine().jni_filterTree();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Filter tree by keywords fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_FILTER_TREE_FAIL);
				} else {
					Log.i("see1000", "Filter tree by keywords success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_FILTER_TREE);
				}
			}
		});
	}
	
	/**
	 * @brief 绑定设备线程
	 */
	public void thread_bindDevice() {	
		// A zero result from jni_bindDevice posts MSG_BIND_DEVICE, and any other result posts
		// MSG_BIND_DEVICE_FAIL.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 绑定设备
				int ret = HMEngine.getEngine().jni_bindDevice();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Bind device fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_BIND_DEVICE_FAIL);
				} else {
					Log.i("see1000", "Bind device success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_BIND_DEVICE);
				}
			}
		});
	}
	
	/**
	 * @brief 绑定设备线程
	 */
	public void thread_bindDevice2() {	
		// Calls jni_bindDevice2 but reports with the same message codes and log text as
		// thread_bindDevice, so the handler sees both variants the same way.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 绑定设备
				int ret = HMEngine.getEngine().jni_bindDevice2();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Bind device fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_BIND_DEVICE_FAIL);
				} else {
					Log.i("see1000", "Bind device success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_BIND_DEVICE);
				}
			}
		});
	}
	
	/**
	 * @brief 解除绑定设备线程
	 */
	public void thread_unbindDevice() {	
		// Posts MSG_UNBIND_DEVICE on a zero result and MSG_UNBIND_DEVICE_FAIL otherwise. No device
		// data is attached.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 解除绑定设备
				int ret = HMEngine.getEngine().jni_unbindDevice();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Unbind device fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_UNBIND_DEVICE_FAIL);
				} else {
					Log.i("see1000", "Unbind device success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_UNBIND_DEVICE);
				}
			}
		});
	}
	
	/**
	 * @brief 修改设备名线程
	 */
	public void thread_modifyDeviceName() {	
		// The new name is not passed here; jni_modifyDeviceName is called without arguments.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 修改设备名称
				int ret = HMEngine.getEngine().jni_modifyDeviceName();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Modify device name fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_MODIFY_DEVICE_NAME_FAIL);
				} else {
					Log.i("see1000", "Modify device name success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_MODIFY_DEVICE_NAME);
				}
			}
		});
	}
	
	/**
	 * @brief 释放整个树
	 */
	public void thread_releaseTree() {		
		// Makes the same native call as the first step of stopServerInteractive, but without the
		// disconnect that follows it there.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 释放设备树
				int ret = HMEngine.getEngine().jni_releaseTree();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Release tree fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_RELEASE_TREE_FAIL);
				} else {
					Log.i("see1000", "Release tree success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_RELEASE_TREE);
				}
			}
		});
	}
	
	/**
	 * @brief 保存数据流token
	 */
	public void thread_saveToken() {		
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 保存数据流token，失败时最多再试两次
				int ret = HMEngine.getEngine().jni_saveToken();
				// Each retry runs only if the previous attempt returned nonzero. For example, a
				// fail followed by a success stops after two calls with ret equal to 0, while
				// three failures leave the third result in ret.
				if (ret != 0) {
					ret = HMEngine.getEngine().jni_saveToken();
				}
				if (ret != 0) {
					ret = HMEngine.getEngine().jni_saveToken();
				}
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Save token fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SAVE_TOKEN_FAIL);
				} else {
					Log.e("see1000", "Save token success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SAVE_TOKEN);
				}
			}
		});
	}
	
	/**
	 * @brief 设置服务器隐私设置
	 */
	public void thread_setServerPrivacy() {		
		// Posts MSG_SET_SERVER_PRIVACY or its failure code. The privacy values are not passed from
		// this method.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 设置服务器隐私设置
				int ret = HMEngine.getEngine().jni_setServerPrivacy();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Set server privacy fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SET_SERVER_PRIVACY_FAIL);
				} else {
					Log.i("see1000", "Set server privacy success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SET_SERVER_PRIVACY);
				}
			}
		});
	}
	
	/**
	 * @brief 检查用户名是否存在
	 */
	public void thread_isUserExist() {	
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 检查用户名是否存在
				int ret = HMEngine.getEngine().jni_isUserExist();
				// 插入主线程
				if ( ret == -1 ) {
					// Only -1 is treated as failure here. Any other result, 0 or not, is posted as
					// MSG_IS_USER_EXIST, so the existence answer itself is not carried in the
					// message.
					Log.e("see1000", "Check if the user is exist fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_IS_USER_EXIST_FAIL);
				} else {
					Log.i("see1000", "Check if the user is exist success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_IS_USER_EXIST);
				}
			}
		});
	}
	
	/**
	 * @brief 通过手机号注册
	 */
	public void thread_registerByMobile() {	
		// Registration data is not passed as an argument. A zero result from jni_registerByMobile
		// posts MSG_REGISTER_BY_MOBILE.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 通过手机号注册
				int ret = HMEngine.getEngine().jni_registerByMobile();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Register by mobile fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_REGISTER_BY_MOBILE_FAIL);
				} else {
					Log.i("see1000", "Register by mobile success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_REGISTER_BY_MOBILE);
				}
			}
		});
	}
	
	/**
	 * @brief 通过邮箱注册
	 */
	public void thread_registerByEmail() {	
		// Same shape as the mobile registration, but with the email native call and the
		// MSG_REGISTER_BY_EMAIL codes.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 通过邮箱注册
				int ret = HMEngine.getEngine().jni_registerByEmail();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Register by email fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_REGISTER_BY_EMAIL_FAIL);
				} else {
					Log.i("see1000", "Register by email success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_REGISTER_BY_EMAIL);
				}
			}
		});
	}
	
	/**
	 * @brief 请求验证码
	 */
	public void thread_requestCaptcha() {	
		// A zero result posts MSG_REQUEST_CAPTCHA, and any nonzero result posts
		// MSG_REQUEST_CAPTCHA_FAIL.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 请求验证码
				int ret = HMEngine.getEngine().jni_requestCaptcha();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Request captcha fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_REQUEST_CAPTCHA_FAIL);
				} else {
					Log.i("see1000", "Request captcha success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_REQUEST_CAPTCHA);
				}
			}
		});
	}
	
	/**
	 * @brief 通过邮箱找回密码
	 */
	public void thread_resetPasswordByEmail() {	
		// Posts MSG_RESET_PWD_BY_EMAIL or its failure code. The account details are not passed
		// from this side.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 通过邮箱找回密码
				int ret = HMEngine.getEngine().jni_resetPasswordByEmail();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Reset password by email fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_RESET_PWD_BY_EMAIL_FAIL);
				} else {
					Log.i("see1000", "Reset password by email success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_RESET_PWD_BY_EMAIL);
				}
			}
		});
	}
	
	/**
	 * @brief 通过短信找回密码
	 */
	public void thread_resetPasswordByMobile() {	
		// Mobile counterpart of the email reset, using jni_resetPasswordByMobile and the
		// MSG_RESET_PWD_BY_MOBILE codes.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 通过短信找回密码
				int ret = HMEngine.getEngine().jni_resetPasswordByMobile();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Reset password by mobile fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_RESET_PWD_BY_MOBILE_FAIL);
				} else {
					Log.i("see1000", "Reset password by mobile success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_RESET_PWD_BY_MOBILE);
				}
			}
		});
	}
	
	/**
	 * @brief 打开设备搜索
	 */
	public void thread_openLanSearch() {	
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 打开设备搜索
				int ret = HMEngine.getEngine().jni_openLanSearch();
				// The search has two native steps, open and then run. Run is attempted only after
				// open returns 0. A failure at either step posts the same
				// MSG_OPEN_LAN_SEARCH_FAIL, so the handler cannot tell which step failed.
				if (ret != 0) {
					Log.e("see1000", "Open lan search fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_OPEN_LAN_SEARCH_FAIL);
				} else {
					ret = HMEngine.getEngine().jni_runLanSearch();
					if (ret != 0) {
						Log.e("see1000", "Run lan search fail.");
						sendMsg(serverHandler, HMMsgDefines.MSG_OPEN_LAN_SEARCH_FAIL);
					} else {
						Log.i("see1000", "Run lan search success.");
						sendMsg(serverHandler, HMMsgDefines.MSG_OPEN_LAN_SEARCH);
					}
				}
			}
		});
	}
	
	/**
	 * @brief 关闭设备搜索
	 */
	public void thread_closeLanSearch() {	
		// Closing is a single native call; it has no counterpart to the run step used when
		// opening.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 关闭设备搜索
				int ret = HMEngine.getEngine().jni_closeLanSearch();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Close lan search fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_CLOSE_LAN_SEARCH_FAIL);
				} else {
					Log.i("see1000", "Close lan search success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_CLOSE_LAN_SEARCH);
				}
			}
		});
	}
	
	/**
	 * @brief 获取wifi config
	 */
	public void thread_getWifiConfig() {	
		// Posts MSG_GET_WIFI_CONFIG or its failure code. The config values are not attached to the
		// message.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取wifi config
				int ret = HMEngine.getEngine().jni_getWifiConfig();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Get wifi config fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_WIFI_CONFIG_FAIL);
				} else {
					Log.i("see1000", "Get wifi config success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_WIFI_CONFIG);
				}
			}
		});
	}
	
	/**
	 * @brief 设置wifi config
	 */
	public void thread_setWifiConfig() {	
		// jni_setWifiConfig takes no argument here, so the values to apply are not passed by this
		// method.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 设置wifi config
				int ret = HMEngine.getEngine().jni_setWifiConfig();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Set wifi config fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SET_WIFI_CONFIG_FAIL);
				} else {
					Log.i("see1000", "Set wifi config success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SET_WIFI_CONFIG);
				}
			}
		});
	}
	
	/**
	 * @brief 设置设备隐私设置
	 */
	public void thread_setDevicePrivacy() {		
		// Posts MSG_SET_DEVICE_PRIVACY on a zero result and MSG_SET_DEVICE_PRIVACY_FAIL otherwise.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 设置设备隐私设置
				int ret = HMEngine.getEngine().jni_setDevicePrivacy();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Set device privacy fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SET_DEVICE_PRIVACY_FAIL);
				} else {
					Log.i("see1000", "Set device privacy success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_SET_DEVICE_PRIVACY);
				}
			}
		});
	}
	
	/**
	 * @brief 开始本地回放
	 */
	public void thread_startLocalPlayback() {
		// The four local playback tasks (start, stop, pause, resume) share one shape. Unlike the
		// live video task, they do not touch the current device's flags.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 开始本地回放
				int ret = HMEngine.getEngine().jni_startLocalPlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Start local playback fail");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_START_FAIL);
				} else {
					Log.i("see1000", "Start local playback success");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_START);
				}
			}
		});
	}
	
	/**
	 * @brief 停止本地回放
	 */
	public void thread_stopLocalPlayback() {
		// Stopping local playback leaves no flag behind for stopDeviceInteractive, which does not
		// stop local playback.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 停止本地回放
				int ret = HMEngine.getEngine().jni_stopLocalPlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Stop local playback fail");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_STOP_FAIL);
				} else {
					Log.i("see1000", "Stop local playback success");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_STOP);
				}
			}
		});
	}


	/**
	 * @brief 暂停本地回放
	 */
	public void thread_pauseLocalPlayback() {
		// A zero result from jni_pauseLocalPlayback posts MSG_LOCAL_PLAYBACK_PAUSE.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 暂停本地回放
				int ret = HMEngine.getEngine().jni_pauseLocalPlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Pause playback fail");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_PAUSE_FAIL);
				} else {
					Log.i("see1000", "Pause playback success");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_PAUSE);
				}
			}
		});
	}
	
	/**
	 * @brief 恢复本地回放
	 */
	public void thread_resumeLocalPlayback() {
		// A zero result from jni_resumeLocalPlayback posts MSG_LOCAL_PLAYBACK_RESUME.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 恢复本地回放
				int ret = HMEngine.getEngine().jni_resumeLocalPlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Resume playback fail");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_RESUME_FAIL);
				} else {
					Log.i("see1000", "Resume playback success");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOCAL_PLAYBACK_RESUME);
				}
			}
		});
	}
	
	/**
	 * @brief 打开远程回放（查询远程录像）
	 */
	public void thread_OpenFindRemoteFile() {
		// Opens a remote record search. Finding the next file and closing the search are separate
		// tasks on HMPool, so their order depends on when the caller submits them and on how the
		// pool schedules them.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 查询远程录像
				int ret = HMEngine.getEngine().jni_remoteFindFileParam();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Find remote file handle fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_OPEN_REMOTE_FILE_FAIL);
				} else {
					Log.i("see1000", "Find remote file handle success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_OPEN_REMOTE_FILE);
				}
			}
		});
	}
	
	/**
	 * @brief 远程查找下一个
	 */
	public void thread_findRemoteNextFile() {
		// Any nonzero result posts MSG_FIND_REMOTE_FILE_FAIL; different nonzero codes are not told
		// apart.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 远程查找下一个文件
				int ret = HMEngine.getEngine().jni_findRemoteNextFile();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Find remote next file fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_FIND_REMOTE_FILE_FAIL);
				} else {
					Log.i("see1000", "Find remote next file success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_FIND_REMOTE_FILE);
				}
			}
		});
	}
	
	/**
	 * @brief 关闭远程回放（查询远程录像）
	 */
	public void thread_CloseFindRemoteFile() {
		// Closes the remote search opened by thread_OpenFindRemoteFile and posts
		// MSG_CLOSE_REMOTE_FILE or its failure code.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 关闭远程录像
				int ret = HMEngine.getEngine().jni_CloseFindRemoteFile();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Close remote file handle fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_CLOSE_REMOTE_FILE_FAIL);
				} else {
					Log.i("see1000", "Close remote file handle success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_CLOSE_REMOTE_FILE);
				}
			}
		});
	}
	
	/**
	 * @brief 开始远程回放
	 */
	public void thread_startRemotePlayback() {
		// Posts the MSG_REMOTE_PLAYBACK_SATART codes, spelled as defined in HMMsgDefines.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 开始远程回放
				int ret = HMEngine.getEngine().jni_startRemotePlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Start remote playback fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_SATART_FAIL);
				} else {
					Log.i("see1000", "Start remote playback success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_SATART);
				}
			}
		});
	}
	
	/**
	 * @brief 暂停远程回放
	 */
	public void thread_pauseRemotePlayback() {
		// A zero result from jni_pauseRemotePlayback posts MSG_REMOTE_PLAYBACK_PAUSE.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 暂停远程回放
				int ret = HMEngine.getEngine().jni_pauseRemotePlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Pause remote playback fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_PAUSE_FAIL);
				} else {
					Log.i("see1000", "Pause remote playback success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_PAUSE);
				}
			}
		});
	}
	
	/**
	 * @brief 恢复远程回放
	 */
	public void thread_resumeRemotePlayback() {
		// A zero result from jni_resumeRemotePlayback posts MSG_REMOTE_PLAYBACK_RESUME.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 恢复远程回放
				int ret = HMEngine.getEngine().jni_resumeRemotePlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Resume remote playback fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_RESUME_FAIL);
				} else {
					Log.i("see1000", "Resume remote playback success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_RESUME);
				}
			}
		});
	}
	
	/**
	 * @brief 单步远程回放
	 */
	public void thread_stepRemotePlayback() {
		// Posts the resume codes MSG_REMOTE_PLAYBACK_RESUME and its failure code, so a handler
		// sees a step the same way as a resume.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 单步远程回放
				int ret = HMEngine.getEngine().jni_stepRemotePlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Step remote playback fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_RESUME_FAIL);
				} else {
					Log.i("see1000", "Step remote playback success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_RESUME);
				}
			}
		});
	}
	
	/**
	 * @brief 停止远程回放
	 */
	public void thread_stopRemotePlayback() {
		// Posts MSG_REMOTE_PLAYBACK_STOP or its failure code. No device flag is changed.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 停止远程回放
				int ret = HMEngine.getEngine().jni_stopRemotePlayback();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Stop remote playback fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_STOP_FAIL);
				} else {
					Log.i("see1000", "Stop remote playback success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_REMOTE_PLAYBACK_STOP);
				}
			}
		});
	}
	
	/**
	 * @brief 登陆线程
	 */
	public void thread_login() {
		// This plain login leaves mIfLogin unchanged. Within this class only thread_loginEx sets
		// that flag, and stopDeviceInteractive logs out only when the flag is set.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 登陆设备
				int ret = HMEngine.getEngine().jni_login();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Login device fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOGIN_FAIL);
				} else {
					Log.i("see1000", "Login device success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOGIN);
				}
			}
		});
	}
	
	/**
	 * @brief 登陆线程
	 */
	public void thread_loginEx(final int policy) {
		// policy is declared final so that the anonymous Runnable can capture it.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 登陆设备
				
				int ret = HMEngine.getEngine().jni_loginEx(policy);
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Login device with device id fail.");
					// mIfLogin is updated only when a current device is set. It is written before
					// the message is posted, so the handler already sees the new login state.
					// policy is passed to the native call unchanged.
					if (HMEngine.getEngine().getData().getCurrDevice() != null) {
						HMEngine.getEngine().getData().getCurrDevice().mIfLogin = false;
					}
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOGINEX_FAIL);
				} else {
					Log.i("see1000", "Login device with device id success.");
					if (HMEngine.getEngine().getData().getCurrDevice() != null) {
						HMEngine.getEngine().getData().getCurrDevice().mIfLogin = true;
					}
					sendMsg(serverHandler,
							HMMsgDefines.MSG_LOGINEX);
				}
			}
		});
	}
	
	/**
	 * @brief 同步设备时间
	 */
	public void thread_synTime() {
		// No log lines here; the result goes straight to MSG_GET_SYN_TIME_SUCCESS or
		// MSG_GET_SYN_TIME_FAIL.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				int ret = HMEngine.getEngine().jni_synTime();
				if (ret != 0) {
					sendMsg(serverHandler,
							HMMsgDefines.MSG_GET_SYN_TIME_FAIL);
				} else {
					sendMsg(serverHandler,
							HMMsgDefines.MSG_GET_SYN_TIME_SUCCESS);
				}
			}
		});
	}
	
	/**
	 * @brief 登出线程
	 */
	public void thread_logout() {
		// Unlike the logout step in stopDeviceInteractive, this task does not clear mIfLogin.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 登出设备
				int ret = HMEngine.getEngine().jni_logout();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Logout device fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_LOGOUT_FAIL);
				} else {
					Log.i("see1000", "Logout device success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_LOGOUT);
				}
			}
		});
	}
	
	/**
	 * @brief 获取设备信息
	 */
	public void thread_getDeviceInfo() {
		// Posts MSG_GET_DEVICE_INFO or its failure code. The fetched information is not attached.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取设备信息
				int ret = HMEngine.getEngine().jni_getDeviceInfo();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Get device information fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_GET_DEVICE_INFO_FAIL);
				} else {
					Log.i("see1000", "Get device information success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_GET_DEVICE_INFO);
				}
			}
		});
	}
	
	/**
	 * @brief 获取设备通道信息
	 */
	public void thread_getChannelCapacity() {
		// A zero result from jni_getChannelCapacity posts MSG_GET_CHANNEL_CAPACITY.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取通道能力
				int ret = HMEngine.getEngine().jni_getChannelCapacity();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Get channel capacity fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_GET_CHANNEL_CAPACITY_FAIL);
				} else {
					Log.i("see1000", "Get channel capacity success.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_GET_CHANNEL_CAPACITY);
				}
			}
		});
	}
	
	/**
	 * @brief 开始播放
	 */
	public void thread_startVideo() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 开始播放
				int ret = HMEngine.getEngine().jni_startVideo();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Start play video fail.");
					// The playing flag is written before the message is posted, so the handler
					// reads the new state. stopDeviceInteractive later reads this flag to decide
					// whether to stop video.
					HMEngine.getEngine().getData().getCurrDevice().mIsVideoPlaying = false;
					sendMsg(serverHandler,
							HMMsgDefines.MSG_START_VIDEO_FAIL);
				} else {
					Log.i("see1000", "Start play video success.");
					HMEngine.getEngine().getData().getCurrDevice().mIsVideoPlaying = true;
					sendMsg(serverHandler,
							HMMsgDefines.MSG_START_VIDEO);
				}
			}
		});
	}
	
	/**
	 * @brief 停止播放
	 */
	public void thread_stopVideo() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 停止播放
				int ret = HMEngine.getEngine().jni_stopVideo();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Stop play video fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_VIDEO_FAIL);
				} else {
					Log.i("see1000", "Stop play video success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_VIDEO);
				}
				// The flag is cleared after either outcome. A failed native stop therefore still
				// leaves it false, and stopDeviceInteractive will not try the stop again.
				HMEngine.getEngine().getData().getCurrDevice().mIsVideoPlaying = false;
			}
		});
	}
	
	/**
	 * @brief 切换高清标清
	 */
	public void thread_switchHDSD() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// Posts MSG_SWITCH_HD_SD or its failure code. The chosen quality is not passed or
				// returned here.
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 请求高清标清
				int ret = HMEngine.getEngine().jni_switchHDSD();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Switch HD SD fail.");
					sendMsg(serverHandler,
							HMMsgDefines.MSG_SWITCH_HD_SD_FAIL);					
				} else {
					Log.i("see1000", "Switch HD SD success.");
					sendMsg(serverHandler, 
							HMMsgDefines.MSG_SWITCH_HD_SD);
				}
			}
		});
	}
	
	/**
	 * @brief 获取报警状态
	 */
	public void thread_getAlarmState() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// Posts MSG_GET_ALARM_STATE or its failure code. The state itself is not carried
				// in the message.
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取报警状态
				int ret = HMEngine.getEngine().jni_getAlarmState();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "Get alarm state fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_ALARM_STATE_FAIL);
				} else {
					Log.i("see1000", "Get alarm state success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_ALARM_STATE);
				}
			}
		});
	}
	
	/**
	 * @brief 开始播放音频
	 */
	public void thread_startAudio() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 开始播放音频
				int ret = HMEngine.getEngine().jni_startAudio();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Start play audio fail.");
					// Same flag rule as video: the flag is set to the outcome before the message,
					// so the handler and stopDeviceInteractive see the same state.
					HMEngine.getEngine().getData().getCurrDevice().mIsAudioPlaying = false;
					sendMsg(serverHandler,
							HMMsgDefines.MSG_START_AUDIO_FAIL);
				} else {
					Log.i("see1000", "Start play audio success.");
					HMEngine.getEngine().getData().getCurrDevice().mIsAudioPlaying = true;
					sendMsg(serverHandler,
							HMMsgDefines.MSG_START_AUDIO);
				}
			}
		});
	}
	
	/**
	 * @brief 停止播放音频
	 */
	public void thread_stopAudio() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 停止播放音频
				int ret = HMEngine.getEngine().jni_stopAudio();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Close audio fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_AUDIO_FAIL);
				} else {
					Log.i("see1000", "Close audio success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_AUDIO);
				}
				// Cleared whatever the native result, as in thread_stopVideo.
				HMEngine.getEngine().getData().getCurrDevice().mIsAudioPlaying = false;
			}
		});
	}
	
	/**
	 * @brief 开始对讲
	 */
	public void thread_startTalk() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 开始对讲
				int ret = HMEngine.getEngine().jni_startTalk();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Start talk fail.");
					// The talking flag follows the outcome and is written before the message is
					// posted. stopDeviceInteractive checks it first when tearing down.
					HMEngine.getEngine().getData().getCurrDevice().mIsTalking = false;
					sendMsg(serverHandler,
							HMMsgDefines.MSG_START_TALK_FAIL);
				} else {
					Log.i("see1000", "Start talk success.");
					HMEngine.getEngine().getData().getCurrDevice().mIsTalking = true;
					sendMsg(serverHandler,
							HMMsgDefines.MSG_START_TALK);
				}
			}
		});
	}
	
	/**
	 * @brief 停止对讲
	 */
	public void thread_stopTalk() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 停止对讲
				int ret = HMEngine.getEngine().jni_stopTalk();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Close talk fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_TALK_FAIL);
				} else {
					Log.i("see1000", "Close talk success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_TALK);
				}
				// Cleared after either outcome, so a failed stop is not retried by
				// stopDeviceInteractive.
				HMEngine.getEngine().getData().getCurrDevice().mIsTalking = false;
			}
		});
	}
	
	/**
	 * @brief 开始外部报警
	 */
	public void thread_startAlarm() {
		// The alarm, arming and capture tasks post to mOtherHandler instead of mServerHandler.
		// They read the field at each send rather than copying it into a local first.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// 开始外部报警
				int ret = HMEngine.getEngine().jni_startAlarm();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Start alarm fail.");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_START_ALARM_FAIL);
				} else {
					Log.i("see1000", "Stop alarm success.");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_START_ALARM);
				}
			}
		});
	}
	
	/**
	 * @brief 关闭外部报警
	 */
	public void thread_stopAlarm() {
		// Posts MSG_STOP_ALARM or MSG_STOP_ALARM_FAIL to mOtherHandler.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// 停止外部报警
				int ret = HMEngine.getEngine().jni_stopAlarm();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Close alarm fail.");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_STOP_ALARM_FAIL);
				} else {
					Log.i("see1000", "Close alarm success.");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_STOP_ALARM);
				}
			}
		});
	}
	
	/**
	 * @brief 设备设防
	 */
	public void thread_arming() {
		// A zero result from jni_arming posts MSG_ARMING to mOtherHandler, and any other result
		// posts MSG_ARMING_FAIL.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// 设备设防
				int ret = HMEngine.getEngine().jni_arming();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "Arming fail.");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_ARMING_FAIL);
				} else {
					Log.i("see1000", "Arming success");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_ARMING);
				}
			}
		});
	}
	
	/**
	 * @brief 设备撤防
	 */
	public void thread_disarming() {
		// Disarm counterpart of thread_arming, also reporting to mOtherHandler.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// 设备撤防
				int ret = HMEngine.getEngine().jni_disarming();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "DisArming fail.");
					sendMsg(mHmHandleMsg.mOtherHandler,
							HMMsgDefines.MSG_DISARMING_FAIL);
				} else {
					Log.i("see1000", "DisArming success");
					sendMsg(mHmHandleMsg.mOtherHandler,
							HMMsgDefines.MSG_DISARMING);
				}
			}
		});
	}
	
	/**
	 * @brief 本地抓图
	 */
	public void thread_capture() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				 // 从jni得到本地抓图
	        	byte[] capturedData = HMEngine.getEngine().jni_localCapture();
	        	// A null array from jni_localCapture is the failure signal, and the early return
	        	// skips the save step.
	        	if (capturedData == null) {
	        		Log.e("see1000", "Local capture fail.");
	        		sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_CAPTURE_FAIL);
	        		return;
				}
	        	// 将抓图保存为本地文件
	        	String savedPath = HMEngine.getEngine().getData().getCurrDevice().mCapturePath;
	        	// The save path comes from the current device. On success the raw captured bytes
	        	// go out in msg.obj. A save failure posts the same MSG_CAPTURE_FAIL as a null
	        	// capture, so the two failures look alike to the handler.
	        	if (HMTool.saveCapturedPic(capturedData, savedPath)) {
	        		Log.i("see1000", "Local capture success.");
	        		sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_CAPTURE, capturedData);
				} else {
					Log.e("see1000", "Local capture fail.");
					sendMsg(mHmHandleMsg.mOtherHandler, HMMsgDefines.MSG_CAPTURE_FAIL);
				}
			}
		});
	}
	
	/**
	 * @brief 开始本地录像
	 */
	public void thread_startLocalRecord() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 开始本地录像
				int ret = HMEngine.getEngine().jni_startLocalRecord();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "start local record fail.");
					// The recording flag follows the outcome and is set before the message, so
					// stopDeviceInteractive knows whether a local record needs closing.
					HMEngine.getEngine().getData().getCurrDevice().mIsRecording = false;
					sendMsg(serverHandler, HMMsgDefines.MSG_START_RECORD_FAIL);
				} else {
					Log.i("see1000", "start local record success.");
					HMEngine.getEngine().getData().getCurrDevice().mIsRecording = true;
					sendMsg(serverHandler, HMMsgDefines.MSG_START_RECORD);
				}
			}
		});
	}
	
	/**
	 * @brief 停止本地录像
	 */
	public void thread_stopLocalRecord() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 停止本地录像
				int ret = HMEngine.getEngine().jni_stopLocalRecord();
				// 插入主线程
				if (ret != 0) {
					Log.e("see1000", "close local record fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_RECORD_FAIL);
				} else {
					Log.i("see1000", "close local record success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_STOP_RECORD);
				}
				// Cleared whatever the native result, so a later teardown skips the record step.
				HMEngine.getEngine().getData().getCurrDevice().mIsRecording = false;
			}
		});
	}
	
	/**
	 * @brief 停止服务器交互，在这里代表释放设备树与断开服务器
	 */
	public void thread_stopServerInteractive() {		
		// Both server teardown steps run in one pool task. The disconnect therefore starts only
		// after the tree release has returned, however the pool schedules tasks.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				stopServerInteractive();
			}
		});
	}
	
	/**
	 * @brief 停止服务器交互，在这里代表释放设备树与断开服务器
	 */
	 private void stopServerInteractive() {
		// The disconnect runs whatever the release result, and each step posts its own message.
		// With a handler set, the handler gets two messages, for example MSG_RELEASE_TREE_FAIL
		// followed by MSG_DISCONNECT_SERVER.
		Handler serverHandler = mHmHandleMsg.mServerHandler;
        // 释放设备树   
		int ret = HMEngine.getEngine().jni_releaseTree();
		if ( ret != 0 ) {
			Log.e("see1000", "Release tree fail.");
			sendMsg(serverHandler, HMMsgDefines.MSG_RELEASE_TREE_FAIL);
		} else {
			Log.i("see1000", "Release tree success.");
			sendMsg(serverHandler, HMMsgDefines.MSG_RELEASE_TREE);
		}
		// 断开服务器
		ret = HMEngine.getEngine().jni_disconnectServer();
		if ( ret != 0 ) {
			Log.e("see1000", "Disconnect server fail.");
			sendMsg(serverHandler, HMMsgDefines.MSG_DISCONNECT_SERVER_FAIL);
		} else {
			Log.i("see1000", "Disconnect server success.");
			sendMsg(serverHandler, HMMsgDefines.MSG_DISCONNECT_SERVER);
		}
	}
	
	/**
	 * @brief 停止设备交互，在这里代表设备登出
	 */
	public void thread_stopDeviceInteractive() {		
		// All device teardown steps run in one pool task, so they happen in order on one thread
		// rather than as separately queued tasks.
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				stopDeviceInteractive();
			}
		});
	}
	
	/**
	 * @brief 停止设备交互，在这里代表设备登出
	 */
	private void stopDeviceInteractive() {
    	// 停止对讲		
        Handler serverHandler = mHmHandleMsg.mServerHandler;
        // Tears down in a fixed order: talk, audio, local record, video, then logout, so logout is
        // attempted only after each active stream has been stopped. Each step runs only if its
        // flag is set and posts its own message. For example, with only video playing and mIfLogin
        // set, the handler gets MSG_STOP_VIDEO and then MSG_LOGOUT.
        if (HMEngine.getEngine().getData().getCurrDevice().mIsTalking) {
        	int ret = HMEngine.getEngine().jni_stopTalk();
        	if (ret != 0) {
        		Log.e("see1000", "Close talk fail.");
        		sendMsg(serverHandler, HMMsgDefines.MSG_STOP_TALK_FAIL);
        	} else {
        		Log.i("see1000", "Close talk success.");
        		sendMsg(serverHandler, HMMsgDefines.MSG_STOP_TALK);
        	}
        	// The flag is cleared even when the native stop fails, matching thread_stopTalk, so
        	// running the teardown again skips this step.
        	HMEngine.getEngine().getData().getCurrDevice().mIsTalking = false;
		}
        // 停止播放音频
        if (HMEngine.getEngine().getData().getCurrDevice().mIsAudioPlaying) {
        	int ret = HMEngine.getEngine().jni_stopAudio();
			if (ret != 0) {
				Log.e("see1000", "Close audio fail.");
				sendMsg(serverHandler, HMMsgDefines.MSG_STOP_AUDIO_FAIL);
			} else {
				Log.i("see1000", "Close audio success.");
				sendMsg(serverHandler, HMMsgDefines.MSG_STOP_AUDIO);
			}
			// The same clearing rule applies to audio: the flag goes false whatever the native
			// result.
			HMEngine.getEngine().getData().getCurrDevice().mIsAudioPlaying = false;
		}
        // 关闭本地录像
        if (HMEngine.getEngine().getData().getCurrDevice().mIsRecording) {
        	int ret = HMEngine.getEngine().jni_stopLocalRecord();
			if (ret != 0) {
				Log.e("see1000", "close local record fail.");
				sendMsg(serverHandler, HMMsgDefines.MSG_STOP_RECORD_FAIL);
			} else {
				Log.i("see1000", "close local record success.");
				sendMsg(serverHandler, HMMsgDefines.MSG_STOP_RECORD);
			}
			// The recording flag is cleared after the attempt, whether or not jni_stopLocalRecord
			// succeeded.
			HMEngine.getEngine().getData().getCurrDevice().mIsRecording = false;
		}
        // 停止播放
        if (HMEngine.getEngine().getData().getCurrDevice().mIsVideoPlaying) {
        	int ret = HMEngine.getEngine().jni_stopVideo();
        	if ( ret != 0 ) {
    			Log.e("see1000", "Stop play video fail.");
    			sendMsg(serverHandler, HMMsgDefines.MSG_STOP_VIDEO_FAIL);
    		} else {
    			Log.i("see1000", "Stop play video success.");
    			sendMsg(serverHandler, HMMsgDefines.MSG_STOP_VIDEO);
    		}
        	// Video is stopped after talk, audio and recording have been handled, and its flag is
        	// cleared whatever the result.
        	HMEngine.getEngine().getData().getCurrDevice().mIsVideoPlaying = false;
		}
		// 登出设备
		if (HMEngine.getEngine().getData().getCurrDevice().mIfLogin) {
			int ret = HMEngine.getEngine().jni_logout();
			if ( ret != 0 ) {
				Log.e("see1000", "Logout device fail.");
				sendMsg(serverHandler, HMMsgDefines.MSG_LOGOUT_FAIL);
			} else {
				Log.i("see1000", "Logout device success.");
				sendMsg(serverHandler, HMMsgDefines.MSG_LOGOUT);
			}
			// mIfLogin is cleared even when logout fails, so the next thread_loginEx is what sets
			// it again.
			HMEngine.getEngine().getData().getCurrDevice().mIfLogin = false;
		}
	}
	
	/**
	 * @brief 获取报警信息未读条数
	 */
	public void thread_getAlarmhistoryUnreadCount() {
		HMPool.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// Posts MSG_GET_ALARM_UNREAD_COUNT or its failure code. The count itself is not
				// attached to the message.
				Handler serverHandler = mHmHandleMsg.mServerHandler;
				// 获取报警信息未读条数
				int ret = HMEngine.getEngine().jni_getAlarmhistoryUnreadCount();
				// 插入主线程
				if ( ret != 0 ) {
					Log.e("see1000", "get alarm history unread count fail.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_ALARM_UNREAD_COUNT_FAIL);
				} else {
					Log.i("see1000", "get alarm history unread count success.");
					sendMsg(serverHandler, HMMsgDefines.MSG_GET_ALARM_UNREAD_COUNT);
				}
			}
		});
	}
	
	/**
	 * Shorthand for a message with no payload; msg.obj ends up null.
	 */
	private void sendMsg(Handler handler, int what) {
		sendMsg(handler, what, null);
	}
	
	private void sendMsg(Handler handler, int what, Object attach) {
		// A null handler drops the message silently. For example, an HMHandlers with no
		// mOtherHandler set makes the alarm and capture results disappear without any error.
		if (handler != null) {
			// A new Message is built for each send. sendMessage queues it on the handler's own
			// Looper thread, so results are processed there rather than on the pool thread.
			Message msg = new Message();
			msg.what = what;
			msg.obj = attach;
			handler.sendMessage(msg);
		}
	}
}
