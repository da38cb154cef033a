/*
 * Collects the app's shared constants in one class: stored key strings, database table and column
 * names, broadcast action and service class names, intent extra keys, and integer codes for menus,
 * network state, camera movement, loading progress and handler messages. Nothing here runs. Other
 * classes read these fields, so changing a value changes what every reader writes, matches or
 * dispatches on. Most operations have a message code and a matching failure code, and the gap
 * between the two depends on the group.
 */
package com.syrovan.engine;

public class HMMsgDefines {
    /**
     * Holds the same text as Android's connectivity change broadcast action, so a receiver
     * matching on it hears the system's network change events.
     */
    public static final String BROADCAST_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /** 视图参数 */
    // 按钮点击间隔时间
    public static final int CLICK_TIME_INTERVAL = 500;
    // 最大能支持的设备个数
    public static final int MAX_DEVICE_SUPPORT = 1;

    // 当前登录的用户
    public static final String PREFERENCE_FILE_NAME = "user_info";
    /**
     * Each string value is the stored key itself. Renaming a constant is harmless, but changing
     * its text stops matching anything saved earlier under the old text.
     */
    public static final String PREFERENCE_DEVICE_ID = "device_id";
    public static final String PREFERENCE_MODEL = "model";
    /**
     * There are three user slots, each paired with the password key of the same suffix: user1 with
     * pwd1, user2 with pwd2 and user3 with pwd3.
     */
    public static final String PREFERENCE_USER_1 = "user1";
    public static final String PREFERENCE_USER_2 = "user2";
    public static final String PREFERENCE_USER_3 = "user3";
    public static final String PREFERENCE_PASSWORD_1 = "pwd1";
    public static final String PREFERENCE_PASSWORD_2 = "pwd2";
    public static final String PREFERENCE_PASSWORD_3 = "pwd3";
    public static final String PREFERENCE_PLATFORM_ADDRESS = "platform_address";
    public static final String PREFERENCE_AUDO_LOGIN = "auto_login";
    public static final String PREFERENCE_TOKEN = "token";
    public static final String PREFERENCE_PTZ_SPEED = "ptz_speed";
    public static final String PREFERENCE_WIFI_SSID = "wifi_ssid";
    public static final String PREFERENCE_WIFI_PASSWORD = "wifi_password";
    public static final String PREFERENCE_IS_PUSH_ENABLE = "is_push_enable";
    public static final String PREFERENCE_PUSH_TOKEN = "push_token";
    public static final String PREFERENCE_PUSH_USER = "push_user";
    public static final String PREFERENCE_PUSH_TIME_START = "push_time_start";
    public static final String PREFERENCE_PUSH_TIME_END = "push_time_end";
    public static final String PREFERENCE_PUSH_DEVICE_DETAIL = "push_device_detail";
    public static final String PREFERENCE_PUSH_FOR_ALL = "push_for_all";
    /**
     * PREFERENCE_PUSH_DEVICE_ALL_COUNT and PREFERENCE_PUSH_DEVICE_COUNT are distinct keys,
     * push_device_all_count and push_device_count, so they hold separate values.
     */
    public static final String PREFERENCE_PUSH_DEVICE_ALL_COUNT = "push_device_all_count";
    public static final String PREFERENCE_PUSH_DEVICE_COUNT = "push_device_count";
    public static final String PREFERENCE_PUSH_STATUS = "push_status";
    public static final String PREFERENCE_IS_FIRST_IN = "isFirstIn";

    /**
     * The database file, its version and its table are named here, with DB_VERSION starting at 1;
     * the column constants below name the columns of DB_TABLE_NAME.
     */
    public static final String DB_NAME = "see1000.db";
    public static final int DB_VERSION = 1;
    public static final String DB_TABLE_NAME = "table_push_message";

    /**
     * Column names are used as plain strings; sn and user have the same text as QR_SCAN_SN and
     * PUSH_INTENT_USER, but each constant belongs to its own context.
     */
    public static final String DB_COLUMN_SN = "sn";
    public static final String DB_COLUMN_USER = "user";
    public static final String DB_COLUMN_IS_READ = "is_read";
    public static final String DB_COLUMN_TIME = "time";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_CHANNEL = "channel";
    public static final String DB_COLUMN_MESSAGE = "message";
    public static final String DB_COLUMN_RESERVE = "reserve";

