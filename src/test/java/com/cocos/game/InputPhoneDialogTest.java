/*
 * Tests the phone dialog that openPhone opens in login, bind or changeBind mode. Get-code sends
 * phoneCodeToCocos only for an 11-digit phone. Confirm sends phoneToCocos with event, type, phone,
 * code and platform. In login mode it requires the agreement ticked, then a valid phone, then a
 * non-blank code. The close icon sends a close type for the same event. The bind modes hide the
 * login-only parts, retitle the dialog and need no agreement. phoneCodeSent starts a countdown on
 * the get-code button. The agreement text holds spans that toggle the tick or open a web page
 * dialog.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InputPhoneDialogTest {
    private Script script;

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
    }

    /**
     * Each call reads the newest dialog after the open event has been processed.
     */
    private Dialog open(String event) {
        script.send("openPhone", "{\"event\":\"" + event + "\"}");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Does not idle the looper. Only the clicks run posted work.
     */
    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Returns the arguments of the last message on that event. If nothing was sent, lastJson
     * returns null and this throws.
     */
    private JSONObject sent(String event) {
        return script.lastJson(event).getJSONObject("arguments");
    }

    @Test
    public void loginRequestsCodeConfirmsAndCloses() {
        Dialog d = open("login");
        assertEquals("账号登录", text(d, R.id.title_text));
        type(d, R.id.input_et_one, "13800138000");
        // An 11-digit phone passes the get-code check and is sent as typed.
        click(d, R.id.btn_get_code);
        assertEquals("13800138000", sent("phoneCodeToCocos").getString("phone"));

        // The agreement radio must be ticked before confirm will send in login mode.
        click(d, R.id.radio_check_iv);
        type(d, R.id.input_et_two, "4321");
        click(d, R.id.btn_confirm);
        JSONObject confirm = sent("phoneToCocos");
        assertEquals("login", confirm.getString("event"));
        assertEquals("confirm", confirm.getString("type"));
        assertEquals("13800138000", confirm.getString("phone"));
        assertEquals("4321", confirm.getString("code"));
        // Login confirm sends platform 1.
        assertEquals(1, confirm.getIntValue("platform"));

        // Closing sends a second phoneToCocos with type close and the same event.
        click(d, R.id.iv_close);
        assertFalse(d.isShowing());
        assertEquals("close", sent("phoneToCocos").getString("type"));
        assertEquals("login", sent("phoneToCocos").getString("event"));
    }

    @Test
    public void confirmNeedsAgreementElevenDigitsAndCode() {
        Dialog d = open("login");
        // A 10-digit number is rejected with a toast, and no code request is sent.
        type(d, R.id.input_et_one, "1380013800");
        click(d, R.id.btn_get_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(script.last("phoneCodeToCocos"));

        // The checks run in a fixed order. With a 10-digit phone and a code, the missing agreement
        // is reported first. Once it is ticked, the phone is reported. Once the phone is fixed,
        // the blank code " " is reported, so the code is trimmed before it is checked.
        type(d, R.id.input_et_two, "4321");
        click(d, R.id.btn_confirm);
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());

        click(d, R.id.radio_check_iv);
        ImageView radio = d.findViewById(R.id.radio_check_iv);
        assertEquals(R.drawable.radio_checked, shadowOf(radio.getDrawable()).getCreatedFromResId());
        click(d, R.id.btn_confirm);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(d, R.id.input_et_one, "13800138000");
        type(d, R.id.input_et_two, " ");
        click(d, R.id.btn_confirm);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertNull(script.last("phoneToCocos"));

        // "已阅读并同意" in the agreement text toggles the agreement off again.
        TextView agreement = d.findViewById(R.id.agreement_text);
        ((Spanned) agreement.getText()).getSpans(0, 6, ClickableSpan.class)[0].onClick(agreement);
        // Clicking the span over characters 0–6 unticks the radio, so confirm is refused again.
        assertEquals(R.drawable.radio_unchecked, shadowOf(radio.getDrawable()).getCreatedFromResId());
        type(d, R.id.input_et_two, "4321");
        click(d, R.id.btn_confirm);
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        assertNull(script.last("phoneToCocos"));
    }

    @Test
    public void bindModesPresetAgreementHideLoginPartsAndRetitle() {
        Dialog d = open("bind");
        assertEquals("手机号绑定", text(d, R.id.title_text));
        // The confirm button's second child holds its label, which bind mode replaces.
        assertEquals("绑定", ((TextView) ((FrameLayout) d.findViewById(R.id.btn_confirm)).getChildAt(1)).getText());
        assertEquals(View.GONE, d.findViewById(R.id.btn_taptap_login).getVisibility());
        assertEquals(View.GONE, ((View) d.findViewById(R.id.agreement_text).getParent()).getVisibility());
        // The expected height is 280 dp converted with the display density and truncated to int,
        // just as the assertion computes it.
        float density = d.getContext().getResources().getDisplayMetrics().density;
        assertEquals((int) (280 * density), d.findViewById(R.id.content_container).getLayoutParams().height);
        type(d, R.id.input_et_one, "13800138000");
        type(d, R.id.input_et_two, "4321");
        click(d, R.id.btn_confirm);
        assertEquals("bind", sent("phoneToCocos").getString("event"));

        // changeBind also replaces the phone field's hint.
        d = open("changeBind");
        assertEquals("手机号换绑", text(d, R.id.title_text));
        assertEquals("请输入当前绑定的手机号", ((EditText) d.findViewById(R.id.input_et_one)).getHint());

        // Back in login mode the agreement is no longer given.
        d = open("login");
        // Login mode shows the login-only button again on a new dialog.
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_taptap_login).getVisibility());
        type(d, R.id.input_et_one, "13800138000");
        type(d, R.id.input_et_two, "4321");
        click(d, R.id.btn_confirm);
        // The bind modes do not tick the agreement for a later login dialog, so login refuses
        // again.
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countdownShowsSecondsThenRestoresButton() {
        Dialog d = open("login");
        TextView code = d.findViewById(R.id.btn_get_code);
        // One second after phoneCodeSent the button reads 59s and is disabled. Sixty seconds more
        // restore its text and enable it.
        script.send("phoneCodeSent", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", code.getText().toString());
        assertFalse(code.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", code.getText().toString());
        assertTrue(code.isEnabled());

        // Once the dialog is closed, phoneCodeSent no longer changes the button.
        script.send("closePhone", "");
        assertFalse(d.isShowing());
        script.send("phoneCodeSent", "");
        assertEquals("获取验证码", code.getText().toString());

        // A code sent and a close given together: the posted countdown finds the dialog closed.
        open("login");
        // Both events are queued before the looper runs, so the countdown starts after the close
        // has already run.
        JsbBridge.sendToNative("phoneCodeSent", "");
        JsbBridge.sendToNative("closePhone", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        Dialog d = open("login");
        TextView agreement = d.findViewById(R.id.agreement_text);
        Spanned spans = (Spanned) agreement.getText();
        // Offsets 6–12 and 13–19 pick the two link spans in the agreement text. Each link opens a
        // page dialog with a title and a web view loading its page.
        spans.getSpans(6, 12, ClickableSpan.class)[0].onClick(agreement);
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals("用户协议", text(page, R.id.tv_title));
        WebView web = page.findViewById(R.id.web_view);
        assertEquals("https://www.game.example/agreement", shadowOf(web).getLastLoadedUrl());

        spans.getSpans(13, 19, ClickableSpan.class)[0].onClick(agreement);
        // Opening the second page dismisses the first.
        assertFalse(page.isShowing());
        page = ShadowDialog.getLatestDialog();
        assertEquals("隐私政策", text(page, R.id.tv_title));
        web = page.findViewById(R.id.web_view);
        assertEquals("https://www.game.example/privacy", shadowOf(web).getLastLoadedUrl());

        // closePhone dismisses the open page along with the phone dialog.
        script.send("closePhone", "");
        assertFalse(page.isShowing());
        assertFalse(d.isShowing());
    }
}
