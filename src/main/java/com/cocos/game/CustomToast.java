/*
 * Shows a text message in a transparent dialog at the bottom centre of the screen, and the dialog
 * closes itself after 2.5 seconds. show moves the work to the main thread, and realShow builds the
 * dialog there. The static sDialog keeps the last dialog shown, so a new message dismisses a
 * still-visible one instead of stacking on top of it.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallenex.proactivity.R;

public class CustomToast {
    private static Dialog sDialog;

    public static void show(Context context, String msg) {
        // runOnUiThread runs the work at once when already on the UI thread and posts it
        // otherwise; any other context is always posted to the main looper.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> realShow(context, msg));
        } else {
            new android.os.Handler(Looper.getMainLooper()).post(() -> realShow(context, msg));
        }
    }

    private static void realShow(Context context, String msg) {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        Dialog dialog = new Dialog(context, R.style.c);
        dialog.setContentView(R.layout.p);
        TextView tv = dialog.findViewById(R.id.b0);
        tv.setText(msg);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            float density = context.getResources().getDisplayMetrics().density;
            // With BOTTOM gravity, y lifts the window off the bottom edge by 64 dp, which is 128
            // px at density 2.0.
            lp.y = (int) (density * 64);
            window.setAttributes(lp);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Each dialog schedules its own close 2500 ms after it appears.
        new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, 2500);
        sDialog = dialog;
    }
}