    /**
     * These keys are for the stored app version and exit flag; as with the keys above, their text
     * is what gets stored.
     */
    public static final String PREFERENCE_VERSION_CODE = "versionCode";
    public static final String PREFERENCE_VERSION_RELEASE = "version_release";
    public static final String PREFERENCE_IS_APP_EXIT = "isAppExit";

    /**
     * Type codes run from 0 to 4 with HUAMAI_NONE as 0, so a zero value, which is also the default
     * of an unset int field, reads as HUAMAI_NONE.
     */
    public static final int HUAMAI_NONE = 0;
    public static final int HUAMAI_INTEL_HOUSEHOLD = 1;
    public static final int HUAMAI_CLOUD_MONITOR = 2;
    public static final int HUAMAI_CLOUD_ALARM_OR_VAS = 3;
    public static final int HUAMAI_SEE_BABY = 4;

    /**
     * These are field names for scanned code data, a key and a serial-style sn entry.
     */
    public static final String QR_SCAN_KEY = "key";
    public static final String QR_SCAN_SN = "sn";

    public static final String PUSH_INTENT_USER = "user";
    /**
     * A class is given here by its full name as text, so the compiler does not check it; moving or
     * renaming that class needs this string changed too.
     */
    public static final String PUSH_MSG_CLASS_NAME = "com.syrovan.push.PushService";

    public static final String PUSH_MSG_NOT_READ = "not_read";
    /**
     * Custom broadcast action strings share the com.syrovan.push prefix; a sender and its receiver
     * only meet when both use the same constant.
     */
    public static final String PUSH_BROADCAST_MSG_NOT_READ = "com.syrovan.push.PUSH_MSG_NOT_READ";
    public static final String PUSH_BROADCAST_START_RUNNING = "com.syrovan.push.PUSH_START_RUNNING";
    public static final String PUSH_BROADCAST_STOP_RUNNING = "com.syrovan.push.PUSH_STOP_RUNNING";
    public static final String PUSH_NOTIFACATION_CANCEL = "com.syrovan.push.PUSH_NOTIFACATION_CANCEL";
    /**
     * Holds the same text as Android's boot completed broadcast action.
     */
    public static final String BROADCAST_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    /**
     * This is also a full class name held as text, so it needs the same care on renames as
     * PUSH_MSG_CLASS_NAME.
     */
    public static final String UPGRADE_SERVICE_NAME = "com.syrovan.upgrade.DownloadService";
    public static final String MESSAGE_GET_APK_INFO = "get_apk_info";
    public static final String IS_MAIN_UPGRADE = "isMain";

    public static final String RESET_PWD_USER = "user";
    public static final String RESET_PWD_INFORMATION = "info";

    // 配置文件
    public static String ASSETS_FILE_NAME = "app_config.ini";
    /**
     * These are entry names within the file named by ASSETS_FILE_NAME, which, unlike these, is not
     * final and so can be reassigned at runtime. Each address entry has its own port entry, such
     * as server_addr with server_port.
     */
    public static final String ASSETS_APP_CN_NAME = "app_name_cn";
    public static final String ASSETS_APP_EN_NAME = "app_name_en";
    public static final String ASSETS_APP_TEL = "app_oem_tel";
    public static final String ASSETS_APP_COPYRIGHT = "app_oem_copyright";
    public static final String ASSETS_APP_BUSINESS = "app_business";
    public static final String ASSETS_SERVER_ADDR = "server_addr";
    public static final String ASSETS_SERVER_PORT = "server_port";
    public static final String ASSETS_UPGRADE_SERVER_ADDR = "upgrade_server_addr";
    public static final String ASSETS_UPGRADE_SERVER_PORT = "upgrade_server_port";
    public static final String ASSETS_PUSH_WEB_SERVICE_ADDR = "push_web_service_addr";
    public static final String ASSETS_PUSH_WEB_SERVICE_PORT = "push_web_service_port";
    public static final String ASSETS_PUSH_API_KEY = "push_api_key";

    // Log控制
    public static final String TAG = "see1000";
    /**
     * TAG_PUSH is TAG with _push appended, which keeps push output apart from the rest.
     */
    public static final String TAG_PUSH = "see1000_push";
    
    // 文件管理
    public static final String EXTRA_VIDEO_STREAM = "video_stream";
    /**
     * These are intent extra names; sender and receiver match on the text, so both sides must use
     * the same constant.
     */
    public static final String EXTRA_CHANNEL = "channelnodeId";
    public static final String EXTRA_CHANNEL_NODEID = "channel";
    public static final String EXTRA_NODE_ID = "nodeId";
    public static final String EXTRA_REFRESH_DEVICE_LIST = "refresh_device_list";
    
