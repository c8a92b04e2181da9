/*
 * Collects a Wi-Fi network name and password in a dialog and hands them to an OnConfirmListener.
 * In manual mode the user types the SSID, which is trimmed and must not be empty, while the
 * password may stay empty. Otherwise the preset SSID is used and a non-empty password is required.
 * A failed check puts an error on the field and keeps the dialog open; a passing one dismisses the
 * dialog and then calls the listener.
 */
package com.cocos.game.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zallenex.proactivity.R;

/**
 * WiFi 密码/手动输入 SSID 弹框。
 * <p>
 * - isManualSsid=true：显示 SSID 输入框，点"加入其他网络"进入
 * - isManualSsid=false：隐藏 SSID 输入框（SSID 只读显示），点某加密 WiFi 进入，密码不能为空
 */
public class WiFiNetworkDialog extends Dialog {

    private static final String TAG = "AppLog";

    /**
     * Called with the final SSID and the untrimmed password, after the dialog has already been
     * dismissed.
     */
    public interface OnConfirmListener {
        void onConfirm(String ssid, String password);
    }

    private final Activity      activity;
    private final String        presetSsid;
    private final boolean       isManualSsid;
    /**
     * May be null; confirming then just closes the dialog.
     */
    private final OnConfirmListener listener;

    public WiFiNetworkDialog(Activity activity,
                             String presetSsid,
                             boolean isManualSsid,
                             OnConfirmListener listener) {
        super(activity, R.style.DialogTheme);
        this.activity    = activity;
        this.presetSsid  = presetSsid;
        this.isManualSsid = isManualSsid;
        this.listener    = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_network);
        Window w = getWindow();
        if (w != null) {
            // Full width and content height, with a transparent window background and centered
            // placement.
            w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.CENTER);
        }
        initViews();
    }

    private void initViews() {
        // 关闭按钮
        findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());

        // SSID 显示
        TextView tvSsid = findViewById(R.id.tv_ssid);
        // In manual mode the header shows a fixed label instead of an SSID.
        tvSsid.setText(isManualSsid ? "加入其他网络" : presetSsid);

        TextInputLayout layoutSsid = findViewById(R.id.layout_ssid);
        TextInputEditText etSsid   = findViewById(R.id.et_ssid);
        // Hidden in preset mode; etSsid is then never read.
        if (!isManualSsid) {
            layoutSsid.setVisibility(View.GONE);
        }

        // 密码输入
        TextInputEditText etPassword = findViewById(R.id.et_password);

        // 确认按钮
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // The password is taken as typed, including spaces, and a null Editable is read as
            // empty.
            String pwd = etPassword.getText() != null
                    ? etPassword.getText().toString() : "";

            if (isManualSsid) {
                // Trimmed, so an SSID made only of spaces fails the empty check below.
                String ssid = etSsid.getText() != null
                        ? etSsid.getText().toString().trim() : "";
                if (TextUtils.isEmpty(ssid)) {
                    etSsid.setError("网络名称不能为空");
                    return;
                }
                Log.d(TAG, "手动输入网络: ssid=" + ssid);
                // The dialog closes before the listener runs, so anything the listener shows opens
                // after it.
                dismiss();
                if (listener != null) listener.onConfirm(ssid, pwd);
            } else {
                // 已选网络
                if (TextUtils.isEmpty(pwd)) {
                    // 密码框为空时不允许提交
                    etPassword.setError("密码不能为空");
                    return;
                }
                // The preset SSID is passed on unchanged, without trimming.
                Log.d(TAG, "加密网络确认: ssid=" + presetSsid);
                dismiss();
                if (listener != null) listener.onConfirm(presetSsid, pwd);
            }
        });
    }
}
