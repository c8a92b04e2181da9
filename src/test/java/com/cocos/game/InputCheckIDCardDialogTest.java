/*
 * Tests the ID-card check dialog, which opens on openCheckIDCard. confirm fills the name and
 * number fields and clicks confirm. A valid pair goes back on checkIDCardToCocos with name and
 * idCard, and no log line may contain the number. Each invalid pair must raise the toast for its
 * rule, and no message is sent. closeCheckIDCard dismisses the dialog.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;

import com.alibaba.fastjson2.JSONObject;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputCheckIDCardDialogTest {
    private Script script;
    private Dialog dialog;

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
        script.send("openCheckIDCard", "");
        dialog = ShadowDialog.getLatestDialog();
    }

    /**
     * Does not idle the looper, so the assertions depend on the confirm click sending or toasting
     * synchronously.
     */
    private void confirm(String name, String idCard) {
        ((EditText) dialog.findViewById(R.id.input_et_one)).setText(name);
        ((EditText) dialog.findViewById(R.id.input_et_two)).setText(idCard);
        dialog.findViewById(R.id.iv_confirm).performClick();
    }

    @Test
    public void validNameAndNumberAreSent() {
        confirm("买买提·艾力", "11010519491231002x");
        JSONObject sent = script.lastJson("checkIDCardToCocos").getJSONObject("arguments");
        assertEquals("买买提·艾力", sent.getString("name"));
        assertEquals("11010519491231002x", sent.getString("idCard"));
        // Scans every message Robolectric captured in the log, so the number may appear in no log
        // line at any level or tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("11010519491231002x"));
        }

        script.send("closeCheckIDCard", "");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachRuleRejectsWithItsToast() {
        // There is one toast text per rule group. In the table, a case's third column names which
        // one that case must raise.
        String empty = "姓名和身份证号不能为空", name = "请输入正确的真实姓名",
                format = "身份证号格式有误，请重新输入", check = "身份证号校验不通过，请检查";
        String valid = "110105199003071239";
        // A blank name (" ") counts as empty, just as an empty number does. The name cases cover a
        // single character, 21 characters, Latin letters, and a middle dot at the start, at the
        // end or doubled. The format cases cover 17 digits, a letter in the middle and an
        // uppercase Y as the last character.
        String[][] cases = {
                {" ", valid, empty}, {"张三", "", empty},
                {"张", valid, name}, {"一二三四五六七八九十一二三四五六七八九十一", valid, name},
                {"zhang", valid, name}, {"·张三", valid, name}, {"张三·", valid, name}, {"张··三", valid, name},
                {"张三", "11010519900307123", format}, {"张三", "1101051990A3071239", format},
                {"张三", "11010519900307123Y", format},
                {"张三", "240105199001011231", check},   // no such province
                {"张三", "110105199902301237", check},   // 30 February
                {"张三", "110105209901011234", check},   // born in the future
                {"张三", "110105189901011239", check},   // born before 1900
                {"张三", "110105199003071238", check},   // wrong check digit
        };
        // All cases run on the same open dialog, one after another. Only the latest toast is
        // checked, and the failure message names both inputs.
        for (String[] c : cases) {
            confirm(c[0], c[1]);
            assertEquals(c[0] + " " + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected cases may have sent anything.
        assertNull(script.last("checkIDCardToCocos"));
    }
}
