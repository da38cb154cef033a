/*
 * Holds application-wide mutable state as public fields that callers read and write directly, with
 * no accessors or locking. The state covers login and push server settings, OEM display strings,
 * user and device-tree identifiers, new-device and new-account form values, and privacy status.
 * Per-device session state lives in a nested HMDevice held in a one-slot array. getCurrDevice
 * creates that HMDevice on first use, and setCurDeviceIndex chooses which slot it reads.
 */
package com.syrovan.engine;

import android.content.Context;

import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;

public class HMData {

    public boolean hasVcaPower = false;
    //是否可以访问报警信息列表
    public boolean mCanAccessAlarmMsgList = true;
    //是否可以回放
    public boolean mPlayBack = true;
    /**
     * Permission defaults allow adding a device but not deleting one.
     */
    public boolean mDelDev = false;
    public boolean mAddDev = true;

    //登录的服务器信息
    public HMDefines.LoginServerInfo mLoginServerInfo = null;

    /**
     * The upgrade service address and port stay empty and 0 until assigned.
     */
    public String mUpgradeWebServiceAddr = "";
    public int mUpgradeWebServicePort = 0;

    //推送服务的地址、端口、apiKey
    public String mPushWebServiceAddr = "";
    public int mPushWebServicePort = 0;
    public String mPushApiKey = "";

    public String mAppEnglishName = "";
    public String mAppChineseName = "";
    public String mOemTel = "";
    public String mOemCopyRight = "";

    //OEM业务变量
    public int mAppBusiness = 1;

    //推送使用的Context
    public Context mPushContext = null;
    //推送未读取的消息数
    public int mPushNotRead = 0;
    //推送是否已经运行
    public boolean mIsPushRunning = false;
    //推送Userid、Channelid
    public String mBaiduUserId = "";
    public String mBaiduChannelId = "";

    //个推clienltId
    public String mGetuiClientId = "";

    //是否有推送消息需要处理，默认为没有
    public boolean mIsPushMsg = false;

    //应用程序是否在运行
    public boolean mIsAppRunning = false;

    //局域网搜索ID
    public int mLanSearchId = 0;
    /**
     * The LAN search id, parameters and callback are separate fields, and the two objects stay
     * null until a search is configured.
     */
    public HMDefines.LanSearchParam mLanSearchParam = null;
    public HMCallback.LanSearchCallback mLanSearchCB = null;
    //Wifi配置时使用的数据结构
    public HMDefines.WifiConfig mwifiConfig = null;
    //标记是否是需要重新加载监控设备(树结构)列表
    public boolean mIsReloadList = false;
    //未读报警消息数
    public int mAlarmUnreadCount = 0;
    //APK升级信息
    public HMDefines.APKUpgradeInfo mApkUpgradeInfo = null;
    //APK当前版本号
    public String mAPKVersion = "";
    //服务器ID、设备树ID
    public int mServerID = 0;
    public int mTreeID = 0;
    //设备树根节点ID
    public int mTreeRootID = 0;

    //用户信息
    public HMDefines.UserInfo mUserInfo = null;
    //服务器时间
    public long mServerTime = 0;
    //设备树管理类
    public HMNodeMgr mNodeMgr = new HMNodeMgr();
    public int mNodeId = 0;

    //查找的关键字
    public String mKeywords = "";

    //新添加的设备SN
    public String mNewSN = "";
    //新添加的设备密码
    public String mNewPwd = "";
    //新添加的设备名称
    public String mNewDeviceName = "";
    //新添加的设备序号
    public int mDeviceId = 0;
    /**
     * New-account registration inputs start as empty strings and hold whatever was last entered.
     */
    public String mNewServerUser = "";
    public String mNewServerPwd = "";
    public String mNewEmail = "";
    public String mNewMobile = "";
    public String mNewCaptcha = "";
    //服务器答复是否有该用户
    public boolean mIsUserExist = true;

    /**
     * The array has exactly one slot, so 0 is the only index that works. The slot starts null and
     * is filled by getCurrDevice.
     */
    private final HMData.HMDevice[] mDeviceList = new HMData.HMDevice[1];
    //当前设备序号
    private int mCurDeviceIndex = 0;

