/*
 * Hosts the main screen's four tabs (device list, messages, patrol and more) as fragments in
 * R.id.content and switches among them with one hide-and-show transaction per selection. Each
 * fragment is created the first time its tab is chosen and is only shown or hidden after that; the
 * chosen one gets setMsgHandler every time it is shown. A pushed message makes IsShowMessage open
 * the messages tab, both on creation and on each new intent. onMessageHandled installs the server
 * handler that leads from disconnect results to uninit and from uninit results to app exit. The
 * back key, if the device fragment does not consume it, opens a dialog before the app stops server
 * interaction and finishes.
 */
package com.syrovan.home;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovan.app.AppManager;
import com.syrovan.app.YunApplication;
import com.syrovan.custom.HMAlertDialog;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMPool;
import com.syrovan.utility.HMFragmentActivity;
import com.witeyes.client.R;

public class MainActivity extends HMFragmentActivity implements View.OnClickListener {
    public static int TAB_POS = -1;
    /**
     * Set only by logOff; onDestroy then ends the whole process.
     */
    private boolean isLogOff;

    /**
     * Indexes passed to setTabSelection.
     */
    public static final int TAB_LIST = 0;
    public static final int TAB_MSG = 1;
    /**
     * 巡逻
     */
    public static final int TAB_PROTROL = 2;
    public static final int TAB_MORE = 3;

