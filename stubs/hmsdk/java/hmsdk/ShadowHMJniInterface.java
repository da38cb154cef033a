// Stand-in for the native SDK libhmsdk (the JNI library behind com.syrovan.api.HMJniInterface):
// a Robolectric shadow registered in src/test/resources/robolectric.properties, so every run under
// Robolectric has it. Platform natives go to hmsdk.Platform and hmsdk.ClientAsmx, camera natives to
// hmsdk.Cameras; parameters are named for what the callers pass (shared/notes/core.md §2).
package hmsdk;

import com.syrovan.api.HMCallback;
import com.syrovan.api.HMDefines;
import com.syrovan.api.HMJniInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Forwards each native method of HMJniInterface, under Robolectric, to a static method of Platform
 * (servers, trees, accounts, alarms), ClientAsmx (sendCmd2Server only) or Cameras (device
 * sessions, media, playback, GL), with the arguments passed through as given. Robolectric's
 * resetter hook runs World.reset. A few bodies give a fixed answer without forwarding: init
 * returns 0, getNodeUrl returns null, and startPush, stopPush and setPushDataCallback each return
 * -1. uninit calls Platform.closeAll and then returns 0. filterTree drops its middle argument, and
 * getAPKUpgradeInfo drops versionName, before forwarding.
 */
@Implements(HMJniInterface.class)
public class ShadowHMJniInterface {

	/** Each test starts from world.json again. */
	@Resetter
	public static void reset() {
		World.reset();
	}

	// ---------------------------------------------------------------- platform (core.md §2a/§2b)

	/** SDK start-up. */
	@Implementation
	protected int init() {
		return 0;
	}

	/** SDK shutdown: every session and tree is let go. */
	@Implementation
	protected int uninit() {
		Platform.closeAll();
		return 0;
	}

	@Implementation
	protected int getLastSDKError() {
		return Platform.getLastSDKError();
	}

	/** Server handle, or -1 with the error code appended to status. */
	@Implementation
	protected int connectServer(HMDefines.LoginServerInfo info, StringBuilder status) {
		return Platform.connectServer(info, status);
	}

	@Implementation
	protected int disconnectServer(int serverId) {
		return Platform.disconnectServer(serverId);
	}

	@Implementation
	protected int getDeviceList(int serverId) {
		return Platform.getDeviceList(serverId);
	}

	@Implementation
	protected HMDefines.UserInfo getUserInfo(int serverId) {
		return Platform.getUserInfo(serverId);
	}

	@Implementation
	protected int getTransferInfo(int serverId) {
		return Platform.getTransferInfo(serverId);
	}

	@Implementation
	protected int getTree(int serverId) {
		return Platform.getTree(serverId);
	}

	@Implementation
	protected int sortTree(int treeId) {
		return Platform.sortTree(treeId);
	}

	/** (mTreeID, 0, keywords) */
	@Implementation
	protected int filterTree(int treeId, int unused, String keywords) {
		return Platform.filterTree(treeId, keywords);
	}

	@Implementation
	protected int releaseTree(int treeId) {
		return Platform.releaseTree(treeId);
	}

	@Implementation
	protected int getRoot(int treeId) {
		return Platform.getRoot(treeId);
	}

	@Implementation
	protected int getChildrenCount(int nodeId) {
		return Platform.getChildrenCount(nodeId);
	}

	@Implementation
	protected int getChildAt(int nodeId, int index) {
		return Platform.getChildAt(nodeId, index);
	}

	@Implementation
	protected int getParentId(int nodeId) {
		return Platform.getParentId(nodeId);
	}

	@Implementation
	protected int getNodeType(int nodeId) {
		return Platform.getNodeType(nodeId);
	}

	@Implementation
	protected String getNodeName(int nodeId) {
		return Platform.getNodeName(nodeId);
	}

	@Implementation
	protected String getDeviceSn(int nodeId) {
		return Platform.getDeviceSn(nodeId);
	}

	@Implementation
	protected boolean isOnline(int nodeId) {
		return Platform.isOnline(nodeId);
	}

	@Implementation
	protected HMDefines.ChannelInfo getChannelInfo(int nodeId) {
		return Platform.getChannelInfo(nodeId);
	}

	@Implementation
	protected int getOnlineCount(int nodeId, HMDefines.NodeCount count) {
		return Platform.getOnlineCount(nodeId, count);
	}

