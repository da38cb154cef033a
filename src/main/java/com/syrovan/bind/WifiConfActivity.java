/*
 * Reads the SSID of the connected Wi-Fi network and lets the user enter its password or mark it as
 * having none. On Next, it saves these values in SPHelper and starts BindByAudioActivity with them
 * packed into a "wifiInfo" extra. If Wi-Fi is not connected on entry, the screen shows a toast and
 * closes at once. Saved values are restored only when the stored SSID matches the current one.
 */
package com.syrovan.bind;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.utility.HMActivity;
import com.syrovan.utility.SPHelper;
import com.witeyes.client.R;

public class WifiConfActivity extends HMActivity {

    /**
     * Preference keys for the last SSID, password and no-password flag; they are written on Next
     * and read back in onCreate.
     */
    protected static final String PWD = "WifiConfActivity_pwd";

    protected static final String SSID = "WifiConfActivity_ssid";

    protected static final String NO_PWD = "WifiConfActivity_no_pwd";
    TextView tvWifi;

    EditText etPwd;

    CheckBox cbPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wifi);
        tvWifi=(TextView)findViewById(R.id.currentwifi);
        etPwd=(EditText)findViewById(R.id.edt_wifi_pass) ;
        cbPwd=(CheckBox)findViewById(R.id.wifi_empty_pass) ;

        ConnectivityManager connManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returning right after finish() stops the rest of onCreate from reading Wi-Fi info, and
        // the Next listener is never set in this case.
        if(wifi == null ||!wifi.isConnected()) {
            Toast.makeText(this, "请先连接WiFi",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WifiManager wifi_service = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
        // WifiManager reports a readable SSID wrapped in double quotes, so "\"Home\"" becomes Home
        // after both trims; an unquoted value passes through unchanged.
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            String ssid = wifiInfo.getSSID();
            if (ssid.startsWith("\"")) {
                ssid = ssid.substring(1);
            }
            if (ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            tvWifi.setText(ssid);
            // When the stored SSID differs from the current one, the fields keep their layout
            // defaults.
            if (SPHelper.getStringValue2(SSID, "").equals(ssid)) {
                etPwd.setText(SPHelper.getStringValue2(PWD, ""));
                // Places the cursor after the restored password.
                etPwd.setSelection(etPwd.getText().toString().length());
                cbPwd.setChecked(SPHelper.getBooleanValue(NO_PWD, false));
            }
        }
        findViewById(R.id.bind_audio_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvWifi stays empty when no SSID could be read in onCreate.
                if(TextUtils.isEmpty(tvWifi.getText())){
                    Toast.makeText(WifiConfActivity.this, "未连接WiFi",Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // An empty password is accepted only when the no-password box is checked.
                if (!cbPwd.isChecked() && TextUtils.isEmpty(etPwd.getText())) {
                    Toast.makeText(WifiConfActivity.this, "请输入WiFi密码",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The typed password is saved even when the box is checked, so it is restored on a
                // later visit to the same network.
                SPHelper.putStringValue(SSID, tvWifi.getText().toString());
                SPHelper.putStringValue(PWD, etPwd.getText().toString());
                SPHelper.putBooleanValue(NO_PWD, cbPwd.isChecked());
                // For SSID Home and password abc1234, this gives S:Home and P:abc1234 on separate
                // lines, wrapped in quote characters; with the box checked, the P: line is empty.
                String wifiInfo = "\"S:" + tvWifi.getText() + "\nP:" + (cbPwd.isChecked() ? "" : etPwd.getText()) + "\n\"";
                // Finishing after starting the next screen removes this one from the back stack.
                startActivity(new Intent(WifiConfActivity.this, BindByAudioActivity.class).putExtra("wifiInfo", wifiInfo));
                finish();
            }
        });
    }

    /**
     * This screen has no server messages to handle, so it installs no handler.
     */
    @Override
    public void onMessageHandled() {

    }
}
