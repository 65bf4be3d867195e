/*
 * Builds MainActivity once, with a deep link taken from the link system property when one is
 * given, and prints the URL its WebView loaded. web() finds that WebView and is shared with
 * AppTest.
 */
package com.almevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host, Robolectric: mvn -B test -Dtest=Start -Dlink='almevex://order?o=42' */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("link") != null) i.setData(Uri.parse(System.getProperty("link")));
        System.out.println("loaded " + shadowOf(web(Robolectric.buildActivity(MainActivity.class, i).setup().get())).getLastLoadedUrl());
    }

    static WebView web(Activity a) {
        // setContentView puts the WebView as the only child of the content frame, so child 0 is
        // it.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
