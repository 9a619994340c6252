/*
 * Robolectric tests that send SDK and system intents to this app's package and check what the
 * SDK's receiver does: stored config and preferences, started services, sent broadcasts and
 * listener events. setUp starts a new process through Host and takes the ClientConfig that the
 * tests read after each delivery. send delivers through the system and runs the main looper.
 * sendFrom calls the receiver directly with a pending result that names the sending package, which
 * the sender-checked cases need. The server tests use the server Host provides, run Host.run, and
 * stop that server in finally.
 */
package app.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import core.SearchController;
import core.TimeProvider;

import com.ralmera.RalmeRaEventsListener;
import com.ralmera.android.ClientConfig;
import com.ralmera.data.Search;
import com.ralmera.data.Setting;
import com.ralmera.manual_search.RalmeRaSearchProcessListener;

import java.util.ArrayList;
import java.util.List;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/**
 * Each handler's job, through the SDK's receiver as Android delivers the intents.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentHandlerChainTest {

    private Application app;
    private ClientConfig config;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = Host.app();
        // Fetched once. Every test then reads this same object after delivery, so the assertions
        // rely on ConfigHolder keeping one config.
        config = ConfigHolder.getInstance(app).getConfig();
    }

    @Test
    public void initSdkStoresTheIdsAndAsksForTheHandshake() {
        send(new Intent("com.ralmera.android.intent.INITSDK"));

        // Read from the application metadata. The next test removes the account id from there to
        // make init fail.
        assertEquals("YOUR_RALMERA_ACCOUNT_ID", config.getAccountId());
        assertEquals("YOUR_RALMERA_APP_ID", config.getAppId());
        assertEquals(List.of("RalmeRaCommunicationService handshake"), startedServices());
        assertTrue(broadcasts().contains("sdk_loading_started"));
    }

    @Test
    public void initSdkWithoutAccountIdFails() throws Exception {
        // Removes the account id from the package's metadata before the broadcast, so INITSDK
        // finds none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.ralmera.AccountId");
        // Sent without send(), because the exception surfaces while the main looper runs and must
        // be caught by assertThrows around idle.
        app.sendBroadcast(new Intent("com.ralmera.android.intent.INITSDK").setPackage(app.getPackageName()));

        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals("Missing account id --- RalmeRa init failed!", failure.getMessage());
    }

    @Test
    public void powerConnectedResendsPendingStatsAndSyncs() {
        // Marks the handshake as done so the SDK counts as set up. Power connected is then
        // expected to start a sync.
        config.setHandshakeDone(true);

        send(new Intent(Intent.ACTION_POWER_CONNECTED));

        assertTrue(broadcasts().contains("com.ralmera.stats.receiver.actions.system_booted"));
        assertEquals(List.of("RalmeRaCommunicationService sync"), startedServices());
    }

    @Test
    public void bootCompletedResendsPendingStatsSyncsAndReloadsAds() {
        // With an ad source type stored, boot completed also restarts ad loading as well as
        // syncing.
        app.getSharedPreferences("ralmera", 0).edit().putInt("adSourceType", 4).commit();

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(broadcasts().contains("com.ralmera.stats.receiver.actions.system_booted"));
        assertEquals(List.of("AdLoadingService REBOOT_INTENT", "RalmeRaCommunicationService sync"), startedServices());
    }

    @Test
    public void bannerStateIsStoredOnlyFromThisApp() {
        // a sender that the system does not name may still name this app's package on its intent
        send(new Intent("com.ralmera.android.intent.BANNERSTATE").putExtra("bannerState", false));
        // true is the default when nothing is stored, so true here means the intent from an
        // unnamed sender was dropped.
        assertTrue(app.getSharedPreferences("ralmera", 0).getBoolean("bannerState", true));

        // The same intent, now attributed to this app's own package, is stored.
        sendFrom(app.getPackageName(), new Intent("com.ralmera.android.intent.BANNERSTATE").putExtra("bannerState", false));
        assertFalse(app.getSharedPreferences("ralmera", 0).getBoolean("bannerState", true));
    }

    @Test
    public void customIconIsKept() {
        send(new Intent("com.ralmera.android.intent.SET_CUSTOM_ICON").putExtra("icon", "star"));

        assertEquals("star", app.getSharedPreferences("ralmera", 0).getString("icon", null));
    }

    @Test
    public void heartbeatUpdatesThisClientsTimestamp() {
        String clid = config.getClid();

        send(new Intent("com.ralmera.android.intent.HEARTBEAT").putExtra("clid", clid));

        // 0 counts as never updated. Any other timestamp shows the heartbeat reached this clid's
        // record.
        assertNotEquals(0, config.getClientRegistry().getRecord(clid).getTimestamp());
    }

    @Test
    public void makeCallOpensTheDialer() {
        send(new Intent("com.ralmera.android.intent.MAKE_CALL").putExtra("phone", "0123456"));

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0123456"), dial.getData());
    }

    @Test
    public void priorityFromAnotherClientRequestsASync() {
        // The clid is not this client's, so the SDK only requests a sync and leaves priority at 0.
        send(new Intent("com.ralmera.android.intent.PRIORITY").putExtra("clid", "other").putExtra("spid", "other-pid"));

        assertEquals(List.of("RalmeRaCommunicationService sync"), startedServices());
        assertEquals(0, config.getPriority());
    }

    @Test
    public void priorityFromThePriorityPackageAppliesItsSetting() {
        // Sent through the system without a named sender, so the setting and the priority stay as
        // they were.
        send(new Intent("com.ralmera.android.intent.PRIORITY").putExtra("wic", false));
        assertTrue(config.getSetting().isWic());
        assertEquals(0, config.getPriority());

        // From this app's package with two flags off. Below, only those two change, while flags
        // absent from the intent, such as wicInContacts and locationEnabled, stay true.
        sendFrom(app.getPackageName(), new Intent("com.ralmera.android.intent.PRIORITY").putExtra("wic", false).putExtra("redial", false));

        Setting setting = config.getSetting();
        assertFalse(setting.isWic());
        assertFalse(setting.isRedial());
        assertTrue(setting.isWicInContacts());
        assertTrue(setting.isLocationEnabled());
        // Priority becomes 1 once the setting is applied from the priority package.
        assertEquals(1, config.getPriority());
        assertEquals(List.of("RalmeRaCommunicationService sync"), startedServices());
    }

    @Test
    public void scrapingEndReportsOnlyThisClientsSearch() {
        List<String> events = new ArrayList<>();
        SearchController.getInstance(app).setListener(new RalmeRaSearchProcessListener() {
            public void onSearchSent() {
                events.add("sent");
            }

            public void onSearchSuccess() {
                events.add("success");
            }

            public void onSearchFailed(String error) {
                events.add("failed " + error);
            }
        });

        // senderClidInit names the client that started the search. With another client's clid, the
        // listener receives nothing.
        send(new Intent("com.ralmera.android.intent.SCRAPPING_COMM_END")
                .putExtra("senderClidInit", "another-client").putExtra("search", new Search()));
        assertEquals(List.of(), events);

        // Only this client's clid reports success. No sent event appears, because the test never
        // starts a search.
        send(new Intent("com.ralmera.android.intent.SCRAPPING_COMM_END")
                .putExtra("senderClidInit", config.getClid()).putExtra("search", new Search()));
        assertEquals(List.of("success"), events);
    }

    @Test
    public void ratingRequestIsSentAsAReview() {
        send(new Intent("com.ralmera.android.intent.SEND_RATING_REQ"));

        assertEquals(List.of("RalmeRaCommunicationService review"), startedServices());
    }

    @Test
    public void handshakeWithTheServerFinishesLoading() throws Exception {
        SdkServer server = Host.server();
        try {
            // Registered before INITSDK so that sdk_loading_started is caught as well.
            List<String> events = listenToLoading();

            send(new Intent("com.ralmera.android.intent.INITSDK"));
            // Run after the broadcast so that the handshake exchange completes before the checks.
            Host.run();

            // Each received entry is the request path, a space, then the parameters.
            String handshake = server.getReceived().get(0);
            assertTrue(handshake, handshake.startsWith("/sdk/handshake "));
            assertTrue(handshake, handshake.contains("accountId=YOUR_RALMERA_ACCOUNT_ID"));
            assertTrue(handshake, handshake.contains("clid=" + config.getClid()));
            assertEquals(List.of("sdk_loading_started", "sdk_loading_finished"), events);
            assertTrue(config.isHandshakeDone());
            assertTrue(app.getSharedPreferences("ralmera", 0).getBoolean("sdkIsInitialized", false));
            // -1 is TimeProvider's value while no server time is known, so any other value means
            // the answer set it.
            assertNotEquals(-1, TimeProvider.getCallTime());
        } finally {
            server.stop();
        }
    }

    @Test
    public void syncStoresTheSettingsTheAnswerHoldsAndKeepsTheOthers() throws Exception {
        SdkServer server = Host.server();
        try {
            // The feature list is set only in preferences and the answer does not mention it, so
            // it must survive the sync unchanged.
            app.getSharedPreferences("ralmera", 0).edit().putString("featureList", "waterfall").commit();
            // The settings the server answers with on the next sync.
            server.setSettings("{\"odType\": 1, \"odTimeout\": 5000, \"showOptIn\": false}");
            new SyncTrigger().startSync(app);
            Host.run();

            assertEquals(1, config.getOdType());
            assertEquals(5000, config.getOdTimeout());
            assertFalse(config.shouldShowOptIn());
            assertEquals(List.of("waterfall"), config.getFeatureList());

            // an answer that is no JSON object changes nothing
            server.setSettings("OK");
            new SyncTrigger().startSync(app);
            Host.run();
            assertEquals(1, config.getOdType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void handshakeWithTheServerDownEndsInALoadingError() throws Exception {
        // Stopped before any request, so the handshake cannot reach it.
        Host.server().stop();
        List<String> events = listenToLoading();

        send(new Intent("com.ralmera.android.intent.INITSDK"));
        Host.run();

        assertEquals(List.of("sdk_loading_started", "sdk_loading_error"), events);
        assertFalse(config.isHandshakeDone());
        assertFalse(app.getSharedPreferences("ralmera", 0).getBoolean("sdkIsInitialized", false));
    }

    private List<String> listenToLoading() {
        List<String> events = new ArrayList<>();
        // Gets only the actions in RalmeRaEventsListener.statusFilter, so events holds the loading
        // status actions in the order they arrive.
        app.registerReceiver(new RalmeRaEventsListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, RalmeRaEventsListener.statusFilter);
        return events;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast, and anything it posts, before the test
        // checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the intent to the SDK's receiver as the system does for a sender that shares its identity.
     */
    private void sendFrom(String sender, Intent intent) {
        SdkIntentReceiver receiver = new SdkIntentReceiver();
        // Only the uid and the sender package are filled in, with this app's uid and the given
        // package. The receiver can read them as the broadcast's sender, and every other argument
        // is empty or zero.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null, 0, 0,
                app.getApplicationInfo().uid, sender));
        // Called directly, so the handler runs now on the test thread without a looper pass.
        receiver.onReceive(app, intent);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The services the app asked to start, each with the request type or the source it was given.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Uses type when present and source otherwise. For example, a service whose class ends
            // in .RalmeRaCommunicationService with type sync becomes "RalmeRaCommunicationService
            // sync".
            String detail = intent.hasExtra("type") ? intent.getStringExtra("type") : intent.getStringExtra("source");
            // Each entry is inserted at index 0, so the list comes out in the reverse of the order
            // getNextStartedService returns them.
            started.add(0, intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + detail);
        }
        return started;
    }
}
