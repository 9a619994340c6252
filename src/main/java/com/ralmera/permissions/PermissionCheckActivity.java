/*
 * Runs the runtime-permission request and reports the outcome. onCreate flags the check as running
 * and reads two lists from the intent: every permission to report on, and those that may still be
 * asked for. It opens the overlay settings screen when needed and requests the rest, or goes
 * straight to finishWithResults when none remain. finishWithResults is reached either way. It
 * works out each permission's current status, saves the statuses as a digit string, reports one
 * click each and hands both arrays back through RalmeRaPermissionHandler. onDestroy clears the
 * running flag.
 */
package com.ralmera.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.intents.Logger;
import core.CustomPermission;

import com.ralmera.analytics.RalmeRaStatsReceiver;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions that may still be asked for, then stores each permission's status
 * ('0' granted, '1' denied, '2' denied with never ask again), reports it and returns it to the host.
 */
public class PermissionCheckActivity extends Activity {

    private static final String logTag = PermissionCheckActivity.class.getSimpleName();
    /**
     * Indexed by status code 0, 1 or 2, so the order must match those codes.
     */
    private static final String[] STATUS_NAMES = {"granted", "denied", "never_ask_again"};
    private ArrayList<String> ralmeraPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True from here until onDestroy, so the flag is set for as long as this activity lives.
        getSharedPreferences("ralmera", MODE_PRIVATE).edit().putBoolean("isPermissionCheckRunning", true).commit();
        ralmeraPermissions = getIntent().getStringArrayListExtra("ralmeraPermissions");
        ArrayList<String> askAgainPermissionList = getIntent().getStringArrayListExtra("askAgainPermissionList");

        // The overlay entry is a settings screen, not a runtime permission
        if (ralmeraPermissions.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        // Works on a copy, so removing the overlay entry leaves the intent's list unchanged.
        ArrayList<String> requested = new ArrayList<>(askAgainPermissionList);
        requested.remove(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        Logger.debug(logTag, "requesting " + requested);
        if (requested.isEmpty()) {
            finishWithResults();
        } else {
            // Request code 1 is not checked on return. The result handler reads the current state
            // again and ignores grantResults.
            requestPermissions(requested.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finishWithResults();
    }

    private void finishWithResults() {
        String[] permissionNames = ralmeraPermissions.toArray(new String[0]);
        int[] permissionStatus = new int[permissionNames.length];
        StringBuilder doNotAskAgainStatus = new StringBuilder();
        ArrayList<String> clicks = new ArrayList<>();
        for (int i = 0; i < permissionNames.length; i++) {
            String permission = permissionNames[i];
            if (permission.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                // Overlay is only ever 0 or 1. It never gets the never-ask-again code 2.
                permissionStatus[i] = Settings.canDrawOverlays(this) ? 0 : 1;
            } else if (CustomPermission.isGranted(this, permission)) {
                permissionStatus[i] = 0;
            } else {
                // no rationale to show means the user chose never to be asked again
                permissionStatus[i] = shouldShowRequestPermissionRationale(permission) ? 1 : 2;
            }
            // Example: three permissions that are granted, denied, and denied with never ask again
            // give the string "012".
            doNotAskAgainStatus.append(permissionStatus[i]);
            // Keeps the text after the last dot. For example, android.permission.READ_CONTACTS
            // when denied gives permission_READ_CONTACTS_denied.
            clicks.add("permission_" + permission.substring(permission.lastIndexOf('.') + 1) + "_"
                    + STATUS_NAMES[permissionStatus[i]]);
        }
        // Written to the default preferences, not to the "ralmera" file used for the running flag.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("permissionDeniedDoNotAskAgainStatus", doNotAskAgainStatus.toString()).commit();
        RalmeRaStatsReceiver.sendPermissionClicks(this, clicks);
        RalmeRaPermissionHandler.sendCallbackResults(permissionNames, permissionStatus);
        finish();
    }

    @Override
    protected void onDestroy() {
        getSharedPreferences("ralmera", MODE_PRIVATE).edit().putBoolean("isPermissionCheckRunning", false).commit();
        super.onDestroy();
    }
}