    public static final int GET_FILE_RECORD = 4;
    /**
     * FILE_TYPE_ values run from 1 to 3 and line up with the folders below: 1 is records, 2 is
     * pictures and 3 is log.
     */
    public static final int FILE_TYPE_RECORD = 1;
    public static final int FILE_TYPE_CAPTURE = 2;
    public static final int FILE_TYPE_LOG = 3;
    
    public static final String FOLDER_NAME_RECORD = "records";
    public static final String FOLDER_NAME_CAPTURE = "pictures";
    public static final String FOLDER_NAME_LOG = "log";

    /** 网络状态 */
    public static final int NETWORK_NOT_CONNECTED = 0;
    /**
     * NETWORK_NOT_CONNECTED is 0, so any nonzero state means some connection type.
     */
    public static final int NETWORK_WIFI_CONNECTED = 1;
    public static final int NETWORK_3G_CONNECTED = 2;

    /** 云台控制 */
    public static final int PTZ_MOVE_NONE = 0;
    /**
     * Direction codes run from 0 for none to 5 for center. PTZ_DEFAULT_SPEED also equals 5, but it
     * is a speed, not a direction, so the two are not comparable.
     */
    public static final int PTZ_MOVE_UP = 1;
    public static final int PTZ_MOVE_LEFT = 2;
    public static final int PTZ_MOVE_DOWN = 3;
    public static final int PTZ_MOVE_RIGHT = 4;
    public static final int PTZ_MOVE_CENTER = 5;
    public static final int PTZ_DEFAULT_SPEED = 5;

    /** Menu ID */
    public static final int MENU_ID_SETTING = 1001;
    /**
     * Menu IDs start at 1001 for the main menu and 2001 for the view choices. The values 1003,
     * 1027 and 1028 are also the values of MSG_CHECK_NEW_VERSION, MSG_SHOW_VIDEO_HELP_PROMPT and
     * MSG_PLAY_SWITCH_VIDEO, so a handler that receives both kinds cannot tell them apart by value
     * alone.
     */
    public static final int MENU_ID_MONITOR = 1002;
    public static final int MENU_ID_MORE = 1003;
    public static final int MENU_ID_HISTORY = 1004;
    public static final int MENU_ID_LOCAL_PIC = 1005;
    public static final int MENU_ID_EXIT = 1006;
    public static final int MENU_ID_LISTVIEW = 2001;
    public static final int MENU_ID_PICVIEW = 2002;
    public static final int MENU_ID_MAPVIEW = 2003;
    public static final int MENU_ID_SHARE = 1027;
    public static final int MENU_ID_PLAYBACK = 1028;
    /** 设备最大名称长度 */
    public static final int MAX_LENGTH_DEVICE_NAME = 15;

    /* 秒数 */
    public static final int SECONDS_0 = 0;
    public static final int SECONDS_1 = 1000;
    public static final int SECONDS_15 = 15;
    public static final int SECONDS_60 = 60;

    /* Activity跳转 */
    public static final int INTENT_SELECT_CAMERA = 30;
    public static final int INTENT_SELECT_ALARM_TIME = 40;

    /* Loading进度 */
    public static final int LOADING_PROGRESS_0 = 0;
    /**
     * Progress moves in steps of ten: LOADING_PROGRESS_n is n times 10, so LOADING_PROGRESS_7 is
     * 70 and LOADING_PROGRESS_10 is 100. LOADING_PROGRESS_NULL is -1, outside 0 to 100, so it
     * cannot be taken for a real step.
     */
    public static final int LOADING_PROGRESS_1 = 10;
    public static final int LOADING_PROGRESS_2 = 20;
    public static final int LOADING_PROGRESS_3 = 30;
    public static final int LOADING_PROGRESS_4 = 40;
    public static final int LOADING_PROGRESS_5 = 50;
    public static final int LOADING_PROGRESS_6 = 60;
    public static final int LOADING_PROGRESS_7 = 70;
    public static final int LOADING_PROGRESS_8 = 80;
    public static final int LOADING_PROGRESS_9 = 90;
    public static final int LOADING_PROGRESS_10 = 100;
    public static final int LOADING_PROGRESS_NULL = -1;

