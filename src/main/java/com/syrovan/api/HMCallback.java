package com.syrovan.api;

/**
 * Callbacks handed to the SDK (HMJniInterface). The SDK calls them on its own threads, so an
 * implementation that touches views must post to the main thread.
 */
public class HMCallback {

    // 局域网搜索：每找到一台设备调用一次
    public interface LanSearchCallback {
        void onLanDeviceFound(int agent, HMDefines.LanSearchInfo info);
    }

    // 有新的视频帧可以绘制
    public interface RenderCallback {
        void onRequest();
    }

    /**
     * Link to the logged-in device. status is HMMsgDefines.MSG_NETWORK_ERROR when the link is
     * lost and HMMsgDefines.MSG_NETWORK_RECOVERY when it is back.
     */
    public interface NetworkCallback {
        void onNetworkChanged(int status);
    }

    // 视频叠加文字（OSD）变化，如设备时间
    public interface OSDCallback {
        void onOSD(String text);
    }

    // 设备报警：content 为报警内容
    public interface AlarmCallback {
        void onAlarm(String content);
    }

    public interface PushCallback {
    }

    public interface HMVDownloadCallback {
    }

    public interface NativeCrashCallback {
    }
}
