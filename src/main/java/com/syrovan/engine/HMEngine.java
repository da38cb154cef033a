/*
 * Provides one process-wide facade over the native SDK wrapper HMJniInterface for server accounts,
 * the device tree, device sessions, media, alarms, LAN search and push. Most hm_* methods first
 * store their arguments in the shared HMData object and then call the matching thread_* method on
 * HMThreadMgr. Other hm_* methods call a jni_* method or the native wrapper directly and return
 * its result at once. The jni_* methods read those same HMData fields, call the native layer and
 * write the returned handles back into HMData (server, tree, device user, video, audio, talk,
 * alarm, record, playback, search ids). Where a handle is returned, -1 is reported as -1 and any
 * other value as 0. Later calls reuse the stored handles, so a server connection must come before
 * tree and account calls, and a device login must come before media and alarm calls.
 */
package com.syrovan.engine;

import android.content.Context;
import android.util.Log;

import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.syrovan.api.HMJniInterface;
import com.syrovan.push.PushSetting;
import com.syrovan.webservice.WebServiceConnect;

public class HMEngine {

	/**
	 * The single shared instance, created lazily by getEngine and never replaced afterwards.
	 */
	private static HMEngine mHMEngine = null;
	/**
	 * Native wrapper; every jni_* method and every gL call goes through this one object.
	 */
	private HMJniInterface mJni = null;
	/**
	 * Shared state: hm_* methods write request inputs here, and jni_* methods read those inputs
	 * and store returned handles and results here.
	 */
	private HMData mHmData = null;
	/**
	 * Receives every asynchronous request; hm_* methods call its thread_* methods after filling
	 * HMData.
	 */
	private HMThreadMgr mThreadMgr = null;
	
	/**
	 * Private so that getEngine is the only way to build an engine; the native wrapper, data
	 * holder and thread manager are all created together here.
	 */
	private HMEngine()
	{
		mJni = new HMJniInterface();
		mHmData = new HMData();
		mThreadMgr = new HMThreadMgr();
	}
	
	/**
	 * Synchronized so that two threads asking for the engine at the same time cannot each build
	 * one; every caller then shares the same HMData and HMThreadMgr.
	 */
	public synchronized static HMEngine getEngine()
	{
		if (mHMEngine == null)
		{
			Log.e("see1000", "New HMEngine() called.");
			mHMEngine = new HMEngine();
		}
		return mHMEngine;
	}

	public HMData getData()
	{
		return mHmData;
	}
	
	public HMThreadMgr getThreadMgr()
	{
		return mThreadMgr;
	}

	public HMJniInterface getJNI()
	{
		return mJni;
	}
	
	/**
	 * Starts only the thread manager; native initialisation is the separate jni_init.
	 */
	public void hm_init()
	{
		mThreadMgr.thread_init();
	}
	
	public void hm_uninit()
	{
		mThreadMgr.thread_uninit();
	}
	
	/**
	 * Synchronous; returns the error code of the most recent native SDK call.
	 */
	public int hm_getLastSDKError()
	{
		return jni_getLastSDKError();
	}
	
	//Engine
	//---------begin---------
	
	public void hm_connectServer()
	{
		mThreadMgr.thread_connectServer();
	}
	
	public void hm_disconnectServer()
	{
		mThreadMgr.thread_disconnectServer();
	}
	
	public void hm_getDeviceList()
	{
		mThreadMgr.thread_getDeviceList();
	}
	
	public void hm_getUserInfo()
	{
		mThreadMgr.thread_getUserInfo();
	}
	
	public void hm_getTransferInfo()
	{
		mThreadMgr.thread_getTransferInfo();
	}
	
	public int hm_getNodeType(int nodeid)
	{
		return jni_getNodeType(nodeid);
	}
	
	public String hm_getNodeUrl(int nodeid)
	{
		return jni_getNodeUrl(nodeid);
	}

	public String hm_getNodeName(int nodeid)
	{
		return jni_getNodeName(nodeid);
	}
	
	public boolean hm_isOnline(int nodeid)
	{
		return jni_isOnline(nodeid);
	}
	
	public HMDefines.ChannelInfo hm_getChannelInfo(int nodeid)
	{
		return jni_getChannelInfo(nodeid);
	}
	
	public void hm_getTree()
	{
		mThreadMgr.thread_getTree();
	}

	public void hm_sortTree()
	{
		mThreadMgr.thread_sortTree();
	}
	
	/**
	 * The keywords are stored in mKeywords before the request is queued, because jni_filterTree
	 * takes them from there and not from an argument.
	 */
	public void hm_filterTree(String keywords)
	{
		mHmData.mKeywords = keywords;
		mThreadMgr.thread_filterTree();
	}
	
	/**
	 * Synchronous; through jni_getRoot it also caches the root node id in mTreeRootID for the
	 * current mTreeID.
	 */
	public int hm_getRoot()
	{
		return jni_getRoot();
	}

	public int hm_getDeviceId(int nodeid)
	{
		return jni_getDeviceId(nodeid);
	}
	
	public String hm_getDeviceSn(int nodeid)
	{	
		return jni_getDeviceSn(nodeid);
	}
	
	public int hm_findDeviceBySn(String devicesn)
	{
		return jni_findDeviceBySn(devicesn);
	}
	
	public int hm_getChildrenCount(int nodeid)
	{
		return jni_getChildrenCount(nodeid);
	}
	
	
	public int hm_getOnlineCount(int nodeid, HMDefines.NodeCount nc)
	{
		return jni_getOnlineCount(nodeid, nc);
	}
	
	
	public int hm_getChildAt(int nodeid, int index)
	{
		return jni_getChildAt(nodeid, index);
	}
	
	public int hm_getParentId(int nodeid)
	{
		return jni_getParentId(nodeid);
	}
	
