/*
 * Tests the chat keyboard bar opened by openKeyBoard. A send posts the trimmed text on sendStr,
 * then locks the bar: a mask with a waiting text covers it, the field is hidden, and send and
 * history are disabled. unlockKeyBoard releases the lock and clears the field. setKeyBoardText
 * replaces the text and moves the cursor to its end. History sends the text and closes the bar.
 * Input is capped at 50 characters with a toast. The tests also check ignored opens, updates after
 * close, and events queued together.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: the chat keyboard bar. */
@RunWith(RobolectricTestRunner.class)
public class InputKeyboardTest {
    private Script script;
    private Dialog dialog;
    private EditText edit;

    @Before
    public void open() {
        Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
        // The opening text is kept as given, with its spaces, until it is sent.
        script.send("openKeyBoard", "{\"text\":\" hello \"}");
        dialog = ShadowDialog.getLatestDialog();
        edit = dialog.findViewById(R.id.edit_text);
    }

    /**
     * Runs the main looper after the click so that any lock or close the click posts has taken
     * effect.
     */
    private void click(int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendLockUnlockSetTextHistory() {
        assertTrue(dialog.isShowing());
        assertEquals(" hello ", edit.getText().toString());

        click(R.id.btn_chat_send);
        // The leading and trailing spaces of " hello " are trimmed before sending.
        assertEquals("{\"text\":\"hello\"}", script.last("sendStr"));
        View mask = dialog.findViewById(R.id.mask_container);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals("等待回复中…", ((TextView) dialog.findViewById(R.id.mask_tv)).getText().toString());
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(dialog.findViewById(R.id.btn_chat_send).isEnabled());
        assertFalse(dialog.findViewById(R.id.btn_chat_history).isEnabled());

        // Unlocking empties the field as well as restoring the views.
        script.send("unlockKeyBoard", "");
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("", edit.getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_chat_send).isEnabled());
        assertTrue(dialog.findViewById(R.id.btn_chat_history).isEnabled());

        script.send("setKeyBoardText", "{\"text\":\"abc\"}");
        assertEquals("abc", edit.getText().toString());
        // The cursor lands after the new text, so "abc" puts the selection start at 3.
        assertEquals(3, edit.getSelectionStart());

        // History sends the current text on openChatHistory and dismisses the bar.
        click(R.id.btn_chat_history);
        assertEquals("{\"text\":\"abc\"}", script.last("openChatHistory"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void capsAtFiftyWithOneToastUntilBelowAgain() {
        // Toasts are counted relative to this baseline, not as absolute totals.
        int toasts = ShadowToast.shownToastCount();
        edit.setText("");
        // Sixty appended characters leave 50 in the field and raise exactly one toast.
        edit.append("x".repeat(60));
        assertEquals(50, edit.length());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("已达50字输入上限", ShadowToast.getTextOfLatestToast());

        // Dropping to 49 and appending one character reaches the cap again, and that shows a
        // second toast. The toast therefore fires again once the text has been below 50.
        edit.getText().delete(49, 50);
        edit.append("z");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // Text set by the script is cut to 50 as well, and the cursor sits at its end.
        script.send("setKeyBoardText", "{\"text\":\"" + "y".repeat(60) + "\"}");
        assertEquals(50, edit.length());
        assertEquals(50, edit.getSelectionStart());
    }

    @Test
    public void blankTextIsNotSentAndKeepsBarOpen() {
        // Whitespace-only text is not sent, and the bar stays unlocked.
        edit.setText("   ");
        click(R.id.btn_chat_send);
        assertNull(script.last("sendStr"));
        assertEquals(View.GONE, dialog.findViewById(R.id.mask_container).getVisibility());
        assertEquals(View.VISIBLE, edit.getVisibility());
    }

    @Test
    public void openWhileShownIsIgnoredAndCloseAllowsReopen() {
        // An open while the bar is shown creates no new dialog.
        script.send("openKeyBoard", "{\"text\":\"again\"}");
        assertSame(dialog, ShadowDialog.getLatestDialog());

        script.send("closeKeyBoard", "");
        assertFalse(dialog.isShowing());
        // After a close, unlock and set-text leave the old field as it was.
        script.send("unlockKeyBoard", "");
        script.send("setKeyBoardText", "{\"text\":\"late\"}");
        assertEquals(" hello ", edit.getText().toString());

        // An empty argument reopens a new dialog with an empty field.
        script.send("openKeyBoard", "");
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(reopened != dialog && reopened.isShowing());
        assertEquals("", ((EditText) reopened.findViewById(R.id.edit_text)).getText().toString());
    }

    @Test
    public void requestsGivenTogetherFollowTheLastOne() {
        // A send's lock and a set text posted behind a pending close find the views released.
        JsbBridge.sendToNative("closeKeyBoard", "");
        // The click runs at once, but the close sent just before it waits in the looper until the
        // idle below.
        dialog.findViewById(R.id.btn_chat_send).performClick();
        JsbBridge.sendToNative("setKeyBoardText", "{\"text\":\"late\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Two opens and a close given together leave no bar on screen.
        JsbBridge.sendToNative("openKeyBoard", "");
        JsbBridge.sendToNative("openKeyBoard", "");
        JsbBridge.sendToNative("closeKeyBoard", "");
        shadowOf(Looper.getMainLooper()).idle();
        // getShownDialogs lists every dialog shown so far, so checking each one covers any bar
        // either open may have made.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }
}
