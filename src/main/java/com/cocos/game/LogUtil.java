/*
 * Splits long strings into chunks so each fits one logcat line; d breaks every 2000 characters, so
 * 4500 characters print as 2000, 2000 and 500.
 */
package com.cocos.game;

import android.util.Log;

public final class LogUtil {

    private static final int LINE_LEN = 2000;     // 每行字符数（保守）

    public static void d(String tag, String msg) {
        if (msg == null) return;

        int maxLogSize = LINE_LEN;
        for (int i = 0; i < msg.length(); i += maxLogSize) {
            int end = Math.min(i + maxLogSize, msg.length());
            Log.println(Log.DEBUG, tag, msg.substring(i, end));
        }
    }

    public static void dd(String tag, String msg) {
        // dd shrinks each chunk by the tag length, to 1994 for a six-character tag.
        int maxLogSize = LINE_LEN - tag.length();

        while (msg.length() > maxLogSize) {
            Log.d(tag, msg.substring(0, maxLogSize));
            msg = msg.substring(maxLogSize);
        }

        Log.d(tag, msg); // 打印剩余内容
    }
}
