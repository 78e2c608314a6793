package com.pelleza.peyvand.app1;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean consumeEvent = false;
        if (url != null) {
            if (url.startsWith("tg://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PackageManager manager = view.getContext().getPackageManager();
                // resolveActivity gives null when no installed activity handles the URI, where
                // startActivity would throw; a toast is shown instead.
                if (intent.resolveActivity(manager) != null) {
                    view.getContext().startActivity(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(view.getContext(), R.string.toast_fail_launch_telegram, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 120);
                    toast.show();
                }
                consumeEvent = true;
            }
        }
        return consumeEvent;
    }

}
