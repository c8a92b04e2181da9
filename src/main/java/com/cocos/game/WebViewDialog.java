package com.cocos.game;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zallenex.proactivity.R;

/**
 * Shows a page (user agreement, privacy policy) under its title; back closes it.
 */
public class WebViewDialog {
    private Dialog dialog;

    public void show(Context context, String title, String url) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_web_view);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        TextView titleView = dialog.findViewById(R.id.tv_title);
        titleView.setText(title);
        WebView webView = dialog.findViewById(R.id.web_view);
        // Links the page opens stay in this WebView instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
