package com.almevex.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The app's start: the web app in a WebView, opened on an order when a notification was tapped. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(this, "Almevex");
        setContentView(web);
        Uri data = getIntent().getData();
        String order = data == null ? null : data.getQueryParameter("o");
        String url = getString(R.string.app_url);
        web.loadUrl(order == null || order.isEmpty() ? url : url + "?o=" + Uri.encode(order));
    }

    /** The page signed in (or out, with an empty token): keep its session and (un)schedule the inbox poll. */
    @JavascriptInterface public void session(String refresh, String uid, String apiKey, String project, boolean emulator) {
        SharedPreferences p = Notifier.prefs(this);
        SharedPreferences.Editor e = p.edit().putString("refresh", refresh).putString("uid", uid)
                .putString("apiKey", apiKey).putString("project", project).putBoolean("emulator", emulator);
        if (!p.getString("uid", "").equals(uid)) e.putLong("since", System.currentTimeMillis());
        e.apply();
        InboxJob.schedule(this);
    }

    /** The page sets a reminder; the same key replaces its alarm. */
    @JavascriptInterface public void remind(String key, long at, String title, String body, String orderId) {
        Intent i = new Intent(this, AlarmReceiver.class).putExtra("key", key).putExtra("title", title)
                .putExtra("body", body).putExtra("orderId", orderId);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, PendingIntent.getBroadcast(
                this, key.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