	@Implementation
	protected int getAllDeviceCount(int treeId) {
		return Platform.getAllDeviceCount(treeId);
	}

	/** (mTreeID, index): the declared names are swapped. */
	@Implementation
	protected int getAllDeviceAt(int treeId, int index) {
		return Platform.getAllDeviceAt(treeId, index);
	}

	@Implementation
	protected int findDeviceBySn(int treeId, String sn) {
		return Platform.findDeviceBySn(treeId, sn);
	}

	@Implementation
	protected int getDeviceId(int nodeId) {
		return Platform.getDeviceId(nodeId);
	}

	@Implementation
	protected int getDevicePower(int nodeId) {
		return Platform.getDevicePower(nodeId);
	}

	@Implementation
	protected int getServerPrivacy(int nodeId) {
		return Platform.getServerPrivacy(nodeId);
	}

	/** (mServerID, "SN1,SN2,...", 0/1) */
	@Implementation
	protected int setServerPrivacy(int serverId, String sns, int state) {
		return Platform.setServerPrivacy(serverId, sns, state);
	}

	@Implementation
	protected int unbindDevice(int serverId, int deviceId) {
		return Platform.unbindDevice(serverId, deviceId);
	}

	/** (mServerID, sn, device key): the new device id, or -1. */
	@Implementation
	protected int bindDevice(int serverId, String sn, String key) {
		return Platform.bindDevice(serverId, sn, key);
	}

	/** (server ip, port, user) */
	@Implementation
	protected boolean isUserExist(String ip, short port, String user) {
		return Platform.isUserExist(ip, port, user);
	}

	/** (ip, port, user, password, mobile, captcha) */
	@Implementation
	protected int registerByMobile(String ip, short port, String user, String pwd, String mobile, String captcha) {
		return Platform.registerByMobile(ip, port, user, pwd, mobile, captcha);
	}

	/** (ip, port, user, password, e-mail) */
	@Implementation
	protected int registerByEmail(String ip, short port, String user, String pwd, String email) {
		return Platform.registerByEmail(ip, port, user, pwd, email);
	}

	/** (ip, port, user, mobile) */
	@Implementation
	protected int requestCaptcha(String ip, short port, String user, String mobile) {
		return Platform.requestCaptcha(ip, port, user, mobile);
	}

	/** (ip, port, user, e-mail) */
	@Implementation
	protected int resetPasswordByEmail(String ip, short port, String user, String email) {
		return Platform.resetPasswordByEmail(ip, port, user, email);
	}

	/** (ip, port, user, new password, mobile, captcha) */
	@Implementation
	protected int resetPasswordByMobile(String ip, short port, String user, String newPwd, String mobile, String captcha) {
		return Platform.resetPasswordByMobile(ip, port, user, newPwd, mobile, captcha);
	}

	@Implementation
	protected int saveToken(int serverId, HMDefines.DeviceToken token) {
		return Platform.saveToken(serverId, token);
	}

	/** (upgrade server address, port, app versionName) */
	@Implementation
	protected HMDefines.APKUpgradeInfo getAPKUpgradeInfo(String addr, short port, String versionName) {
		return Platform.getAPKUpgradeInfo(addr, port);
	}

	@Implementation
	protected int getAlarmHistoryUnreadCount(int serverId) {
		return Platform.getAlarmHistoryUnreadCount(serverId);
	}

	/** (mServerID, alarm ID from GetAlarmHistory) */
	@Implementation
	protected int markAlarmHistoryRead(int serverId, String alarmId) {
		return Platform.markAlarmHistoryRead(serverId, alarmId);
	}

	@Implementation
	protected int markAllAlarmHistoryRead(int serverId) {
		return Platform.markAllAlarmHistoryRead(serverId);
	}

	/** (mServerID, startTime, endTime, startIndex) */
	@Implementation
	protected int getAlarmHistoryList(int serverId, String startTime, String endTime, int startIndex) {
		return Platform.getAlarmHistoryList(serverId, startTime, endTime, startIndex);
	}

	@Implementation
	protected int getAlarmHistoryCount(int serverId) {
		return Platform.getAlarmHistoryCount(serverId);
	}