	/**
	 * Unlike hm_bindDevice this also stores a device name, and jni_bindDevice2 sends all three
	 * values through WebServiceConnect instead of the native wrapper.
	 */
	public void hm_bindDevice2(String devicesn, String devicepwd, String deviceName)
	{
		mHmData.mNewSN = devicesn;
		mHmData.mNewPwd = devicepwd;
		mHmData.mNewDeviceName = deviceName;
		mThreadMgr.thread_bindDevice2();
	}
	
	public void hm_bindDevice(String devicesn, String devicepwd)
	{
		mHmData.mNewSN = devicesn;
		mHmData.mNewPwd = devicepwd;
		mThreadMgr.thread_bindDevice();
	}
	
	/**
	 * mDeviceId is also written by jni_bindDevice and read by jni_modifyDeviceName, so it always
	 * holds the id from the most recent bind or unbind.
	 */
	public void hm_unbindDevice(int deviceid)
	{
		mHmData.mDeviceId = deviceid;
		mThreadMgr.thread_unbindDevice();
	}
	
	
	/**
	 * Only the name is supplied; the device renamed is whichever id mDeviceId holds from an
	 * earlier bind or unbind.
	 */
	public void hm_modifyDeviceName(String devicename)
	{
		mHmData.mNewDeviceName = devicename;
		mThreadMgr.thread_modifyDeviceName();
	}

	public int hm_getAllDeviceCount()
	{
		return jni_getAllDeviceCount();
	}
	
	
	public int hm_getAllDeviceAt(int index)
	{
		return jni_getAllDeviceAt(index);
	}
	
	/**
	 * Writes mNodeId, which hm_loginEx and hm_getServerPrivacy also write, and then reads the
	 * power synchronously for that node.
	 */
	public int hm_getDevicePower(int nodeId)
	{
		mHmData.mNodeId = nodeId;
		return jni_getDevicePower();
	}
	
	public void hm_releaseTree()
	{
		mThreadMgr.thread_releaseTree();
	}
	
	/**
	 * Stores the context in mPushContext before queuing; the overload without a context leaves the
	 * stored context unchanged. jni_saveToken reads its token from PushSetting, not from this
	 * context.
	 */
	public void hm_saveToken(Context context)
	{
		mHmData.mPushContext = context;
		mThreadMgr.thread_saveToken();
	}
	
	public void hm_saveToken()
	{
		mThreadMgr.thread_saveToken();
	}
	
	/**
	 * The device's login handle is kept in mPrivacyUserId, which jni_setDevicePrivacy passes on.
	 */
	public void hm_setDevicePrivacy(int userId, int privacy)
	{
		mHmData.mPrivacyUserId = userId;
		mHmData.mPrivacy = privacy;
		mThreadMgr.thread_setDevicePrivacy();
	}
	
	/**
	 * Stores the serial number and state that jni_setServerPrivacy sends along with the current
	 * mServerID.
	 */
	public void hm_setServerPrivacy(String sn, int state)
	{
		mHmData.mServerPrivacy = state;
		mHmData.mServerPrivacySN = sn;
		mThreadMgr.thread_setServerPrivacy();
	}
	
	/**
	 * Synchronous; reuses the shared mNodeId field to pass the node id to jni_getServerPrivacy.
	 */
	public int hm_getServerPrivacy(int nodeId)
	{
		mHmData.mNodeId = nodeId;
		return jni_getServerPrivacy();
	}
	
	/**
	 * The answer is not returned here; jni_isUserExist stores it in mIsUserExist.
	 */
	public void hm_isUserExist(String username)
	{
		mHmData.mNewServerUser = username;
		mThreadMgr.thread_isUserExist();
	}
	
	/**
	 * The registration, captcha and password-reset requests share mNewServerUser, mNewServerPwd,
	 * mNewMobile, mNewEmail and mNewCaptcha. Their jni_* counterparts address the server by
	 * mLoginServerInfo ip and port rather than by mServerID.
	 */
	public void hm_registerByMobile(String username, String password, String phone, String Captcha)
	{
		mHmData.mNewServerUser = username;
		mHmData.mNewServerPwd = password;
		mHmData.mNewMobile = phone;
		mHmData.mNewCaptcha = Captcha;
		mThreadMgr.thread_registerByMobile();
	}
	
	public void hm_registerByEmail(String username, String password, String Email)
	{
		mHmData.mNewServerUser = username;
		mHmData.mNewServerPwd = password;
		mHmData.mNewEmail = Email;
		mThreadMgr.thread_registerByEmail();
	}
	
	public void hm_requestCaptcha(String username, String mobile)
	{
		mHmData.mNewServerUser = username;
		mHmData.mNewMobile = mobile;
		mThreadMgr.thread_requestCaptcha();
	}
	
	public void hm_resetPasswordByEmail(String username, String email)
	{
		mHmData.mNewServerUser = username;
		mHmData.mNewEmail = email;
		mThreadMgr.thread_resetPasswordByEmail();
	}
	
	public void hm_resetPasswordByMobile(String username, String newpwd, String mobile, String captcha)
	{
		mHmData.mNewServerUser = username;
		mHmData.mNewServerPwd = newpwd;
		mHmData.mNewMobile = mobile;
		mHmData.mNewCaptcha = captcha;
		mThreadMgr.thread_resetPasswordByMobile();
	}
	
	//---------end---------
	
	//Device
	//---------begin---------
	
	public void hm_login(String ip, short port, String sn, String user, String pwd)
	{
		mHmData.getCurrDevice().mIP = ip;
		mHmData.getCurrDevice().mPort = port;
		mHmData.getCurrDevice().mSN = sn;
		mHmData.getCurrDevice().mUser = user;
		mHmData.getCurrDevice().mPwd = pwd;
		
		mThreadMgr.thread_login();
	}
	
	/**
	 * The node id travels through mNodeId, but the policy is passed straight to thread_loginEx as
	 * an argument and is not stored in HMData.
	 */
	public void hm_loginEx(int nodeId, int policy)
	{
		mHmData.mNodeId = nodeId;

		mThreadMgr.thread_loginEx(policy);
	}
	
