/*
 * Robolectric tests that start AppActivity and send script events, either through Script or
 * straight through JsbBridge. They cover analytics init and consent, toast replacement and
 * position, the hop from the engine thread to the UI thread, app jumps for installed and missing
 * apps, the storage permission check and analytics sign-in and sign-out. UMConfigure and
 * MobclickAgent expose static counters and fields that the tests read.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.cocos.lib.JsbBridge;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private Script script;

    @Before
    public void setUp() {
        // isInitialized is static, so it is reset before each test; otherwise an earlier test's
        // init would make UmInitConfig.init skip here.
        ReflectionHelpers.setStaticField(UmInitConfig.class, "isInitialized", false);
        script = new Script();
    }

    private AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void startsAndPreInitsAnalyticsOnce() {
        // The counters are static and keep rising across tests, so the test compares differences
        // from their values before start.
        int preInits = UMConfigure.preInitCount;
        int inits = UMConfigure.initCount;
        AppActivity activity = start();
        UmInitConfig.init(activity);

        assertSame(activity, AppActivity.getInstance());
        // onCreate's init and the repeated call together raise each count by exactly one, so the
        // second call adds nothing.
        assertEquals(preInits + 1, UMConfigure.preInitCount);
        assertEquals(inits + 1, UMConfigure.initCount);
    }

    @Test
    public void fullAnalyticsInitNeedsStoredConsent() {
        AppActivity activity = start();
        // The flag is reset after start so the following init isn't skipped. A stored "0" leaves
        // initCount unchanged, while "1" adds one full init.
        ReflectionHelpers.setStaticField(UmInitConfig.class, "isInitialized", false);
        activity.getSharedPreferences("umeng", Context.MODE_PRIVATE).edit().putString("uminit", "0").commit();
        int inits = UMConfigure.initCount;
        UmInitConfig.init(activity);
        assertEquals(inits, UMConfigure.initCount);

        ReflectionHelpers.setStaticField(UmInitConfig.class, "isInitialized", false);
        activity.getSharedPreferences("umeng", Context.MODE_PRIVATE).edit().putString("uminit", "1").commit();
        UmInitConfig.init(activity);
        assertEquals(inits + 1, UMConfigure.initCount);
    }

    @Test
    public void showToastShowsTextAboveBottomAndReplacesOld() {
        AppActivity activity = start();
        script.send("showToast", "{\"text\":\"first\"}");
        Dialog first = ShadowDialog.getLatestDialog();
        script.send("showToast", "{\"text\":\"second\"}");
        Dialog second = ShadowDialog.getLatestDialog();

        // The second showToast dismisses the first dialog rather than stacking a new one over it.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("second", ((TextView) second.findViewById(R.id.b0)).getText().toString());
        float density = activity.getResources().getDisplayMetrics().density;
        // The offset is 64 dp truncated to pixels; at density 1.5 it would be 96.
        assertEquals((int) (density * 64), second.getWindow().getAttributes().y);
    }

    @Test
    public void eventsFromTheEngineThreadOpenDialogsOnTheUiThread() throws InterruptedException {
        start();
        // Sending from a separate thread mimics the engine. The callback posts to the UI thread,
        // so the dialogs exist only after the main looper idles.
        Thread engine = new Thread(() -> {
            JsbBridge.sendToNative("openCheckIDCard", "");
            JsbBridge.sendToNative("openPhone", "{\"event\":\"bind\"}");
        });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();

        // The ID card dialog is searched among all shown dialogs, because the latest one is the
        // phone dialog, which was sent second.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof InputCheckIDCardDialog && d.isShowing()));
        Dialog phone = ShadowDialog.getLatestDialog();
        assertTrue(phone.isShowing());
        assertNotNull(phone.findViewById(R.id.btn_get_code));
    }

    @Test
    public void jumpsToInstalledAppOrToastsMissingOne() {
        AppActivity activity = start();
        // Only this package is installed, so the bilibili jump launches while the later
        // Xiaohongshu jump finds no app.
        PackageInfo bili = new PackageInfo();
        bili.packageName = "tv.danmaku.bili";
        shadowOf(activity.getPackageManager()).installPackage(bili);

        script.send("openBiliUser", "{\"uid\":\"123\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("bilibili://space/123", intent.getDataString());
        assertEquals("tv.danmaku.bili", intent.getPackage());

        script.send("openXhsUser", "{\"userId\":\"9\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("小红书未安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storagePermissionIsCheckedOrRequested() {
        AppActivity activity = start();
        // Before any grant the check returns false and requests WRITE_EXTERNAL_STORAGE under code
        // 9527; after the grant it returns true.
        assertFalse(NativeBridge.getPermission());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9527, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NativeBridge.getPermission());
    }

    @Test
    public void umengEventsSignInAndOff() {
        start();
        // mobileLogin signs in with provider "_adhoc" and taptapLogin with "TapTap", each taking
        // userId from arguments; mobileLogout clears the user ID.
        script.send("umengEvent", "{\"type\":\"mobileLogin\",\"arguments\":{\"userId\":\"u1\"}}");
        assertEquals("u1", MobclickAgent.userId);
        assertEquals("_adhoc", MobclickAgent.provider);

        script.send("umengEvent", "{\"type\":\"taptapLogin\",\"arguments\":{\"userId\":\"t1\"}}");
        assertEquals("TapTap", MobclickAgent.provider);
        assertEquals("t1", MobclickAgent.userId);

        script.send("umengEvent", "{\"type\":\"mobileLogout\"}");
        assertNull(MobclickAgent.userId);
    }
}
