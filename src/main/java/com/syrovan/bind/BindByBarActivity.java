/*
 * Shows a device serial number taken from the launching intent and binds it under a user-entered
 * name through HMEngine.hm_bindDevice2, passing the key from the same intent. The add button
 * checks only that the name is not blank, then starts a loading animation. The server handler
 * installed in onMessageHandled clears that animation on MSG_BIND_DEVICE or MSG_BIND_DEVICE_FAIL.
 * On success, a dialog offers either to scan another code in CaptureActivity or to leave and set
 * the engine's shared mIsReloadList flag.
 */
package com.syrovan.bind;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zxing.activity.CaptureActivity;

public class BindByBarActivity extends HMActivity
{
    private HMImageButton mibAdd = null;
    private HMInput minCameraName = null;
    private TextView mtvSN = null;
    private TextView mtvBindError = null;

    /**
     * These start as empty strings, but onCreate overwrites both with the "sn" and "key" intent
     * extras, which are null when the launcher did not supply them.
     */
    private String mSN = "";
    private String mKey = "";

    private HMAlertDialog mAlertDialog = null;
    private HMLoading mLoading = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_by_bar_activity);

        mtvSN = (TextView) findViewById(R.id.tv_bind_bar_sn_no);
        minCameraName = (HMInput) findViewById(R.id.et_bind_bar_name);
        mibAdd = (HMImageButton) findViewById(R.id.ib_bind_bar_add);

        mtvBindError = (TextView) findViewById(R.id.tv_bind_bar_error);

        // Prefilled default name, so the user can bind with one tap.
        minCameraName.setText("ipcamera");

        // 绑定设备
        mibAdd.setOnClickHandler(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The name is trimmed, so input of only spaces counts as empty and shows the
                // missing-name error instead of sending a request.
                String name = minCameraName.getText().trim();
                if(name.equals(""))
                {
                    mtvBindError.setText(R.string.sn_cam_no_device_name);
                    mtvBindError.setVisibility(View.VISIBLE);
                }
                else
                {
                    mtvBindError.setVisibility(View.GONE);
                    // The serial and key come from the intent, not from any input on this screen.
                    // mLoading, used on the next line, is created at the end of onCreate, which
                    // finishes before any click can arrive.
                    HMEngine.getEngine().hm_bindDevice2(mSN, mKey, name);
                    mLoading.showLoadingAnimation();
                }
            }
        });

        Intent intent = getIntent();
        mSN = intent.getStringExtra("sn");
        mKey = intent.getStringExtra("key");
        mtvSN.setText(mSN);

        // The dialog must exist before onPause runs, because onPause dismisses it without a null
        // check.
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
        // Replaces the shared server handler with one that reacts only to the two bind outcomes;
        // any other message code falls through the switch with no effect.
        mHandlers.mServerHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // 绑定成功
                    case HMMsgDefines.MSG_BIND_DEVICE:
                        mtvBindError.setVisibility(View.INVISIBLE);
                        mLoading.clearLoadingAnimation();
                        showContinueDialog();
                        break;

                    // 绑定失败
                    case HMMsgDefines.MSG_BIND_DEVICE_FAIL:
                        mtvBindError.setText(R.string.sn_bind_fail);
                        mtvBindError.setVisibility(View.VISIBLE);
                        mLoading.clearLoadingAnimation();
                        break;
                }
            }
        };
    }

    // 绑定成功时弹出下一步操作提示框
    private void showContinueDialog()
    {
        mAlertDialog.showAlertDialog(getText(R.string.sn_bind_success)
                .toString(), getText(R.string.sn_bind_continue).toString(),
                getText(R.string.sn_back_to_list).toString());
        // Left button opens the scanner for another device, closes the dialog and finishes this
        // screen, so it is not left underneath the scanner.
        mAlertDialog.setOnClickLeftHandler(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(BindByBarActivity.this, CaptureActivity.class);
                startActivity(intent);
                mAlertDialog.dismissAlertDialog();
                finish();
            }
        });
        mAlertDialog.setOnClickRightHandler(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Right button leaves this screen and sets the engine-wide mIsReloadList flag, the
                // same flag the serial-number bind screen sets on exit.
                finish();
                HMEngine.getEngine().getData().mIsReloadList = true;
            }
        });
    }
}
