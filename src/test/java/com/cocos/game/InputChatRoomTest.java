/*
 * Tests the chat-room bar, which the script opens with a preset text. Each test sets up
 * AppActivity, then sends openKeyBoardChatRoom through Script. Script.send idles the main looper,
 * so the bar's dialog is already shown when getLatestDialog reads it. The app answers on a single
 * event, and its JSON carries a type and a text in arguments. The tests cover sending typed text,
 * the hot-pop toggle and the order of messages when the bar is dismissed.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson2.JSON;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J3: the chat-room bar. */
@RunWith(RobolectricTestRunner.class)
public class InputChatRoomTest {
    /**
     * Every reply from the bar arrives on this event, so types() and last() read only it.
     */
    private static final String EVENT = "openKeyBoardChatRoomToCocos";
    private Script script;
    private Dialog dialog;
    private EditText edit;
    private ImageView button;

    @Before
    public void open() {
        Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
        script.send("openKeyBoardChatRoom", "{\"text\":\"hi there \"}");
        dialog = ShadowDialog.getLatestDialog();
        edit = dialog.findViewById(R.id.z);
        button = dialog.findViewById(R.id.i);
    }

    /**
     * Idling the main looper after the click lets any work the click posted run before the next
     * assertion.
     */
    private void click() {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the Robolectric shadow to return the resource id the button's current drawable was
     * built from, which the tests compare with R.drawable ids.
     */
    private int shown() {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Collects arguments.type from each message on EVENT, in arrival order. A message on that
     * event with no arguments object would make this throw.
     */
    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (String[] m : script.received) {
            if (m[0].equals(EVENT)) {
                types.add(JSON.parseObject(m[1]).getJSONObject("arguments").getString("type"));
            }
        }
        return types;
    }

    @Test
    public void typedTextIsSentAndClearedThenBarCloses() {
        assertTrue(dialog.isShowing());
        // The preset text is shown exactly as given, trailing space included, and the field starts
        // unfocused.
        assertEquals("hi there ", edit.getText().toString());
        assertFalse(edit.isFocused());
        assertEquals(R.drawable.a, shown());

        // Focus alone changes the button's drawable, before any click.
        edit.requestFocus();
        assertEquals(R.drawable.g, shown());
        click();
        // The sent text is trimmed ("hi there " becomes "hi there"). The field is then emptied,
        // loses focus and gets its first drawable back.
        assertEquals("{\"arguments\":{\"type\":\"sendOK\",\"text\":\"hi there\"}}", script.last(EVENT));
        assertEquals("", edit.getText().toString());
        assertFalse(edit.isFocused());
        assertEquals(R.drawable.a, shown());

        script.send("closeKeyBoardChatRoom", "");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonTogglesHotPopWhileNotTypingAndFocusClosesIt() {
        // With the field unfocused, three clicks give openHotPop, closeHotPop, openHotPop.
        // Focusing the field then closes the open pop, which adds a fourth entry with empty text.
        click();
        click();
        click();
        edit.requestFocus();
        assertEquals(List.of("openHotPop", "closeHotPop", "openHotPop", "closeHotPop"), types());
        assertEquals("{\"arguments\":{\"type\":\"closeHotPop\",\"text\":\"\"}}", script.last(EVENT));
    }

    @Test
    public void dismissClosesOpenHotPopFirstOnlyOnce() {
        click();
        // The first close sends closeHotPop for the pop the click opened before the bar goes away.
        // The second close adds nothing, so exactly two types are recorded.
        script.send("closeKeyBoardChatRoom", "");
        script.send("closeKeyBoardChatRoom", "");
        assertEquals(List.of("openHotPop", "closeHotPop"), types());
        assertFalse(dialog.isShowing());

        // Opening after a dismiss builds a new dialog rather than showing the old one again.
        script.send("openKeyBoardChatRoom", "");
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(reopened != dialog && reopened.isShowing());
    }
}