    /** 消息定义 */
    // 初始化
    public static final int MSG_INIT = 11;
    /**
     * In the init group, each failure code is its success code plus 10, so MSG_INIT 11 fails as 21
     * and MSG_GET_UPGRADE_INFO 13 fails as 23.
     */
    public static final int MSG_INIT_FAIL = 21;
    public static final int MSG_UNINIT = 12;
    public static final int MSG_UNINIT_FAIL = 22;
    public static final int MSG_GET_UPGRADE_INFO = 13;
    public static final int MSG_GET_UPGRADE_INFO_FAIL = 23;

    // 连接服务器
    public static final int MSG_CONNECT_SERVER = 101;
    /**
     * From here through the remote playback group, each failure code is its success code plus 100,
     * with one exception noted below: 101 fails as 201, and 174 as 274.
     */
    public static final int MSG_CONNECT_SERVER_FAIL = 201;
    public static final int MSG_DISCONNECT_SERVER = 102;
    public static final int MSG_DISCONNECT_SERVER_FAIL = 202;

    // 设备列表
    public static final int MSG_GET_DEVICE_LIST = 103;
    public static final int MSG_GET_DEVICE_LIST_FAIL = 203;
    /**
     * Codes are grouped by topic, not by value; 107 and 108 sit in different groups, so look a
     * value up by its name, not by its place in the list.
     */
    public static final int MSG_GET_TREE = 107;
    public static final int MSG_GET_TREE_FAIL = 207;

    // 用户
    public static final int MSG_GET_USER_INFO = 104;
    public static final int MSG_GET_USER_INFO_FAIL = 204;
    public static final int MSG_RELEASE_TREE = 108;
    public static final int MSG_RELEASE_TREE_FAIL = 208;
    public static final int MSG_LOGIN = 109;
    public static final int MSG_LOGIN_FAIL = 209;
    public static final int MSG_LOGINEX = 110;
    public static final int MSG_LOGINEX_FAIL = 210;
    public static final int MSG_LOGOUT = 111;
    public static final int MSG_LOGOUT_FAIL = 211;

    // 设备信息
    public static final int MSG_GET_TRANSFER_INFO = 105;
    public static final int MSG_GET_TRANSFER_INFO_FAIL = 205;
    public static final int MSG_GET_DEVICE_INFO = 112;
    public static final int MSG_GET_DEVICE_INFO_FAIL = 212;
    public static final int MSG_GET_CHANNEL_CAPACITY = 113;
    public static final int MSG_GET_CHANNEL_CAPACITY_FAIL = 213;

    // 开启和关闭
    public static final int MSG_START_VIDEO = 114;
    public static final int MSG_START_VIDEO_FAIL = 214;
    public static final int MSG_STOP_VIDEO = 115;
    public static final int MSG_STOP_VIDEO_FAIL = 215;
    public static final int MSG_SWITCH_HD_SD = 116;
    public static final int MSG_SWITCH_HD_SD_FAIL = 216;
    public static final int MSG_START_AUDIO = 118;
    public static final int MSG_START_AUDIO_FAIL = 218;
    public static final int MSG_STOP_AUDIO = 121;
    public static final int MSG_STOP_AUDIO_FAIL = 221;
    public static final int MSG_START_TALK = 122;
    public static final int MSG_START_TALK_FAIL = 222;
    public static final int MSG_STOP_TALK = 125;
    public static final int MSG_STOP_TALK_FAIL = 225;
    public static final int MSG_START_ALARM = 126;
    public static final int MSG_START_ALARM_FAIL = 226;
    public static final int MSG_STOP_ALARM = 129;
    public static final int MSG_STOP_ALARM_FAIL = 229;
    /**
     * STOP_RECORD is 136 and START_RECORD is 133, so the order of this list says nothing about
     * numeric order.
     */
    public static final int MSG_STOP_RECORD = 136;
    public static final int MSG_STOP_RECORD_FAIL = 236;
    public static final int MSG_START_RECORD = 133;
    public static final int MSG_START_RECORD_FAIL = 233;
    public static final int MSG_ARMING = 130;
    public static final int MSG_ARMING_FAIL = 230;
    public static final int MSG_DISARMING = 131;
    public static final int MSG_DISARMING_FAIL = 231;
    public static final int MSG_GET_ALARM_STATE = 132;
    public static final int MSG_GET_ALARM_STATE_FAIL = 232;
    public static final int MSG_CAPTURE = 137;
    public static final int MSG_CAPTURE_FAIL = 237;

