/*
 * Declares the Java side of the native SDK in libhmsdk.so, loaded when the class is initialized.
 * Every method is native, and its body lives in that library. The methods cover SDK setup and
 * error queries, login and account requests, device management, the device tree and alarm history,
 * remote and local playback, live video, audio and talk, OpenGL drawing, and commands to devices
 * or servers. Many calls return an int, and the id parameters such as serverId, nodeId, treeId and
 * playerId are ints passed into later calls. Richer results come back through StringBuilder or
 * result-object parameters, returned objects, or registered HMCallback objects.
 */
package com.syrovan.api;

import android.util.Log;

/**
 * The methods are instance methods, so callers need an HMJniInterface object, and each JNI
 * function receives that object rather than the class. JNI binds native symbols by package, class
 * and method name. Renaming or moving any of them therefore breaks linking when that method is
 * called.
 */
public class HMJniInterface
{
    /**
     * Runs once, when the class is first initialized, for example on the first new
     * HMJniInterface().
     */
    static
    {
        try
        {
            System.loadLibrary("hmsdk");
        }
        catch (UnsatisfiedLinkError e)
        {
            // The error is only logged, so the class still loads. Any native method called
            // afterwards throws UnsatisfiedLinkError at the call.
            Log.e("HMJNI", "Couldn't load libhmsdk.so - " + e.getMessage());
        }
    }
    
    public native int    serverUseSSL(boolean isUse, boolean ignoreCheck);
    
    public native int    init();                                   ///< 初始化SDK
    public native int    uninit();                                 ///< 逆初始化SDK

    public native int    getLastSDKError();                        ///< 获取SDK调用错误码

    public native String getLastErrorDes(int type);
    
    public native String getSDKVersion();                          ///< 获取SDK版本号
    
    /**
     * Ports are Java short, a signed 16-bit type. Values up to 32767 pass as written, but a port
     * above that only fits as its cast value: (short) 50000 is -15536. The same holds for every
     * short port parameter below.
     */
    public native int    login(String ip, short port, String sn, String user, String password);
    
    public native int    loginEx(int nodeId, int policy);

    public native int    loginWithStat(int type, String key, String did);

    /**
     * alias and time are StringBuilder objects because a Java String cannot be changed in place.
     * This lets the native side return text through them.
     */
    public native int    queryLatestLogin(int flag, StringBuilder alias, StringBuilder time);

    public native int    unShareDevice(int type, String sn);

    public native int    getDeviceId(int nodeId);

    public native int    getOnlineCount(int nodeId, HMDefines.NodeCount count);

    public native int    getLeftTime(int serverId);

    public native int    logout(int userId);

    public native int    registerByMobile(String ip, short port, String userName, String pswd, String mobile, String captcha);    ///< 注册（手机号码注册）

    /**
     * Unlike registerByMobile, this variant takes no ip and port. Instead it takes a short
     * appBusiness code, plus a mail and an alias.
     */
    public native int    registerByMobileOnly(String userName, short appBusiness, String pswd, String captcha, String mail, String alias);
    
    public native int    registerByEmail(String ip, short port, String userName, String pswd, String mail);   ///< 注册（邮箱注册）
    
    /**
     * Both existence checks return a plain boolean, with no int result to inspect.
     */
    public native boolean isUserExist(String ip, short port, String userName);

    public native boolean isNickNameExist(String nickName, short appBusiness, String appName);

    public native int    requestCaptcha(String ip, short port, String userName, String mobile);    ///< 获取手机验证码
    
    public native int    requestAuthCaptcha(String userName, short appBusiness, String type, String mail);
    
    public native int    resetPasswordByMobile(String ip, short port, String userName, String pswd, String mobile, String captcha);
    
    public native int    resetPasswordByEmail(String ip, short port, String userName, String mail);  ///< 找回密码（邮箱找回）
    
    public native int    disconnectServer(int serverId);
    
    /**
     * The three connectServer variants share a LoginServerInfo argument and a StringBuilder status
     * parameter. The Unique form adds a node string.
     */
    public native int    connectServer(HMDefines.LoginServerInfo info, StringBuilder status);

    public native int    connectServerSSL(HMDefines.LoginServerInfo info, StringBuilder status);

    public native int    connectServerUnique(HMDefines.LoginServerInfo info, String node, StringBuilder status);
    
    public native int    modifyPassword(int type, String oldPswd, String newPswd);
    
    public native int    upgradeUserName(int type, String oldName, String newName);
    
    public native int    getTransferInfo(int serverId);
    
    public native int    getServerPrivacy(int nodeId);
    
    public native int    setServerPrivacy(int serverId, String sns, int privacy);

    /**
     * Returns a Java object built by native code. The HMDefines classes used this way are part of
     * the contract between Java and the library.
     */
    public native HMDefines.UpgradeSystemInfo getUpgradeSystemInfo(int type);
    
