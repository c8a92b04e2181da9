/*
 * Tests the general notice opened by openToastNormal. Without arguments it shows a default title
 * and content, is forced, hides the close icon, and only confirm dismisses it. With force false
 * the close icon shows and dismisses it.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8: the general notice. */
@RunWith(RobolectricTestRunner.class)
public class InputToastNormalTest {
    private Script script;

    @Before
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultsAreForcedAndConfirmCloses() {
        // An empty argument gives the default title, content and forced mode.
        script.send("openToastNormal", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("支付结果", text(dialog, R.id.tv_title));
        assertEquals("修复了一些已知问题。", text(dialog, R.id.tv_content));
        // A forced notice hides the close icon, leaving confirm as the only way out.
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_close).getVisibility());

        dialog.findViewById(R.id.iv_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void givenTextShownAndNotForcedCloseButtonCloses() {
        // Given title and content replace the defaults. force false makes the close icon visible.
        script.send("openToastNormal", "{\"title\":\"通知\",\"content\":\"内容\",\"force\":false}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("通知", text(dialog, R.id.tv_title));
        assertEquals("内容", text(dialog, R.id.tv_content));
        View close = dialog.findViewById(R.id.iv_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertFalse(dialog.isShowing());
    }
}
