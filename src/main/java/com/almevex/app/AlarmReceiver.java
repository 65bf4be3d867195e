/*
 * Receives a fired alarm broadcast and passes its key, title, body and orderId extras to
 * Notifier.show; a broadcast without a key extra is ignored.
 */
package com.almevex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows the notification carried by a fired alarm. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String key = intent.getStringExtra("key");
        if (key != null) Notifier.show(ctx, key, intent.getStringExtra("title"),
                intent.getStringExtra("body"), intent.getStringExtra("orderId"));
    }
}
