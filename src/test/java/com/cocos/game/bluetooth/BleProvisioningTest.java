/*
 * Robolectric tests of BLE Wi-Fi provisioning, started by the "startBLEProvisioning" script event.
 * A scan dialog lists the devices in range, and picking one opens a session whose Wi-Fi list comes
 * from the device. Picking a network may ask for a password, and a ProvisionDialog then shows each
 * step with a tick or an error. Devices come from the static StandInDevice.IN_RANGE list, which
 * setUp refills; each test starts with the adapter on and the scan permissions granted unless it
 * changes them. The helpers chain the steps: pickDevice returns the Wi-Fi list, pick returns the
 * dialog that a network row opens, and confirm submits a password, each one advancing the main
 * looper.
 */
package com.cocos.game.bluetooth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.game.Script;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.ESPProvisionManager;
import com.espressif.provisioning.StandInDevice;
import com.zallenex.proactivity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleProvisioningTest {
    /**
     * Service UUID given to each device that inRange creates.
     */
    private static final String SERVICE_UUID = "021a9004-0382-4aea-bff4-6b3f1c5adfb4";

    private AppActivity activity;
    private Script script;
    /**
     * Device created for each test, with session credentials and two networks: "home" with
     * security 3 and password "secret", and "guest" with security 0 and no password.
     */
    private StandInDevice device;

    @Before
    public void setUp() {
        // IN_RANGE is static, so devices from the previous test are dropped first.
        StandInDevice.IN_RANGE.clear();
        device = inRange("AA:BB:CC:DD:EE:01", "QZ_lamp");
        // User name and proof of possession for the session; the first test reads them back from
        // the manager's ESPDevice after connecting.
        device.setSessionCredentials("wifiprov", "abcd1234");
        device.addNetwork("home", 3, "secret");
        device.addNetwork("guest", 0, "");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        script = new Script();
    }

    @After
    public void closeDialogs() {
        // Dismissing unregisters the dialogs from the shared EventBus.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            dialog.dismiss();
        }
    }

    @Test
    public void provisionsDeviceFromScriptEvent() {
        script.send("startBLEProvisioning", "");
        ListView devices = latest().findViewById(R.id.e);
        assertEquals(Arrays.asList("QZ_lamp"), rows(devices));

        // Connecting copies the device's session credentials into the ESPDevice, and the Wi-Fi
        // list ends with a row for joining a network that is not listed.
        ListView wifi = pickDevice(devices);
        ESPDevice esp = ESPProvisionManager.getInstance(activity).getEspDevice();
        assertEquals("abcd1234", esp.getProofOfPossession());
        assertEquals("wifiprov", esp.getUserName());
        assertEquals(Arrays.asList("home", "guest", "加入其他网络"), rows(wifi));

        // With password "secret", all three ticks of the ProvisionDialog show success and the
        // device joins "home".
        confirm(pick(wifi, "home"), "secret");
        Dialog provision = latest();
        assertTrue(provision instanceof ProvisionDialog);
        for (int id : new int[]{R.id.iv_tick1, R.id.iv_tick2, R.id.iv_tick3}) {
            ImageView tick = provision.findViewById(id);
            assertEquals(R.drawable.ic_success, shadowOf(tick.getDrawable()).getCreatedFromResId());
        }
        assertEquals("设备配网成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("home", device.getJoinedSsid());

        // The ProvisionDialog stays up for 2999 ms; at 3000 ms each dialog ever shown, the scan
        // dialog included, has closed.
        idle(2999);
        assertTrue(provision.isShowing());
        idle(1);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void scanListsPrefixedDevicesAndUnnamedOnesAsUnknown() {
        // The default name filter hides "Other" and the unnamed device, so only QZ_lamp is listed.
        inRange("AA:BB:CC:DD:EE:02", "Other");
        inRange("AA:BB:CC:DD:EE:03", null);
        script.send("startBLEProvisioning", "");
        assertEquals(Arrays.asList("QZ_lamp"), rows(latest().findViewById(R.id.e)));

        latest().findViewById(R.id.s).performClick();
        // commit writes synchronously, so the empty prefix is stored before the next scan; it
        // turns the filter off, all three devices are listed in the order they were added, and the
        // null name shows as "Unknown Device".
        activity.getSharedPreferences("Esp_Preferences", Context.MODE_PRIVATE).edit()
                .putString("ble_device_name_prefix", "").commit();
        script.send("startBLEProvisioning", "");
        assertEquals(Arrays.asList("QZ_lamp", "Other", "Unknown Device"), rows(latest().findViewById(R.id.e)));
    }

    @Test
    public void openNetworkProvisionsWithoutAskingForPassword() {
        script.send("startBLEProvisioning", "");
        // Security 0 skips the password dialog: the row opens the ProvisionDialog directly and the
        // device joins.
        pick(pickDevice(latest().findViewById(R.id.e)), "guest");
        assertTrue(latest() instanceof ProvisionDialog);
        assertEquals("guest", device.getJoinedSsid());
    }

    @Test
    public void emptyPasswordAndEmptyNetworkNameAreRefused() {
        script.send("startBLEProvisioning", "");
        ListView wifi = pickDevice(latest().findViewById(R.id.e));

        Dialog secured = pick(wifi, "home");
        // An empty password is refused with an error on the field, and the dialog stays open.
        confirm(secured, "");
        assertTrue(secured.isShowing());
        assertEquals("密码不能为空", ((EditText) secured.findViewById(R.id.et_password)).getError().toString());
        secured.findViewById(R.id.btn_close).performClick();

        Dialog other = pick(wifi, "加入其他网络");
        assertEquals(View.VISIBLE, other.findViewById(R.id.layout_ssid).getVisibility());
        EditText ssid = other.findViewById(R.id.et_ssid);
        // A name made only of spaces counts as empty and is refused like an empty one.
        ssid.setText("  ");
        confirm(other, "");
        assertTrue(other.isShowing());
        assertEquals("网络名称不能为空", ssid.getError().toString());

        // A name the device cannot see is reported by the device.
        ssid.setText("office");
        confirm(other, "pw");
        assertEquals("未找到该网络", ((TextView) latest().findViewById(R.id.tv_error3)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsAuthErrorAndRepairReopensScan() {
        script.send("startBLEProvisioning", "");
        Dialog ble = latest();
        // With a wrong password the device does not join: the third step fails with the password
        // message and the general error shows.
        confirm(pick(pickDevice(ble.findViewById(R.id.e)), "home"), "wrong");
        Dialog provision = latest();
        assertEquals("Wi-Fi连接失败，请检查密码", ((TextView) provision.findViewById(R.id.tv_error3)).getText().toString());
        ImageView tick3 = provision.findViewById(R.id.iv_tick3);
        assertEquals(R.drawable.ic_failure, shadowOf(tick3.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, provision.findViewById(R.id.tv_error_general).getVisibility());
        assertNull(device.getJoinedSsid());

        View repair = provision.findViewById(R.id.btn_repair);
        assertTrue(repair.isEnabled());
        // Repair closes both the ProvisionDialog and the first scan dialog and opens a new
        // BleProvisionDialog.
        repair.performClick();
        idle(0);
        assertFalse(provision.isShowing());
        assertFalse(ble.isShowing());
        assertTrue(latest() instanceof BleProvisionDialog);
        assertTrue(latest().isShowing());
        // The disconnected device can be connected again from the new scan.
        assertEquals(Arrays.asList("home", "guest", "加入其他网络"), rows(pickDevice(latest().findViewById(R.id.e))));
    }

    @Test
    public void connectThatNeverAnswersTimesOutAfter20Seconds() {
        // The device never answers the connect, so only the 20 s timeout ends the wait.
        device.setAnswers(false);
        script.send("startBLEProvisioning", "");
        ListView devices = latest().findViewById(R.id.e);
        devices.performItemClick(null, 0, 0);
        View scan = latest().findViewById(R.id.o);
        // At 19999 ms the view held as scan is still hidden; at exactly 20000 ms it and the device
        // list come back, together with the timeout toast.
        idle(19999);
        assertEquals(View.GONE, scan.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals("连接设备超时，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAsksToEnableAndOpensScanOnlyWhenEnabled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        script.send("startBLEProvisioning", "");
        // With the adapter off, the event asks the system to enable Bluetooth with request code
        // 1001 instead of opening the scan dialog.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertNull(ShadowDialog.getLatestDialog());

        // A cancelled result opens nothing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A RESULT_OK with the adapter now on opens the scan dialog, which lists the device once
        // the looper runs.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(0);
        assertEquals(Arrays.asList("QZ_lamp"), rows(latest().findViewById(R.id.e)));
    }

    @Test
    public void scanThatCannotStartLetsALaterScanRun() {
        script.send("startBLEProvisioning", "");
        Dialog ble = latest();
        View scan = ble.findViewById(R.id.o);
        // Turning the adapter off while the dialog is open makes the next scan fail to start; the
        // scan view is enabled again so that a later tap can retry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan.performClick();
        assertEquals("请打开蓝牙以扫描设备", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isEnabled());
        assertEquals(View.GONE, ble.findViewById(R.id.f).getVisibility());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scan.performClick();
        idle(0);
        assertEquals(Arrays.asList("QZ_lamp"), rows(ble.findViewById(R.id.e)));
    }

    @Test
    public void noAdapterOrMissingPermissionListsNothing() {
        // Without Bluetooth support, the event neither opens a dialog nor asks to enable
        // Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        script.send("startBLEProvisioning", "");
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With location permission denied, the dialog still opens, but with a toast asking for the
        // permissions and an empty list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        script.send("startBLEProvisioning", "");
        assertEquals("请授予蓝牙和位置权限以扫描BLE设备", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(latest().findViewById(R.id.e)).isEmpty());
    }

    /**
     * Adds a device to the shared in-range list; scans list devices in the order they were added.
     */
    private StandInDevice inRange(String address, String name) {
        StandInDevice found = new StandInDevice(address, name, SERVICE_UUID);
        StandInDevice.IN_RANGE.add(found);
        return found;
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Advances the main looper's clock by millis and runs each task due by then; idle(0) runs only
     * the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds each row's view from the adapter and reads its text; a row that is not a TextView
     * fails the cast.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** Picks the first device and waits until the Wi-Fi list of its session is in. */
    private static ListView pickDevice(ListView devices) {
        devices.performItemClick(null, 0, 0);
        idle(1000);
        return latest().findViewById(R.id.lv_wifi);
    }

    /** Taps the network's row; returns the dialog that opens. */
    private static Dialog pick(ListView wifi, String ssid) {
        // The position is found by row text, so ssid must match a shown row exactly.
        int position = rows(wifi).indexOf(ssid);
        wifi.performItemClick(null, position, position);
        idle(0);
        return latest();
    }

    /**
     * Types the password and taps confirm; the refusal cases pass an empty string to submit
     * nothing.
     */
    private static void confirm(Dialog network, String password) {
        ((EditText) network.findViewById(R.id.et_password)).setText(password);
        network.findViewById(R.id.btn_confirm).performClick();
        idle(0);
    }
}
