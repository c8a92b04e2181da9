/*
 * Scans for Wi-Fi networks through a BLE-connected ESP provisioning device, lists them, and starts
 * provisioning with the one the user picks. onCreate takes the device from the ESPProvisionManager
 * singleton, registers on EventBus and schedules the first scan. Scan callbacks are moved to the
 * UI thread, where they fill the list shared with the adapter and reset the progress state.
 * Picking an entry either provisions an open network directly or opens WiFiNetworkDialog, which
 * then opens ProvisionDialog. On either provisioning outcome the optional BLE-dialog action runs
 * and this dialog is dismissed; a repair also reopens BleProvisionDialog.
 */
package com.cocos.game.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.WiFiAccessPoint;
import com.espressif.provisioning.listeners.WiFiScanListener;
import com.zallenex.proactivity.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * WiFi 扫描弹框
 * <p>
 * 设计说明：
 * - 通过 BLE 连接的 ESPDevice 扫描 WiFi，选择网络后进入配网
 * - 扫描结果回调通过 runOnUiThread 切回主线程更新 UI
 * - 注册 EventBus，接收设备连接事件
 * - 使用 handler.removeCallbacks 取消扫描超时任务
 */
public class WiFiScanDialog extends Dialog {

    private static final String TAG           = "AppLog";
    /**
     * Ten seconds from the scanNetworks call until scanTimeoutTask ends the loading state.
     */
    private static final long   SCAN_TIMEOUT  = 10 * 1000L;

    /**
     * Assigned in onCreate from ESPProvisionManager.
     */
    private ESPDevice espDevice;
    private Activity         activity;
    /**
     * Bound to the looper of the thread that constructs the dialog; it carries the first scan,
     * capability retries, the scan timeout and dialog chaining, and dismiss clears whatever is
     * still queued on it.
     */
    private Handler          handler;
    private WiFiListAdapter  adapter;
    /**
     * The same list object backs the adapter, so it is changed in place and shown through
     * notifyDataSetChanged in updateProgressUI.
     */
    private ArrayList<WiFiAccessPoint> wifiAPList;

    private ListView    wifiListView;
    private TextView    tvNoWifi;
    private View        btnRefresh;
    private ProgressBar progressBar;
    /**
     * Set once the user confirms a network; from then on connection events no longer raise toasts.
     */
    private boolean     isProvisioningStarted = false;
    /**
     * Optional; run just before this dialog is dismissed on provisioning success or repair.
     */
    private Runnable    dismissBleDialogAction;

    public WiFiScanDialog(Activity activity, ESPDevice espDevice, BluetoothDevice device) {
        super(activity, R.style.DialogTheme);
        Log.d(TAG, "WiFiScanDialog: 初始化");
        this.activity = activity;
        this.handler  = new Handler();
        this.wifiAPList = new ArrayList<>();
    }

