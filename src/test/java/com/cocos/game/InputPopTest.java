/*
 * Tests the input popup opened by openInputPop. Its JSON options pick which parts show: title,
 * subtitle, and a multi-line or one-line field. They also set the texts and the two length caps,
 * and the parts shown fix the content height. Confirm sends inputPopToCocos with the trimmed
 * texts, and the popup stays open. The close icon sends inputPopCloseToCocos and dismisses it.
 * closeInputPop from the script dismisses it silently. Text past a cap is cut off, with a toast
 * limited to once per two seconds for a field.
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
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J4: the input popup. */
@RunWith(RobolectricTestRunner.class)
public class InputPopTest {
    private AppActivity activity;
    private Script script;

    @Before
    public void start() {
        // The activity is kept for its display metrics, which heightDp needs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        script = new Script();
    }

    private Dialog open(String opts) {
        script.send("openInputPop", opts);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Turns the content height in pixels back into dp by dividing by the pixel size of 1 dp and
     * rounding. At density 2, for example, 980 px gives 490.
     */
    private int heightDp(Dialog dialog) {
        float px = dialog.findViewById(R.id.content_layout).getLayoutParams().height;
        return Math.round(px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                activity.getResources().getDisplayMetrics()));
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void allPartsShownConfirmSendsAndStaysOpenUntilClosed() {
        Dialog dialog = open("{\"type\":\"nick\",\"hasTitle\":true,\"title\":\"标题\",\"showSubTitle\":true,"
                + "\"subTitle\":\" 子 \",\"subTitleMax\":10,\"hasMoreLine\":true,\"content\":\" 内容 \",\"contentMax\":200}");
        assertTrue(dialog.isShowing());
        assertEquals("标题", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.title_tv));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.sub_title_et));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.input_et_more));
        assertEquals(View.GONE, visibility(dialog, R.id.input_et_one));
        // With every part shown the content is 490 dp. The one-line default below is 220 dp.
        assertEquals(490, heightDp(dialog));

        dialog.findViewById(R.id.confirm_btn).performClick();
        // Subtitle and content are trimmed (" 子 " becomes "子"). The type and the caps are echoed
        // from the options.
        assertEquals("{\"arguments\":{\"type\":\"nick\",\"title\":\"标题\",\"subTitle\":\"子\",\"subTitleMax\":10,"
                + "\"content\":\"内容\",\"contentMax\":200}}", script.last("inputPopToCocos"));
        assertTrue(dialog.isShowing());

        script.send("closeInputPop", "");
        assertFalse(dialog.isShowing());
        // A close from the script sends no close message back.
        assertNull(script.last("inputPopCloseToCocos"));
    }

    @Test
    public void defaultsShowOneLineOnlyAndCloseSendsTypeOne() {
        Dialog dialog = open("{\"content\":\"abc\"}");
        assertEquals(View.GONE, visibility(dialog, R.id.title_tv));
        assertEquals(View.GONE, visibility(dialog, R.id.sub_title_et));
        assertEquals(View.GONE, visibility(dialog, R.id.input_et_more));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.input_et_one));
        assertEquals("请输入", ((EditText) dialog.findViewById(R.id.input_et_one)).getHint().toString());
        assertEquals(220, heightDp(dialog));

        dialog.findViewById(R.id.confirm_btn).performClick();
        // Without options the type is 1, the title and subtitle are empty, and the caps are 100
        // and 1000.
        assertEquals("{\"arguments\":{\"type\":1,\"title\":\"\",\"subTitle\":\"\",\"subTitleMax\":100,"
                + "\"content\":\"abc\",\"contentMax\":1000}}", script.last("inputPopToCocos"));

        // An open while shown returns the same dialog, and the confirm result above is unaffected.
        assertSame(dialog, open("{\"hasTitle\":true}"));
        dialog.findViewById(R.id.close_iv).performClick();
        assertEquals("{\"type\":1}", script.last("inputPopCloseToCocos"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void capsTruncateAndToastAtMostEveryTwoSeconds() {
        Dialog dialog = open("{\"showSubTitle\":true,\"subTitleMax\":3,\"contentMax\":5}");
        EditText sub = dialog.findViewById(R.id.sub_title_et);
        EditText one = dialog.findViewById(R.id.input_et_one);
        int toasts = ShadowToast.shownToastCount();

        // With a cap of 3, appending "12345" keeps "123" and toasts the cap.
        sub.append("12345");
        assertEquals("123", sub.getText().toString());
        assertEquals("字数已达最大限制(3字)", ShadowToast.getTextOfLatestToast());
        one.append("abcdefg");
        assertEquals("abcde", one.getText().toString());
        assertEquals("字数已达最大限制(5字)", ShadowToast.getTextOfLatestToast());
        // The content field reaches its cap a second time with no time passed, and no toast
        // appears: the count stays at two. The first hits of the two fields each showed a toast.
        one.getText().delete(4, 5);
        one.append("x");
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // Two seconds later, the same repeat on the content field shows a third toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        one.getText().delete(4, 5);
        one.append("y");
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
    }
}
