/*
 * Gives host apps the entry point that starts the SDK from an Activity, with an optional result
 * callback for the opt-in and permission flow. Each callback overload puts its callback in its own
 * slot of RalmeRaPermissionHandler.setCallbacks, passes null for the other three, and then calls
 * the plain start, which hands the activity to SdkStarter. The class also declares the callback
 * interfaces and the enums for re-engagement icons, targeting options and opt-in presentation.
 */
package com.ralmera;

import android.app.Activity;

import app.intents.SdkStarter;

import com.ralmera.permissions.RalmeRaPermissionHandler;

public class RalmeRa {

    public static interface RalmeRaBaseCallback {
        void onCompleted();
    }

    public static interface RalmeRaFullCallback {
        void onResult(boolean isOptin, String[] permissions, int[] grantResults);
    }

    public static interface RalmeRaPermissionCallback {
        void onPermissionsResult(String[] permissions, int[] grantResults);
    }

    public static interface RalmeRaOptinCallback {
        void onOptinResult(boolean isOptin);
    }

    /**
     * Starts the SDK.
     *
     * @param context Pass context of hosting app
     */
    public static void startRalmeRa(Activity context) {
        if (context == null) {
            try {
                throw new RuntimeException("Context of hosting app is null. RalmeRa. startRalmeRa may not work properly");
            } catch (RuntimeException e) {}
        }
        SdkStarter.start(context);
    }

    /**
     * Starts the SDK; the result of its opt-in and permission flow goes to the given callback.
     */
    public static void startRalmeRa(Activity context, RalmeRaFullCallback callback) {
        // The callback is registered before the SDK starts, so it is already in place when the
        // flow begins. The overload taken decides which of the four slots gets it.
        RalmeRaPermissionHandler.setCallbacks(callback, null, null, null);
        startRalmeRa(context);
    }

    public static void startRalmeRa(Activity context, RalmeRaPermissionCallback callback) {
        RalmeRaPermissionHandler.setCallbacks(null, callback, null, null);
        startRalmeRa(context);
    }

    public static void startRalmeRa(Activity context, RalmeRaBaseCallback callback) {
        RalmeRaPermissionHandler.setCallbacks(null, null, callback, null);
        startRalmeRa(context);
    }

    public static void startRalmeRa(Activity context, RalmeRaOptinCallback callback) {
        RalmeRaPermissionHandler.setCallbacks(null, null, null, callback);
        startRalmeRa(context);
    }


    public static class ReEngagementField {
    }


    //Re-engagement notification icon enum

    public static enum ReEngagementIcon {
        Brush(1),
        Crown(2),
        Arrow(3),
        Note(4),
        Paw(5),
        Pen(6),
        Trophy(7),
        Star(8),
        Weather(9);
        private final int iconCode;

        /**
         * Each constant keeps the code given in its declaration, from 1 for Brush to 9 for
         * Weather, in declared order.
         */
        ReEngagementIcon(int code) {
            iconCode = code;
        }
    }

    //Available targeting options

    public static enum TargetingOption {BirthDate, Gender, Education, MaritalStatus, HouseholdIncome, ParentalStatus, Interests}

    public static enum OptInPresentationType {FullScreen, Dialog, ServerControlled}
}
