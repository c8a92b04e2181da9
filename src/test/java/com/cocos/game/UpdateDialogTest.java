/*
 * Robolectric tests of the update notice that the "openUpdate" script event opens. An empty
 * payload gives a forced notice with default text, and its confirm opens an update alert. A JSON
 * payload sets the title and content and, with force false, lets the notice be closed. Dialogs are
 * read back from Robolectric's record of the latest shown dialog.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    private Script script;

    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        script = new Script();
    }

    /**
     * Reads the text of a TextView in the dialog; an id that is missing or not a TextView fails
     * with an exception.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultNoticeIsForcedAndConfirmRunsTheUpdate() {
        script.send("openUpdate", "");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("更新公告", text(notice, R.id.tv_title));
        assertEquals("修复了一些已知问题。", text(notice, R.id.tv_content));
        // The close icon is GONE on the default notice, so the user leaves it through confirm.
        assertEquals(View.GONE, notice.findViewById(R.id.iv_close).getVisibility());

        notice.findViewById(R.id.iv_confirm).performClick();
        assertFalse(notice.isShowing());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        // The negative button of the update alert cancels the update and, once the main looper
        // runs, shows the cancelled toast.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更新已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unforcedNoticeShowsItsTextAndCloses() {
        script.send("openUpdate", "{\"title\":\"v2.0\",\"content\":\"新关卡\",\"force\":false}");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("v2.0", text(notice, R.id.tv_title));
        assertEquals("新关卡", text(notice, R.id.tv_content));
        // A second open while it shows keeps the first notice.
        script.send("openUpdate", "");
        assertEquals(notice, ShadowDialog.getLatestDialog());

        // Closing an unforced notice does not start the update: no AlertDialog has been shown in
        // this test.
        notice.findViewById(R.id.iv_close).performClick();
        assertFalse(notice.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