    /**
     * Hands a PushCallback object to native code together with the pushId it applies to.
     */
    public native int    setPushDataCallback(int pushId, HMCallback.PushCallback cb);
    
/////////////////////////////////////
/////////推流推流/////////
    public native int    startPush(String serverAddr, short port, String jsonToken);
    /**
     * stopPush takes an int pushId, the same type startPush returns.
     */
    public native int    stopPush(int pushId);

/////////设备管理/////////
    public native int    openLiveDeviceList(String lang, int lid, int sort, String key, boolean flag);
    /**
     * openLiveDeviceList returns an int, and the count, item and close calls below each take an
     * int playerId.
     */
    public native int    getLiveDeviceListCount(int playerId);
    public native HMDefines.LiveDeviceInfo  getLiveDeviceInfo(int playerId, int listIndex);
    public native int    closeLiveDeviceList(int playerId);
    
    public native int    updateDevice(int type, int channelId);

    public native int    modifyDeviceName(int serverId, int deviceId, String name);
    
    public native int    unbindDevice(int serverId, int deviceId);

    public native HMDefines.UpgradeProgress getUpgradeProgress(int type);
    
    public native HMDefines.DeviceInfo   getDeviceInfo(int userId);
    
    public native String getDeviceSn (int nodeId);
    
    public native int    getConnectMode(int userId);

    public native HMDefines.ChannelInfo getChannelInfo(int nodeId);
    
    public native HMDefines.UserInfo getUserInfo(int serverId);

    /**
     * Returns a Java array built by native code instead of a single object.
     */
    public native HMDefines.ChannelCapacity[] getChannelCapacity(int userId);
    
    public native HMDefines.DeviceSystemInfo getDeviceSystemInfo(int type);

    public native boolean getArmingState(int userId);

    public native int    saveToken(int serverId, HMDefines.DeviceToken token);

    public native int    feedBack(int nodeId, String content, String extra, String token);

    public native HMDefines.APKUpgradeInfo getAPKUpgradeInfo(String serverAddr, short port, String versionName);


/////////////////////////////////////
/////////通讯管理/////////
    public native int    getTree(int serverId);

    /**
     * getTree takes a serverId while releaseTree takes a treeId, so the two ids are distinct
     * parameters.
     */
    public native int    releaseTree(int treeId);

    public native int    getChildrenCount(int nodeId);

    public native int    getChildAt(int nodeId, int childIndex);

    public native int    getParentId(int nodeId);

    public native String getSnapshotUrl(int type);

    /**
     * Latitude and longitude come from two separate calls, each taking the same int argument.
     */
    public native double getDeviceLat(int type);

    public native double getDeviceLng(int type);

    public native HMDefines.AlarmHistoryInfo getAlarmHistoryAt (int serverId, int index);

    public native int    getAlarmHistoryCount (int serverId);

    public native boolean isOnline (int nodeId);

    public native int    deleteAlarmMessage (int type, String json);

    public native int    getAlarmHistoryUnreadCount (int serverId);

    public native int    getAlarmSoundEnable (int type);

    /**
     * The time bounds are passed as Strings, and startIndex is an int offset into the history.
     */
    public native int    getAlarmHistoryList(int serverId, String startTime, String endTime, int startIndex);

    public native boolean setAlarmSoundEnable (int type, boolean enable);

    public native int    markAlarmHistoryRead (int serverId, String alarmId);

    public native int    getDevicePower(int nodeId);

    public native String getNodeGUID(int type);

    public native String getNodeUrl (int nodeId);

    public native int    markAllAlarmHistoryRead (int serverId);
    
    public native int    setDevicePrivacy(int userId, int privacy);
    
    public native int    ptzControl(int userId, int channel, int ptzCmd, int speed);

    public native int    forceIFrame(int type);

    public native int    setNetworkCallback(int userId, HMCallback.NetworkCallback cb);
    
    public native int    getDeviceList(int serverId);
    
    public native String getNodeName(int nodeId);
    
    public native int    runLanSearch(int lanSearchId);
    
    public native int    closeLanSearch(int lanSearchId);
    
    /**
     * openLanSearch takes the search parameters and a callback and returns an int. runLanSearch
     * and closeLanSearch both take an int lanSearchId.
     */
    public native int    openLanSearch(HMDefines.LanSearchParam param, HMCallback.LanSearchCallback cb);

    public native HMDefines.WifiConfig getWifiConfig(int userId);

    public native int    setWifiConfig(int userId, HMDefines.WifiConfig wifi);
    
    public native int    bindDevice(int serverId, String sn, String password);

    public native String getCurrVersion(int type);

    public native int    getNodeType(int nodeId);

    public native int    syncTime(int userId, int time);

    public native String getCookie(int serverId);

    public native int    isUpgrade(int type);

    public native int    startUpgradeDevice(int type);

    public native int    stopUpgradeDevice(int type);
    
    public native int    updateShareDeviceInfo(int type, HMDefines.ShareDeviceInfo info, int index);

    public native int    getShareDeviceStatus(int type);

    public native String getShareDeviceDescription(int type);

/////////////////////////////////////
/////////录像回看/////////
    public native long   getRemoteStartPlayTime();
    public native long   getRemoteCurrentTime();

