/*
 * Checks the storage write permission through the running AppActivity and, when it is missing,
 * asks for it without waiting for the answer.
 */
package com.cocos.game;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

public final class NativeBridge {


    private static final String TAG = "AppLog";
    /**
     * Passed with the request; the platform hands the same code back to the activity's result
     * callback, so the answer can be matched.
     */
    private static final int REQ_CODE = 9527;

    private static final String permission_RW = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static TextView sTopBanner;

    private static int checkSelfPermission(String permission) {
        return AppActivity.getInstance().checkSelfPermission(permission);
    }


    // 是否有读写权限
    public static boolean getPermission() {
        // Returns false whenever a request is started, so a caller sees the grant only on a later
        // call.
        if (checkSelfPermission(permission_RW) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestStorageSync();
            return false;
        }
    }

    /**
     * 弹出系统请求存储权限对话框
     * 不阻塞，结果在 onRequestPermissionsResult 中回调
     */
    private static void requestStorageSync() {
        AppActivity act = AppActivity.getInstance();
        if (act == null) return;
        // requestPermissions runs on the UI thread, called directly when already on the main
        // looper and posted through runOnUiThread otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(TAG, "requestStorageSync: 开始1");
            act.requestPermissions(new String[]{permission_RW}, REQ_CODE);
        } else {
            Log.d(TAG, "requestStorageSync: 开始2");
            act.runOnUiThread(() -> {
                act.requestPermissions(new String[]{permission_RW}, REQ_CODE);
            });
        }
    }
}