	public void hm_logout()
	{
		mThreadMgr.thread_logout();
	}
	
	/**
	 * Synchronous; asks the native layer about the session held in the current device's mUserID.
	 */
	public int hm_getConnectMode()
	{
		return jni_getConnectMode();
	}
	
	public int jni_getConnectMode()
	{
		return mJni.getConnectMode(mHmData.getCurrDevice().mUserID);
	}
	
	/**
	 * Always returns 0, since jni_getConnectPolicy returns that constant without calling the
	 * native layer.
	 */
	public int hm_getConnectPolicy()
	{
		return jni_getConnectPolicy();
	}
	
	/**
	 * Registered against the current mUserID, so it takes effect for the session that is logged in
	 * when this is called.
	 */
	public int hm_setNetworkCallback(HMCallback.NetworkCallback networkCB)
	{		
		return jni_setNetworkCallback(networkCB);
	}
	
	/**
	 * Passed to the native layer without any user id.
	 */
	public void hm_setOSDCallback(HMCallback.OSDCallback osdCB)
	{
		jni_setOSDCallback(osdCB);
	}
	
	public void hm_getDeviceInfo()
	{
		mThreadMgr.thread_getDeviceInfo();	
	}

	public void hm_getChannelCapacity()
	{
		mThreadMgr.thread_getChannelCapacity();
	}
	
	/**
	 * Stores both the request and the result object; jni_startVideo hands both to the native layer
	 * and keeps the returned stream handle in mVideoID.
	 */
	public void hm_startVideo(HMDefines.OpenVideoParam OVParam, HMDefines.OpenVideoRes OVRes)
	{
		mHmData.getCurrDevice().mVideoParam = OVParam;
		mHmData.getCurrDevice().mVideoRes = OVRes;
		
		mThreadMgr.thread_startVideo();
	}
	
	
	/**
	 * Synchronous; jni_setRenderCallback returns 0 whatever the native call does.
	 */
	public int hm_setRenderCallback(HMCallback.RenderCallback RenderCB)
	{				
		return jni_setRenderCallback(RenderCB);
	}
	
	public void hm_stopVideo()
	{
		mThreadMgr.thread_stopVideo();
	}
	
	
	/**
	 * Replaces the stored video parameters; jni_switchHDSD passes the old mVideoID with them and
	 * overwrites mVideoID with the handle it gets back.
	 */
	public void hm_switchHDSD(HMDefines.OpenVideoParam OVParam, HMDefines.OpenVideoRes OVRes)
	{
		mHmData.getCurrDevice().mVideoParam = OVParam;
		mHmData.getCurrDevice().mVideoRes = OVRes;
		
		mThreadMgr.thread_switchHDSD();
	}

	/**
	 * jni_startAudio keeps the returned handle in mAudioID, which jni_stopAudio later reads.
	 */
	public void hm_startAudio(HMDefines.OpenAudioParam oa, HMDefines.OpenAudioRes oaRes)
	{
		mHmData.getCurrDevice().mAudioParam = oa;
		mHmData.getCurrDevice().mAudioRes = oaRes;
		
		mThreadMgr.thread_startAudio();
	}
	
	
	public void hm_stopAudio()
	{
		mThreadMgr.thread_stopAudio();
	}
	
	
	/**
	 * jni_startTalk keeps the returned handle in mTalkID, which jni_stopTalk later reads.
	 */
	public void hm_startTalk(HMDefines.OpenTalkParam ot)
	{
		mHmData.getCurrDevice().mTalkParam = ot;
		mThreadMgr.thread_startTalk();
	}
	
	
	public void hm_stopTalk()
	{
		mThreadMgr.thread_stopTalk();
	}
	
	/**
	 * Synchronous and not queued; the native command uses the current mUserID, and its return code
	 * is discarded here.
	 */
	public void hm_ptzControl(int channel, int ptzcmd, int speed)
	{
		jni_ptzControl(channel, ptzcmd, speed);
	}
	
	/**
	 * The callback is stored on the current device; jni_startAlarm registers it and keeps the
	 * returned handle in mAlarmID.
	 */
	public void hm_startAlarm(HMCallback.AlarmCallback alarmCB)
	{
		mHmData.getCurrDevice().mAlarmCB = alarmCB;
		mThreadMgr.thread_startAlarm();
	}
	
	public void hm_stopAlarm()
	{
		mThreadMgr.thread_stopAlarm();
	}
	
	/**
	 * Arming and disarming write the same mAlarmArea and mAlarmExpand fields, so the latest call's
	 * values are the ones read.
	 */
	public void hm_arming(int alarmarea, String alarmexpand)
	{
		mHmData.getCurrDevice().mAlarmArea = alarmarea;
		mHmData.getCurrDevice().mAlarmExpand = alarmexpand;
		
		mThreadMgr.thread_arming();
	}
	
	public void hm_disarming(int alarmarea, String alarmexpand)
	{
		mHmData.getCurrDevice().mAlarmArea = alarmarea;
		mHmData.getCurrDevice().mAlarmExpand = alarmexpand;
		
		mThreadMgr.thread_disarming();
	}
	
	public void hm_getAlarmState()
	{
		mThreadMgr.thread_getAlarmState();
	}

	/**
	 * jni_startLocalRecord reads this path and stores the returned handle in mVideoRecordId, which
	 * the record time and stop calls use.
	 */
	public void hm_startLocalRecord(String path)
	{
		mHmData.getCurrDevice().mVideoRecordPath = path;
		mThreadMgr.thread_startLocalRecord();
	}
	
	/**
	 * Synchronous; reads the time of the recording identified by mVideoRecordId.
	 */
	public int hm_getLocalRecordTime()
	{
		return jni_getLocalRecordTime();		
	}
	
