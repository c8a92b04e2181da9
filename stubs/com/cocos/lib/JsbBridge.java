/*
 * Stand-in for the Cocos engine's script bridge (the engine is not served). The app registers its
 * callback with setCallback and answers the script with sendToScript; there is no script runtime
 * here, so whatever plays the script registers a ScriptListener and sends events with
 * sendToNative.
 */
package com.cocos.lib;

public class JsbBridge {

    /** What the app registers: the script sent event arg0 with arg1. */
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    /** What the script side registers: the app sent event arg0 with arg1. */
    public interface ScriptListener {
        void onNative(String arg0, String arg1);
    }

    private static ICallback callback;
    private static ScriptListener scriptListener;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void setScriptListener(ScriptListener listener) {
        scriptListener = listener;
    }

    /** The app sends an event to the script. */
    public static void sendToScript(String arg0, String arg1) {
        ScriptListener listener = scriptListener;
        if (listener != null) {
            listener.onNative(arg0, arg1);
        }
    }

    /** Plays the script sending an event to the app; false when the app registered no callback. */
    public static boolean sendToNative(String arg0, String arg1) {
        ICallback cb = callback;
        if (cb == null) {
            return false;
        }
        cb.onScript(arg0, arg1);
        return true;
    }
}