    private DeviceFragment mFragmentList = null;
    private MsgFragment mFragmentMsg = null;
    private MoreFragment mFragmentMore = null;
    private LinearLayout mllLayoutList = null;
    private LinearLayout mllLayoutMsg = null;
    private LinearLayout mllLayoutMore = null;
    private View mLayoutList = null;
    private View mLayoutMsg = null;
    private View mLayoutMore = null;
    private TextView mtvPatrol;        //巡逻
    public ImageView mivUnreadMessage = null;
    private TextView mtvList = null;
    private TextView mtvMsg = null;
    private TextView mtvMore = null;
    private PatrolFragment mPatrolFragment = null;//巡逻
    private HMAlertDialog mAlertDialog = null;
    private FragmentManager mFragmentMgr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are not restored from a saved state (a turned phone, a restored
        // process): setTabSelection adds its own, and restored ones would show under them.
        super.onCreate(null);
        isLogOff = false;
        setContentView(R.layout.main_activity);
        initViews();
        // Looked up before IsShowMessage, which hides it when the device or message tab is chosen.
        vEdit = findViewById(R.id.rl_edit_patrol);
        IsShowMessage();
        HMEngine.getEngine().getData().mIsAppRunning = true; //标记是否在应用程序内

        // The patrol tab is hidden when the flag is false at the moment this screen is created;
        // nothing here shows the tab again later.
        if(!PatrolFragment.hasPower){

            findViewById(R.id.rl_patrol).setVisibility(View.GONE);
        }

        // Runs off the main thread so the load does not block creation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceFragment.LoadAllList2GetPower();
            }
        }).start();
    }

    /**
     * 初始化布局元素
     */
    private void initViews() {
        mLayoutList = findViewById(R.id.device_layout);
        mLayoutMsg = findViewById(R.id.msg_layout);
        mLayoutMore = findViewById(R.id.more_layout);

        mllLayoutList = (LinearLayout) findViewById(R.id.ll_list_device);
        mllLayoutMsg = (LinearLayout) findViewById(R.id.ll_list_msg);
        mllLayoutMore = (LinearLayout) findViewById(R.id.ll_list_more);

        mivUnreadMessage = (ImageView) findViewById(R.id.msg_unread_image);

        mtvList = (TextView) findViewById(R.id.list_text);
        mtvMsg = (TextView) findViewById(R.id.msg_text);
        mtvPatrol = (TextView) findViewById(R.id.patrol_text);    //巡逻
        mtvMore = (TextView) findViewById(R.id.more_text);

        mLayoutList.setOnClickListener(this);
        mLayoutMsg.setOnClickListener(this);
        findViewById(R.id.rl_patrol).setOnClickListener(this);      //巡逻
        mLayoutMore.setOnClickListener(this);

        mAlertDialog = new HMAlertDialog(this);
    }

    /**
     * Picks the device tab, or the message tab when a push has set mIsPushMsg, then clears the
     * flag so the next call falls back to the device tab.
     */
    private void IsShowMessage() {
        mFragmentMgr = getSupportFragmentManager();
        if (!HMEngine.getEngine().getData().mIsPushMsg) {
            setTabSelection(TAB_LIST);
        } else {
            setTabSelection(TAB_MSG);
            // After setTabSelection(TAB_MSG) the fragment exists, so the alarm messages are
            // reloaded even when the tab was already there.
            if (mFragmentMsg != null) {
                mFragmentMsg.LoadAlarmMsgData(true);
            }
        }
            HMEngine.getEngine().getData().mIsPushMsg = false;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap that reaches an existing instance takes the same path as onCreate.
        IsShowMessage();
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     *
     * @param index 每个tab页对应的下标。
     */
    private void setTabSelection(int index) {
        // 每次选中之前先清楚掉上次的选中状态
        clearSelection();
        // One transaction hides every created fragment and adds or shows the chosen one, so only
        // one tab is visible after the commit.
        FragmentTransaction transaction = mFragmentMgr.beginTransaction();
        //先将四个个Fragment隐藏掉
        hideFragments(transaction);
        switch (index) {
            case TAB_LIST:
                if (vEdit != null) {
                    vEdit.setVisibility(View.GONE);
                }
                mllLayoutList.setBackgroundResource(R.drawable.list_device_press);
                mtvList.setTextColor(getResources().getColor(R.color.blue));
                if (mFragmentList == null) {
                    mFragmentList = new DeviceFragment();
                    transaction.add(R.id.content, mFragmentList);
                } else {
                    transaction.show(mFragmentList);
                }
                // Runs on every selection, not only when the fragment is created.
                mFragmentList.setMsgHandler();
                break;
            case TAB_MSG:
                if (vEdit != null) {
                    vEdit.setVisibility(View.GONE);
                }
                mllLayoutMsg.setBackgroundResource(R.drawable.list_message_press);
                mtvMsg.setTextColor(getResources().getColor(R.color.blue));
                if (mFragmentMsg == null) {
                    mFragmentMsg = new MsgFragment();
                    transaction.add(R.id.content, mFragmentMsg);
                } else {
                    transaction.show(mFragmentMsg);
                }
                mFragmentMsg.setMsgHandler();
                break;

            //巡逻
            case TAB_PROTROL:
                // Unlike the other tabs, patrol leaves vEdit's visibility as it is and highlights
                // an icon instead of a layout background.
                findViewById(R.id.patrol_icon).setBackgroundResource(R.drawable.home_tabbar_icon_patrol_press);
                mtvPatrol.setTextColor(getResources().getColor(R.color.blue));
                if (mPatrolFragment == null) {
                    mPatrolFragment = new PatrolFragment();
                    transaction.add(R.id.content, mPatrolFragment);
                } else {
                    transaction.show(mPatrolFragment);
                }
                mPatrolFragment.setMsgHandler();
                break;

            case TAB_MORE:
                if (vEdit != null) {
                    vEdit.setVisibility(View.GONE);
                }
                mllLayoutMore.setBackgroundResource(R.drawable.list_more_press);
                mtvMore.setTextColor(getResources().getColor(R.color.blue));
                if (mFragmentMore == null) {
                    mFragmentMore = new MoreFragment();
                    transaction.add(R.id.content, mFragmentMore);
                } else {
                    transaction.show(mFragmentMore);
                }
                mFragmentMore.setMsgHandler();
                break;
            default:
                break;
        }
        // commitAllowingStateLoss does not throw when the state is already saved, as can happen
        // when onNewIntent arrives while the screen is stopped; in that case the change is not
        // kept in the saved state.
        transaction.commitAllowingStateLoss();
    }


    /**
     * 清除掉所有的选中状态。
     */
    private void clearSelection() {
        // Every tab returns to its normal look; setTabSelection then highlights one of them.
        mllLayoutList.setBackgroundResource(R.drawable.list_device_nor);
        mtvList.setTextColor(Color.parseColor("#82858b"));
        mllLayoutMsg.setBackgroundResource(R.drawable.list_message_nor);
        mtvMsg.setTextColor(Color.parseColor("#82858b"));
        //巡逻
        findViewById(R.id.patrol_icon).setBackgroundResource(R.drawable.home_tabbar_icon_patrol_nor);
        mtvPatrol.setTextColor(Color.parseColor("#82858b"));
        mllLayoutMore.setBackgroundResource(R.drawable.list_more_nor);
        mtvMore.setTextColor(Color.parseColor("#82858b"));
    }


    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction 用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        //四个都需要加上
        if (mFragmentList != null) {
            // Only fragments already created are hidden; the others are added later by
            // setTabSelection.
            transaction.hide(mFragmentList);
        }
        if (mFragmentMsg != null) {
            transaction.hide(mFragmentMsg);
        }
        if (mPatrolFragment != null){
            //巡逻
            transaction.hide(mPatrolFragment);
        }
        if (mFragmentMore != null) {
            transaction.hide(mFragmentMore);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_layout:
                setTabSelection(TAB_LIST);
                break;
            case R.id.msg_layout:
                setTabSelection(TAB_MSG);
                break;

            //巡逻
            case R.id.rl_patrol:
                setTabSelection(TAB_PROTROL);
                break;

            case R.id.more_layout:
                setTabSelection(TAB_MORE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageHandled() {
        // Replaces the server handler in mHandlers. A disconnect result, success or failure, leads
        // to hm_uninit, and an uninit result, success or failure, shuts down HMPool and exits
        // through AppManager.
        mHandlers.mServerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HMMsgDefines.MSG_UNINIT:
                        HMPool.getPool().shutdown();
                        AppManager.AppExit(MainActivity.this);
                        break;

                    case HMMsgDefines.MSG_UNINIT_FAIL:
                        HMPool.getPool().shutdown();
                        AppManager.AppExit(MainActivity.this);
                        break;

                    case HMMsgDefines.MSG_DISCONNECT_SERVER:
                        HMEngine.getEngine().hm_uninit();
                        break;

                    case HMMsgDefines.MSG_DISCONNECT_SERVER_FAIL:
                        HMEngine.getEngine().hm_uninit();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes first to the device fragment, which can consume it, for example to close an
        // input; otherwise the exit dialog opens, and the method still returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // 如果处于输入状态，返回键将输入自动关闭
            if (mFragmentList != null
                    && mFragmentList.onKeyDown(keyCode, event)) {
                return true;
            }

            showExitDialog();
        }

        return false;
    }

    public void showExitDialog() {
        // The question is built from two string pieces with the app name between them.
        mAlertDialog.showAlertDialog(getText(R.string.if_exit_1).toString() + getText(R.string.app_name).toString() + getText(R.string.if_exit_2).toString(),
                getText(R.string.yes).toString(),
                getText(R.string.no).toString());
        mAlertDialog.setOnClickLeftHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes: set the message handler, stop server interaction, then finish this screen.
                setMsgHandler();
                HMEngine.getEngine().hm_stopServerInteractive();
                finish();
            }
        });
        mAlertDialog.setOnClickRightHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismissAlertDialog();
            }
        });

    }

    public void logOff() {
        isLogOff = true;
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog that is still showing is dismissed as the screen goes away.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismissAlertDialog();
        }

        HMEngine.getEngine().getData().mIsAppRunning = false; //标记是否在应用程序内

        // 取消所有通知
        ((NotificationManager) YunApplication.mContext.getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        if (isLogOff) {// 退出登录
            // After logOff, the process is ended once this screen is destroyed.
            android.os.Process.killProcess(android.os.Process.myPid());
            isLogOff = false;
        }
    }

    /**
     * 开始获取未读报警消息个数
     */
    public void getUnreadAlarmMagCount() {
        // Runs only when alarm-list access is allowed; the native count query runs on a new
        // thread.
        if (HMEngine.getEngine().getData().mCanAccessAlarmMsgList) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final int unReadTotalCount = HMEngine.getEngine().getJNI()
                            .getAlarmHistoryUnreadCount(HMEngine.getEngine().getData().mServerID);
                    // A count above 0 shows the badge on the main thread; a count of zero or below
                    // leaves it as it is, and nothing here hides it.
                    if (unReadTotalCount > 0) {
                        new Handler(getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                mivUnreadMessage.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }).start();
        }

    }

    /**
     * 设备列表标题上“分享”按钮的点击（list_fragment 中 android:onClick）
     */
    public void onShareClick(View v) {
        // mFragmentList exists only after the device tab has been selected once, so this depends
        // on the button being inside that tab.
        mFragmentList.showShareDialog();
    }

    private  View vEdit;
    /**
     * 巡逻
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the patrol fragment first, when it exists, and then to the superclass.
        if (mPatrolFragment != null ){

            mPatrolFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