	public void hm_stopLocalRecord()
	{
		mThreadMgr.thread_stopLocalRecord();
	}

	
	/**
	 * Stores the path on the current device; jni_localCapture itself takes only mUserID and
	 * returns the captured bytes.
	 */
	public void hm_capture(String path)
	{
		mHmData.getCurrDevice().mCapturePath = path;
		
		mThreadMgr.thread_capture();
	}
	
	/**
	 * jni_startLocalPlayback stores the returned handle in mLocalPlaybackID, and the pause,
	 * resume, rate and position calls below all act on that handle.
	 */
	public void hm_startLocalPlayback(String path, HMDefines.LocalPlaybackRes localPlaybackRes)
	{
		mHmData.getCurrDevice().mLocalPlaybackFilePath= path;
		mHmData.getCurrDevice().mLocalPlaybackRes = localPlaybackRes;
		
		mThreadMgr.thread_startLocalPlayback();
	}

	
	public void hm_stopLocalPlayback()
	{
		mThreadMgr.thread_stopLocalPlayback();
	}
	
	
	public void hm_pauseLocalPlayback()
	{
		mThreadMgr.thread_pauseLocalPlayback();
	}
	
	
	public void hm_resumeLocalPlayback()
	{
		mThreadMgr.thread_resumeLocalPlayback();
	}
	
	/**
	 * Synchronous, like the rate setter and the position getter and setter below, all reading
	 * mLocalPlaybackID.
	 */
	public double hm_getLocalPlaybackRate()
	{				
		return jni_getLocalPlaybackRate();
	}
	
	public void hm_setLocalPlaybackRate(int rate)
	{
		jni_setLocalPlaybackRate(rate);
	}
	
	public double hm_getLocalPlaybackpostion()
	{		
			return jni_getLocalPlaybackpostion();
	}
	
	
	public void hm_setLocalPlaybackpostion(int postion)
	{
		jni_setLocalPlaybackpostion(postion);
	}

	/**
	 * Opens a remote file search. hm_findRemoteNextFile is then called once per file and each
	 * result overwrites mFileInfo, and hm_CloseFindRemoteFile ends the search held in
	 * mFindRemoteFileId.
	 */
	public void hm_OpenFindRemoteFile(HMDefines.RemoteFindFileParam param)
	{
		mHmData.getCurrDevice().mRemoteFindFileParam = param;
		
		mThreadMgr.thread_OpenFindRemoteFile();
	}
	
	
	public void hm_findRemoteNextFile()
	{
		mThreadMgr.thread_findRemoteNextFile();
	}
	
	public void hm_CloseFindRemoteFile()
	{
		mThreadMgr.thread_CloseFindRemoteFile();
	}

	/**
	 * jni_startRemotePlayback keeps the returned handle in mRemotePlaybackID, which the stop,
	 * pause, resume and step calls use.
	 */
	public void hm_startRemotePlayback(HMDefines.RemotePlaybackParm param, HMDefines.RemotePlaybackRes RemotePRes)
	{
		mHmData.getCurrDevice().mRemotePlaybackParm = param;
		mHmData.getCurrDevice().mRemotePlaybackRes = RemotePRes;
		
		mThreadMgr.thread_startRemotePlayback();
	}
	
	public void hm_stopRemotePlayback()
	{
		mThreadMgr.thread_stopRemotePlayback();
	}
	
	public void hm_pauseRemotePlayback()
	{
		mThreadMgr.thread_pauseRemotePlayback();
	}
	
	public void hm_resumeRemotePlayback()
	{
		mThreadMgr.thread_resumeRemotePlayback();
	}
	
	public void hm_stepRemotePlayback()
	{	
		mThreadMgr.thread_stepRemotePlayback();
	}
	
	/**
	 * Calls the native wrapper directly without passing any playback handle.
	 */
	public long hm_getRemoteCurrentTime()
	{
		return mJni.getRemoteCurrentTime();
	}

	/**
	 * Stores the search parameters and the callback; jni_openLanSearch turns them into
	 * mLanSearchId, jni_runLanSearch uses that id, and jni_closeLanSearch resets it to 0.
	 */
	public void hm_openLanSearch(HMDefines.LanSearchParam lanSearchParam, HMCallback.LanSearchCallback lanSearchCB)
	{
		mHmData.mLanSearchParam = lanSearchParam;
		mHmData.mLanSearchCB = lanSearchCB;
		
		mThreadMgr.thread_openLanSearch();
	}
	
	public void hm_closeLanSearch()
	{
		mThreadMgr.thread_closeLanSearch();
	}
	
	public void hm_getWifiConfig()
	{
		mThreadMgr.thread_getWifiConfig();
	}
	
	/**
	 * Writes the same mwifiConfig field that jni_getWifiConfig fills, so the value last written,
	 * by either call, is what jni_setWifiConfig sends.
	 */
	public void hm_setWifiConfig(HMDefines.WifiConfig wifiConfig)
	{
		mHmData.mwifiConfig = wifiConfig;
		mThreadMgr.thread_setWifiConfig();
	}
	
	/**
	 * The push methods are synchronous and pass their arguments straight through without touching
	 * HMData.
	 */
	public int hm_startPush(String serverAddr, short port, String jsonToken)
	{
		return jni_startPush(serverAddr, port, jsonToken);
	}
	
	public int hm_stopPush(int pushId)
	{
		return jni_stopPush(pushId);
	}
	
	public int hm_setPushDataCallback(int pushId, HMCallback.PushCallback dataCB)
	{
		return jni_setPushDataCallback(pushId, dataCB);
	}
	
	/**
	 * Only the version is supplied; jni_getAPKUpgradeInfo takes the web service address and port
	 * from HMData.
	 */
	public void hm_getAPKUpgradeInfo(String version)
	{
		mHmData.mAPKVersion = version;
		mThreadMgr.thread_getAPKUpgradeInfo();
	}
	
	public void hm_getAlarmhistoryUnreadCount()
	{
		mThreadMgr.thread_getAlarmhistoryUnreadCount();
	}
	
