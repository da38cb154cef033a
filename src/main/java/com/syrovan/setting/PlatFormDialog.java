/*
 * Dialog that edits the login server address as "host" or "host:port", showing the engine's
 * current address when it opens. On confirm, it validates the text and writes the host and
 * optional port into the engine's login server info. It then saves them to the "user_info"
 * preferences and closes.
 */
package com.syrovan.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syrovan.engine.HMEngine;
import com.syrovan.engine.HMMsgDefines;
import com.witeyes.client.R;

/**
 * 平台设置dialog
 */
public class PlatFormDialog  extends Dialog implements View.OnClickListener {

    private EditText metPlatformAddress = null;
    private Button mbtnPlatform = null;
    /**
     * Context given at construction, used for toasts and preferences.
     */
    private Context mContext;

    public PlatFormDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;
        // The no-title feature is requested in the constructor, before any content is set, as
        // Window requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_platform_set_dialog);
        metPlatformAddress = (EditText) findViewById(R.id.platform_address);
        mbtnPlatform = (Button) findViewById(R.id.platform_yes);

        mbtnPlatform.setOnClickListener(this);

        // The port is held as a short, so it is masked with 0xFFFF to show it unsigned; a stored
        // -1 displays as 65535.
        metPlatformAddress.setText(HMEngine.getEngine().getData().mLoginServerInfo.ip + ":" + (HMEngine.getEngine().getData().mLoginServerInfo.port & 0xFFFF));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.platform_yes:
                String platform_address = metPlatformAddress.getText().toString().trim();
                if (platform_address.equals("")){
                    Toast.makeText(mContext, "平台地址不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Input without a colon, or ending in one such as "host:", yields one part and
                // keeps the current port. Input with two or more colons yields three or more
                // parts, which skips the port check and the port update, and only the text before
                // the first colon is kept as the host.
                String[] addr = platform_address.split(":");
                // A port is a number up to 65535; the short keeps its 16 bits, which are read unsigned.
                if (addr.length == 2 && !(addr[1].trim().matches("\\d{1,5}") && Integer.parseInt(addr[1].trim()) <= 65535)){
                    Toast.makeText(mContext, "平台端口无效", Toast.LENGTH_SHORT).show();
                    break;
                }

                HMEngine.getEngine().getData().mLoginServerInfo.ip = addr[0].trim();

                //平台地址包含端号
                if (addr.length == 2){
                    // The cast keeps the low 16 bits, so 8080 stays 8080 and 65535 becomes -1 in
                    // the short.
                    HMEngine.getEngine().getData().mLoginServerInfo.port = (short) Integer.parseInt(addr[1].trim());
                }

                //保存地址到sharedPreferences
                SharedPreferences.Editor editor = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                editor.putString("platform_address", HMMsgDefines.ASSETS_FILE_NAME);
                editor.putString("ServerAddress", HMEngine.getEngine().getData().mLoginServerInfo.ip);
                // The short widens to int with its sign, so a port above 32767 is saved as a
                // negative number and has to be masked when read back, as onCreate does.
                editor.putInt("serverport", HMEngine.getEngine().getData().mLoginServerInfo.port);
                editor.putString("WebServiceAddr", HMEngine.getEngine().getData().mPushWebServiceAddr);
                // commit writes synchronously, before the toast and the dismissal.
                editor.commit();

                Toast.makeText(mContext, "平台地址设置成功", Toast.LENGTH_SHORT).show();
                PlatFormDialog.this.dismiss();
                break;
        }
    }

}
