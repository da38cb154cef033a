/*
 * Lets the user choose a start time, an end time and record types, then opens PlaybackFileList
 * with them for the node and channel this screen was started with. init fills both fields with a
 * default window and restores the stored checkbox state. setListener wires up pickers that are
 * handed the fields, plus the search button, which checks the fields before passing them on. The
 * activity finishes once the list is opened.
 */
package com.syrovan.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.syrovan.engine.HMTool;
import com.syrovan.utility.SPHelper;
import com.witeyes.client.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerActivity extends Activity {

    private EditText startDateTime;
    private EditText endDateTime;
    private Button btnSearch;
    /**
     * One dialog reference is shared by both fields, so a second picker cannot open while one is
     * showing.
     */
    private DateTimePickDialogUtil dateTimePicKDialog;
    private String initStartDateTime = "";
    private String initEndDateTime = "";

    /**
     * The node and channel ids come from the launching intent, default to 0 when absent, and are
     * passed on unchanged.
     */
    private int nodeID = 0;

    private int channelID = 0;

    private CheckBox cbNVS;

    /**
     * Preference key under which the NVS checkbox state is stored; it is public so other classes
     * can read the same setting.
     */
    public static final String GET_NVS_RECODE = "get_nvs_recode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_time);

        init();
        setListener();
    }

    @SuppressLint("SimpleDateFormat")
    private void init() {
        Intent intent = getIntent();
        nodeID = intent.getIntExtra("nodeId", 0);
        channelID = intent.getIntExtra("channelnodeId", 0);
        startDateTime = (EditText) findViewById(R.id.ed_startTime);
        endDateTime = (EditText) findViewById(R.id.ed_endTime);
        btnSearch = (Button) findViewById(R.id.btn_search_device);
        cbNVS = (CheckBox) findViewById(R.id.cb_nvs);
        // Restored from preferences with unchecked as the default; setListener saves each change
        // back.
        cbNVS.setChecked(SPHelper.getBooleanValue(GET_NVS_RECODE, false));
        // 初期化开始时间和结束时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date startDate = null;
        Date endDate = null;

        // In the default window, the end is two hours ahead and the start is the same clock time
        // one day back. For example, at 10:00 the fields read yesterday 10:00 and today 12:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 2);
        endDate = c.getTime();
        c.add(Calendar.HOUR_OF_DAY, -2);
        c.add(Calendar.DAY_OF_YEAR, -1);
        startDate = c.getTime();

        String inintTimetart = df.format(startDate);
        String inintTimeEnd = df.format(endDate);
        startDateTime.setText(inintTimetart);
        endDateTime.setText(inintTimeEnd);
    }

    /**
     * 【功能说明】设置开始时间和结束时间点击事件
     */
    private void setListener() {
        cbNVS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPHelper.putBooleanValue(GET_NVS_RECODE, isChecked);
            }
        });

        //设置开始时间
        startDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is seeded with the field's current text and handed the field itself.
                if (dateTimePicKDialog == null || !dateTimePicKDialog.isShowing()) {
                    initStartDateTime = startDateTime.getText().toString();
                    dateTimePicKDialog = new DateTimePickDialogUtil(
                            DateTimePickerActivity.this,
                            initStartDateTime);
                    dateTimePicKDialog.dateTimePicKDialog(startDateTime);
                }
            }
        });

        //设置结束时间
        endDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dateTimePicKDialog == null || !dateTimePicKDialog.isShowing()) {
                    initEndDateTime = endDateTime.getText().toString();
                    dateTimePicKDialog = new DateTimePickDialogUtil(
                            DateTimePickerActivity.this,
                            initEndDateTime);
                    dateTimePicKDialog.dateTimePicKDialog(endDateTime);
                }
            }
        });

        //根据时间获取历史文件列表
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The trimmed text is what gets checked and sent, not the raw field.
                initStartDateTime = startDateTime.getText().toString().trim();
                initEndDateTime = endDateTime.getText().toString().trim();

                if (initStartDateTime == null || initStartDateTime.equals("")) {
                    Toast.makeText(getApplicationContext(), "请选择开始时间",
                            Toast.LENGTH_SHORT).show();

                } else if (initEndDateTime == null || initEndDateTime.equals("")) {
                    Toast.makeText(getApplicationContext(), "请选择结束时间",
                            Toast.LENGTH_SHORT).show();

                } else {
                    // A result of 1 blocks the search with a toast saying the start must be
                    // earlier than the end. Any result other than 1 or -1 shows a toast but still
                    // proceeds; -1 proceeds silently.
                    int dateFlag = HMTool.compare_date(initStartDateTime,
                            initEndDateTime);
                    if (dateFlag == 1) {
                        Toast.makeText(getApplicationContext(),
                                "开始时间必须小于结束时间!", Toast.LENGTH_SHORT).show();

                    } else {
                        if (dateFlag != -1) {
                            if (dateFlag == 0) {
                                Toast.makeText(getApplicationContext(), "时间比较异常",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "时间相同",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        Intent intent = new Intent();
                        intent.setClass(DateTimePickerActivity.this,
                                PlaybackFileList.class);
                        intent.putExtra("StartDateTime", initStartDateTime);
                        intent.putExtra("EndDateTime", initEndDateTime);
                        intent.putExtra("nodeId", nodeID);
                        intent.putExtra("channelnodeId", channelID);
                        intent.putExtra("title", "RemotePlayback");
                        // Bit mask of the chosen record types: type1 is 1, type2 is 2 and type3 is
                        // 4, so type1 plus type3 gives 5. A mask of zero keeps the user on this
                        // screen with a toast.
                        int type = 0;
                        if (((CheckBox) findViewById(R.id.cb_type1)).isChecked())
                            type |= 1;
                        if (((CheckBox) findViewById(R.id.cb_type2)).isChecked())
                            type |= 2;
                        if (((CheckBox) findViewById(R.id.cb_type3)).isChecked())
                            type |= 4;
                        if (type == 0)
                            Toast.makeText(getApplicationContext(), "请至少选择一种录像类型", Toast.LENGTH_SHORT).show();
                        else {
                            intent.putExtra("type", type);
                            startActivity(intent);
                            // Finishing here means that pressing back from the list skips this
                            // screen.
                            DateTimePickerActivity.this.finish();
                        }
                    }
                }

            }
        });
    }
}