	/**
	 * Synchronous, as are the count and item getters below; all three are keyed by the current
	 * mServerID.
	 */
	public int hm_getAlarmHistoryList(String startTime,  String endTime,int startIndex)
	{	
		return mJni.getAlarmHistoryList(mHmData.mServerID, startTime, endTime, startIndex);
	}
	
	public int hm_getAlarmHistoryCount()
	{
		return mJni.getAlarmHistoryCount(mHmData.mServerID);
	}
	
	public HMDefines.AlarmHistoryInfo hm_getAlarmHistoryAt(int index)
	{
		return mJni.getAlarmHistoryAt(mHmData.mServerID, index);
	}
	
	/**
	 * The four GL methods call the native wrapper directly on the caller's thread, exactly as the
	 * jni_gL methods at the end do.
	 */
	public void hm_gLInit()
	{
		mJni.gLInit();
	}
	
	public void hm_gLUninit()
	{
		mJni.gLUninit();
	}
	
	public void hm_gLResize(int w, int h)
	{
		mJni.gLResize(w, h);
	}
	
	public void hm_gLRender()
	{
		mJni.gLRender();
	}
	
	public void hm_synTime()
	{
		mThreadMgr.thread_synTime();
	}
	
	//---------end---------
	
	//JNI
	//---------begin---------
	
	public int jni_init()
	{
		return mJni.init();
	}
	
	public int jni_uninit()
	{
		return mJni.uninit();
	}
	
	
	/**
	 * Returns null on success and the native error text on failure. The returned id is stored
	 * first, so after a failure mServerID stays -1 until the next connect or disconnect.
	 */
	public String jni_connectServer()
	{
		StringBuilder errorinfo = new StringBuilder();
		
		mHmData.mServerID = mJni.connectServer(mHmData.mLoginServerInfo, errorinfo);
		if (mHmData.mServerID == -1) 
		{
			return errorinfo.toString();
		}

		return null;
	}
	
	/**
	 * mServerID is set to 0 whatever the native call returns, and that return code is passed back.
	 */
	public int jni_disconnectServer()
	{
		int ret = mJni.disconnectServer(mHmData.mServerID);
		mHmData.mServerID = 0;
		
		return ret;
	}
		
	public int jni_getLastSDKError()
	{
		return mJni.getLastSDKError();
	}
	
	public int jni_getDeviceList()
	{
		return mJni.getDeviceList(mHmData.mServerID);
	}
	
	/**
	 * Stores the result in mUserInfo and maps a null result to -1.
	 */
	public int jni_getUserInfo()
	{
		mHmData.mUserInfo = mJni.getUserInfo(mHmData.mServerID);

		return mHmData.mUserInfo != null ? 0 : -1;
	}
	
	public int jni_getLeftTime()
	{
		return mJni.getLeftTime(mHmData.mServerID);
	}
	
	public int jni_getTransferInfo()
	{
		return mJni.getTransferInfo(mHmData.mServerID);
	}
	
	public int jni_getNodeType(int nodeid)
	{
		return mJni.getNodeType(nodeid);
	} 
	
	public String jni_getNodeUrl(int nodeid)
	{
		return mJni.getNodeUrl(nodeid);		
	} 
	
	public String jni_getNodeName(int nodeid)
	{
		return mJni.getNodeName(nodeid);		
	} 
	
	public boolean jni_isOnline(int nodeid)
	{
		return mJni.isOnline(nodeid);		
	}
	
	
	public HMDefines.ChannelInfo jni_getChannelInfo(int nodeid)
	{
		return mJni.getChannelInfo(nodeid);
	}
	
	/**
	 * Stores the tree handle in mTreeID, which the sort, filter, root, lookup, device count and
	 * release calls all read.
	 */
	public int	jni_getTree()
	{
		mHmData.mTreeID = mJni.getTree(mHmData.mServerID);
		if(-1 == mHmData.mTreeID)
			return -1;
		else
			return 0;
	}

	/**
	 * These two stop methods only queue work on the thread manager, like the hm_* methods above.
	 */
	public void hm_stopServerInteractive()
	{
		mThreadMgr.thread_stopServerInteractive();
	}
	
	public void hm_stopDeviceInteractive()
	{
		mThreadMgr.thread_stopDeviceInteractive();
	}
	
	public int	jni_sortTree()
	{
		return mJni.sortTree(mHmData.mTreeID);
	}
	
	/**
	 * Filters the tree in mTreeID by the keywords that hm_filterTree stored.
	 */
	public int jni_filterTree()
	{
		return mJni.filterTree(mHmData.mTreeID, 0, mHmData.mKeywords);
	}
	
	public int jni_getRoot()
	{
		mHmData.mTreeRootID = mJni.getRoot(mHmData.mTreeID);
		return mHmData.mTreeRootID;
	}
	
	public int jni_getDeviceId(int nodeid)
		{
			return mJni.getDeviceId(nodeid);
		}
	
	public String jni_getDeviceSn(int nodeid)
	{
		return mJni.getDeviceSn(nodeid);
	}
	
	
	/**
	 * Searches only within the tree held in mTreeID, so it depends on an earlier jni_getTree.
	 */
	public int jni_findDeviceBySn(String devicesn)
	{
		return mJni.findDeviceBySn(mHmData.mTreeID, devicesn);
	}
	
	public int jni_getChildrenCount(int nodeid)
	{
		return mJni.getChildrenCount(nodeid);
	}
	
	
	public int jni_getOnlineCount(int nodeid, HMDefines.NodeCount nc)
	{
		return mJni.getOnlineCount(nodeid, nc);
	}
	
	
	public int jni_getChildAt(int nodeid, int index)
	{
		return mJni.getChildAt(nodeid, index);
	}
	
	
	public int jni_getParentId(int nodeid)
	{
		return mJni.getParentId(nodeid);
	}
	