    //服务器网络状态
    public int mNetworkStatus = 0;
    //服务器隐私状态
    public int mServerPrivacy = -1;
    public int mPrivacyUserId = 0;
    //某个设备隐私状态，-1未初始化
    public int mPrivacy = -1;
    public String mServerPrivacySN = "";

    /**
     * Returns the same HMDevice instance on every call while the index is unchanged, creating it
     * on the first call. For example, with the index at 0, two calls return one shared object. An
     * index other than 0 throws ArrayIndexOutOfBoundsException.
     */
    public HMData.HMDevice getCurrDevice() {
        if (mDeviceList[mCurDeviceIndex] == null) {
            mDeviceList[mCurDeviceIndex] = new HMData.HMDevice();
        }
        return mDeviceList[mCurDeviceIndex];
    }

    public int getCurDeviceIndex() {
        return mCurDeviceIndex;
    }

    /**
     * Stores the index without a range check, so a value such as 1 only fails later, at the next
     * getCurrDevice call.
     */
    public void setCurDeviceIndex(int index) {
        this.mCurDeviceIndex = index;
    }

    /**
     * Per-device session record holding login credentials and the handle, parameters and result of
     * each opened stream, recording, playback, file search and alarm subscription.
     */
    public static class HMDevice {
        //用户登录设备的ID
        public int mUserID = 0;
        //设备IP
        public String mIP = "";
        //设备端口
        public short mPort = 0;
        //设备SN
        public String mSN = "";
        //设备登录用户
        public String mUser = "";
        //设备登录密码
        public String mPwd = "";
        //用户登录设备获取到的设备信息
        public HMDefines.DeviceInfo mDeviceInfo = null;
        //设备的各个通道专属的能力集
        public HMDefines.ChannelCapacity[] mChannelCapacity = null;
        //当前正在操作的通道序号
        public int mCurChannelIndex = 0;

        //打开远程视频播放的ID
        public int mVideoID = 0;
        //打开远程视频播放的参数
        public HMDefines.OpenVideoParam mVideoParam = null;
        //打开远程视频播放得到的返回值
        public HMDefines.OpenVideoRes mVideoRes = null;
        /**
         * Audio and talk handles stay 0 and their parameters stay null until a session is opened
         * and the caller stores them here.
         */
        public int mAudioID = 0;
        public HMDefines.OpenAudioParam mAudioParam = null;
        public HMDefines.OpenAudioRes mAudioRes = null;
        public int mTalkID = 0;
        public HMDefines.OpenTalkParam mTalkParam = null;
        /**
         * The recording handle and target path are kept together.
         */
        public int mVideoRecordId = 0;
        public String mVideoRecordPath = "";

        public String mCapturePath = "";

        /**
         * mIsLocalPlayback is the only flag in this class that starts true.
         */
        public int mLocalPlaybackID = 0;
        public boolean mIsLocalPlayback = true;
        public String mLocalPlaybackFolderPath = "";
        public String mLocalPlaybackFilePath = "";
        public HMDefines.LocalPlaybackRes mLocalPlaybackRes = null;

        /**
         * mFindRemoteFileId is the handle of a remote file search, and mFileInfo holds one matched
         * file.
         */
        public int mFindRemoteFileId = 0;
        public HMDefines.RemoteFileInfo mFileInfo = null;
        public HMDefines.RemoteFindFileParam mRemoteFindFileParam = null;

        public int mRemotePlaybackID = 0;
        public HMDefines.RemotePlaybackParm mRemotePlaybackParm = null;
        public HMDefines.RemotePlaybackRes mRemotePlaybackRes = null;

        /**
         * The alarm handle and callback are kept together with the arm state and area set below.
         */
        public int mAlarmID = 0;
        public HMCallback.AlarmCallback mAlarmCB = null;
        //设置或取消布防的状态
        public boolean mAlarmState = false;
        //设置或取消布防的区域
        public int mAlarmArea = 0;
        public String mAlarmExpand = "";

        //用户是否已经登录该设备
        public boolean mIfLogin = false;
        /**
         * Playback, talk and recording state flags start false, and this class never changes them.
         */
        public boolean mIsVideoPlaying = false;
        public boolean mIsAudioPlaying = false;
        public boolean mIsTalking = false;
        public boolean mIsRecording = false;
        public boolean mAlarmSoundEnable = false;
    }
}
