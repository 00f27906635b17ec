/*
 * Settings page for three static values: an auto-test switch, a test frequency and a record time,
 * which default to 5 and 300. onCreate loads the layout and calls onRecordFinished, which binds
 * the views and fills them from the static fields. In onClick, the switch toggles at once, and
 * save parses both fields, stores them and closes the page.
 */
package com.torbelio.voice.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torbelio.voice.mobile.base.BaseActivity;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.audiowow.R;

public class ActTestSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These are static, so they outlive this page and keep their values across openings for the
     * life of the process.
     */
    public static boolean autoTestEnabled;
    public static int testFrequency = 5;
    public static int testRecordTime = 300;
    private ImageView autoTestButton;
    private EditText frequencyInput;
    private EditText recordTimeInput;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_test_set);
        // onRecordFinished does the view setup here, so it must run after setContentView or every
        // findViewById returns null.
        onRecordFinished();
    }

    @Override
    public void onRecordFinished() {
        autoTestButton = findViewById(R.id.btn_auto_test);
        frequencyInput = findViewById(R.id.test_frequency);
        recordTimeInput = findViewById(R.id.test_record_time);
        autoTestButton.setOnClickListener(this);
        autoTestButton.setSelected(autoTestEnabled);
        frequencyInput.setText("" + testFrequency);
        recordTimeInput.setText("" + testRecordTime);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_auto_test:
                // Toggling takes effect immediately, even if the page is closed without pressing
                // save.
                autoTestEnabled = !autoTestEnabled;
                autoTestButton.setSelected(autoTestEnabled);
                break;
            case R.id.btn_save:
                // Each field must hold a decimal integer. Both are read before either is stored, and
                // empty or non-numeric text keeps the page open with nothing changed.
                int frequency;
                int recordTime;
                try {
                    frequency = Integer.parseInt(frequencyInput.getText().toString());
                    recordTime = Integer.parseInt(recordTimeInput.getText().toString());
                } catch (NumberFormatException e) {
                    CustomToast.showIfNotCameraError("请输入数字！");
                    break;
                }
                testFrequency = frequency;
                testRecordTime = recordTime;
                CustomToast.showIfNotCameraError("保存成功！");
                finish();
                break;
        }
    }
}