	/** (mServerID, index) */
	@Implementation
	protected HMDefines.AlarmHistoryInfo getAlarmHistoryAt(int serverId, int index) {
		return Platform.getAlarmHistoryAt(serverId, index);
	}

	/** (mServerID, SOAP method, SOAP 1.2 request envelope, response): Client.asmx. */
	@Implementation
	protected int sendCmd2Server(int serverId, String method, String request, StringBuilder response) {
		return ClientAsmx.sendCmd2Server(serverId, method, request, response);
	}

	@Implementation
	protected String getCookie(int serverId) {
		return Platform.getCookie(serverId);
	}

	/** No web address per node on this platform. */
	@Implementation
	protected String getNodeUrl(int nodeId) {
		return null;
	}

	/** Stream pushing: not offered by this platform. */
	@Implementation
	protected int startPush(String serverAddr, short port, String jsonToken) {
		return -1;
	}

	@Implementation
	protected int stopPush(int pushId) {
		return -1;
	}

	@Implementation
	protected int setPushDataCallback(int pushId, HMCallback.PushCallback cb) {
		return -1;
	}

	// ---------------------------------------------------------------- cameras (hmsdk.Cameras)

	@Implementation
	protected int login(String ip, short port, String sn, String user, String password) {
		return Cameras.login(ip, port, sn, user, password);
	}

	@Implementation
	protected int loginEx(int nodeId, int policy) {
		return Cameras.loginEx(nodeId, policy);
	}

	@Implementation
	protected int logout(int userId) {
		return Cameras.logout(userId);
	}

	@Implementation
	protected HMDefines.DeviceInfo getDeviceInfo(int userId) {
		return Cameras.getDeviceInfo(userId);
	}

	@Implementation
	protected int getConnectMode(int userId) {
		return Cameras.getConnectMode(userId);
	}

	@Implementation
	protected HMDefines.ChannelCapacity[] getChannelCapacity(int userId) {
		return Cameras.getChannelCapacity(userId);
	}

	@Implementation
	protected boolean getArmingState(int userId) {
		return Cameras.getArmingState(userId);
	}

	@Implementation
	protected int setDevicePrivacy(int userId, int privacy) {
		return Cameras.setDevicePrivacy(userId, privacy);
	}

	@Implementation
	protected int ptzControl(int userId, int channel, int ptzCmd, int speed) {
		return Cameras.ptzControl(userId, channel, ptzCmd, speed);
	}

	@Implementation
	protected int setNetworkCallback(int userId, HMCallback.NetworkCallback cb) {
		return Cameras.setNetworkCallback(userId, cb);
	}

	@Implementation
	protected int runLanSearch(int lanSearchId) {
		return Cameras.runLanSearch(lanSearchId);
	}

	@Implementation
	protected int closeLanSearch(int lanSearchId) {
		return Cameras.closeLanSearch(lanSearchId);
	}

	@Implementation
	protected int openLanSearch(HMDefines.LanSearchParam param, HMCallback.LanSearchCallback cb) {
		return Cameras.openLanSearch(param, cb);
	}

	@Implementation
	protected HMDefines.WifiConfig getWifiConfig(int userId) {
		return Cameras.getWifiConfig(userId);
	}

	@Implementation
	protected int setWifiConfig(int userId, HMDefines.WifiConfig wifi) {
		return Cameras.setWifiConfig(userId, wifi);
	}

	@Implementation
	protected int syncTime(int userId, int time) {
		return Cameras.syncTime(userId, time);
	}

	@Implementation
	protected long getRemoteCurrentTime() {
		return Cameras.getRemoteCurrentTime();
	}

	@Implementation
	protected HMDefines.RemoteFileInfo findRemoteNextFile(int remoteFindFileId) {
		return Cameras.findRemoteNextFile(remoteFindFileId);
	}

	@Implementation
	protected int OpenFindRemoteFile(int userId, HMDefines.RemoteFindFileParam param) {
		return Cameras.OpenFindRemoteFile(userId, param);
	}

	@Implementation
	protected int CloseFindRemoteFile(int remoteFindFileId) {
		return Cameras.CloseFindRemoteFile(remoteFindFileId);
	}

	@Implementation
	protected int startRemotePlayback(int userId, HMDefines.RemotePlaybackParm param, HMDefines.RemotePlaybackRes result) {
		return Cameras.startRemotePlayback(userId, param, result);
	}