    public native HMDefines.RemoteFileInfo findRemoteNextFile (int remoteFindFileId);
    /**
     * Remote file search goes open, next, close: OpenFindRemoteFile returns an int, and
     * findRemoteNextFile and CloseFindRemoteFile take a remoteFindFileId. The capitalised names
     * are also the names JNI binds, so they must keep that spelling.
     */
    public native int    OpenFindRemoteFile(int userId,  HMDefines.RemoteFindFileParam param);
    public native int    CloseFindRemoteFile(int remoteFindFileId);
    /**
     * Takes both a parameter object and a result object. The result object lets native code report
     * more than the returned int.
     */
    public native int    startRemotePlayback(int userId, HMDefines.RemotePlaybackParm param, HMDefines.RemotePlaybackRes result);
    public native int    stopRemotePlayback(int playbackId);
    public native int    pauseRemotePlayback(int playbackId);
    public native int    resumeRemotePlayback(int playbackId);
    public native int    stepRemotePlayback(int playbackId);
    public native int    startBindByWifi(String sn);
    public native int    stopBindByWifi();
    public native int    startBindByAudio(String wifiInfo);
    public native int    stopBindByAudio();

/////////////////////////////////////
/////////音视频文件[本地回放]/////////
    
    public native byte[] localCapture(int userId);
    public native int    startLocalPlayback(String path, HMDefines.LocalPlaybackRes res);
    /**
     * Local playback position is a double for both get and set, while the rate is an int.
     */
    public native double getLocalPlaybackpostion(int playerId);
    public native int    startLocalRecord(int userId, String path);
    public native int    setLocalPlaybackpostion(int playerId, double off);
    public native int    pauseLocalPlayback(int playerId);
    public native int    getLocalPlaybackRate(int playerId);
    public native int    resumeLocalPlayback(int playerId);
    public native int    getLocalRecordTime(int recordId);
    public native int    setLocalPlaybackRate(int playerId, int rate);
    public native int    stopLocalRecord(int recordId);
    public native int    stopLocalPlayback(int playerId);
    
//////////////////////////////////////////////
/////////音视频播放[实时/回看/下载回看]/////////

    public native void setRenderCallback (HMCallback.RenderCallback cb);
    /**
     * Both callback setters return void, so their result reports no failure.
     */
    public native void setOSDCallback (HMCallback.OSDCallback cb);
    /**
     * One call takes the index, the parameters, a result object, a name and a progress callback.
     * stopDownloadHMVFile takes a single int.
     */
    public native int startDownloadHMVFile (int index, HMDefines.DownloadHmvParam param, HMDefines.DownloadHmvRes result, String name, HMCallback.HMVDownloadCallback cb);
    public native int stopDownloadHMVFile (int type);
    
    /**
     * switchHDSD reuses startVideo's OpenVideoParam and OpenVideoRes types, and takes both the
     * userId and the videoId.
     */
    public native int    startVideo (int userId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res);
    public native int    stopVideo (int videoId);
    public native int    switchHDSD (int userId, int videoId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res);
    public native int    startTalk(int userId, HMDefines.OpenTalkParam param);
    public native int    stopTalk(int talkId);
    public native int    startAudio(int userId, HMDefines.OpenAudioParam param, HMDefines.OpenAudioRes res);
    public native int    stopAudio(int audioId);
    public native int    startAlarm(int userId, HMCallback.AlarmCallback cb);
    public native int    stopAlarm(int alarmId);
    public native int    shareDevice(int type, HMDefines.ShareDeviceInfo info, int index);



    /**
     * The GL calls take no id and return nothing. gLResizeMaritx is the only method here that
     * takes a float array.
     */
    public native void   gLInit();
    public native void   gLResize(int width, int height);
    public native void   gLResizeMaritx(float[] in);
    public native void   gLClear();
    public native void   gLUninit();
    public native void   gLRender();

    
//////////子设备/////////

    public native int    sendCmd2PU(int type, int channelId, String cmd, StringBuilder outResult);
    
//////////APP行为采集/////////
    // 发送数据到服务器
    public native int    sendCmd2Server(int serverId, String method, String request, StringBuilder response);
    /**
     * getRoot, sortTree and filterTree all act on a treeId. filterTree takes the same lid and
     * keyword pair as openLiveDeviceList.
     */
    public native int    getRoot(int treeId);

    public native int    sortTree(int treeId);
    public native int    filterTree(int treeId, int lid, String keywords);

    public native int            getAllDeviceCount(int treeId);
    public native int            getAllDeviceAt(int treeId, int index);
    public native int            findDeviceBySn(int treeId, String sn);
    
    public native int            getSysNotifyCount(int type);
    public native int            getSysNotifyList(int type, String startTime, String endTime);
    public native HMDefines.SysNotificationInfo getSysNotifyAt(int key, int value);

    /**
     * Registers a Java callback with native code for crash reports. It returns void, like the
     * other callback setters.
     */
    public native void           setNativeCrashCallback(HMCallback.NativeCrashCallback cb);

    /**
     * arming and disarming take the same parameters, and the password is passed to native code as
     * a Java String.
     */
    public native int            arming (int userId, int areaId, String psw);
    public native int            disarming (int userId, int areaId, String psw);

}
