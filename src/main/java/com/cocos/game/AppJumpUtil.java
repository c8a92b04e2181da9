/*
 * Opens a user, group or app page inside a specific app by firing an ACTION_VIEW deep-link intent
 * restricted to that app's package. When the package is absent, it shows a toast with the app's
 * name instead. Each public helper only builds its URI and delegates to launch.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public final class AppJumpUtil {

    private AppJumpUtil() {
    }

    /**
     * A null package or NameNotFoundException counts as not installed.
     */
    private static boolean isInstalled(Context ctx, String pkg) {
        try {
            if (pkg == null) return false;
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void launch(Context ctx, String scheme, String name, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        if (pkg != null) {
            intent.setPackage(pkg);
        }
        // The install check runs before startActivity, so a missing app gives the toast rather
        // than an unresolved intent.
        if (isInstalled(ctx, pkg)) {
            ctx.startActivity(intent);
        } else {
            toast(name + "未安装");
        }
    }

    // 跳转B站用户
    public static void openBiliUser(Context ctx, String uid) {
        String scheme = "bilibili://space/" + uid;
        launch(ctx, scheme, "bilibili", "tv.danmaku.bili");
    }

    // 跳转QQ群
    public static void openQQGroup(Context ctx, String groupId) {
        String scheme = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + groupId;
        launch(ctx, scheme, "QQ", "com.tencent.mobileqq");
    }

    // 跳转TapTap游戏
    public static void openTapTapGame(Context ctx, String appId) {
        String scheme = "taptap://taptap.com/app?app_id=" + appId + "&source=outer|update";
        launch(ctx, scheme, "TapTap", "com.taptap");
    }

    // 跳转小红书用户
    public static void openXhsUser(Context ctx, String userId) {
        String scheme = "xhsdiscover://user/" + userId;
        launch(ctx, scheme, "小红书", "com.xingin.xhs");
    }

    /**
     * Uses AppActivity's current instance instead of the caller's context, and posts to its UI
     * thread.
     */
    private static void toast(String msg) {
        final AppActivity act = AppActivity.getInstance();
        act.runOnUiThread(() ->
                Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
        );
    }
}
