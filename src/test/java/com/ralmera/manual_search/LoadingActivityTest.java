/*
 * Tests the search loading screen under Robolectric. A local-contact intent must finish it during
 * creation. Otherwise it shows "Searching" with animated dots and stays open until a scraping-end
 * broadcast arrives, whether that broadcast carries a Search or an error string. Each test first
 * resets the SDK's process statics. searchEnded sends the end broadcast and drains the main
 * looper, so the receiver has run before anything is asserted.
 */
package com.ralmera.manual_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.intents.ConfigHolder;

import com.ralmera.android.ui.wic.dancing_dots.DotsTextView;
import com.ralmera.data.Search;

import java.time.Duration;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps static fields between tests, so a config or search held from an
        // earlier test would otherwise leak into this one.
        Host.newProcess();
        app = Host.app();
    }

    @Test
    public void localContactNeedsNoSearchAndFinishesAtOnce() {
        Intent intent = new Intent(app, LoadingActivity.class).putExtra("LOCAL_CONTACT", true);

        // Only create() runs here, so the screen must decide to finish inside onCreate for this
        // assertion to hold.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, intent).create().get();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void waitsForTheSearchAndClosesWhenItEnds() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // With a null text, Host.find returns the first TextView in a depth-first walk of the
        // decor view, so the label must come before any other text view.
        assertEquals("Searching", Host.find(activity.getWindow().getDecorView(), TextView.class, null).getText().toString());
        assertFalse(activity.isFinishing());

        searchEnded(new Intent().putExtra("search", new Search()));
        assertTrue(activity.isFinishing());

        // A second screen is opened and sent an errorString instead of a Search, so a failed
        // search must close the screen too.
        LoadingActivity failing = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        searchEnded(new Intent().putExtra("errorString", "timeout"));
        assertTrue(failing.isFinishing());
    }

    @Test
    public void dotsStepOnceAThirdOfThePeriod() {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        DotsTextView dots = Host.find(activity.getWindow().getDecorView(), DotsTextView.class, null);
        assertEquals(".", dots.getText().toString());

        // Each 334 ms idle must advance exactly one step, and after three steps (1002 ms in all)
        // the text wraps back to a single dot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(334));
        assertEquals("..", dots.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(334));
        assertEquals("...", dots.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(334));
        assertEquals(".", dots.getText().toString());
    }

    /**
     * The scraping component's answer for this client, through the SDK's receiver.
     */
    private void searchEnded(Intent intent) {
        // The extra carries this client's clid from the held config, and the package limits
        // delivery to this app.
        intent.setAction("com.ralmera.android.intent.SCRAPPING_COMM_END").setPackage(app.getPackageName())
                .putExtra("senderClidInit", ConfigHolder.getInstance(app).getConfig().getClid());
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery on the main looper, and idle() runs the receiver
        // before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
