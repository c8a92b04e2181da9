/*
 * A dialog runs ESP Wi-Fi provisioning on an already connected ESPDevice and shows progress over
 * three steps: sending credentials, applying them, and the device's final result. onCreate sets up
 * the layout and views, registers with EventBus for DeviceConnectionEvent, then calls provision.
 * Each library callback hands its view update to the UI thread through the activity. Any failure
 * enables the repair button. Success marks the run complete and, after 3 s, calls the success
 * listener and dismisses. The isProvisioningCompleted flag is shared by the event handler and
 * dismiss: it silences disconnect alerts and stops dismiss from disconnecting the device.
 */
package com.cocos.game.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.zallenex.proactivity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProvisionDialog extends Dialog {

    private static final String TAG = "AppLog";

    private String ssid;
    private String password;
    private ESPDevice espDevice;
    /**
     * Used for runOnUiThread, main-looper handlers and toasts, so it must be non-null before
     * provisioning callbacks arrive.
     */
    private Activity activity;
    private OnRepairListener repairListener;  // 维修监听器

    /**
     * Set only in showProvisionSuccess. Once true, disconnect events are ignored and dismiss
     * leaves the device connected.
     */
    private boolean isProvisioningCompleted = false; // 配网是否已成功完成
    /**
     * Lets dismiss run more than once without unregistering twice, for example the close button
     * followed by the delayed success dismiss. It also covers a dialog dismissed before onCreate
     * ever registered it.
     */
    private boolean isEventBusRegistered = false;    // EventBus 是否已注册

    // UI 控件
    private ImageView tick1, tick2, tick3;
    /**
     * Filled by initViews in onCreate and null before then.
     */
    private View progress1, progress2, progress3;
    private TextView error1, error2, error3, errorGeneral;

    // 维修监听接口
    public interface OnRepairListener {
        void onRepair();
    }

    // 构造方法重载（不传 repairListener）
    public ProvisionDialog(@NonNull Context context, Activity activity, ESPDevice espDevice,
                           String ssid, String password) {
        // Both listeners are null here, so the repair button only closes the dialog and success
        // only dismisses it.
        this(context, activity, espDevice, ssid, password, null, null);
    }
    public ProvisionDialog(@NonNull Context context, Activity activity, ESPDevice espDevice,
                           String ssid, String password, OnRepairListener repairListener) {
        this(context, activity, espDevice, ssid, password, repairListener, null);
    }

    /**
     * Invoked on the main thread 3 s after success, just before the dialog dismisses itself.
     */
    private OnProvisionSuccessListener successListener;
    public interface OnProvisionSuccessListener { void onSuccess(); }

    public ProvisionDialog(@NonNull Context context, Activity activity, ESPDevice espDevice,
                           String ssid, String password, OnRepairListener repairListener,
                           OnProvisionSuccessListener successListener) {
        super(context, R.style.CustomDialog);
        this.ssid = ssid;
        this.password = password;
        this.espDevice = espDevice;
        this.activity = activity;
        this.repairListener = repairListener;
        this.successListener = successListener;
        Log.d(TAG, "ProvisionDialog: 初始化 ssid=" + ssid);
    }

    /**
     * Unregistering first means no DeviceConnectionEvent can reach this dialog after it closes.
     * When the run has not completed, it disconnects, so closing mid-provisioning, repairing or
     * confirming the disconnect alert all drop the device link.
     */
    @Override
    public void dismiss() {
        // 如果 EventBus 已注册，在关闭前注销
        if (isEventBusRegistered) {
            EventBus.getDefault().unregister(this);
            isEventBusRegistered = false;
        }
        // 若配网未完成，断开设备连接
        if (!isProvisioningCompleted && espDevice != null) {
            espDevice.disconnectDevice();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "ProvisionDialog onCreate: 1");

        setContentView(R.layout.dialog_provision);

        // 配置对话框窗口
        Window window = getWindow();
        // The layout is applied after setContentView. Full width, content height and a transparent
        // background let the layout's own shape show, centred.
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }

        // Must run before doProvisioning, which dereferences the tick, progress and error fields
        // this fills.
        initViews();

        // 注册 EventBus
        EventBus.getDefault().register(this);
        // Registration happens before provision starts, so a disconnect during the first step is
        // already caught. The flag records it for dismiss.
        isEventBusRegistered = true;

        // 开始配网流程
        doProvisioning();
    }

    private void initViews() {
        // 关闭按钮
        View closeBtn = findViewById(R.id.btn_close);
        if (closeBtn != null) {
            // Closing here disconnects the device if provisioning has not finished.
            closeBtn.setOnClickListener(v -> dismiss());
        }

        // 各步骤图标与进度条
        tick1 = findViewById(R.id.iv_tick1);
        tick2 = findViewById(R.id.iv_tick2);
        tick3 = findViewById(R.id.iv_tick3);
        progress1 = findViewById(R.id.progress1);
        progress2 = findViewById(R.id.progress2);
        progress3 = findViewById(R.id.progress3);

        // 错误文本
        error1 = findViewById(R.id.tv_error1);
        error2 = findViewById(R.id.tv_error2);
        error3 = findViewById(R.id.tv_error3);
        errorGeneral = findViewById(R.id.tv_error_general);

        // 维修按钮：初始显示并置灰
        View repairBtn = findViewById(R.id.btn_repair);
        // Greyed out at 40% alpha and disabled until a failure helper calls enableRepairButton.
        repairBtn.setVisibility(View.VISIBLE);
        repairBtn.setEnabled(false);
        repairBtn.setAlpha(0.4f);

        // 维修按钮点击：关闭 Dialog 后回调
        repairBtn.setOnClickListener(v -> {
            if (repairListener != null) {
                // Dismiss runs before the callback, so the device is disconnected and EventBus
                // unregistered before the listener acts.
                dismiss();
                repairListener.onRepair();
            } else{
                dismiss();
            }
        });
    }

    private void enableRepairButton() {
        // Looked up again by id rather than kept in a field; it is found in the same content view
        // initViews used.
        View repairBtn = findViewById(R.id.btn_repair);
        repairBtn.setVisibility(View.VISIBLE);
        repairBtn.setEnabled(true);
        repairBtn.setAlpha(1f);
    }

    /**
     * MAIN delivery puts showDisconnectAlert on the UI thread, where building an AlertDialog is
     * allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectionEvent(DeviceConnectionEvent event) {
        // After success, no alert is raised for any connection event.
        if (isProvisioningCompleted) return;
        // 3：设备已断开
        if (event.getEventType() == 3) {
            Log.w(TAG, "onDeviceConnectionEvent: 配网中断，设备已断开");
            showDisconnectAlert();
        }
    }

    private void showDisconnectAlert() {
        // The alert is not cancelable, so OK is the only way out. OK closes the alert, then posts
        // this dialog's dismiss to the main looper. That dismiss disconnects the device, because
        // the run is not complete.
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle("错误！")
                .setMessage("设备已断开连接")
                .setPositiveButton("确定", (di, i) -> {
                    di.dismiss();
                    new Handler(activity.getMainLooper()).post(this::dismiss);
                })
                .show();
    }

    private void doProvisioning() {
        Log.d(TAG, "doProvisioning: 开始配网 ssid=" + ssid);
        // Step 1 starts with its spinner showing and its result icon hidden.
        tick1.setVisibility(View.GONE);
        progress1.setVisibility(View.VISIBLE);
        // 重置维修按钮状态
        View repairBtn = findViewById(R.id.btn_repair);
        // Repeats the disabled state from initViews so every run begins with repair unavailable.
        repairBtn.setVisibility(View.VISIBLE);
        repairBtn.setEnabled(false);
        repairBtn.setAlpha(0.4f);

        // 开始配网
        espDevice.provision(ssid, password, new ProvisionListener() {

            @Override
            public void createSessionFailed(Exception e) {
                Log.e(TAG, "createSessionFailed: 会话创建失败", e);
                activity.runOnUiThread(() -> showSessionFailed());
            }
            @Override
            public void wifiConfigSent() {
                Log.d(TAG, "wifiConfigSent: Wi-Fi凭据已发送");
                activity.runOnUiThread(() -> showWifiSent());
            }
            @Override
            public void wifiConfigFailed(Exception e) {
                Log.e(TAG, "wifiConfigFailed: 发送凭据失败", e);
                activity.runOnUiThread(() -> showWifiSendFailed());
            }
            @Override
            public void wifiConfigApplied() {
                Log.d(TAG, "wifiConfigApplied: Wi-Fi连接已应用");
                activity.runOnUiThread(() -> showWifiApplied());
            }
            @Override
            public void wifiConfigApplyFailed(Exception e) {
                Log.e(TAG, "wifiConfigApplyFailed: 应用连接失败", e);
                activity.runOnUiThread(() -> showWifiApplyFailed());
            }
            @Override
            public void provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason reason) {
                Log.e(TAG, "provisioningFailedFromDevice: 设备报告配网失败，原因=" + reason);
                activity.runOnUiThread(() -> showDeviceFailure(reason));
            }
            @Override
            public void onProvisioningFailed(Exception e) {
                Log.e(TAG, "onProvisioningFailed: 配网异常", e);
                activity.runOnUiThread(() -> showProvisionFailed());
            }
            @Override
            public void deviceProvisioningSuccess() {
                Log.d(TAG, "deviceProvisioningSuccess: 配网成功！");
                activity.runOnUiThread(() -> showProvisionSuccess());
            }

            // UI 辅助方法
            private void showSessionFailed() {
                // Session failure is shown on step 1 because the credentials were never sent.
                tick1.setImageResource(R.drawable.ic_failure);
                tick1.setVisibility(View.VISIBLE);
                progress1.setVisibility(View.GONE);
                error1.setVisibility(View.VISIBLE);
                error1.setText("会话创建失败");
                errorGeneral.setVisibility(View.VISIBLE);
                enableRepairButton();
            }
            private void showWifiSent() {
                // 第一步完成，第二步开始
                tick1.setImageResource(R.drawable.ic_success);
                tick1.setVisibility(View.VISIBLE);
                progress1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                progress2.setVisibility(View.VISIBLE);
            }
            private void showWifiSendFailed() {
                tick1.setImageResource(R.drawable.ic_failure);
                tick1.setVisibility(View.VISIBLE);
                progress1.setVisibility(View.GONE);
                error1.setVisibility(View.VISIBLE);
                error1.setText("发送 Wi-Fi 凭据失败");
                errorGeneral.setVisibility(View.VISIBLE);
                enableRepairButton();
            }
            private void showWifiApplied() {
                // 第二步完成，第三步开始
                tick2.setImageResource(R.drawable.ic_success);
                tick2.setVisibility(View.VISIBLE);
                progress2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                progress3.setVisibility(View.VISIBLE);
            }
            private void showWifiApplyFailed() {
                tick2.setImageResource(R.drawable.ic_failure);
                tick2.setVisibility(View.VISIBLE);
                progress2.setVisibility(View.GONE);
                error2.setVisibility(View.VISIBLE);
                error2.setText("应用 Wi-Fi 凭据失败");
                errorGeneral.setVisibility(View.VISIBLE);
                enableRepairButton();
            }
            private void showProvisionSuccess() {
                // Set first, so a disconnect event or a dismiss from now on neither alerts nor
                // disconnects.
                isProvisioningCompleted = true;
                tick3.setImageResource(R.drawable.ic_success);
                tick3.setVisibility(View.VISIBLE);
                progress3.setVisibility(View.GONE);
                showToast("设备配网成功！");
                findViewById(R.id.btn_repair).setVisibility(View.GONE);
                // 延迟 3 秒后触发外部回调并关闭 Dialog
                new Handler(activity.getMainLooper()).postDelayed(() -> {
                    if (successListener != null) successListener.onSuccess();
                    ProvisionDialog.this.dismiss();
                }, 3000);
            }
            private void showProvisionFailed() {
                tick3.setImageResource(R.drawable.ic_failure);
                tick3.setVisibility(View.VISIBLE);
                progress3.setVisibility(View.GONE);
                error3.setVisibility(View.VISIBLE);
                error3.setText("设备配网失败");
                errorGeneral.setVisibility(View.VISIBLE);
                enableRepairButton();
            }
            private void showDeviceFailure(ESPConstants.ProvisionFailureReason reason) {
                String errMsg;
                // Example: AUTH_FAILED gives the password hint and NETWORK_NOT_FOUND gives the
                // not-found text. Any other reason falls to the same generic text that
                // showProvisionFailed uses.
                switch (reason) {
                    case AUTH_FAILED:
                        errMsg = "Wi-Fi连接失败，请检查密码";
                        break;
                    case NETWORK_NOT_FOUND:
                        errMsg = "未找到该网络";
                        break;
                    default:
                        errMsg = "设备配网失败";
                }
                // Like the other step failures, it marks step 3 failed, shows the general error
                // and enables repair.
                error3.setText(errMsg);
                tick3.setImageResource(R.drawable.ic_failure);
                tick3.setVisibility(View.VISIBLE);
                progress3.setVisibility(View.GONE);
                error3.setVisibility(View.VISIBLE);
                errorGeneral.setVisibility(View.VISIBLE);
                enableRepairButton();
            }
        });
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        // Placed near the top centre, 100 px down, so it does not cover the dialog centred on
        // screen.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }
}
