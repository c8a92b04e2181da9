package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;

import java.util.ArrayList;
import java.util.List;

/** Plays the game script in tests: sends events to the app and keeps what the app sends back. */
public final class Script {
    public final List<String[]> received = new ArrayList<>();

    public Script() {
        JsbBridge.setScriptListener((event, arg) -> received.add(new String[]{event, arg}));
    }

    /** Sends an event as the script does, then runs the main looper. */
    public void send(String event, String json) {
        JsbBridge.sendToNative(event, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The argument of the last message with this event, or null when none came. */
    public String last(String event) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i)[0].equals(event)) {
                return received.get(i)[1];
            }
        }
        return null;
    }

    public JSONObject lastJson(String event) {
        String arg = last(event);
        return arg == null ? null : JSON.parseObject(arg);
    }
}
