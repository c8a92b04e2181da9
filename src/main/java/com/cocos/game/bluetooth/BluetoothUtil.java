/*
 * Starts BLE provisioning from an Activity. It checks that the activity is still alive and gets
 * the Bluetooth adapter. If Bluetooth is off, it sends a system enable request; if it is on, it
 * posts creation of a BleProvisionDialog to the main thread. After the enable request, the host
 * activity has to forward its onActivityResult to this singleton. That method opens the dialog
 * only for request code 1001 with RESULT_OK, so a different code passed to the two-argument
 * overload never leads to the dialog.
 */
package com.cocos.game.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class BluetoothUtil {
    /**
     * Created lazily by getInstance and shared by every caller; the class keeps no other state.
     */
    private static BluetoothUtil instance;
    private static final String TAG = "AppLog";


    private BluetoothUtil() {}

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static BluetoothUtil getInstance() {
        if (instance == null) {
            synchronized (BluetoothUtil.class) {
                if (instance == null) {
                    instance = new BluetoothUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Reached only from onActivityResult. A finishing or destroyed activity can no longer host a
     * window, so it is refused. Exceptions thrown while building or showing the dialog are logged
     * and swallowed.
     */
    private void showBleProvisionDialog(Activity activity) {
        // 显示配网Dialog
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                BleProvisionDialog dialog = new BleProvisionDialog(activity);
                dialog.show();
                Log.d(TAG,"BleProvisionDialog已成功显示");
            } catch (Exception e) {
                Log.e(TAG, "显示Dialog时发生异常", e);
            }
        } else {
            Log.e(TAG, "无法显示Dialog：Activity无效");
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Example: the user accepts the enable prompt, so 1001 with RESULT_OK opens the dialog. If
        // the user declines, RESULT_CANCELED arrives and only the log line runs.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG,"蓝牙已开启，继续配网流程");
            showBleProvisionDialog(activity);
        } else {
            Log.d(TAG,"蓝牙开启失败或用户取消，resultCode：" + resultCode + ",data:" + data);
        }

    }

    public void startBLEProvisioning(Activity activity) {
        // Default code 1001 is the only value onActivityResult recognises.
        startBLEProvisioning(activity, 1001);
    }

    // 直接接收requestCode
    public void startBLEProvisioning(Activity activity, int requestCode) {
        // 确认activity有效
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.e(TAG, "启动失败：Activity无效或已销毁");
            return;
        }
        Log.d(TAG,"开始BLE连接");
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth hardware, so provisioning stops here.
        if (bluetoothAdapter == null) {
            Log.e(TAG,"设备不支持蓝牙");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 检查BLUETOOTH_CONNECT权限

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // 未授权时仅记录日志
                Log.w(TAG,"BLUETOOTH_CONNECT权限未授权");
                // From API 31, without this permission no enable request is sent and no dialog
                // appears. The only trace is the warning.
                return;
            }
            // The answer comes back through the activity's own onActivityResult, not through this
            // class, unless the host forwards it.
            activity.startActivityForResult(enableBtIntent, requestCode);
            Log.d(TAG,"已发送蓝牙开启请求, requestCode=" + requestCode);
        } else {
            // 蓝牙已开启，直接在UI线程显示Dialog
            new Handler(Looper.getMainLooper()).post(() -> {
                // Posting to the main looper lets this branch be called from any thread; the
                // dialog is built when the posted task runs.
                BleProvisionDialog dialog = new BleProvisionDialog(activity);
                dialog.show();
            });
        }
    }
}
