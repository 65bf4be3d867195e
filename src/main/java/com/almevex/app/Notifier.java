/*
 * Builds and posts order notifications and holds the preference state shared with InboxJob. prefs
 * opens the single private preferences file. builder creates the Android 8+ channel through
 * reflection before returning a builder. show posts a notification whose tap reopens MainActivity
 * on the order. firstTime deduplicates inbox rows across polls.
 */
package com.almevex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds and shows order notifications. */
final class Notifier {
    static final String PREFS = "almevex.notify";
    private static final String CHANNEL = "orders";

    private Notifier() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Notification.Builder builder(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel and the two-argument Builder constructor are reached only
            // through reflection. Creating a channel that already exists leaves it in place, so
            // repeating this on every show does not add channels.
            try {     // notification channel set up through reflection
                Class<?> chc = Class.forName("android.app.NotificationChannel");
                Object ch = chc.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CHANNEL, "Orders", NotificationManager.IMPORTANCE_HIGH);
                chc.getMethod("setDescription", String.class).invoke(ch,
                        "People joining, orders locking or delivered, payment reminders");
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationManager.class.getMethod(
                        "createNotificationChannel", chc).invoke(nm, ch);
                return Notification.Builder.class
                        .getConstructor(Context.class, String.class).newInstance(ctx, CHANNEL);
            } catch (Exception ignored) {}     // fall back to a builder without channel
        }
        // Below Android 8, or if reflection failed, the priority and defaults set in show decide
        // how it alerts.
        return new Notification.Builder(ctx);
    }

    /** Show one notification; tapping it opens the app directly on that order. */
    static void show(Context ctx, String id, String title, String body, String orderId) {
        Intent open = new Intent(Intent.ACTION_VIEW,
                Uri.parse("almevex://order?o=" + (orderId == null ? "" : orderId)),
                ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using id.hashCode() as the request code keeps a separate PendingIntent per row, and
        // FLAG_UPDATE_CURRENT refreshes its data. FLAG_IMMUTABLE is required on Android 12 and
        // later.
        PendingIntent pi = PendingIntent.getActivity(ctx, id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = builder(ctx)
                .setSmallIcon(R.drawable.ic_notify).setColor(0xFFE8552D)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same hash is the notification id, so showing an id again replaces its notification.
        // Posting errors are swallowed.
        try { nm.notify(id.hashCode(), b.build()); } catch (Exception ignored) {}
    }

    /**
     * True exactly once per inbox-row id; the last 300 ids are remembered.
     */
    static synchronized boolean firstTime(Context ctx, String id) {
        SharedPreferences p = prefs(ctx);
        String seen = p.getString("seen", "");   // ring buffer of recent row ids
        // Splitting an empty string would yield one empty id, so the empty case maps to no ids.
        List<String> list = new ArrayList<>(Arrays.asList(seen.isEmpty() ? new String[0] : seen.split(",")));
        // The method is synchronized, so this read-check-write sequence does not interleave with
        // another caller in the process.
        if (list.contains(id)) return false;
        // New ids go at the end and trimming removes index 0, so adding a 301st id evicts the
        // oldest.
        list.add(id);
        while (list.size() > 300) list.remove(0);
        StringBuilder sb = new StringBuilder();
        for (String s : list) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        // apply writes to disk asynchronously, but the in-memory value updates at once, so the
        // next call already sees this id.
        p.edit().putString("seen", sb.toString()).apply();
        return true;
    }
}