	/**
	 * On success the new device id is kept in mDeviceId for later unbind and rename calls.
	 */
	public int jni_bindDevice()
	{
		mHmData.mDeviceId = mJni.bindDevice(mHmData.mServerID, mHmData.mNewSN, mHmData.mNewPwd);
		if(-1 == mHmData.mDeviceId)
			return -1;
		else
			return 0;
	}
	
	/**
	 * Returns the web service result unchanged, without the -1/0 mapping used by jni_bindDevice.
	 */
	public int jni_bindDevice2()
	{	
		return WebServiceConnect.bindDevice(mHmData.mNewSN, mHmData.mNewPwd, mHmData.mNewDeviceName);
	}
	
	public int jni_unbindDevice()
	{
		return mJni.unbindDevice(mHmData.mServerID, mHmData.mDeviceId);
	}
	
	
	public int jni_modifyDeviceName()
	{
		return mJni.modifyDeviceName(mHmData.mServerID, mHmData.mDeviceId, mHmData.mNewDeviceName);
	}
	
	public int jni_getAllDeviceCount()
	{
		return mJni.getAllDeviceCount(mHmData.mTreeID);
	}
	
	
	public int jni_getAllDeviceAt(int index)
	{
		return mJni.getAllDeviceAt(mHmData.mTreeID, index);
	}
	
	public int jni_getDevicePower()
	{
		return mJni.getDevicePower(mHmData.mNodeId);
	}
	
	/**
	 * mTreeID is reset to 0 after the native release, and the native return code is passed back.
	 */
	public int jni_releaseTree()
	{
		int ret = mJni.releaseTree(mHmData.mTreeID);
		mHmData.mTreeID = 0;
		
		return ret;
	}
	
	/**
	 * The token comes from the PushSetting singleton, not from HMData; the server id is read once
	 * into a local variable before the call.
	 */
	public int jni_saveToken()
	{
		int serverID = mHmData.mServerID;
		HMDefines.DeviceToken token = PushSetting.getPushSetting().getToken();
		
		return mJni.saveToken(serverID, token);
	}
	
	public int jni_setDevicePrivacy()
	{
		return mJni.setDevicePrivacy(mHmData.mPrivacyUserId, mHmData.mPrivacy);
	}
	
	public int jni_setServerPrivacy()
	{
		return mJni.setServerPrivacy(mHmData.mServerID, mHmData.mServerPrivacySN, mHmData.mServerPrivacy);
	}
	
	public int jni_getServerPrivacy()
	{
		return mJni.getServerPrivacy(mHmData.mNodeId);
	}
	
	/**
	 * Always returns 0; the caller reads the answer from mIsUserExist.
	 */
	public int jni_isUserExist()
	{
		mHmData.mIsUserExist = mJni.isUserExist(mHmData.mLoginServerInfo.ip, mHmData.mLoginServerInfo.port, mHmData.mNewServerUser);

		return 0;
	}
	
	public int jni_registerByMobile()
	{
		return mJni.registerByMobile(mHmData.mLoginServerInfo.ip, mHmData.mLoginServerInfo.port, mHmData.mNewServerUser, mHmData.mNewServerPwd, mHmData.mNewMobile, mHmData.mNewCaptcha);
	}
	
	public int jni_registerByEmail()
	{
		return mJni.registerByEmail(mHmData.mLoginServerInfo.ip, mHmData.mLoginServerInfo.port, mHmData.mNewServerUser, mHmData.mNewServerPwd, mHmData.mNewEmail);
	}
	
	public int jni_requestCaptcha()
	{
		return mJni.requestCaptcha(mHmData.mLoginServerInfo.ip, mHmData.mLoginServerInfo.port, mHmData.mNewServerUser, mHmData.mNewMobile);
	}
	
	public int jni_resetPasswordByEmail()
	{
		return mJni.resetPasswordByEmail(mHmData.mLoginServerInfo.ip, mHmData.mLoginServerInfo.port, mHmData.mNewServerUser, mHmData.mNewEmail);
	}
	
	public int jni_resetPasswordByMobile()
	{		
		return mJni.resetPasswordByMobile(mHmData.mLoginServerInfo.ip, mHmData.mLoginServerInfo.port, mHmData.mNewServerUser, mHmData.mNewServerPwd, mHmData.mNewMobile, mHmData.mNewCaptcha);
	}
	
	//Device
	//---------begin---------
	
	public int jni_login()
	{
		mHmData.getCurrDevice().mUserID = mJni.login(mHmData.getCurrDevice().mIP, mHmData.getCurrDevice().mPort,mHmData.getCurrDevice().mSN,mHmData.getCurrDevice().mUser, mHmData.getCurrDevice().mPwd);
		if (-1 == mHmData.getCurrDevice().mUserID) 
		{
			return -1;
		} 
		else 
		{
			return 0;
		}
	}
	
	/**
	 * The null check runs after mUserID has already been assigned, so it decides only the return
	 * value.
	 */
	public int jni_loginEx(int policy)
	{
		mHmData.getCurrDevice().mUserID = mJni.loginEx(mHmData.mNodeId, policy);
		
		if(null == mHmData.getCurrDevice() || -1 == mHmData.getCurrDevice().mUserID)
			return -1;
		else
			return 0;
	}
	
	
	/**
	 * mUserID is set to 0 after the native logout, and the native return code is passed back.
	 */
	public int jni_logout()
	{
		int ret = mJni.logout(mHmData.getCurrDevice().mUserID);
		mHmData.getCurrDevice().mUserID = 0;
		
		return ret;
	}
	
	/**
	 * Sends the phone's clock as whole seconds; for example 5,999 ms becomes 5 after integer
	 * division and the int cast.
	 */
	public int jni_synTime()
	{
		return mJni.syncTime(mHmData.getCurrDevice().mUserID, (int)(System.currentTimeMillis()/1000));
	}
	
