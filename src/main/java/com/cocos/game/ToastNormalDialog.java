/*
 * Shows a full-screen dialog that can't be cancelled, with title and content from a fastjson2
 * JSONObject and defaults when either key is missing. A confirm button dismisses the dialog and
 * then calls the callback. A close button is shown only when "force" is false. show posts all work
 * to the UI thread and does nothing while this instance's dialog is already showing; dismiss
 * clears the reference so the next show builds a fresh Dialog.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.zallenex.proactivity.R;

public class ToastNormalDialog {

    private final Activity activity;
    /**
     * Null until show builds a dialog; dismiss resets it to null.
     */
    private Dialog dialog;
    private TextView titleTv, contentTv;
    private ImageView confirmBtn, closeIv;

    /**
     * Called only from the confirm button; the close button never calls it.
     */
    public interface UpdateCallback {
        void onConfirm();
    }

    public ToastNormalDialog(Activity activity) {
        this.activity = activity;
    }

    public void dismiss() {
        // Does nothing unless a dialog is currently showing, so a built but hidden dialog keeps
        // its reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show(JSONObject jsonData, UpdateCallback callback) {
        activity.runOnUiThread(() -> {
            // Stops a second show call from stacking another dialog over the visible one.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_toast_normal);

            Window window = dialog.getWindow();
            // Without a window the method returns before show, leaving an unshown dialog in the
            // field.
            if (window == null) {
                return;
            }
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            window.setGravity(Gravity.CENTER);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            titleTv = dialog.findViewById(R.id.tv_title);
            contentTv = dialog.findViewById(R.id.tv_content);
            confirmBtn = dialog.findViewById(R.id.iv_confirm);
            closeIv = dialog.findViewById(R.id.iv_close);

            String title = jsonData.getString("title");
            if (title != null) {
                titleTv.setText(title);
            } else {
                titleTv.setText("支付结果");
            }
            String content = jsonData.getString("content");
            if (content != null) {
                contentTv.setText(content);
            } else {
                contentTv.setText("修复了一些已知问题。");
            }

            confirmBtn.setOnClickListener(v -> {
                // Dismiss runs first, so a callback that calls show again builds a new dialog
                // instead of being blocked by the guard.
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            });

            // 是否隐藏关闭按钮
            boolean isForce = jsonData.getBooleanValue("force", true);

            if (!isForce) {
                // Closing only dismisses the dialog; the callback is not called.
                closeIv.setOnClickListener(v -> dismiss());
            } else {
                closeIv.setVisibility(View.GONE);
            }

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        });
    }
}
