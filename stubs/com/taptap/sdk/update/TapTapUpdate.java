/*
 * Stand-in for the TapTap SDK's TapTapUpdate (the TapTap SDK is not served). It asks the user:
 * "更新" opens the game's store page, "取消" tells the callback.
 */
package com.taptap.sdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

public class TapTapUpdate {

    public static void updateGame(Activity activity, TapTapUpdateCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("发现新版本")
                .setCancelable(false)
                .setPositiveButton("更新", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName()))))
                .setNegativeButton("取消", (dialog, which) -> callback.onCancel())
                .show();
    }
}