	@Implementation
	protected int stopRemotePlayback(int playbackId) {
		return Cameras.stopRemotePlayback(playbackId);
	}

	@Implementation
	protected int pauseRemotePlayback(int playbackId) {
		return Cameras.pauseRemotePlayback(playbackId);
	}

	@Implementation
	protected int resumeRemotePlayback(int playbackId) {
		return Cameras.resumeRemotePlayback(playbackId);
	}

	@Implementation
	protected int startBindByAudio(String wifiInfo) {
		return Cameras.startBindByAudio(wifiInfo);
	}

	@Implementation
	protected int stopBindByAudio() {
		return Cameras.stopBindByAudio();
	}

	@Implementation
	protected byte[] localCapture(int userId) {
		return Cameras.localCapture(userId);
	}

	@Implementation
	protected int startLocalPlayback(String path, HMDefines.LocalPlaybackRes res) {
		return Cameras.startLocalPlayback(path, res);
	}

	@Implementation
	protected double getLocalPlaybackpostion(int playerId) {
		return Cameras.getLocalPlaybackpostion(playerId);
	}

	@Implementation
	protected int startLocalRecord(int userId, String path) {
		return Cameras.startLocalRecord(userId, path);
	}

	@Implementation
	protected int setLocalPlaybackpostion(int playerId, double off) {
		return Cameras.setLocalPlaybackpostion(playerId, off);
	}

	@Implementation
	protected int pauseLocalPlayback(int playerId) {
		return Cameras.pauseLocalPlayback(playerId);
	}

	@Implementation
	protected int resumeLocalPlayback(int playerId) {
		return Cameras.resumeLocalPlayback(playerId);
	}

	@Implementation
	protected int getLocalRecordTime(int recordId) {
		return Cameras.getLocalRecordTime(recordId);
	}

	@Implementation
	protected int stopLocalRecord(int recordId) {
		return Cameras.stopLocalRecord(recordId);
	}

	@Implementation
	protected int stopLocalPlayback(int playerId) {
		return Cameras.stopLocalPlayback(playerId);
	}

	@Implementation
	protected void setRenderCallback(HMCallback.RenderCallback cb) {
		Cameras.setRenderCallback(cb);
	}

	@Implementation
	protected void setOSDCallback(HMCallback.OSDCallback cb) {
		Cameras.setOSDCallback(cb);
	}

	@Implementation
	protected int startVideo(int userId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res) {
		return Cameras.startVideo(userId, param, res);
	}

	@Implementation
	protected int stopVideo(int videoId) {
		return Cameras.stopVideo(videoId);
	}

	@Implementation
	protected int switchHDSD(int userId, int videoId, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res) {
		return Cameras.switchHDSD(userId, videoId, param, res);
	}

	@Implementation
	protected int startTalk(int userId, HMDefines.OpenTalkParam param) {
		return Cameras.startTalk(userId, param);
	}

	@Implementation
	protected int stopTalk(int talkId) {
		return Cameras.stopTalk(talkId);
	}

	@Implementation
	protected int startAudio(int userId, HMDefines.OpenAudioParam param, HMDefines.OpenAudioRes res) {
		return Cameras.startAudio(userId, param, res);
	}

	@Implementation
	protected int stopAudio(int audioId) {
		return Cameras.stopAudio(audioId);
	}

	@Implementation
	protected int startAlarm(int userId, HMCallback.AlarmCallback cb) {
		return Cameras.startAlarm(userId, cb);
	}

	@Implementation
	protected int stopAlarm(int alarmId) {
		return Cameras.stopAlarm(alarmId);
	}

	@Implementation
	protected void gLInit() {
		Cameras.gLInit();
	}

	@Implementation
	protected void gLResize(int width, int height) {
		Cameras.gLResize(width, height);
	}

	@Implementation
	protected void gLResizeMaritx(float[] in) {
		Cameras.gLResizeMaritx(in);
	}

	@Implementation
	protected void gLUninit() {
		Cameras.gLUninit();
	}

	@Implementation
	protected void gLRender() {
		Cameras.gLRender();
	}

	@Implementation
	protected int arming(int userId, int areaId, String psw) {
		return Cameras.arming(userId, areaId, psw);
	}

	@Implementation
	protected int disarming(int userId, int areaId, String psw) {
		return Cameras.disarming(userId, areaId, psw);
	}
}
