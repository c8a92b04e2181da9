/*
 * Robolectric tests click the TapTap login button of the phone-login dialog that the "openPhone"
 * script event opens. They check what each compliance result code does to the account, the event
 * user, the messages sent back to the script and the dialogs shown. Each test starts logged out
 * with no event user and clicks the dialog's own views. The helpers queue the next compliance
 * result before the click, then run the main looper so that callbacks posted by the login path
 * take effect before any assertion.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.umeng.analytics.MobclickAgent;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TapTapHelperTest {
    private AppActivity activity;
    private Script script;
    /**
     * The dialog opened in setUp; the helpers click its views, so tests that later open other
     * dialogs still act on this one.
     */
    private Dialog phone;

    @Before
    public void setUp() {
        // TapTapLogin and TapTapEvent hold static state that outlives a test, so it is cleared
        // before the activity is built.
        TapTapLogin.logout();
        TapTapEvent.clearUser();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        script = new Script();
        script.send("openPhone", "{\"event\":\"login\"}");
        phone = ShadowDialog.getLatestDialog();
    }

    private void tapTapLogin() {
        phone.findViewById(R.id.btn_taptap_login).performClick();
        // Runs the tasks posted to the main looper, so that callbacks posted by the login have run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapTapLogin(int complianceResult) {
        // Sets the result that the next compliance check returns.
        TapTapCompliance.setNextResult(complianceResult);
        tapTapLogin();
    }

    private void agree() {
        phone.findViewById(R.id.radio_check_iv).performClick();
    }

    @Test
    public void loginPassingComplianceSendsTokenAndSetsEventUser() {
        int inits = TapTapSdk.initCount;
        // Before the agreement is ticked, the click only shows a toast asking for it; the SDK init
        // count and the account stay unchanged.
        tapTapLogin();
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        assertEquals(inits, TapTapSdk.initCount);
        assertNull(TapTapLogin.getCurrentTapAccount());

        // With the agreement ticked, result 500 lets the user in: the token's kid and macKey go to
        // the script as arguments of taptapLoginResult, and the open id becomes the event user id.
        agree();
        tapTapLogin(500);
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        JSONObject sent = script.lastJson("taptapLoginResult").getJSONObject("arguments");
        assertEquals(account.getAccessToken().getKid(), sent.getString("kid"));
        assertEquals(account.getAccessToken().getMacKey(), sent.getString("macKey"));
        assertEquals(account.getOpenId(), TapTapEvent.userId);

        // The signed-in session goes straight to the check; the SDK is set up only once (two calls).
        tapTapLogin(500);
        assertSame(account, TapTapLogin.getCurrentTapAccount());
        assertEquals(inits + 2, TapTapSdk.initCount);
    }

    @Test
    public void noPlayTimeShowsNoticeOnceAndItsConfirmEndsTheApp() {
        agree();
        tapTapLogin(1050);
        assertEquals("您无可玩时长,请退出游戏或切换账号", ShadowToast.getTextOfLatestToast());
        Dialog health = ShadowDialog.getLatestDialog();
        assertEquals("游戏健康提醒", ((TextView) health.findViewById(R.id.a0)).getText().toString());
        // A second 1050 does not stack another notice; the latest dialog is still the first one.
        tapTapLogin(1050);
        assertSame(health, ShadowDialog.getLatestDialog());

        // Signs in to MobclickAgent so the test can see the confirm clear its user id.
        MobclickAgent.onProfileSignIn("taptap", "user");
        health.findViewById(R.id.t).performClick();
        assertFalse(health.isShowing());
        assertNull(TapTapLogin.getCurrentTapAccount());
        assertNull(MobclickAgent.userId);
        assertFalse(activity.isFinishing());
        // Confirm dismisses the notice, logs out and clears the analytics user at once, but the
        // activity only finishes once a second of looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        // Robolectric only records the kill: this test's JVM goes on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void otherResultsLogOutOrNoticeOrOnlyLog() {
        agree();
        // The unreachable service (1200) neither lets the user in nor signs them out.
        tapTapLogin();
        assertNotNull(TapTapLogin.getCurrentTapAccount());
        assertNull(script.last("taptapLoginResult"));
        assertNull(TapTapEvent.userId);
        assertSame(phone, ShadowDialog.getLatestDialog());

        // Each of 9002 and 1001 runs after a passing login (500), so there is an account and an
        // event user for it to clear.
        for (int code : new int[]{9002, 1001}) {
            tapTapLogin(500);
            assertNotNull(TapTapEvent.userId);
            tapTapLogin(code);
            assertNull(TapTapLogin.getCurrentTapAccount());
            assertNull(TapTapEvent.userId);
        }

        // 1100 opens the health notice but, unlike 1050, shows no toast; no toast has been shown
        // at any point in this test.
        tapTapLogin(1100);
        assertNull(ShadowToast.getTextOfLatestToast());
        Dialog health = ShadowDialog.getLatestDialog();
        assertEquals("游戏健康提醒", ((TextView) health.findViewById(R.id.a0)).getText().toString());
    }
}
