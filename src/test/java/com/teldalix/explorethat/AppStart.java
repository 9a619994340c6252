package com.teldalix.explorethat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmera.android.ClientConfig;

import java.net.URI;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/**
 * Starts the app as a phone does (README: the start command): launches the manifest's launcher activity,
 * does the host's part with the server stand-in listening, and prints the screen and what the server got.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SdkServer server = new SdkServer(URI.create(ClientConfig.DEFAULT_SERVER).getPort());
        try {
            Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Host.run();

            System.out.println("== Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("== The app asks to open: " + started.getComponent().getClassName());
            }
            System.out.println("== The server stand-in received:");
            for (String request : server.getReceived()) {
                System.out.println("POST " + request);
            }
        } finally {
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