    // 绑定和解绑定
    public static final int MSG_BIND_DEVICE = 138;
    public static final int MSG_BIND_DEVICE_FAIL = 238;
    public static final int MSG_UNBIND_DEVICE = 139;
    public static final int MSG_UNBIND_DEVICE_FAIL = 239;

    // 设备控制
    public static final int MSG_MODIFY_DEVICE_NAME = 140;
    public static final int MSG_MODIFY_DEVICE_NAME_FAIL = 240;
    public static final int MSG_SORT_TREE = 141;
    public static final int MSG_SORT_TREE_FAIL = 241;
    public static final int MSG_FILTER_TREE = 142;
    public static final int MSG_FILTER_TREE_FAIL = 242;
    public static final int MSG_IS_USER_EXIST = 143;
    public static final int MSG_IS_USER_EXIST_FAIL = 243;

    // 局域网相关
    public static final int MSG_OPEN_LAN_SEARCH = 150;
    public static final int MSG_OPEN_LAN_SEARCH_FAIL = 250;
    public static final int MSG_CLOSE_LAN_SEARCH = 152;
    public static final int MSG_CLOSE_LAN_SEARCH_FAIL = 252;
    public static final int MSG_SET_WIFI_CONFIG = 154;
    public static final int MSG_SET_WIFI_CONFIG_FAIL = 254;
    public static final int MSG_GET_WIFI_CONFIG = 153;
    public static final int MSG_GET_WIFI_CONFIG_FAIL = 253;
    /**
     * MSG_WIFI_CONNECT_FAIL has the value 157 in the success range and no partner code, so the
     * plus 100 rule does not apply to it.
     */
    public static final int MSG_WIFI_CONNECT_FAIL = 157;
    public static final int MSG_SET_DEVICE_PRIVACY = 155;
    public static final int MSG_SET_DEVICE_PRIVACY_FAIL = 255;
    public static final int MSG_SET_SERVER_PRIVACY = 156;
    public static final int MSG_SET_SERVER_PRIVACY_FAIL = 256;

    // 云端注册与找回密码
    public static final int MSG_REGISTER_BY_MOBILE = 144;
    public static final int MSG_REGISTER_BY_MOBILE_FAIL = 244;
    public static final int MSG_REGISTER_BY_EMAIL = 145;
    public static final int MSG_REGISTER_BY_EMAIL_FAIL = 245;
    public static final int MSG_REQUEST_CAPTCHA = 146;
    public static final int MSG_REQUEST_CAPTCHA_FAIL = 246;
    public static final int MSG_RESET_PWD_BY_EMAIL = 147;
    public static final int MSG_RESET_PWD_BY_EMAIL_FAIL = 247;
    public static final int MSG_RESET_PWD_BY_MOBILE = 148;
    public static final int MSG_RESET_PWD_BY_MOBILE_FAIL = 248;
    public static final int MSG_SAVE_TOKEN = 149;
    public static final int MSG_SAVE_TOKEN_FAIL = 249;

    // 本地回放
    public static final int MSG_LOCAL_PLAYBACK_CALLBACK = 160;
    public static final int MSG_LOCAL_PLAYBACK_CALLBACK_FAIL = 260;
    public static final int MSG_LOCAL_PLAYBACK_START = 161;
    public static final int MSG_LOCAL_PLAYBACK_START_FAIL = 261;
    public static final int MSG_LOCAL_PLAYBACK_STOP = 162;
    public static final int MSG_LOCAL_PLAYBACK_STOP_FAIL = 262;
    public static final int MSG_LOCAL_PLAYBACK_PAUSE = 163;
    public static final int MSG_LOCAL_PLAYBACK_PAUSE_FAIL = 263;
    public static final int MSG_LOCAL_PLAYBACK_RESUME = 164;
    public static final int MSG_LOCAL_PLAYBACK_RESUME_FAIL = 264;
    /**
     * The failure code 265 pairs by value with MSG_PLAYBACK_POSITION, 165, on the next line.
     */
    public static final int MSG_LOCAL_PLAYBACK_POSITION_FAIL = 265;
    public static final int MSG_PLAYBACK_POSITION = 165;
    
    public static final int MSG_OPEN_REMOTE_FILE = 172;
    public static final int MSG_OPEN_REMOTE_FILE_FAIL = 272;
    public static final int MSG_FIND_REMOTE_FILE = 173;
    public static final int MSG_FIND_REMOTE_FILE_FAIL = 273;
    public static final int MSG_CLOSE_REMOTE_FILE = 174;
    public static final int MSG_CLOSE_REMOTE_FILE_FAIL = 274;
    
