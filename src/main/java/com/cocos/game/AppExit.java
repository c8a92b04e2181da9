package com.cocos.game;

import android.app.Activity;
import android.os.Process;

/**
 * Ends the app: finishes the activities of AppActivity's task, then kills the app's own process.
 */
public class AppExit {

    public static void exit() {
        Activity activity = AppActivity.getInstance();
        if (activity != null) {
            activity.finishAndRemoveTask();
        }
        Process.killProcess(Process.myPid());
    }
}
