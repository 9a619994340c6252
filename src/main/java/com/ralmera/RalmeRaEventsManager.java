/*
 * Passes the SDK's loading events to a host callback when one is set, and after the first finished
 * load decides whether to run the opt-in and permission flow. A lazily created singleton holds the
 * callback. Both the finished and error paths clear the config's loading flag. After a finished
 * load, checkActivation compares the current time with the configured activation date. Past that
 * date it starts the opt-in and permission flow, otherwise it resumes the permission check, and it
 * does either only while the static permissionHandled flag is false.
 */
package com.ralmera;

import android.content.Context;

import app.intents.ConfigHolder;
import app.intents.Logger;

import com.ralmera.permissions.RalmeRaPermissionHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RalmeRaEventsManager {

    private static final String logTag = RalmeRaEventsManager.class.getSimpleName();

    public static RalmeRaEventsManager instance = null;
    private RalmeRaEventCallback eventCallback = null;
    public static boolean permissionHandled = false;

    public static RalmeRaEventsManager getInstance() {
        if (instance == null) {
            instance = new RalmeRaEventsManager();
        }
        return instance;
    }

    public void onLoadingStarted() {
        Logger.debug(logTag, "Loading started... callback = " + eventCallback);
        if (eventCallback != null) {
            eventCallback.onLoadingStarted();
        }
    }

    public void onLoadingFinished(Context context) {
        Logger.debug(logTag, "Loading finished... callback = " + eventCallback);
        ConfigHolder.getInstance(context).getConfig().setLoading(false);
        if (eventCallback != null) {
            eventCallback.onLoadingFinished();
        }
        checkActivation(context);
    }

    /**
     * The error path resumes the permission check straight away and skips the activation check, so
     * permissionHandled stays false and a later finished load can still decide.
     */
    public void onLoadingError(String message, Context context) {
        Logger.debug(logTag, "Loading error... callback = " + eventCallback);
        ConfigHolder.getInstance(context).getConfig().setLoading(false);
        RalmeRaPermissionHandler.resumePermissionCheck();
        if (eventCallback != null) {
            eventCallback.onLoadingError(message);
        }
    }

    private void checkActivation(Context context) {
        Date sdkActivatedDate = new Date(ConfigHolder.getInstance(context.getApplicationContext()).getConfig().getActivationDate()
                .getTime());
        // Date compares instants, so the default time zone does not change the result. after is
        // strict: a time equal to the activation instant counts as not activated, and an
        // activation date one hour ahead resumes the permission check instead.
        boolean isActivated = Calendar.getInstance(TimeZone.getDefault()).getTime()
                .after(sdkActivatedDate);
        Logger.debug(logTag, "isActivated = " + isActivated + ",        permissionAllreadyRun = " +
                permissionHandled);
        if (!permissionHandled) {
            if (isActivated) {
                RalmeRaPermissionHandler.handleOptInAndPermissions2(logTag);
            } else {
                RalmeRaPermissionHandler.resumePermissionCheck();
            }
            permissionHandled = true;
        }
    }

    public interface RalmeRaEventCallback {
        void onLoadingStarted();

        void onLoadingFinished();

        void onLoadingError(String message);
    }

}
