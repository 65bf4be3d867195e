package com.almevex.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/** The app's start: the web app in a WebView, opened on an order when a notification was tapped. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        setContentView(web);
        Uri data = getIntent().getData();
        String order = data == null ? null : data.getQueryParameter("o");
        String url = getString(R.string.app_url);
        web.loadUrl(order == null || order.isEmpty() ? url : url + "?o=" + Uri.encode(order));
    }
}
