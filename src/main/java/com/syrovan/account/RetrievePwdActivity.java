/*
 * Collects a user name and a mobile number or mail address, and checks them against the app's
 * business type. It then asks the engine either for a mobile captcha or for a password reset by
 * mail. Results arrive asynchronously as messages to mServerHandler, which clears the loading
 * overlay and forwards a toast message to mUIHandler. On success it also opens
 * RetrieveMobileActivity or RetrieveMailActivity with the same user and info and finishes. Both
 * handlers are installed in onMessageHandled, while onCreate only builds the form and wires the
 * button.
 */
package com.syrovan.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.custom.HMImageButton;
import com.syrovan.custom.HMInput;
import com.syrovan.custom.HMLoading;
import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.syrovan.engine.HMTool;
import com.syrovan.utility.HMActivity;
import com.witeyes.client.R;

public class RetrievePwdActivity extends HMActivity
{
    private HMImageButton   mRetrieve           = null;
    private HMInput         mUser               = null;
    private HMInput         mRetrieveInfo       = null;
    private TextView        mtvUserPrompt       = null;
    private TextView        mtvInfoPrompt       = null;
    private TextView        mtvInfoRetire       = null;
    private HMLoading       mLoading            = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.retrieve_pwd_activity);
        
        mUser           = (HMInput)         findViewById(R.id.et_ret_input_user);
        mRetrieveInfo   = (HMInput)         findViewById(R.id.et_ret_input_info);
        mRetrieve       = (HMImageButton)   findViewById(R.id.ib_ret_complete);
        mtvUserPrompt   = (TextView)        findViewById(R.id.tv_ret_user_prompt);
        mtvInfoPrompt   = (TextView)        findViewById(R.id.tv_ret_info_prompt);
        mtvInfoRetire   = (TextView)        findViewById(R.id.tv_ret_input_info);

        // business 1: retrieve by mobile, 2: by mobile or mail, otherwise by mail
        if (HMEngine.getEngine().getData().mAppBusiness == 1)
        {
            mRetrieveInfo.setHint(getString(R.string.retrieve_mobile));
            mtvInfoRetire.setText(getString(R.string.retrieve_input_info_mobile));
            mtvInfoPrompt.setText(getString(R.string.retrieve_input_info_prompt_mobile));
            // Only business 1 limits the keyboard to phone input. Business 2 accepts either a
            // number or an address, so it keeps the layout's input type.
            mRetrieveInfo.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if (HMEngine.getEngine().getData().mAppBusiness == 2)
        {
            mRetrieveInfo.setHint(getString(R.string.retrieve_mobile_mail));
            mtvInfoRetire.setText(getString(R.string.retrieve_input_info_mobile_mail));
            mtvInfoPrompt.setText(getString(R.string.retrieve_input_info_prompt_mobile_mail));
        }
        else
        {
            mRetrieveInfo.setHint(getString(R.string.retrieve_mail));
            mtvInfoRetire.setText(getString(R.string.retrieve_input_info_mail));
            mtvInfoPrompt.setText(getString(R.string.retrieve_input_info_prompt_mail));
        }
        
        mRetrieve.setOnClickHandler(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both fields are trimmed, so input made only of spaces counts as empty.
                final String user = mUser.getText().trim();
                final String info = mRetrieveInfo.getText().trim();
                
                // Hiding both prompts first means each tap shows at most one. With both fields
                // empty, only the user prompt appears, because the checks run in order.
                mtvUserPrompt.setVisibility(View.GONE);
                mtvInfoPrompt.setVisibility(View.GONE);

                if (user.equals(""))
                {
                    mtvUserPrompt.setVisibility(View.VISIBLE);
                }
                else if (info.equals(""))
                {
                    mtvInfoPrompt.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Business 1 requests a mobile captcha, business 2 a captcha for a mobile
                    // number and a reset by mail otherwise, and any other business resets by mail,
                    // as the hint and prompt of each business ask.
                    if (HMEngine.getEngine().getData().mAppBusiness == 1
                            || (HMEngine.getEngine().getData().mAppBusiness == 2 && HMTool.isMobileNo(info)))
                    {
                        // For business 1 any non-empty info reaches this test. Text that
                        // HMTool.isMobileNo refuses gets a toast and no request is sent.
                        if (HMTool.isMobileNo(info))
                        {
                            HMEngine.getEngine().hm_requestCaptcha(user, info);
                            // The overlay stays until mServerHandler receives a message.
                            mLoading.showLoadingAnimation();
                        }
                        else
                        {
                            Toast.makeText(RetrievePwdActivity.this, "手机号码不规范", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        if (HMTool.isEmail(info))
                        {
                            HMEngine.getEngine().hm_resetPasswordByEmail(user, info);
                            // As with the captcha branch, the request is asynchronous; its outcome
                            // comes back as a server message, not as a return value here.
                            mLoading.showLoadingAnimation();
                        }
                        else
                        {
                            Toast.makeText(RetrievePwdActivity.this, "邮箱地址输入不规范", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        
        // Created after the listener is set. This still works because a click can only run after
        // onCreate returns, and by then mLoading is assigned.
        mLoading = new HMLoading(this, false);
    }

    @Override
    public void onMessageHandled()
    {
        // Receives the engine's replies to the captcha and mail-reset requests sent by the button.
        mHandlers.mServerHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Cleared before the switch, so even a message not listed below removes the
                // overlay.
                mLoading.clearLoadingAnimation();
                
                switch (msg.what)
                {
                    // reset password by mail succeeded
                    case HMMsgDefines.MSG_RESET_PWD_BY_EMAIL:
                    {
                        // Queues the success toast on mUIHandler, then moves on to the next
                        // screen.
                        mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_RETRIEVE_SUCCESS);

                        Intent intentMail = new Intent();

                        // User and info are read again from the inputs and trimmed as when sent.
                        // They become the "user" and "info" extras the next screen reads.
                        intentMail.putExtra("user", RetrievePwdActivity.this.mUser.getText().trim());
                        intentMail.putExtra("info", RetrievePwdActivity.this.mRetrieveInfo.getText().trim());
                        intentMail.setClass(RetrievePwdActivity.this, RetrieveMailActivity.class);
                        startActivity(intentMail);
                        RetrievePwdActivity.this.finish();
                    }
                    break;

                    // captcha request succeeded
                    case HMMsgDefines.MSG_REQUEST_CAPTCHA:
                    {
                        mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_GET_CODE_SUCCESS);
                        
                        Intent intentMobile = new Intent();
                        
                        intentMobile.putExtra("user", RetrievePwdActivity.this.mUser.getText().trim());
                        intentMobile.putExtra("info", RetrievePwdActivity.this.mRetrieveInfo.getText().trim());
                        // RetrieveMobileActivity reads these as its "user" and "info" extras and
                        // starts its 60-second countdown.
                        intentMobile.setClass(RetrievePwdActivity.this, RetrieveMobileActivity.class);
                        startActivity(intentMobile);
                        // Finishing here means Back from the next screen does not return to this
                        // form.
                        RetrievePwdActivity.this.finish();
                    }
                    break;

                    // captcha request failed
                    case HMMsgDefines.MSG_REQUEST_CAPTCHA_FAIL:
                    {
                        // On failure nothing else happens: the form stays open with its input, so
                        // the user can tap again.
                        mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_GET_CODE_FAIL);
                    }
                    break;

                    // reset password by mail failed
                    case HMMsgDefines.MSG_RESET_PWD_BY_EMAIL_FAIL:
                    {
                        mHandlers.mUIHandler.sendEmptyMessage(HMMsgDefines.MSG_RETRIEVE_FAIL);
                    }
                    break;
                    
                    default:
                        break;
                }
            }
        };
        
        // Maps each result message to a toast built from string resources. Messages not listed are
        // ignored.
        mHandlers.mUIHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case HMMsgDefines.MSG_GET_CODE_SUCCESS:
                    {
                        Toast.makeText(RetrievePwdActivity.this, getString(R.string.register_get_code_success), Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case HMMsgDefines.MSG_GET_CODE_FAIL:
                    {
                        Toast.makeText(RetrievePwdActivity.this, getString(R.string.register_get_code_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case HMMsgDefines.MSG_RETRIEVE_SUCCESS:
                    {
                        Toast.makeText(RetrievePwdActivity.this, getString(R.string.retrieve_pwd_success), Toast.LENGTH_SHORT).show();
                    }
                    break;

                    case HMMsgDefines.MSG_RETRIEVE_FAIL:
                    {
                        Toast.makeText(RetrievePwdActivity.this, getString(R.string.retrieve_pwd_fail), Toast.LENGTH_SHORT).show();
                    }
                    break;
                        
                    default:
                        break;
                }
            }
        };
    }
}
