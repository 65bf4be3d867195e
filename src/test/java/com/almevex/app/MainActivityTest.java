package com.almevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity page = (MainActivity) shadowOf(Start.web(
            Robolectric.buildActivity(MainActivity.class).setup().get())).getJavascriptInterface("Almevex");

    @Test public void sessionSchedulesThePollAndSignOutCancelsIt() {
        page.session("r1", "u1", "key", "proj", false);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(4711);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        SharedPreferences p = Notifier.prefs(app);
        assertEquals("r1 u1 key proj false", p.getString("refresh", "") + " " + p.getString("uid", "") + " "
                + p.getString("apiKey", "") + " " + p.getString("project", "") + " " + p.getBoolean("emulator", true));
        long since = p.getLong("since", 0);
        assertTrue(since > 0);
        page.session("r2", "u1", "key", "proj", false);
        assertEquals(since, p.getLong("since", 0));
        page.session("", "", "", "", false);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(4711));
    }

    @Test public void remindSetsAnAlarmThatShowsTheReminderAndTheSameKeyReplacesIt() throws Exception {
        page.remind("pay", 1000, "Pay", "Pay now", "7");
        page.remind("pay", 5000, "Pay", "Pay later", "8");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(5000, alarm.getTriggerAtMs());
        alarm.operation.send();
        Notification n = AlarmReceiverTest.shown(app).get(0);
        assertEquals("Pay later", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
