/*
 * Stand-in for the Android host: starts the GameServer stand-in, points the app at it, and under
 * Robolectric starts AppContext and WebActivity through the intent that WebActivity.start builds,
 * then prints what the screen shows. Usage: Start <title> <url>
 */
package com.pridatra.catchtoy.stub;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.pridatra.catchtoy.activity.WebActivity;
import com.pridatra.catchtoy.network.HttpHelper;
import com.pridatra.dmzwwj.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        System.setProperty(HttpHelper.SERVER_PROPERTY, server.start());
        System.setProperty("start.title", args[0]);
        System.setProperty("start.url", args[1]);
        Result result = JUnitCore.runClasses(Start.class);
        server.stop();
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        WebActivity.start(caller, 0, System.getProperty("start.title"), System.getProperty("start.url"));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        WebView page = activity.findViewById(R.id.container);
        System.out.println("toolbar title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Robolectric's WebView only records the URL passed to it and never fetches or renders the
        // page, unlike a device WebView, so this shows what was requested, not what loaded.
        System.out.println("page loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("page visible: " + (page.getVisibility() == View.VISIBLE));
        System.out.println("network exception visible: " + (activity.findViewById(R.id.network_exception_layout).getVisibility() == View.VISIBLE));
    }
}
