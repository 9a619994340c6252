/*
 * Robolectric tests of the stats pipeline. An event sent through RalmeRaStatsReceiver is stored as
 * a row in StatsEventStore and posted to the server. On success the row is marked completed; on
 * failure it is left unfinished and an error is reported. Further tests cover feature gating, the
 * daily active-user job, the stats and logging switches, event-name building and the resending of
 * unfinished rows. setUp starts a new process through Host and keeps the event store, which
 * storedEvents reads alongside the dispatch-completed broadcasts that dispatchResults collects.
 */
package com.ralmera.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.intents.ReceiverStatus;
import app.intents.SdkManager;
import app.intents.StatsDatabase;
import app.intents.StatsEventStore;

import com.ralmera.android.RalmeRaJobSchedulerService;

import java.util.ArrayList;
import java.util.List;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * The extra under which each stats broadcast carries its event name.
     */
    private static final String EVENT_STRING = "com.ralmera.stats.receiver.extra.event_string";

    private Application app;
    private StatsEventStore store;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = Host.app();
        store = StatsEventStore.getInstance(app);
    }

    @Test
    public void eventIsStoredPostedAndCompleted() throws Exception {
        SdkServer server = Host.server();
        try {
            RalmeRaStatsReceiver.sendAdClick(app, "banner");
            Host.run();

            assertEquals(1, server.getReceived().size());
            String post = server.getReceived().get(0);
            // The post carries the row's event string: the event name and a timestamp first, and
            // the package name last.
            assertTrue(post, post.startsWith("/stats event=ad_click_banner&timestamp="));
            assertTrue(post, post.endsWith("&packageName=com.teldalix.explorethat"));
            // No unfinished rows means the row was marked completed after the post.
            assertEquals(0, store.getUnfinishedIds().length);
            assertEquals(List.of(ReceiverStatus.STATUS_OKAY), dispatchResults());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedDispatchLeavesTheRowUnfinishedAndReportsAnError() throws Exception {
        SdkServer server = Host.server();
        try {
            // The server answers 500, so the post fails.
            server.setStatus(500);
            RalmeRaStatsReceiver.sendAdClick(app, "banner");
            Host.run();

            long[] unfinished = store.getUnfinishedIds();
            assertEquals(1, unfinished.length);
            // The row keeps the dispatched status instead of reaching completed, which is why it
            // still counts as unfinished.
            assertEquals(SdkManager.STATUS_DISPATCHED, StatsDatabase.getInstance(app).getStatus(unfinished[0]));
            assertEquals(List.of(ReceiverStatus.STATUS_ERROR), dispatchResults());

            // without a connection the resend posts nothing and leaves the row as it was
            server.setStatus(200);
            // No active network. The resend still broadcasts a dispatch result but posts nothing.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            RalmeRaStatsReceiver.sendSystemBooted(app);
            Host.run();

            // Still a single request: only the first, failed post reached the server.
            assertEquals(1, server.getReceived().size());
            assertEquals(SdkManager.STATUS_DISPATCHED, StatsDatabase.getInstance(app).getStatus(unfinished[0]));
            // Each dispatch attempt broadcasts one result, so the resend adds a second error.
            assertEquals(List.of(ReceiverStatus.STATUS_ERROR, ReceiverStatus.STATUS_ERROR), dispatchResults());
        } finally {
            server.stop();
        }
    }

    @Test
    public void featureGatedSenderBroadcastsOnlyWithItsFeatureListed() {
        // Without phonestate in the feature list, not even a broadcast is sent.
        RalmeRaStatsReceiver.sendPhoneStateIdle(app);
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // The feature list is stored as one comma-separated string. Listing phonestate lets the
        // event through.
        app.getSharedPreferences("ralmera", 0).edit().putString("featureList", "waterfall,phonestate").commit();
        RalmeRaStatsReceiver.sendPhoneStateIdle(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ps_idle_call"), storedEvents());
    }

    @Test
    public void dailyJobCountsTheUserOncePerDayAndMonth() {
        // The job service is built directly and onStartJob is called with null parameters.
        RalmeRaJobSchedulerService job = Robolectric.buildService(RalmeRaJobSchedulerService.class).create().get();

        job.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ActiveUsers", "MonthlyActiveUsers"), storedEvents());

        // A second run on the same day adds nothing, so the store still holds only the first two
        // rows.
        job.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ActiveUsers", "MonthlyActiveUsers"), storedEvents());
    }

    @Test
    public void nothingIsStoredWhileStatsOrLoggingAreOff() {
        // Stats switched off is enough on its own for nothing to be stored.
        app.getSharedPreferences("ralmera", 0).edit().putBoolean("statsEnabled", false).commit();
        RalmeRaStatsReceiver.sendAdClick(app, "banner");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), storedEvents());

        // Stats back on but event logging off under its own key, so still nothing is stored.
        app.getSharedPreferences("ralmera", 0).edit().putBoolean("statsEnabled", true)
                .putBoolean("com.ralmera.EVENT_LOGGING_ENABLED_SHARED_PREFS_KEY", false).commit();
        RalmeRaStatsReceiver.sendAdClick(app, "banner");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), storedEvents());
    }

    @Test
    public void eventNamesFollowTheCallFlags() {
        // In all three cases, the last argument alone picks the Fill or NoFill suffix.
        assertEquals("SearchNoFill", RalmeRaStatsReceiver.EventNameBuilder.buildEventName(true, true, true, true, true, false));
        assertEquals("RedialPhonebookUnknownNoFill",
                RalmeRaStatsReceiver.EventNameBuilder.buildEventName(false, false, false, true, true, false));
        assertEquals("CompletedCallIncomingBusinessFill",
                RalmeRaStatsReceiver.EventNameBuilder.buildEventName(false, true, true, false, false, true));

        // Each call broadcasts one event whose name is ClickBanner followed by the parts its four
        // flags select.
        RalmeRaStatsReceiver.sendBannerClick(app, true, true, true, false);
        RalmeRaStatsReceiver.sendBannerClick(app, false, false, false, true);
        RalmeRaStatsReceiver.sendBannerClick(app, true, false, false, true);

        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            names.add(intent.getStringExtra(EVENT_STRING));
        }
        assertEquals(List.of("ClickBannerCompletedCallIncomingPhonebookBusiness", "ClickBannerRedialUnknown",
                "ClickBannerMissedCallUnknown"), names);
    }

    @Test
    public void systemBootedResendsOnlyUnfinishedRows() {
        // Two rows are stored and only the second is marked completed.
        long unfinished = store.insertEvent("event=a");
        long completed = store.insertEvent("event=b");
        store.markCompleted(completed);

        RalmeRaStatsReceiver.sendSystemBooted(app);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one dispatch service starts, carrying the unfinished row's id. The next call
        // returns null.
        Intent dispatch = shadowOf(app).getNextStartedService();
        assertEquals(unfinished, dispatch.getLongExtra("com.ralmera.stats.extra.row_id", -1));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /**
     * The event names of the unfinished rows, oldest first.
     */
    private List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        for (long id : store.getUnfinishedIds()) {
            // Keeps the text between event= and the first &. For example,
            // event=ps_idle_call&timestamp=1 gives ps_idle_call. A string without & does not match
            // and is kept whole.
            events.add(store.getEventString(id).replaceAll("^event=([^&]*)&.*", "$1"));
        }
        return events;
    }

    private List<ReceiverStatus> dispatchResults() {
        List<ReceiverStatus> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only dispatch-completed broadcasts count. Their result-code extra holds the
            // ReceiverStatus.
            if ("com.ralmera.receiver.actions.service_dispatch_completed".equals(intent.getAction())) {
                results.add((ReceiverStatus) intent.getSerializableExtra(
                        "com.ralmera.stats.receiver.parameters.service_result_code"));
            }
        }
        return results;
    }
}
