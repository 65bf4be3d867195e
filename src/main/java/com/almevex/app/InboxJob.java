/*
 * Polls a user's inbox in the background. schedule registers a persisted periodic job while a
 * refresh token is stored, and cancels it otherwise. Each run hands check to a worker thread.
 * check trades the refresh token for an id token, fetches up to 20 of the newest inbox rows from
 * Firestore, and notifies each unread row at or after the stored since value the first time its id
 * is seen. Credentials, the rotated refresh token and the seen-id list all live in Notifier's
 * shared preferences between runs.
 */
package com.almevex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodic job: every ~15 min it signs in with the stored refresh token,
 *  reads the newest inbox rows over the Firestore REST API, and notifies
 *  unread ones not yet shown. */
public class InboxJob extends JobService {
    /**
     * A fixed id means scheduling again replaces the existing job, and cancel targets the same
     * one.
     */
    private static final int JOB_ID = 4711;

    static void schedule(Context ctx) {
        SharedPreferences p = Notifier.prefs(ctx);
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With no stored refresh token, any earlier job is cancelled instead of polling without
        // credentials.
        if (p.getString("refresh", "").isEmpty()) { js.cancel(JOB_ID); return; }
        // 15 * 60 * 1000 = 900000 ms, the shortest period JobScheduler accepts; setPersisted keeps
        // the job across reboots.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, InboxJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build();
        // A scheduling failure is swallowed, leaving the job unregistered.
        try { js.schedule(job); } catch (Exception ignored) {}
    }

    @Override public boolean onStartJob(final JobParameters params) {
        // Network calls cannot run on the main thread where onStartJob is called, so the poll runs
        // on its own thread.
        new Thread(new Runnable() { @Override public void run() {
            try { check(InboxJob.this); } catch (Exception ignored) {}
            // Reached even when check threw; false means the system does not retry this run.
            jobFinished(params, false);
        }}).start();
        // True tells the system the work continues after this method returns.
        return true;
    }

    /**
     * True asks the system to reschedule a run that was stopped early.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /** One poll: skipped when signed out or flagged as emulator. */
    static void check(Context ctx) throws Exception {
        SharedPreferences p = Notifier.prefs(ctx);
        String refresh = p.getString("refresh", "");
        String uid = p.getString("uid", "");
        String apiKey = p.getString("apiKey", "");
        String project = p.getString("project", "");
        // Lower bound on a row's at value; the default 0 lets every row through.
        long since = p.getLong("since", 0);
        if (refresh.isEmpty() || uid.isEmpty()) return;
        if (p.getBoolean("emulator", false)) return;
        // 1) exchange the refresh token for an id token
        String idToken;
        {
            // A non-2xx reply makes getInputStream throw inside post, which ends the run through
            // the catch in onStartJob.
            JSONObject tk = new JSONObject(post(
                    "https://securetoken.googleapis.com/v1/token?key=" + apiKey,
                    "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8")));
            idToken = tk.getString("id_token");
            // The reply may carry a rotated refresh token; it is stored so the next run uses it.
            if (tk.has("refresh_token")) p.edit().putString("refresh", tk.getString("refresh_token")).apply();
        }
        // 2) newest rows, walked oldest-first so they notify in order
        String url = "https://firestore.googleapis.com/v1/projects/" + project
                + "/databases/(default)/documents/users/" + uid
                + "/inbox?pageSize=20&orderBy=" + URLEncoder.encode("at desc", "UTF-8");
        // Rows arrive newest first and at most 20 per call, so unread rows beyond the first page
        // are not reached.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + idToken);
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        // Any status other than 200 ends this run quietly.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return; }
        JSONObject body = new JSONObject(read(c.getInputStream()));
        JSONArray docs = body.optJSONArray("documents");
        // An empty inbox yields a body without a documents array.
        if (docs == null) return;
        // Walking the array backwards visits the oldest row first, so notifications appear in time
        // order.
        for (int i = docs.length() - 1; i >= 0; i--) {
            JSONObject doc = docs.getJSONObject(i), f = doc.getJSONObject("fields");
            String name = doc.getString("name");
            // The row id is the last path segment of name, so ".../inbox/abc" gives "abc"; it keys
            // both the seen list and the notification.
            String id = name.substring(name.lastIndexOf('/') + 1);
            boolean read = f.has("read") && f.getJSONObject("read").optBoolean("booleanValue", false);
            // Firestore sends integers as strings in integerValue. For a doubleValue the part
            // before the dot is kept, so "1700.9" becomes 1700. A missing at gives 0.
            long at = f.has("at") ? Long.parseLong(
                    f.getJSONObject("at").optString("integerValue",
                    f.getJSONObject("at").optString("doubleValue", "0").split("\\.")[0])) : 0;
            if (read || at < since) continue;
            // firstTime records the id before the notification is shown, so a later poll never
            // shows the same row twice.
            if (Notifier.firstTime(ctx, id))
                Notifier.show(ctx, id, str(f, "title"), str(f, "body"), str(f, "orderId"));
        }
    }

    private static String str(JSONObject f, String k) {
        // A missing field gives an empty string instead of throwing.
        return f.has(k) ? f.optJSONObject(k).optString("stringValue", "") : "";
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream o = c.getOutputStream();
        // The request body must be written and closed before the response is read.
        o.write(body.getBytes(StandardCharsets.UTF_8)); o.close();
        return read(c.getInputStream());
    }

    private static String read(InputStream i) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
        i.close(); return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
