/*
 * Robolectric tests that drive the app from outside, the way Android and the page would. They send
 * broadcasts to AlarmReceiver, call the bridge object the page sees as Almevex, and run
 * InboxJob.check against a local FirebaseStub. Each test starts with a fresh stub in which user u1
 * has refresh token r1. Notifications are read through shown(), which first runs any work queued
 * on the main looper.
 */
package com.almevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.io.IOException;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import stubs.FirebaseStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = Notifier.prefs(app);
    /**
     * The object registered under Almevex in the WebView is the MainActivity itself, so calling
     * session or remind here does what the page's JavaScript would do.
     */
    final MainActivity page = (MainActivity) shadowOf(Start.web(
            Robolectric.buildActivity(MainActivity.class).setup().get())).getJavascriptInterface("Almevex");
    FirebaseStub stub;

    /**
     * A new stub per test starts an empty server on a new port, so inbox rows and tokens never
     * carry over between tests.
     */
    @Before public void startStub() throws IOException { stub = new FirebaseStub(); stub.signUp("u1", "r1"); }

    @After public void stopStub() { stub.stop(); }

    List<Notification> shown() {
        // Broadcasts are delivered through the main looper, so it must be idled before
        // notifications are read or they would be missing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void reminderShowsNotificationThatOpensTheOrder() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("key", "k")
                .putExtra("title", "Pay").putExtra("body", "Pay 5 EUR").putExtra("orderId", "a b"));
        List<Notification> all = shown();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("Pay", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pay 5 EUR", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals("orders", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tapped intent rebuilds MainActivity, which appends ?o= and Uri.encode of the order
        // to app_url, so the order "a b" loads as a%20b after the base URL.
        assertEquals("http://localhost:5000/?o=a%20b", shadowOf(Start.web(
                Robolectric.buildActivity(MainActivity.class, open).setup().get())).getLastLoadedUrl());
    }

    /**
     * A broadcast without a key must post nothing.
     */
    @Test public void reminderWithoutKeyShowsNothing() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("title", "Pay"));
        assertEquals(0, shown().size());
    }

    @Test public void sessionSchedulesThePollAndSignOutCancelsIt() {
        page.session("r1", "u1", "key", "proj", false);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(4711);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals("r1 u1 key proj false", prefs.getString("refresh", "") + " " + prefs.getString("uid", "") + " "
                + prefs.getString("apiKey", "") + " " + prefs.getString("project", "") + " " + prefs.getBoolean("emulator", true));
        // Since is stamped only when the stored uid changes; the first call changes it from empty
        // to u1.
        long since = prefs.getLong("since", 0);
        assertTrue(since > 0);
        // A new refresh token for the same uid must leave since unchanged, so older inbox rows
        // stay old.
        page.session("r2", "u1", "key", "proj", false);
        assertEquals(since, prefs.getLong("since", 0));
        // Signing out with empty values must cancel the periodic job.
        page.session("", "", "", "", false);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(4711));
    }

    @Test public void remindSetsAnAlarmThatShowsTheReminderAndTheSameKeyReplacesIt() throws Exception {
        // Both calls use key.hashCode() as the request code with FLAG_UPDATE_CURRENT, so the
        // second replaces the first: one alarm at 5000 carrying "Pay later".
        page.remind("pay", 1000, "Pay", "Pay now", "7");
        page.remind("pay", 5000, "Pay", "Pay later", "8");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5000, alarm.getTriggerAtMs());
        // Sending the PendingIntent fires the broadcast at once instead of waiting for the alarm
        // time.
        alarm.operation.send();
        assertEquals("Pay later", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void pollNotifiesNewUnreadRowsOnceEachOldestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // The row "old" is dated a minute before session() stamps since, so it must never be
        // notified.
        stub.add("u1", "old", "Old", "", "1", now - 60000, false);
        page.session("r1", "u1", "key", "proj", false);
        stub.add("u1", "a", "A", "", "2", now + 1000, false);
        stub.add("u1", "b", "B", "", "3", now + 2000, false);
        // The row "read" is newer than since but already read, so it is skipped.
        stub.add("u1", "read", "Read", "", "4", now + 3000, true);
        InboxJob.check(app);
        // A second check with no new rows must add nothing, so seen stays "a,b". The stub returns
        // b before a, so this order means the job sorts oldest first.
        InboxJob.check(app);
        assertEquals("a,b", prefs.getString("seen", ""));
        stub.add("u1", "c", "C", "", "5", now + 4000, false);
        InboxJob.check(app);
        assertEquals("a,b,c", prefs.getString("seen", ""));
        assertEquals(3, shown().size());
    }

    @Test public void pollAsksNothingOnAnEmulatorOrSignedOut() throws Exception {
        // At Long.MAX_VALUE the row is newer than any since, so only the emulator flag or the
        // sign-out can keep it silent.
        stub.add("u1", "a", "A", "", "2", Long.MAX_VALUE, false);
        page.session("r1", "u1", "key", "proj", true);
        InboxJob.check(app);
        page.session("", "", "key", "proj", false);
        // The stub is stopped before the signed-out check, so that check passes only if it makes
        // no request at all.
        stub.stop();
        InboxJob.check(app);
        assertEquals(0, shown().size());
    }

    @Test public void pollWithABadTokenNotifiesNothing() throws Exception {
        stub.add("u1", "a", "A", "", "2", Long.MAX_VALUE, false);
        stub.signUp("u2", "r2");
        // Refresh token r2 belongs to u2, so the stub refuses u1's inbox with 401; the test
        // expects that check to end quietly, not throw.
        page.session("r2", "u1", "key", "proj", false);
        InboxJob.check(app);
        page.session("bad", "u1", "key", "proj", false);
        // An unknown refresh token gets 400 from the token service, and here check must throw
        // IOException.
        assertThrows(IOException.class, () -> InboxJob.check(app));
        assertEquals(0, shown().size());
    }
}
