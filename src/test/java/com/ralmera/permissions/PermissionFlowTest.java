/*
 * Drives the SDK's permission flow under Robolectric: the start call, the opt-in screen, the
 * permission check screen, result handling, and the stored values that decide what later starts
 * do. setUp resets process statics, opens the "ralmera" preferences the SDK reads and writes, and
 * creates a Mainact to host the activities the SDK starts. Tests that need the network point the
 * SDK at a local HTTP server with Host.server. They then call Host.run, which delivers broadcasts
 * and runs started services until none remain. getNextStartedActivity pops one intent per call, so
 * started activities are consumed in order.
 */
package com.ralmera.permissions;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Button;

import core.TimeProvider;

import com.ralmera.RalmeRa;
import com.ralmera.analytics.RalmeRaStatsReceiver;
import com.teldalix.explorethat.Mainact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    /**
     * This is the order the check screen gets the permissions in and the order its results are
     * stored in. It is an ArrayList because intents carry string lists only as ArrayList extras.
     */
    private static final ArrayList<String> PHONE_CONTACTS_LOCATION =
            new ArrayList<>(List.of(READ_PHONE_STATE, WRITE_CONTACTS, ACCESS_COARSE_LOCATION));

    private Application app;
    private SharedPreferences preferences;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = Host.app();
        // These preferences hold the flags the SDK keeps (opt-in shown and accepted, expiryDate,
        // odTimeout, the running check). The never-ask-again status lives in the default
        // preferences instead.
        preferences = app.getSharedPreferences("ralmera", 0);
        host = Robolectric.buildActivity(Mainact.class).setup().get();
    }

    @Test
    public void firstStartShowsTheOptInAndAcceptAsksForThePermissions() throws Exception {
        SdkServer server = Host.server();
        try {
            RalmeRa.startRalmeRa(host);
            // Host.run alternates idling the main looper with running the next started service, so
            // the handshake service has finished before the server is stopped.
            Host.run();
        } finally {
            server.stop();
        }

        Intent optIn = shadowOf(host).getNextStartedActivity();
        assertEquals(OptInActivity.class.getName(), optIn.getComponent().getClassName());
        OptInActivity optInScreen = Robolectric.buildActivity(OptInActivity.class, optIn).setup().get();
        Host.find(optInScreen.getWindow().getDecorView(), Button.class, "Accept").performClick();

        assertTrue(optInScreen.isFinishing());
        assertTrue(preferences.getBoolean("optInHasBeenShown", false));
        assertTrue(preferences.getBoolean("optInAccepted", false));
        Intent check = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), check.getComponent().getClassName());
        // The list asked for ends with the overlay settings action, after the three runtime
        // permissions.
        assertEquals(List.of(READ_PHONE_STATE, WRITE_CONTACTS, ACCESS_COARSE_LOCATION,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION), check.getStringArrayListExtra("ralmeraPermissions"));
        PermissionCheckActivity checkScreen = Robolectric.buildActivity(PermissionCheckActivity.class, check).setup().get();
        // The runtime request holds only the three permissions, and the overlay action is left out
        // of it.
        assertArrayEquals(PHONE_CONTACTS_LOCATION.toArray(),
                shadowOf(checkScreen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void handshakeStoresTheServersSettingsForLaterStartsAndStats() throws Exception {
        SdkServer server = Host.server();
        try {
            // The expiry date lies one minute ahead, so a start within the test counts as before
            // expiry.
            server.setSettings("{\"featureList\": \"phonestate\", \"expiryDate\": " + (System.currentTimeMillis() + 60000) + "}");
            RalmeRa.startRalmeRa(host);
            Host.run();
            assertEquals(OptInActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

            RalmeRaStatsReceiver.sendPhoneStateIdle(app);
            Host.run();
            // Index 0 is the handshake POST, so the stats event is the second one. The message
            // argument prints the whole list if the check fails.
            assertTrue(server.getReceived().toString(), server.getReceived().get(1).startsWith("/stats event=ps_idle_call&"));

            // before the expiry date a later start only rechecks the (empty) list of the host's permissions
            RalmeRa.startRalmeRa(host);
            Host.run();
            assertNull(shadowOf(host).getNextStartedActivity());
            // Still two POSTs, so the second start made no request to the server.
            assertEquals(2, server.getReceived().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void permissionResultStoresGrantedDeniedAndNeverAskAgain() {
        PermissionCheckActivity screen = Robolectric.buildActivity(PermissionCheckActivity.class,
                checkIntent(PHONE_CONTACTS_LOCATION)).setup().get();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_CONTACTS, true);

        screen.onRequestPermissionsResult(1, PHONE_CONTACTS_LOCATION.toArray(new String[0]), new int[] {0, -1, -1});

        assertEquals("012", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("permissionDeniedDoNotAskAgainStatus", null));
        // The first broadcast carries one stats event per permission, naming its outcome in the
        // same order.
        Intent clicks = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(List.of("permission_READ_PHONE_STATE_granted", "permission_WRITE_CONTACTS_denied",
                        "permission_ACCESS_COARSE_LOCATION_never_ask_again"),
                clicks.getStringArrayListExtra("com.ralmera.stats.receiver.extra.event_array"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void laterStartsRecheckOnlyAfterTheExpiryDate() {
        // This sets up the state after an accepted opt-in and a handshake whose expiry lies one
        // minute ahead.
        preferences.edit().putBoolean("sdkIsInitialized", true).putBoolean("optInHasBeenShown", true)
                .putBoolean("optInAccepted", true).putLong("expiryDate", System.currentTimeMillis() + 60000).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("permissionDeniedDoNotAskAgainStatus", "012").commit();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);

        // before the expiry date only the (empty) list of the host's permissions is rechecked
        RalmeRa.startRalmeRa(host);
        assertNull(shadowOf(host).getNextStartedActivity());

        // after it the full flow asks again for what was denied, not for what may not be asked again
        preferences.edit().putLong("expiryDate", 0).commit();
        RalmeRa.startRalmeRa(host);
        // After expiry, only the contacts permission (status 1) is asked again. Phone state (0)
        // and location (2) are left out.
        Intent check = shadowOf(host).getNextStartedActivity();
        assertEquals(List.of(WRITE_CONTACTS), check.getStringArrayListExtra("askAgainPermissionList"));

        // with auto start the results reach the caller's callback without the permission screen
        preferences.edit().putBoolean("autoStart", true).commit();
        List<String> results = new ArrayList<>();
        // The cast picks the callback overload that receives the opt-in flag, the permission names
        // and their status codes.
        RalmeRa.startRalmeRa(host, (RalmeRa.RalmeRaFullCallback) (optIn, names, status) ->
                results.add(optIn + " " + Arrays.toString(names) + " " + Arrays.toString(status)));
        assertNull(shadowOf(host).getNextStartedActivity());
        // The status array repeats the stored digits 0, 1 and 2 for the three permissions,
        // followed by 0 for the overlay action.
        assertEquals(List.of("true " + Arrays.toString(new String[] {READ_PHONE_STATE, WRITE_CONTACTS,
                ACCESS_COARSE_LOCATION, Settings.ACTION_MANAGE_OVERLAY_PERMISSION}) + " [0, 1, 2, 0]"), results);
    }

    @Test
    public void odTimeoutSuppressesTheOptInUntilTheServerTimePassesIt() {
        // The opt-in must wait until the call time set through TimeProvider passes odTimeout, here
        // 5000.
        preferences.edit().putLong("odTimeout", 5000).commit();

        // At 4000 the time is still before odTimeout, so no opt-in screen starts.
        TimeProvider.setCallTime(4000);
        RalmeRaPermissionHandler.showOptIn(host, false, new ArrayList<String>(), RalmeRa.OptInPresentationType.Dialog);
        assertNull(shadowOf(host).getNextStartedActivity());

        // At 6000 the time is past odTimeout, so the opt-in screen starts.
        TimeProvider.setCallTime(6000);
        RalmeRaPermissionHandler.showOptIn(host, false, new ArrayList<String>(), RalmeRa.OptInPresentationType.Dialog);
        assertEquals(OptInActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverControlledOptInIsFullScreenOrDialogByTheOdType() {
        // With ServerControlled, odType 1 must give a non-floating full-screen window and odType 0
        // a floating dialog. A fresh screen is built after each change so the new value is read at
        // creation.
        preferences.edit().putString("optInType", "ServerControlled").putInt("odType", 1).commit();
        OptInActivity fullScreen = Robolectric.buildActivity(OptInActivity.class).setup().get();
        assertFalse(fullScreen.getWindow().isFloating());
        assertTrue((fullScreen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        preferences.edit().putInt("odType", 0).commit();
        OptInActivity dialog = Robolectric.buildActivity(OptInActivity.class).setup().get();
        assertTrue(dialog.getWindow().isFloating());
    }

    @Test
    public void aSecondPermissionCheckIsNotStartedWhileOneRuns() {
        ArrayList<String> nothingToAsk = new ArrayList<>();
        // Only created, not destroyed: onCreate must set isPermissionCheckRunning in the
        // preferences, and it stays set while this screen lives.
        ActivityController<PermissionCheckActivity> running =
                Robolectric.buildActivity(PermissionCheckActivity.class, checkIntent(nothingToAsk)).create();
        assertTrue(preferences.getBoolean("isPermissionCheckRunning", false));

        // While the flag is set, this second start must be dropped and start no activity.
        RalmeRaPermissionHandler.startPermissionCheckActivity(host, null, PHONE_CONTACTS_LOCATION, "p", false,
                PHONE_CONTACTS_LOCATION);
        assertNull(shadowOf(host).getNextStartedActivity());

        // Destroying the running screen must clear the flag, so the next call starts a check
        // screen.
        running.destroy();
        RalmeRaPermissionHandler.startPermissionCheckActivity(host, null, PHONE_CONTACTS_LOCATION, "p", false,
                PHONE_CONTACTS_LOCATION);
        assertEquals(PermissionCheckActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The same list goes into both extras, so every permission given counts as both requested and
     * to be asked again.
     */
    private Intent checkIntent(ArrayList<String> permissions) {
        return new Intent(app, PermissionCheckActivity.class)
                .putExtra("ralmeraPermissions", permissions)
                .putExtra("askAgainPermissionList", permissions);
    }
}
