package com.pelnenix.bearing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.navigator.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app in its host, Robolectric, with the stand-in server,
 * and prints what the screen shows. With -Dstart.url=nx://... or cc://... it then opens that link
 * the way the app does and prints the screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.runFor(Long.getLong("start.seconds", 5) * 1000);
        print(runner.current());

        String url = System.getProperty("start.url");
        if (url != null && url.length() > 0) {
            if (url.startsWith("cc:")) {
                runner.broadcast(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                Navigator.getInstance().openUrl(url, runner.current());
            }
            runner.runFor(Long.getLong("start.seconds", 5) * 1000);
            print(runner.current());
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()));
        if (activity != null) {
            for (String text : AppRunner.screenTexts(activity)) {
                System.out.println(text);
            }
        }
    }
}
