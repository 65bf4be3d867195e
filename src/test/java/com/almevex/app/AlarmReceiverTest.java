package com.almevex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    static List<Notification> shown(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void reminderShowsNotificationThatOpensTheOrder() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("key", "k")
                .putExtra("title", "Pay").putExtra("body", "Pay 5 EUR").putExtra("orderId", "a b"));
        List<Notification> all = shown(app);
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Pay", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pay 5 EUR", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals("orders", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("http://localhost:5000/?o=a%20b", shadowOf(Start.web(
                Robolectric.buildActivity(MainActivity.class, open).setup().get())).getLastLoadedUrl());
    }

    @Test public void noKeyShowsNothing() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("title", "Pay"));
        assertEquals(0, shown(app).size());
    }
}