	/**
	 * A count of -1 is reported as -1, and any other count, including 0, as success; the count
	 * itself stays in mAlarmUnreadCount.
	 */
	public int jni_getAlarmhistoryUnreadCount()
	{
		mHmData.mAlarmUnreadCount = mJni.getAlarmHistoryUnreadCount(mHmData.mServerID);
		return  (-1 != mHmData.mAlarmUnreadCount) ? 0 : -1;
	}
	
	public int jni_getConnectPolicy()
	{
		return 0;
	}
	
	public int jni_setNetworkCallback(HMCallback.NetworkCallback networkCB)
	{
		return mJni.setNetworkCallback(mHmData.getCurrDevice().mUserID, networkCB);
	}
	
	public void jni_setOSDCallback(HMCallback.OSDCallback osdCB)
	{
		mJni.setOSDCallback(osdCB);
	}
	
	/**
	 * The device information is stored on the current device, and a null result means failure.
	 */
	public int jni_getDeviceInfo()
	{
		mHmData.getCurrDevice().mDeviceInfo = mJni.getDeviceInfo(mHmData.getCurrDevice().mUserID);

		return mHmData.getCurrDevice().mDeviceInfo != null ? 0 : -1;
	}
	
	public int jni_getChannelCapacity()
	{
		mHmData.getCurrDevice().mChannelCapacity = mJni.getChannelCapacity(mHmData.getCurrDevice().mUserID);
		return mHmData.getCurrDevice().mChannelCapacity != null ? 0 : -1;
	}
	
	/**
	 * Always returns 0, because the native call's outcome is not checked.
	 */
	public int jni_setRenderCallback(HMCallback.RenderCallback RenderCB)
	{		
		mJni.setRenderCallback(RenderCB);
		return 0;
	}
	
	public int jni_startVideo()
	{
		mHmData.getCurrDevice().mVideoID = mJni.startVideo(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mVideoParam, mHmData.getCurrDevice().mVideoRes);
		return  (-1 != mHmData.getCurrDevice().mVideoID) ? 0 : -1;
	}
	
	
	/**
	 * The stop methods pass their stored handle on and leave the handle field as it is, unlike
	 * logout, tree release and LAN search close, which reset theirs to 0.
	 */
	public int jni_stopVideo()
	{
		return mJni.stopVideo(mHmData.getCurrDevice().mVideoID);
	}
	
	public int jni_switchHDSD()
	{
		mHmData.getCurrDevice().mVideoID = mJni.switchHDSD(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mVideoID, mHmData.getCurrDevice().mVideoParam, mHmData.getCurrDevice().mVideoRes);
		return  mHmData.getCurrDevice().mVideoID != -1 ? 0 : -1;
	}
	
	public int jni_startAudio()
	{
		mHmData.getCurrDevice().mAudioID = mJni.startAudio(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mAudioParam, mHmData.getCurrDevice().mAudioRes);

		return  (-1 != mHmData.getCurrDevice().mAudioID) ? 0 : -1;
	}

	
	public int jni_stopAudio()
	{
		return mJni.stopAudio(mHmData.getCurrDevice().mAudioID);
	}

	public int jni_startTalk()
	{
		mHmData.getCurrDevice().mTalkID = mJni.startTalk(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mTalkParam);
		return (-1 != mHmData.getCurrDevice().mTalkID) ? 0 : -1;
	}
	
	
	public int jni_stopTalk()
	{
		return mJni.stopTalk(mHmData.getCurrDevice().mTalkID);
	}
	
	
	public int jni_ptzControl(int channel, int ptzcmd, int speed)
	{
		return mJni.ptzControl(mHmData.getCurrDevice().mUserID, channel, ptzcmd, speed);
	}
	
	public int jni_startAlarm()
	{
		mHmData.getCurrDevice().mAlarmID = mJni.startAlarm(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mAlarmCB);
		return (-1 != mHmData.getCurrDevice().mAlarmID) ? 0 : -1;
	}
	
	public int jni_stopAlarm()
	{
		return mJni.stopAlarm(mHmData.getCurrDevice().mAlarmID);
	}
	
	public int jni_arming()
	{
		return mJni.arming(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mAlarmArea, mHmData.getCurrDevice().mAlarmExpand);
	}
	
	public int jni_disarming()
	{
		return mJni.disarming(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mAlarmArea, mHmData.getCurrDevice().mAlarmExpand);
	}
	
	/**
	 * Always returns 0; the arming state is read back from mAlarmState.
	 */
	public int jni_getAlarmState()
	{
		mHmData.getCurrDevice().mAlarmState = mJni.getArmingState(mHmData.getCurrDevice().mUserID);
		return 0;
	}
	
	public int jni_startLocalRecord()
	{
		String recordpath = mHmData.getCurrDevice().mVideoRecordPath;
		mHmData.getCurrDevice().mVideoRecordId = mJni.startLocalRecord(mHmData.getCurrDevice().mUserID, recordpath);
		return (-1 != mHmData.getCurrDevice().mVideoRecordId) ? 0 : -1;
	}
	
	public int jni_getLocalRecordTime()
	{
		return mJni.getLocalRecordTime(mHmData.getCurrDevice().mVideoRecordId); 
	}
	
	
	public int jni_stopLocalRecord()
	{
		return mJni.stopLocalRecord(mHmData.getCurrDevice().mVideoRecordId);
	}
	
	
	/**
	 * Synchronous and not stored in HMData; the caller receives the captured bytes directly.
	 */
	public byte[] jni_localCapture()
	{
		return mJni.localCapture(mHmData.getCurrDevice().mUserID);
	}
	
	public int jni_startLocalPlayback()
	{
		mHmData.getCurrDevice().mLocalPlaybackID = mJni.startLocalPlayback(mHmData.getCurrDevice().mLocalPlaybackFilePath, mHmData.getCurrDevice().mLocalPlaybackRes);
		return mHmData.getCurrDevice().mLocalPlaybackID != -1 ? 0 : -1;
	}
	
	public int jni_stopLocalPlayback()
	{
		return mJni.stopLocalPlayback(mHmData.getCurrDevice().mLocalPlaybackID);
	}
	
