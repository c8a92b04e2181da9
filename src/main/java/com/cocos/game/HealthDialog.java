/*
 * Shows a full-screen notice with a fixed title and text, and only its confirm button closes it
 * before calling the caller's callback. show builds the dialog on the activity's UI thread and
 * does nothing while this instance's dialog is already showing. dismiss closes the dialog and
 * clears the field, so the next show builds a new one.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallenex.proactivity.R;

public class HealthDialog {
    private final Activity activity;
    private Dialog dialog;
    private TextView titleTv;
    private TextView contentTv;
    private ImageView confirmBtn;

    public HealthDialog(Activity activity) {
        this.activity = activity;
    }

    public interface HealthCallback {
        void onConfirm();
    }

    /**
     * Does nothing unless the dialog is showing, and the field is cleared only in that case.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show(HealthCallback callback) {
        activity.runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) return;

            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.i);

            Window window = dialog.getWindow();
            // Without a window, the method returns before the dialog is shown.
            if (window == null) return;

            // 设置全屏
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // 透明背景
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // 软键盘模式
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            // 居中显示
            window.setGravity(Gravity.CENTER);

            // 不可取消
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // ===== 控件绑定 =====
            titleTv = dialog.findViewById(R.id.a0);
            contentTv = dialog.findViewById(R.id.w);
            confirmBtn = dialog.findViewById(R.id.t);

            // 内容
            titleTv.setText("游戏健康提醒");
            contentTv.setText("游戏不对未满 12 周岁的玩家提供游戏服务");

            // 确认按钮
            confirmBtn.setOnClickListener(v -> {
                // dismiss runs first, so the field is already null when the callback runs, and a
                // callback that calls show again gets a fresh dialog.
                dismiss();
                if (callback != null) callback.onConfirm();
            });

            // 强制不可取消（双重保险）
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        });
    }
}
