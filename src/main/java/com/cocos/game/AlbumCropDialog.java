/*
 * Shows a full-screen dialog on the UI thread that decodes an image file, hands it to
 * AlbumCropView with a 9:16 crop frame, and reports the result through CropCallback. Confirming
 * crops the bitmap, saves it with AlbumPickerUtil.saveCroppedBitmap and passes the saved path.
 * Cancelling and the failure paths inside show pass an empty string instead. The dialog field is
 * shared by show and dismiss, and dismiss clears it so a later show builds a fresh dialog.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zallenex.proactivity.R;

import java.io.IOException;

public class AlbumCropDialog {
    private static final String TAG = "AppLog";
    private final Activity activity;
    /**
     * Holds the dialog while it exists; show checks it to refuse a second dialog while one is
     * showing.
     */
    private Dialog dialog;
    private AlbumCropView mCropView;
    private ImageView btnCancel;
    private ImageView btnOk;

    /**
     * Receives the saved crop path, or an empty string when the user cancels or a step fails, so
     * callers test for an empty string rather than null.
     */
    public interface CropCallback {
        void onConfirm(String path);
    }

    public AlbumCropDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 关闭弹窗
     */
    public void dismiss() {
        // Only a showing dialog is dismissed and released; a call with no dialog, or with one not
        // yet shown, does nothing.
        if (dialog != null && dialog.isShowing()) {
            Log.d(TAG, "关闭弹窗");
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void show(String imagePath, CropCallback callback) {
        // Dialog creation and view work must run on the UI thread, so the whole body is posted
        // there and show returns before the dialog appears.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.e(TAG, "Activity无效，无法显示弹窗: isFinishing=" + activity.isFinishing() + ", isDestroyed=" + activity.isDestroyed());
                callback.onConfirm("");
                return;
            }

            // A second call while the dialog is visible returns without calling its callback, so
            // only the first caller gets a result.
            if (dialog != null && dialog.isShowing()) {
                Log.w(TAG, "弹窗已在显示中，避免重复创建");
                return;
            }

            try {
                // 创建全屏Dialog
                dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                Log.d(TAG, "Dialog创建成功: " + dialog);
                dialog.setContentView(R.layout.a);
                Log.d(TAG, "ContentView设置成功");

                // 窗口配置
                Window window = dialog.getWindow();
                if (window == null) {
                    Log.e(TAG, "致命错误：Dialog.getWindow() 返回null！");
                    callback.onConfirm("");
                    return;
                }
                // 移除半透明状态栏标志
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // 允许绘制系统栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // 设置状态栏和导航栏颜色
                window.setStatusBarColor(Color.BLACK);
                window.setNavigationBarColor(Color.BLACK);
                // 设置窗口全屏
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                // 设置窗口背景为黑色
                window.setBackgroundDrawableResource(android.R.color.black);

                // 初始化控件
                mCropView = dialog.findViewById(R.id.d);
                if (mCropView == null) {
                    Log.e(TAG, "致命错误：album_crop_view 控件未找到！检查R.layout.album_crop_dialog是否包含此ID");
                    callback.onConfirm("");
                    dismiss();
                    return;
                }

                btnCancel = dialog.findViewById(R.id.h);
                btnOk = dialog.findViewById(R.id.m);
                if (btnCancel == null || btnOk == null) {
                    Log.e(TAG, "致命错误：按钮控件未找到！");
                    callback.onConfirm("");
                    dismiss();
                    return;
                }

                // 加载图片
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decodes at half width and half height, so a 4000x3000 file becomes a 2000x1500
                // bitmap using a quarter of the memory; crop coordinates are in these sampled
                // pixels.
                opts.inSampleSize = 2;
                Bitmap bmp = BitmapFactory.decodeFile(imagePath, opts);
                if (bmp == null) {
                    Log.e(TAG, "图片加载失败: " + imagePath);
                    Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
                    callback.onConfirm("");
                    dismiss();
                    return;
                }
                Log.d(TAG, "图片加载成功: " + bmp.getWidth() + "x" + bmp.getHeight());
                Log.d(TAG, "即将弹窗21");
                // The bitmap must be set before setCropAspect, because setting the aspect
                // recomputes the crop frame from the image's on-screen bounds.
                mCropView.setImageBitmap(bmp);
                // AlbumCropView treats the aspect as width divided by height, so 0.5625 gives a
                // frame such as 720 wide by 1280 tall.
                mCropView.setCropAspect(0.5625f); // 9:16
                Log.d(TAG, "即将弹窗22 - setCropAspect完成");

                // 按钮点击事件
                btnCancel.setOnClickListener(v -> {
                    Log.d(TAG, "用户点击取消");
                    callback.onConfirm("");
                    dismiss();
                });

                btnOk.setOnClickListener(v -> {
                    Log.d(TAG, "用户点击确定，开始裁剪");
                    Bitmap cropped = mCropView.getCroppedBitmap();
                    if (cropped == null) {
                        Log.e(TAG, "裁剪失败，返回null");
                        Toast.makeText(activity, "裁剪失败", Toast.LENGTH_SHORT).show();
                        callback.onConfirm("");
                    } else {
                        try {
                            String savedPath = AlbumPickerUtil.saveCroppedBitmap(activity, cropped);
                            Log.d(TAG, "裁剪成功，保存路径: " + savedPath);
                            callback.onConfirm(savedPath);
                        } catch (IOException e) {
                            Log.e(TAG, "保存裁剪图片失败", e);
                            Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
                            callback.onConfirm("");
                        }
                    }
                    // The dialog closes after every confirm outcome, and each of those outcomes
                    // has already called the callback once.
                    dismiss();
                });

                // The back key and outside touches cannot close the dialog, so it closes through
                // the two buttons, each of which reports to the callback.
                dialog.setCancelable(false);
                // 防止触摸外部关闭弹窗
                dialog.setCanceledOnTouchOutside(false);
                Log.d(TAG, "即将调用dialog.show()");
                dialog.show();
                Log.d(TAG, "dialog.show() 调用完成 - 弹窗应该已显示");
            } catch (Exception e) {
                // Any exception while building the dialog is logged and reported as an empty path,
                // so the caller is not left waiting for a result.
                Log.e(TAG, "显示弹窗时发生异常", e);
                callback.onConfirm("");
            }
        });
    }
}
