/*
 * Tests that LogUtil.d splits a long message into pieces of at most 2000 characters under the same
 * tag, keeping their order, and logs nothing for null.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    @Test
    public void longMessageIsChunkedAndNullIgnored() {
        // Builds 4500 characters cycling a to z, so the chunks differ and their order can be
        // checked. 4500 splits as 2000 + 2000 + 500.
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 4500; i++) {
            msg.append((char) ('a' + i % 26));
        }
        LogUtil.d("Chunk", msg.toString());
        // A null message must add no entry, so the tag still has exactly three.
        LogUtil.d("Chunk", null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Chunk");
        assertEquals(3, logs.size());
        assertEquals(2000, logs.get(0).msg.length());
        assertEquals(2000, logs.get(1).msg.length());
        assertEquals(500, logs.get(2).msg.length());
        // Joining the three chunks in log order rebuilds the message, so no characters are lost or
        // reordered.
        assertEquals(msg.toString(), logs.get(0).msg + logs.get(1).msg + logs.get(2).msg);
    }
}
