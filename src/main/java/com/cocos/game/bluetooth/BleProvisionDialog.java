/*
 * Runs a Bluetooth LE picker dialog that scans for devices whose advertised name starts with a
 * stored prefix. It connects to the device the user taps, opens a proof-of-possession session, and
 * on success hands the device to a WiFiScanDialog. Scan results flow from ScanCallback into
 * deviceList and bluetoothDevices, and the adapter renders deviceList. Connection progress arrives
 * as EventBus events, so the dialog registers in onCreate and unregisters in dismiss. A timeout
 * posted at connect time is cancelled by the first connection event or by dismiss, and
 * isProvisioningStarted stops later failure events from resetting the view after the handoff.
 */
package com.cocos.game.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.listeners.BleScanListener;
import com.espressif.provisioning.listeners.ResponseListener;
import com.zallenex.proactivity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleProvisionDialog extends Dialog {

    private static final String TAG = "AppLog";
    private static final String DEFAULT_POP = "abcd1234";
    private static final String DEFAULT_USERNAME = "wifiprov";
    private static final String DEFAULT_PREFIX = "QZ_";
    /**
     * Milliseconds passed to postDelayed: 20000 ms is a 20 second wait for the first connection
     * event.
     */
    private static final long DEVICE_CONNECT_TIMEOUT = 20000;

    private Activity activity;
    private ESPProvisionManager provisionManager;
    /**
     * Created with the no-argument constructor, so it runs the timeout and handoff runnables on
     * the looper of the thread that built the dialog.
     */
    private Handler handler;

    // UI组件
    private ListView deviceListView;
    private View progressIndicator;
    private View btnScan;
    private TextView tvNoDevice;

    // 扫描相关
    private List<BleDevice> deviceList;
    /**
     * Keys are the scanned devices and values are the first advertised service UUID, or "" when
     * none was advertised. The map also serves as the duplicate filter for scan results, and
     * connectToDevice looks up the UUID from it.
     */
    private HashMap<BluetoothDevice, String> bluetoothDevices;
    private BleDeviceListAdapter adapter;
    private boolean isScanning = false;
    private boolean isConnecting = false;
    /**
     * Set once the session succeeds and the WiFi dialog is about to open. From then on, failed and
     * disconnected events are ignored here.
     */
    private boolean isProvisioningStarted = false;

    // 设备配网相关
    private ESPDevice espDevice;
    private BluetoothDevice selectedBluetoothDevice;
    private String deviceNamePrefix;

    // 超时任务
    private final Runnable connectTimeoutTask = () -> {
        Log.w(TAG, "connectTimeoutTask: 连接超时");
        // Cancels the pending connect, so a late answer does not go on to the session.
        espDevice.disconnectDevice();
        isConnecting = false;
        resetToScanState();
        showToast("连接设备超时，请重试");
    };

    public BleProvisionDialog(@NonNull Activity activity) {
        super(activity, R.style.a);
        Log.d(TAG, "BleProvisionDialog: 初始化");
        this.activity = activity;
        this.provisionManager = ESPProvisionManager.getInstance(activity);
        this.handler = new Handler();
    }

    @Override
    public void dismiss() {
        // Unregisters before closing so no connection event reaches a dismissed dialog. The WiFi
        // dialog also reaches this method through its dismiss callback.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(connectTimeoutTask);
        if (isScanning) {
            stopScan();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.c);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }

        initViews();
        // Registered after initViews, because the event handler uses views and fields that
        // initViews assigns.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        // 关闭按钮
        View closeBtn = findViewById(R.id.s);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(v -> this.dismiss());
        }

        // 设备名前缀
        SharedPreferences pref = activity.getSharedPreferences("Esp_Preferences", Context.MODE_PRIVATE);
        // The stored prefix, or DEFAULT_PREFIX when none is saved, is passed to
        // searchBleEspDevices as the name filter.
        deviceNamePrefix = pref.getString("ble_device_name_prefix", DEFAULT_PREFIX);

        // 扫描按钮
        btnScan = findViewById(R.id.o);

        // 进度和空列表提示
        progressIndicator = findViewById(R.id.f);
        tvNoDevice = findViewById(R.id.e0);

        // 列表
        deviceList = new ArrayList<>();
        bluetoothDevices = new HashMap<>();
        // The adapter receives deviceList itself, so the scan callback's add calls and the
        // adapter's clear act on the same list.
        adapter = new BleDeviceListAdapter(activity, R.layout.d, deviceList);
        deviceListView = findViewById(R.id.e);
        deviceListView.setAdapter(adapter);

        // Tapping a row hides the list and scan button and shows the spinner during the connect.
        // resetToScanState restores them after an error, timeout or disconnect.
        deviceListView.setOnItemClickListener((parent, view, position, id) -> {
            if (isScanning) {
                stopScan();
            }
            btnScan.setVisibility(View.GONE);
            deviceListView.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.VISIBLE);

            connectToDevice(position);
        });

        btnScan.setOnClickListener(v -> {
            // Forgetting earlier devices lets the new scan report them again instead of having
            // them dropped as duplicates.
            bluetoothDevices.clear();
            adapter.clear();
            startScan();
        });

        // The first scan starts as soon as the dialog is created, without waiting for a button
        // press.
        startScan();
    }

    private void startScan() {
        // Ignores a second start while a scan is running; the scan callbacks clear this flag when
        // the scan completes, fails or cannot start.
        if (isScanning) return;
        // Missing permissions only show a toast, and no permission request is made from here.
        if (!hasPermissions()) {
            showToast("请授予蓝牙和位置权限以扫描BLE设备");
            return;
        }
        Log.d(TAG, "startScan: 开始扫描，前缀=" + deviceNamePrefix);
        isScanning = true;
        deviceList.clear();
        bluetoothDevices.clear();
        if (checkBluetoothPermission()) {
            btnScan.setEnabled(false);
            btnScan.setAlpha(0.5f);
            progressIndicator.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);
            tvNoDevice.setVisibility(View.GONE);
            // Started after the views are set, so a start that fails at once can set them back.
            provisionManager.searchBleEspDevices(deviceNamePrefix, new ScanCallback());
        }
    }

    private void stopScan() {
        Log.d(TAG, "stopScan: 停止扫描");
        isScanning = false;
        if (checkBluetoothPermission()) {
            provisionManager.stopBleScan();
        }
    }

    private void connectToDevice(int position) {
        Log.d(TAG, "connectToDevice: 开始连接 position=" + position);
        isConnecting = true;

        BleDevice bleDevice = adapter.getItem(position);
        if (bleDevice == null) {
            handleConnectionError("设备数据无效");
            return;
        }

        selectedBluetoothDevice = bleDevice.getBluetoothDevice();
        if (selectedBluetoothDevice == null) {
            handleConnectionError("蓝牙设备无效");
            return;
        }

        // Yields "" for a device that advertised no service UUID. The same string is used as the
        // primary service UUID and as the connect argument.
        String serviceUuid = bluetoothDevices.get(selectedBluetoothDevice);
        Log.d(TAG, "connectToDevice: 设备名=" + bleDevice.getName() + ", uuid=" + serviceUuid);

        // 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                handleConnectionError("需要蓝牙连接权限");
                return;
            }
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            handleConnectionError("需要位置权限才能连接设备");
            return;
        }

        try {
            // Reuses the manager's current device when it has one, otherwise creates a BLE device
            // with security type 2. initSessionWithDefaultPop later supplies the user name and
            // proof of possession that this type uses.
            espDevice = provisionManager.getEspDevice();
            if (espDevice == null) {
                espDevice = provisionManager.createESPDevice(
                        ESPConstants.TransportType.TRANSPORT_BLE,
                        ESPConstants.SecurityType.SECURITY_2);
                Log.d(TAG, "connectToDevice: 创建新 ESPDevice");
            }
            espDevice.setPrimaryServiceUuid(serviceUuid);
            espDevice.connectBLEDevice(selectedBluetoothDevice, serviceUuid);

            // The timeout is posted only after the connect request has been issued; any exception
            // before this point skips it.
            handler.postDelayed(connectTimeoutTask, DEVICE_CONNECT_TIMEOUT);
            Log.d(TAG, "connectToDevice: 已发起BLE连接请求");
        } catch (Exception e) {
            Log.e(TAG, "connectToDevice: 连接异常", e);
            handleConnectionError("连接失败: " + e.getMessage());
        }
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so views and toasts are used directly
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectionEvent(DeviceConnectionEvent event) {
        Log.d(TAG, "onDeviceConnectionEvent: 事件类型=" + event.getEventType());
        // Any event cancels the timeout, including an event type matched by no case, which then
        // does nothing else.
        handler.removeCallbacks(connectTimeoutTask);

        switch (event.getEventType()) {
            case 1: // connected
                Log.d(TAG, "onDeviceConnectionEvent: BLE连接成功，开始POP验证");
                showToast("BLE连接成功，正在验证...");
                initSessionWithDefaultPop();
                break;

            case 2: // connection failed
                // After the handoff these events are ignored, so they do not reset this dialog's
                // views behind the WiFi dialog.
                if (isProvisioningStarted) return;
                Log.d(TAG, "onDeviceConnectionEvent: 连接失败");
                handleConnectionError("连接设备失败，请重试");
                break;

            case 3: // disconnected
                if (isProvisioningStarted) return;
                Log.d(TAG, "onDeviceConnectionEvent: 设备已断开");
                isConnecting = false;
                showToast("设备已断开连接");
                resetToScanState();
                break;
        }
    }

    /**
     * 使用默认POP初始化会话
     */
    private void initSessionWithDefaultPop() {
        Log.d(TAG, "initSessionWithDefaultPop: 开始POP验证，pop=" + DEFAULT_POP);

        // Guards against a device reference that is missing when the connected event arrives.
        if (espDevice == null) {
            handleConnectionError("设备连接丢失");
            return;
        }

        // 设置默认POP和用户名
        espDevice.setProofOfPossession(DEFAULT_POP);
        espDevice.setUserName(DEFAULT_USERNAME);

        Log.d(TAG, "initSessionWithDefaultPop: 安全类型=" + espDevice.getSecurityType()
                + ", POP=" + espDevice.getProofOfPossession()
                + ", 用户名=" + espDevice.getUserName());

        // Both callbacks move their view and toast work onto the UI thread through runOnUiThread.
        espDevice.initSession(new ResponseListener() {
            @Override
            public void onSuccess(byte[] returnData) {
                Log.d(TAG, "initSession: 会话初始化成功，准备跳转WiFi扫描");
                activity.runOnUiThread(() -> {
                    progressIndicator.setVisibility(View.GONE);
                    showToast("设备连接成功");
                    // Waits 200 ms after the success toast before opening the WiFi dialog.
                    handler.postDelayed(() -> {
                        goToWiFiScan();
                    }, 200);
                });
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "initSession: 会话初始化失败", e);
                // The link is closed, so it is not left open while another device is tried.
                espDevice.disconnectDevice();
                activity.runOnUiThread(() -> {
                    handleConnectionError("验证失败，请重试: " + e.getMessage());
                });
            }
        });
    }

    /**
     * 跳转到WiFi扫描Dialog
     */
    private void goToWiFiScan() {
        Log.d(TAG, "goToWiFiScan: 跳转WiFi扫描");

        // 保存剩余依赖
        ESPDevice savedEspDevice = this.espDevice;
        BluetoothDevice savedDevice = this.selectedBluetoothDevice;

        // Set before posting, so connection events that arrive before the WiFi dialog opens are
        // already ignored.
        isProvisioningStarted = true;

        // 创建并显示WiFi扫描Dialog
        handler.post(() -> {
            // A dialog cannot be shown in a finishing or destroyed activity's window, and the user
            // may have closed this dialog meanwhile, so the handoff is skipped then.
            if (isShowing() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                WiFiScanDialog wifiDialog = new WiFiScanDialog(activity, savedEspDevice, savedDevice);

                // 传递关闭自身的回调
                wifiDialog.setDismissBleDialogAction(this::dismiss);

                wifiDialog.show();
            }
        });
    }

    /**
     * 处理连接错误
     */
    private void handleConnectionError(String message) {
        // This is the common failure path: it clears isConnecting, shows the list and scan button
        // again, and toasts the reason. It does not restart the scan.
        Log.e(TAG, "handleConnectionError: " + message);
        isConnecting = false;
        resetToScanState();
        showToast(message);
    }

    /**
     * 重置到扫描状态
     */
    private void resetToScanState() {
        // Leaves tvNoDevice unchanged; a new scan starts only when the user presses the scan
        // button.
        btnScan.setEnabled(true);
        btnScan.setAlpha(1.0f);
        btnScan.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.GONE);
        deviceListView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示Toast
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        // Shows the toast centred at the top of the screen, 100 pixels down.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.show();
    }

    /**
     * Checks only the scan permission: BLUETOOTH_SCAN from API 31, or the older BLUETOOTH
     * permission before that.
     */
    private boolean checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stricter than checkBluetoothPermission: it also requires fine location on all versions, and
     * BLUETOOTH_ADMIN before API 31.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * An inner class, so it writes the dialog's lists and flags directly. It moves its view
     * updates onto the UI thread with runOnUiThread.
     */
    private class ScanCallback implements BleScanListener {
        @Override
        public void scanStartFailed() {
            Log.w(TAG, "BleScanListener: 扫描启动失败");
            isScanning = false;
            activity.runOnUiThread(BleProvisionDialog.this::resetToScanState);
            showToast("请打开蓝牙以扫描设备");
        }

        @Override
        public void onPeripheralFound(BluetoothDevice device, ScanResult scanResult) {
            // From API 31, results are dropped silently while BLUETOOTH_CONNECT is not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    processFoundDevice(device, scanResult);
                }
            } else {
                processFoundDevice(device, scanResult);
            }
        }

        private void processFoundDevice(BluetoothDevice device, ScanResult scanResult) {
            // A device reported many times during one scan is listed once, because its first
            // report puts it in the map.
            if (bluetoothDevices.containsKey(device)) {
                return;
            }
            // The name comes from the advertisement record and may be null, in which case the
            // adapter shows its placeholder label.
            String name = (scanResult.getScanRecord() != null) ? scanResult.getScanRecord().getDeviceName() : null;
            String serviceUuid = "";
            if (scanResult.getScanRecord() != null
                    && scanResult.getScanRecord().getServiceUuids() != null
                    && !scanResult.getScanRecord().getServiceUuids().isEmpty()) {
                // Only the first UUID is kept; a record advertising two service UUIDs stores the
                // first one.
                serviceUuid = scanResult.getScanRecord().getServiceUuids().get(0).toString();
            }
            Log.d(TAG, "onPeripheralFound: 发现设备 name=" + name + ", uuid=" + serviceUuid);
            BleDevice bleDevice = new BleDevice(name, device);
            bluetoothDevices.put(device, serviceUuid);
            deviceList.add(bleDevice);
            // The lists change on the callback's thread, and the adapter is notified on the UI
            // thread.
            activity.runOnUiThread(this::refreshDeviceListUi);
        }

        /**
         * The first device found hides the spinner and shows the list while the scan keeps
         * running, and it re-enables the scan button.
         */
        private void refreshDeviceListUi() {
            adapter.notifyDataSetChanged();
            progressIndicator.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
            btnScan.setEnabled(true);
            btnScan.setAlpha(1.0f);
        }

        @Override
        public void scanCompleted() {
            Log.d(TAG, "BleScanListener: 扫描完成，共发现 " + deviceList.size() + " 个设备");
            isScanning = false;
            activity.runOnUiThread(this::showScanEmptyState);
        }

        /**
         * Leaves any found devices on screen and shows the empty message only when the scan found
         * none.
         */
        private void showScanEmptyState() {
            progressIndicator.setVisibility(View.GONE);
            btnScan.setEnabled(true);
            btnScan.setAlpha(1.0f);
            if (deviceList.isEmpty()) {
                tvNoDevice.setVisibility(View.VISIBLE);
                tvNoDevice.setText("未发现设备");
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.e(TAG, "BleScanListener: 扫描失败", e);
            isScanning = false;
            activity.runOnUiThread(() -> showScanError(e));
        }

        /**
         * Shows the exception's message after a fixed prefix in the empty-state text view.
         */
        private void showScanError(Exception e) {
            progressIndicator.setVisibility(View.GONE);
            btnScan.setEnabled(true);
            btnScan.setAlpha(1.0f);
            tvNoDevice.setVisibility(View.VISIBLE);
            tvNoDevice.setText("扫描失败: " + e.getMessage());
        }
    }
}