    /**
     * Remote playback takes 168 to 171, which is below the remote file codes 172 to 174 listed
     * above it.
     */
    public static final int MSG_REMOTE_PLAYBACK_SATART = 168;
    public static final int MSG_REMOTE_PLAYBACK_SATART_FAIL = 268;
    public static final int MSG_REMOTE_PLAYBACK_PAUSE = 169;
    public static final int MSG_REMOTE_PLAYBACK_PAUSE_FAIL = 269;
    public static final int MSG_REMOTE_PLAYBACK_RESUME = 170;
    public static final int MSG_REMOTE_PLAYBACK_RESUME_FAIL = 270;
    public static final int MSG_REMOTE_PLAYBACK_STOP = 171;
    public static final int MSG_REMOTE_PLAYBACK_STOP_FAIL = 271;

    // 注册和找回密码
    public static final int MSG_REGISTER_SUCCESS = 1015;
    /**
     * From here each pair sits on adjacent values: register is 1015 and 1016, retrieve 1017 and
     * 1018, and code 1019 and 1020. For the unread count and sync time, the failure value is the
     * lower one, 1032 and 1034.
     */
    public static final int MSG_REGISTER_FAIL = 1016;
    public static final int MSG_RETRIEVE_SUCCESS = 1017;
    public static final int MSG_RETRIEVE_FAIL = 1018;
    public static final int MSG_GET_CODE_SUCCESS = 1019;
    public static final int MSG_GET_CODE_FAIL = 1020;
    public static final int MSG_GET_ALARM_UNREAD_COUNT = 1033;
    public static final int MSG_GET_ALARM_UNREAD_COUNT_FAIL = 1032;
    public static final int MSG_GET_SYN_TIME_SUCCESS = 1035; 
    public static final int MSG_GET_SYN_TIME_FAIL = 1034; 

    // UI改变
    public static final int MSG_COUNT_DOWN = 1010;
    /**
     * UI codes share the 1000 range with the pairs above and are not in numeric order; 1003
     * through 1026 are spread over this group and the network codes below.
     */
    public static final int MSG_TIME_OUT = 1011;
    public static final int MSG_TIME_OUT_0 = 1012;
    public static final int MSG_USER_IS_EXIST = 1013;
    public static final int MSG_USER_IS_NOT_EXIST = 1014;
    public static final int MSG_SWITCH_AD = 1007;
    public static final int MSG_REFRESH_LIST = 1009;
    public static final int MSG_LOADING_TEXT = 1008;
    public static final int MSG_CLEAR_LOADING_ANIMATION = 1026;
    public static final int MSG_CHECK_NEW_VERSION = 1003;

    public static final int MSG_NO_RIGHT_ACESS = 1021;
    public static final int MSG_NETWORK_AVAILABLE = 1022;
    public static final int MSG_NETWORK_UNAVAILABLE = 1023;
    public static final int MSG_NETWORK_ERROR = 1024;
    public static final int MSG_NETWORK_RECOVERY = 1025;

    // 告警
    public static final int MSG_OSD = 1030;
    /**
     * OSD codes follow the adjacent pattern, with 1030 and its failure code 1031.
     */
    public static final int MSG_OSD_FAIL = 1031;

    /**
     * The codes in the 300s, 310 to 312 and 322 to 324, are separate from the 1000 range, while
     * MSG_SHOW_TOOLBAR sits at 1029 instead.
     */
    public static final int MSG_SET_TOOLBAR = 312;
    public static final int MSG_NO_OPERATION = 311;
    public static final int MSG_HELP_ANIMATION = 310;
    public static final int MSG_SHOW_TOOLBAR = 1029;

    public static final int MSG_SHOW_LAUNCH_PIC_FAIL = 323;
    /**
     * Here success 322 is below failure 323, and the failure code is written first.
     */
    public static final int MSG_SHOW_LAUNCH_PIC = 322;
    
    public static final int MSG_SHOW_VIDEO_HELP_PROMPT = 1027; //显示视频帮助提示，在视频删除后，重新加载
    
    public static final int MSG_PLAY_SWITCH_VIDEO = 1028; //视频快速切换播放时发送该消息
    public static final int MSG_SHOW_RECORD_TIME = 324; //开始录像后发送，用来显示视频录像时间

}