	public int jni_pauseLocalPlayback()
	{
		return mJni.pauseLocalPlayback(mHmData.getCurrDevice().mLocalPlaybackID);
	}
	
	public int jni_resumeLocalPlayback()
	{
		return mJni.resumeLocalPlayback(mHmData.getCurrDevice().mLocalPlaybackID);
	}
	
	public double jni_getLocalPlaybackRate()
	{				
			return mJni.getLocalPlaybackRate(mHmData.getCurrDevice().mLocalPlaybackID);
	}
	
	public int jni_setLocalPlaybackRate(int rate)
	{
		return mJni.setLocalPlaybackRate(mHmData.getCurrDevice().mLocalPlaybackID,rate);
	}
	
	public double jni_getLocalPlaybackpostion()
	{		
			return mJni.getLocalPlaybackpostion(mHmData.getCurrDevice().mLocalPlaybackID);
	}
	
	public int jni_setLocalPlaybackpostion(int postion)
	{
			return mJni.setLocalPlaybackpostion(mHmData.getCurrDevice().mLocalPlaybackID,postion);
	}

	/**
	 * Opens the remote file search; the handle kept in mFindRemoteFileId is read by the next-file
	 * and close calls.
	 */
	public int jni_remoteFindFileParam()
	{
		mHmData.getCurrDevice().mFindRemoteFileId = mJni.OpenFindRemoteFile(mHmData.getCurrDevice().mUserID,mHmData.getCurrDevice().mRemoteFindFileParam);
		return -1 != mHmData.getCurrDevice().mFindRemoteFileId ? 0 : -1;
	}
	
	
	/**
	 * Each call replaces mFileInfo; a null result, reported as -1, means that no file info was
	 * returned.
	 */
	public int jni_findRemoteNextFile()
	{
		mHmData.getCurrDevice().mFileInfo = mJni.findRemoteNextFile(mHmData.getCurrDevice().mFindRemoteFileId);
		
		return mHmData.getCurrDevice().mFileInfo != null ? 0 : -1;
	}
	
	public int jni_CloseFindRemoteFile()
	{
		return mJni.CloseFindRemoteFile(mHmData.getCurrDevice().mFindRemoteFileId);
	}
	
	public int jni_startRemotePlayback()
	{
		mHmData.getCurrDevice().mRemotePlaybackID = mJni.startRemotePlayback(mHmData.getCurrDevice().mUserID, mHmData.getCurrDevice().mRemotePlaybackParm, mHmData.getCurrDevice().mRemotePlaybackRes);
		return mHmData.getCurrDevice().mRemotePlaybackID != -1 ? 0 : -1;
	}
	
	public int jni_stopRemotePlayback()
	{
		return mJni.stopRemotePlayback(mHmData.getCurrDevice().mRemotePlaybackID);
	}
	
	
	public int jni_pauseRemotePlayback()
	{
		return mJni.pauseRemotePlayback(mHmData.getCurrDevice().mRemotePlaybackID);
	}
	
	
	public int jni_resumeRemotePlayback()
	{
		return mJni.resumeRemotePlayback(mHmData.getCurrDevice().mRemotePlaybackID);
	}

	
	public int jni_stepRemotePlayback()
	{		
		return mJni.stepRemotePlayback(mHmData.getCurrDevice().mRemotePlaybackID);
	}
	
	/**
	 * The returned search handle is kept in mLanSearchId for the run and close calls.
	 */
	public int jni_openLanSearch()
	{
		mHmData.mLanSearchId = mJni.openLanSearch(mHmData.mLanSearchParam, mHmData.mLanSearchCB);
		
		return (-1 != mHmData.mLanSearchId) ? 0 : -1;
	}
	
	public int jni_runLanSearch()
	{
		return mJni.runLanSearch(mHmData.mLanSearchId);
	}
	
	public int jni_closeLanSearch()
	{
		int ret = mJni.closeLanSearch(mHmData.mLanSearchId);
		mHmData.mLanSearchId = 0;
		return ret;
	}
	
	/**
	 * A null configuration means failure and also clears any value that hm_setWifiConfig stored
	 * earlier.
	 */
	public int jni_getWifiConfig()
	{
		mHmData.mwifiConfig = mJni.getWifiConfig(mHmData.getCurrDevice().mUserID);
		return mHmData.mwifiConfig != null ? 0 : -1;
	}
	
	public int jni_setWifiConfig()
	{
		return mJni.setWifiConfig(mHmData.getCurrDevice().mUserID, mHmData.mwifiConfig);
	}
	
	public int jni_startPush(String serverAddr, short port, String jsonToken)
	{
		return mJni.startPush(serverAddr, port, jsonToken);
	}
	
	public int jni_stopPush(int pushId)
	{
		return mJni.stopPush(pushId);
	}
	
	public int jni_setPushDataCallback(int pushId, HMCallback.PushCallback dataCB)
	{
		return mJni.setPushDataCallback(pushId, dataCB);
	}
	
	/**
	 * The port is cast to short, which keeps only its low 16 bits: 8080 stays 8080, while 40000
	 * becomes -25536.
	 */
	public int jni_getAPKUpgradeInfo()
	{
		mHmData.mApkUpgradeInfo = mJni.getAPKUpgradeInfo(mHmData.mUpgradeWebServiceAddr, (short)mHmData.mUpgradeWebServicePort, mHmData.mAPKVersion);
		return mHmData.mApkUpgradeInfo != null ? 0 : -1;
	}

	//---------end---------
	
	public void jni_gLInit()
	{
		mJni.gLInit();
	}
	
	
	public void jni_gLUninit()
	{
		mJni.gLUninit();
	}
	
	
	public void jni_gLResize(int w, int h)
	{
		mJni.gLResize(w, h);
	}
		
	public void jni_gLRender()
	{
		mJni.gLRender();
	}
	//---------end---------
}
