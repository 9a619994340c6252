/*
 * Tests the host app's screens: MainActivity's Enter button and policy link, and AActivity, which
 * shows a fetched ad. MainActivity fetches a promo through AsyncTask. The tests replace its
 * executor with Runnable::run, so the fetch ends during setup. Enter then opens Mainact when
 * nothing was fetched, or AActivity with the fetched link and ad number. Promo requests reach the
 * local HTTP server through the JVM proxy properties, which are cleared again afterwards.
 */
package com.teldalix.explorethat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void enterOpensMainactWhenNoAdCouldBeFetched() {
        // the promo fetch runs to its end (it fails: no promo server here) before Enter is pressed
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button).performClick();

        // With no ad fetched, Enter starts Mainact and closes the main screen.
        assertEquals(Mainact.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enterOpensTheAdFetchedFromThePromoServer() throws Exception {
        SdkServer server = Host.server();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.getAddress().replaceAll(".*:", ""));
        try {
            // The override must come before the activity is built, so the promo fetch runs within
            // setup() itself.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            activity.findViewById(R.id.button).performClick();

            Intent ad = shadowOf(activity).getNextStartedActivity();
            assertEquals(AActivity.class.getName(), ad.getComponent().getClassName());
            assertEquals("https://ad-host.example/offer", ad.getStringExtra("link"));
            // The ad number passed on must match the one MainActivity holds.
            assertEquals(activity.adNum, ad.getIntExtra("ad_num", 0));
            AActivity screen = Robolectric.buildActivity(AActivity.class, ad).setup().get();
            // The screen must have decoded the promo image into a bitmap for the image view.
            assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image1)).getDrawable()).getBitmap());
        } finally {
            // Proxy settings are JVM-wide, so leaving them set would send later tests' HTTP
            // traffic through this server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void policyLinkOpensThePolicyPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.textLink).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://policy-host.example/policy/"), view.getData());
    }

    @Test
    public void adImageOpensMainactAndTheAdLink() {
        Activity activity = buildAd();

        // The image click starts two activities: the link view and Mainact.
        activity.findViewById(R.id.image1).performClick();

        // the latest start comes first
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://ad-host.example/offer"), view.getData());
        // Mainact was started before the link view, so it is popped second.
        assertEquals(Mainact.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adTextLinkOpensMainactOnly() {
        Activity activity = buildAd();

        activity.findViewById(R.id.textad).performClick();

        assertEquals(Mainact.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The text link starts only Mainact, so the next pop finds nothing left.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds AActivity straight from an intent with a link and ad number 3, with no promo fetch
     * involved.
     */
    private static Activity buildAd() {
        Intent intent = new Intent(Host.app(), AActivity.class);
        intent.putExtra("link", "http://ad-host.example/offer");
        intent.putExtra("ad_num", 3);
        return Robolectric.buildActivity(AActivity.class, intent).setup().get();
    }
}
