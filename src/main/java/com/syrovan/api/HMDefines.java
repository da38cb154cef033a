package com.syrovan.api;

/**
 * Data classes passed to and filled by the SDK (HMJniInterface). The SDK reads and writes the
 * public fields by name, so a field must not be renamed.
 */
public class HMDefines {

    // 登录平台服务器的信息
    public static class LoginServerInfo {
        public String ip;
        public short port;
        public String user;
        public String password;
        // 手机型号、系统版本
        public String model;
        public String version;
    }

    // 推送注册信息
    public static class DeviceToken {
        public String serverAddr;
        public int serverPort;
        public String userName;
        public int deviceType;
        public String deviceToken;
        // 1 = all devices, 0 = the devices listed in sn
        public int forAll;
        // 1 = push enabled, 0 = disabled
        public int status;
        public String timestamp;
        public String startTime;
        public String endTime;
        public String sn;
        public String sound;
        public String key;
    }

    // APK升级信息
    public static class APKUpgradeInfo {
        // "v<major>.<minor>.<patch>"
        public String packageVersion;
        public String downloadpath;
        public String releaseNotes;
    }

    // 用户信息
    public static class UserInfo {
        // not 0: the account uses the transfer service
        public int useTransferService;
    }

    // 通道信息
    public static class ChannelInfo {
        // channel number on its device
        public int index;
        // not 0: online
        public int status;
    }

    // 节点下的在线数与总数
    public static class NodeCount {
        public int onlineCount;
        public int totalCount;
    }

    // 局域网搜索参数
    public static class LanSearchParam {
        public int lanSearchMode;
        // dotted quads, as WifiAdmin gives them
        public String ipAddress;
        public String gateway;
        public String mask;
    }

    // 局域网搜索到的设备
    public static class LanSearchInfo {
        public String sn;
        public String loginKey;
        public String name;
        public String ip;
        public int port;
        public int channelCount;
    }

    // 本地回放结果
    public static class LocalPlaybackRes {
        // milliseconds
        public int recordLength;
    }

    // 远程回放参数
    public static class RemotePlaybackParm {
        public String fileName;
        public String key;
        public int channel;
        public int playbackMode;
        // seconds from the start of the file
        public int playbackTime;
    }

    // 远程回放结果
    public static class RemotePlaybackRes {
        // seconds
        public int continuousTime;
    }

    // 远程录像查找参数
    public static class RemoteFindFileParam {
        public String startTime;
        public String stopTime;
        // bit mask of record types: 1, 2, 4
        public int recordType;
        public int searchMode;
        public int channel;
        public String month;
    }

    // 远程录像文件
    public static class RemoteFileInfo {
        public String fileName;
        // "yyyy-MM-dd HH:mm:ss"
        public String startTime;
        public String stopTime;
        public int recordType;
    }

    public static class WifiConfig {
        // 设备所连的Wi-Fi网络及其密码
        public String ssid;
        public String password;
    }

    public static class DeviceInfo {
        public String sn;
        public String name;
        // 1 for a camera, the number of channels for a DVS
        public int channelCount;
    }

    public static class ChannelCapacity {
        public int channel;
        // streams the channel offers: 2 = HD (1) and SD (2), 3 = also FHD (3)
        public int streamCount;
        public boolean ptz;
        public boolean audio;
        public boolean talk;
    }

    public static class OpenVideoParam {
        public int channel;
        // 1 = main stream (HD), 2 = sub stream (SD), 3 = FHD
        public int codeStream;
    }

    public static class OpenVideoRes {
    }

    public static class OpenAudioParam {
        public int channel;
    }

    public static class OpenAudioRes {
    }

    public static class OpenTalkParam {
        public int channel;
    }

    public static class AlarmHistoryInfo {
    }

    public static class ShareDeviceInfo {
    }

    public static class UpgradeSystemInfo {
    }

    public static class UpgradeProgress {
    }

    public static class SysNotificationInfo {
    }

    public static class LiveDeviceInfo {
    }

    public static class DownloadHmvParam {
    }

    public static class DownloadHmvRes {
    }

    public static class DeviceSystemInfo {
    }
}
