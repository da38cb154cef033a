/*
 * Binds a device from a serial number, device password and name typed by the user, calling
 * HMEngine.hm_bindDevice2 only after all three pass local checks. Validation errors and the
 * server's failure message share one prompt TextView. The handler installed in onMessageHandled
 * clears the loading animation on either bind outcome. On success it opens a dialog that either
 * clears the form for another binding or finishes the screen. Leaving through the dialog's right
 * button or the back key sets the engine's shared mIsReloadList flag.
 */
package com.syrovan.bind;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syrovan.custom.HMAlertDialog;
import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class BindBySnActivity extends HMActivity
{
    private HMInput metSn = null;
    private HMInput metCameraPwd = null;
    private HMInput metCamName = null;
    private HMImageButton mibAdd = null;
    private TextView mtvPrompt = null;

    private HMAlertDialog mAlertDialog = null;
    private HMLoading mLoading = null;

    /**
     * After trimming, a serial must be exactly 13 characters, a password exactly 10, and a name 3
     * to 50 characters inclusive.
     */
    private static final int LENGTH_SN = 13;
    private static final int LENGTH_DEVICE_PWD = 10;
    private static final int MIN_LENGTH_DEVICE_NAME = 3;
    private static final int MAX_LENGTH_DEVICE_NAME = 50;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_by_sn_activity);

        metSn = (HMInput) findViewById(R.id.et_sn);
        metCameraPwd = (HMInput) findViewById(R.id.et_sn_pwd);
        metCamName = (HMInput) findViewById(R.id.et_sn_name);
        mibAdd = (HMImageButton) findViewById(R.id.ib_sn_add);
        mtvPrompt = (TextView) findViewById(R.id.tv_sn_prompt);

        metCamName.setText("ipcamera");
        // Masks the password field while the user types.
        metCameraPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // 绑定设备
        mibAdd.setOnClickHandler(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // All three inputs are trimmed before checking, so leading or trailing spaces
                // neither count toward the lengths nor reach the engine.
                String sn = metSn.getText().trim();
                String pwd = metCameraPwd.getText().trim();
                String name = metCamName.getText().trim();
                // 检测输入的序列号
                if(sn.equals(""))
                {
                    mtvPrompt.setText(R.string.sn_cam_no_sn);
                    mtvPrompt.setVisibility(View.VISIBLE);
                }
                else if(sn.length() != LENGTH_SN)
                {
                    mtvPrompt.setText(R.string.sn_cam_invalid_sn);
                    mtvPrompt.setVisibility(View.VISIBLE);
                }
                else if(pwd.equals(""))
                {
                    mtvPrompt.setText(R.string.sn_cam_no_pwd);
                    mtvPrompt.setVisibility(View.VISIBLE);
                }
                else if(pwd.length() != LENGTH_DEVICE_PWD)
                {
                    mtvPrompt.setText(R.string.sn_cam_invalid_pwd);
                    mtvPrompt.setVisibility(View.VISIBLE);
                }
                else if(name.equals(""))
                {
                    mtvPrompt.setText(R.string.sn_cam_no_device_name);
                    mtvPrompt.setVisibility(View.VISIBLE);
                }
                else if(name.length() < MIN_LENGTH_DEVICE_NAME || name.length() > MAX_LENGTH_DEVICE_NAME)
                {
                    mtvPrompt.setText(R.string.sn_cam_invalid_device_name);
                    mtvPrompt.setVisibility(View.VISIBLE);
                } 
                else
                {
                    // The prompt is hidden once the request is sent. It becomes visible again only
                    // on a failure message or another invalid input.
                    HMEngine.getEngine().hm_bindDevice2(sn, pwd, name);
                    mtvPrompt.setVisibility(View.INVISIBLE);
                    mLoading.showLoadingAnimation();
                }
            }
        });
        
        // Both helpers are created after the click handler is set, which works because clicks can
        // only arrive after onCreate returns.
        mAlertDialog = new HMAlertDialog(this);
        mLoading = new HMLoading(this, false);
    }
    
    protected void onPause()
    {
        super.onPause();
        mAlertDialog.dismissAlertDialog();
    };
    
    protected void onStart()
    {
        super.onStart();
    }
    
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onMessageHandled()
    {
        // Only the two bind outcomes are handled here; any other message code is ignored.
        mHandlers.mServerHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // 绑定成功
                    case HMMsgDefines.MSG_BIND_DEVICE:
                        mtvPrompt.setVisibility(View.INVISIBLE);
                        mLoading.clearLoadingAnimation();
                        showContinueDialog();
                        break;
                        
                    // 绑定失败
                    case HMMsgDefines.MSG_BIND_DEVICE_FAIL:
                        mtvPrompt.setText(R.string.sn_bind_fail);
                        mtvPrompt.setVisibility(View.VISIBLE);
                        mLoading.clearLoadingAnimation();
                        break;
                }
            }
        };
    }
    
    /**
     * 捕捉手机实体键，用于处理返回键消息
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On the back key, the screen finishes and the reload flag is set before the key is passed
        // on, even when no device was bound.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            HMEngine.getEngine().getData().mIsReloadList = true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    // 绑定成功时弹出下一步操作提示框
    private void showContinueDialog()
    {
        mAlertDialog.showAlertDialog(getText(R.string.sn_bind_success)
                .toString(), getText(R.string.sn_bind_continue).toString(),
                getText(R.string.sn_back_to_list).toString());
        mAlertDialog.setOnClickLeftHandler(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears all three fields, including the default name, so the next binding starts
                // from a blank form on this same screen.
                metSn.setText("");
                metCameraPwd.setText("");
                metCamName.setText("");
                mAlertDialog.dismissAlertDialog();
            }
        });
        mAlertDialog.setOnClickRightHandler(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same exit as the back key: finish the screen and set the reload flag.
                finish();
                HMEngine.getEngine().getData().mIsReloadList = true;
            }
        });
    }
}