    // ==================== 弹框生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_scan);
        Window w = getWindow();
        if (w != null) {
            w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                         android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.CENTER);
        }
        // If the manager holds no device, the dialog closes before registering on EventBus or
        // building its views.
        ESPProvisionManager proMgr = ESPProvisionManager.getInstance(activity);
        espDevice = proMgr.getEspDevice();
        if (espDevice == null) {
            Log.e(TAG, "onCreate: 致命错误，无法获取ESPDevice实例");
            showToast("设备连接已丢失，请返回重试");
            dismiss();
            return;
        }
        EventBus.getDefault().register(this);
        initViews();
        // The first scan waits 500 ms and is skipped if the activity is finishing or destroyed by
        // then.
        handler.postDelayed(() -> {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                Log.d(TAG, "onCreate: 开始WiFi扫描");
                startWifiScan();
            }
        }, 500);
    }

    /**
     * The close button and both provisioning callbacks all leave through here. This unregisters
     * from EventBus and cancels all pending work of this dialog: the scan timeout, the first scan
     * and the retry that waits for the device capabilities.
     */
    @Override
    public void dismiss() {
        Log.d(TAG, "WiFiScanDialog: dismiss");
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    public void setDismissBleDialogAction(Runnable runnable) {
        dismissBleDialogAction = runnable;
    }

    // ==================== 初始化视图 ====================

    private void initViews() {
        View btnClose = findViewById(R.id.btn_close);
        if (btnClose != null) btnClose.setOnClickListener(v -> dismiss());

        Log.d(TAG, "initViews: 设备名=" + espDevice.getDeviceName());

        progressBar  = findViewById(R.id.progress_bar);
        tvNoWifi     = findViewById(R.id.tv_no_wifi);
        btnRefresh   = findViewById(R.id.btn_refresh);
        // Refresh is disabled while a scan is running or waits for the device capabilities (see
        // updateProgressUI), so a second scan cannot start on top of one in progress.
        btnRefresh.setOnClickListener(v -> startWifiScan());

        wifiListView = findViewById(R.id.lv_wifi);
        // The adapter and the click handler share wifiAPList, so pos indexes the same entries the
        // list shows.
        adapter      = new WiFiListAdapter(activity, R.layout.item_wifi, wifiAPList);
        wifiListView.setAdapter(adapter);
        wifiListView.setOnItemClickListener((parent, view, pos, id) -> {
            WiFiAccessPoint ap = wifiAPList.get(pos);
            String ssid = ap.getWifiName();
            // The appended manual-entry row is recognized by its display name and opens the dialog
            // with an editable SSID.
            if (ssid.equals("加入其他网络")) {
                showNetworkDialog("", 0, true);
            } else {
                int sec = ap.getSecurity();
                // Security 0 is treated as open, so provisioning starts at once with an empty
                // password; any other value asks for a password first.
                if (sec == 0) {
                    Log.d(TAG, "选择开放网络: " + ssid);
                    goToProvision(ssid, "");
                } else {
                    showNetworkDialog(ssid, sec, false);
                }
            }
        });
    }

    // ==================== WiFi 扫描 ====================

    /** 发起 WiFi 扫描；设备能力未就绪时 300ms 后重试 */
    private void startWifiScan() {
        Log.d(TAG, "startWifiScan: 开始");
        if (espDevice == null) {
            showToast("设备未连接");
            return;
        }

        // 只使用 BLE 扫描
        if (!espDevice.getTransportType().equals(ESPConstants.TransportType.TRANSPORT_BLE)) {
            Log.w(TAG, "startWifiScan: 设备未通过BLE连接");
            showToast("设备连接已断开");
            return;
        }

        // Set before the wait below, so refresh cannot stack retries while it runs.
        updateProgressUI(true);
        // 设备能力数据可能还未就绪
        if (espDevice.getDeviceCapabilities() == null) {
            Log.w(TAG, "startWifiScan: 设备能力未获取，会话未就绪，300ms后重试");
            // Retries every 300 ms with no limit until capabilities appear or dismiss clears the
            // handler; the loading UI stays up meanwhile.
            handler.postDelayed(this::startWifiScan, 300);
            return;
        }

        Log.d(TAG, "startWifiScan: 调用 scanNetworks");
        wifiAPList.clear();
        // Example: a scan that has not answered after 10000 ms leaves the loading state with a
        // timeout toast, and a result arriving later still fills and shows the list.
        handler.postDelayed(scanTimeoutTask, SCAN_TIMEOUT);

        espDevice.scanNetworks(new WiFiScanListener() {
            @Override
            public void onWifiListReceived(ArrayList<WiFiAccessPoint> aps) {
                Log.d(TAG, "onWifiListReceived: 扫描成功，发现 " + aps.size() + " 个网络");
                // Both outcomes are moved to the UI thread before they touch views or the shared
                // list.
                activity.runOnUiThread(() -> handleScanResult(aps));
            }

            @Override
            public void onWiFiScanFailed(Exception e) {
                Log.e(TAG, "onWiFiScanFailed: 扫描失败", e);
                activity.runOnUiThread(() -> handleScanFailure());
            }

            private void handleScanResult(ArrayList<WiFiAccessPoint> aps) {
                // Cancels the pending timeout so it cannot end the loading state or toast after
                // this result.
                handler.removeCallbacks(scanTimeoutTask);
                wifiAPList.clear();
                wifiAPList.addAll(aps);
                // The manual-entry row always goes last, after the scanned networks.
                addJoinOtherNetworkOption();
                updateProgressUI(false);
            }

            private void handleScanFailure() {
                handler.removeCallbacks(scanTimeoutTask);
                updateProgressUI(false);
                showToast("WiFi扫描失败，请点击刷新重试");
            }
        });
    }

    /** 扫描超时 Runnable */
    private final Runnable scanTimeoutTask = () -> {
        Log.w(TAG, "scanTimeoutTask: 扫描超时");
        updateProgressUI(false);
        showToast("扫描超时，请点击刷新重试");
    };

    private void addJoinOtherNetworkOption() {
        WiFiAccessPoint ap = new WiFiAccessPoint();
        ap.setWifiName("加入其他网络");
        wifiAPList.add(ap);
    }

    // ==================== NetworkDialog 链跳 ====================

    private void showNetworkDialog(String presetSsid, int security, boolean isManualSsid) {
        // The device is captured now and passed on to ProvisionDialog.
        final ESPDevice finalDevice = espDevice;
        handler.post(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            ProvisionDialog.OnRepairListener repairListener = createRepairListener();
            ProvisionDialog.OnProvisionSuccessListener successListener = createSuccessListener();
            // After a confirm, this scan dialog stays open under the new dialogs until a
            // provisioning listener dismisses it.
            new WiFiNetworkDialog(activity, presetSsid, isManualSsid, (ssid, password) -> {
                Log.d(TAG, "goToProvision via NetworkDialog: ssid=" + ssid);
                isProvisioningStarted = true;
                // A fresh main-looper Handler is used here, so a later dismiss of this dialog,
                // which clears only its own handler, does not drop the post.
                new Handler(activity.getMainLooper()).post(() -> {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        new ProvisionDialog(activity, activity, finalDevice, ssid, password, repairListener, successListener).show();
                    }
                });
            }).show();
        });
    }

    private void goToProvision(String ssid, String password) {
        Log.d(TAG, "goToProvision: ssid=" + ssid);
        final ESPDevice finalDevice = espDevice;
        isProvisioningStarted = true;
        handler.post(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            new ProvisionDialog(activity, activity, finalDevice, ssid, password, createRepairListener(), createSuccessListener()).show();
        });
    }

    private ProvisionDialog.OnRepairListener createRepairListener() {
        return () -> {
            if (dismissBleDialogAction != null) {
                dismissBleDialogAction.run();
            }
            // dismiss clears the handler queue first, so the post below must come after it to
            // survive; BleProvisionDialog then opens on a later turn of the handler's looper.
            dismiss();
            handler.post(() -> {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    new BleProvisionDialog(activity).show();
                }
            });
        };
    }

    private ProvisionDialog.OnProvisionSuccessListener createSuccessListener() {
        return () -> {
            if (dismissBleDialogAction != null) {
                dismissBleDialogAction.run();
            }
            dismiss();
        };
    }

    // ==================== EventBus ====================

    /**
     * 接收 ESPDevice 的 EventBus 连接事件
     * 配网开始前设备断开时提示用户
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectionEvent(DeviceConnectionEvent event) {
        Log.d(TAG, "onDeviceConnectionEvent: 事件类型=" + event.getEventType());
        if (isProvisioningStarted) {
            return;
        }
        // Only event type 3 raises the disconnect toast; other types are just logged.
        if (event.getEventType() == 3) {
            showToast("设备已断开连接");
        }
    }

    // ==================== 工具方法 ====================

    private void showToast(String msg) {
        if (activity != null && !activity.isFinishing()) {
            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            // Shown near the top, centered, 100 pixels down; nothing is shown once the activity is
            // finishing.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    private void updateProgressUI(boolean loading) {
        // While loading, the list and the empty text are hidden, and refresh stays visible but
        // disabled at 40% opacity.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            wifiListView.setVisibility(View.GONE);
            tvNoWifi.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            btnRefresh.setEnabled(false);
            btnRefresh.setAlpha(0.4f);
        } else {
            progressBar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            btnRefresh.setEnabled(true);
            btnRefresh.setAlpha(1f);
            // A list holding only the manual-entry row counts as empty: a scan returning 0
            // networks leaves 1 row, so the no-networks text replaces the list.
            boolean noList = wifiAPList.isEmpty()
                    || (wifiAPList.size() == 1
                        && "加入其他网络".equals(wifiAPList.get(0).getWifiName()));
            if (noList) {
                wifiListView.setVisibility(View.GONE);
                tvNoWifi.setVisibility(View.VISIBLE);
            } else {
                wifiListView.setVisibility(View.VISIBLE);
                tvNoWifi.setVisibility(View.GONE);
                // Only this branch refreshes the adapter; in the empty branch the list view is
                // hidden anyway.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
