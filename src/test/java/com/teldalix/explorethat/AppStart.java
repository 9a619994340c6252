package com.teldalix.explorethat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmera.android.ClientConfig;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/**
 * Starts the app as a phone does (README: the start command): launches the manifest's launcher activity,
 * does the host's part with the server stand-in listening (also as the promo server, through the JVM's
 * proxy settings), and prints the screen, what Enter opens and what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        int port = URI.create(ClientConfig.DEFAULT_SERVER).getPort();
        SdkServer server = new SdkServer(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Host.run();
            // the promo fetch runs on AsyncTask's serial executor: this marker runs once it has finished
            CountDownLatch fetched = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
            fetched.await(30, TimeUnit.SECONDS);
            Host.run();

            System.out.println("== Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("== The app asks to open: " + started.getComponent().getClassName());
            }
            activity.findViewById(R.id.button).performClick();
            Intent entered = shadowOf(activity).getNextStartedActivity();
            System.out.println("== Enter opens: " + entered.getComponent().getClassName() + " " + entered.getExtras());
            System.out.println("== The server stand-in received:");
            for (String request : server.getReceived()) {
                System.out.println("POST " + request);
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
