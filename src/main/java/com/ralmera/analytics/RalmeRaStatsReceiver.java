/*
 * Records analytics events by sending explicit broadcasts to this receiver from its static send*
 * helpers. Each action handled in onReceive becomes a row in StatsEventStore, and the row id is
 * passed to RalmeRaStatsCommunicationService.dispatchStatEvent. Before any action is handled,
 * onReceive returns early unless the config's stats flag and a logging flag in the "ralmera"
 * preferences both allow it. User pings are limited to one row per calendar day and one per
 * calendar month, using timestamps kept in a separate preferences file. A dispatch-completed
 * broadcast marks its row completed on STATUS_OKAY, and boot and cleanup broadcasts dispatch again
 * each id other than -1 that the store reports as unfinished.
 */
package com.ralmera.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.intents.ConfigHolder;
import core.FeatureFilter;
import app.intents.Logger;
import app.intents.NetworkChecker;
import app.intents.ReceiverStatus;
import app.intents.StatsEventStore;

import com.ralmera.android.ad.AdLoadingService;
import com.ralmera.android.ui.CallerIdActivity;
import com.ralmera.android.ui.SettingsActivity;
import com.ralmera.permissions.PermissionCheckActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives this SDK's own stats broadcasts. Each event action stores one row in StatsEventStore
 * and then passes that row id to RalmeRaStatsCommunicationService for sending. A later
 * service_dispatch_completed broadcast carries the id back so the row can be marked completed. The
 * static send* helpers below are the senders for every action handled in onReceive.
 */
public class RalmeRaStatsReceiver extends BroadcastReceiver {

    /**
     * Timestamp store for the user-ping counters. It is reassigned at the start of every onReceive
     * that passes both gates, so it is only meaningful during that call.
     */
    private SharedPreferences preferences;
    /**
     * Context of the current onReceive call, read by dispatchStringEvent and
     * processUnfinishedDispatches. Both helpers must only run after onReceive has set this field.
     */
    private Context context;

    /**
     * Runs two gates, then branches on the intent action. Actions that match no case fall out of
     * the switch with no effect, and so does every action when either gate is closed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // First gate: the application-wide config must have stats enabled. Otherwise nothing is
        // stored or dispatched, not even a dispatch-completed acknowledgement.
        ConfigHolder config = ConfigHolder.getInstance(context.getApplicationContext());
        if (!config.getConfig().isStatsEnabled()) {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "onReceive but stats disabled");
            return;
        }

        Logger.info("com.ralmera.RalmeRaStatsReceiver", "onReceive");
        // Second gate: a boolean in the shared "ralmera" preferences. A missing key reads as true,
        // so logging runs until something writes false under this key.
        SharedPreferences sharedPrefs = context.getApplicationContext()
                                               .getSharedPreferences("ralmera", Context.MODE_PRIVATE);
        boolean isLoggingEnabled = sharedPrefs.getBoolean("com.ralmera.EVENT_LOGGING_ENABLED_SHARED_PREFS_KEY", true);
        if (!isLoggingEnabled) {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Skipping event logging, disabled from server.");
            return;
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Dispatching logging event to server.");
        }

        // Both fields are assigned before the switch because the private helpers called from its
        // cases read this.context rather than taking the context as a parameter.
        preferences = context.getSharedPreferences("com.ralmera.stats.receiver.shared_preferences", Context.MODE_PRIVATE);
        this.context = context;

        Calendar today;
        Calendar prevDate;
        Long prevTime;
        long prevPing, rowID;
        SharedPreferences.Editor editor;
        // Cases fall into three groups. The ping cases apply per-day and per-month limits. The
        // completion, boot and cleanup cases manage rows that already exist. The remaining cases
        // turn one event string, or a list of them, into new rows.
        switch (intent.getAction()) {

        case "com.ralmera.stats.receiver.actions.active_user_ping":
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Handle active user ping");

            // Each check gets fresh Calendar instances in the default time zone. prevDate is then
            // moved to the stored millis so that its fields can be compared with today's.
            today = Calendar.getInstance();
            prevDate = Calendar.getInstance();

            // Count the user at most once per day
            prevTime = preferences.getLong("com.ralmera.stats.receiver.preferences.daily_active_timestamp", 0);
            // A stored value of 0 means no daily ping has been recorded yet. The explicit prevTime
            // == 0 test below counts that case directly instead of relying on the epoch date.
            prevDate.setTimeInMillis(prevTime);
            // Counts a new day when the day-of-month or the month differs. Example: a stored ping
            // on the 5th of one month and a ping now on the 5th of the next month have the same
            // day but a different MONTH, so a row is added. Two pings on the same day and month
            // add nothing.
            if ((prevTime == 0) || (prevDate.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) ||
                    (prevDate.get(Calendar.MONTH) != today.get(Calendar.MONTH))) {

                // Inserts an "ActiveUsers" event built with the current time and no ad unit, and
                // keeps the returned row id for dispatch.
                rowID = StatsEventStore.getInstance(this.context)
                                       .insertEvent(NetworkChecker.buildEvent(this.context,
                                                        "ActiveUsers", System.currentTimeMillis(), null));
                // Stores the time of this run, so the next ping is compared against today.
                prevPing = today.getTimeInMillis();
                editor = preferences.edit();
                editor.putLong("com.ralmera.stats.receiver.preferences.daily_active_timestamp", prevPing);
                // commit writes synchronously, so a ping handled after this one already sees the
                // new timestamp and will not add a second row for the same day.
                editor.commit();

                // The row is dispatched only after it is stored and the timestamp is saved. The id
                // handed over is the one that later returns in the dispatch-completed broadcast.
                RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "addDailyActiveUsersStat for rowID = " + rowID);
            }
            // The monthly check does not depend on the daily one. A first-ever ping therefore adds
            // two rows, one "ActiveUsers" and one "MonthlyActiveUsers".
            today = Calendar.getInstance();
            prevDate = Calendar.getInstance();

            // Count the user at most once per month
            prevTime = preferences.getLong("com.ralmera.stats.receiver.preferences.monthly_active_timestamp", 0);

            // As with the daily key, 0 means no monthly ping has been recorded yet and always
            // leads to a row.
            prevDate.setTimeInMillis(prevTime);
            // Counts a new month when the MONTH or YEAR differs. Example: a stored ping in March
            // of one year and a ping now in March of the next year share MONTH but differ in YEAR,
            // so a row is added.
            if ((prevTime == 0) || (prevDate.get(Calendar.MONTH) != today.get(Calendar.MONTH)) ||
                    (prevDate.get(Calendar.YEAR) != today.get(Calendar.YEAR))) {

                // The same insert-then-dispatch sequence as the daily branch, this time with the
                // event name "MonthlyActiveUsers".
                rowID = StatsEventStore.getInstance(this.context)
                                       .insertEvent(NetworkChecker.buildEvent(this.context,
                                                        "MonthlyActiveUsers", System.currentTimeMillis(), null));

                // The monthly timestamp is written separately from the daily one, so each limit
                // follows only its own last ping.
                prevPing = today.getTimeInMillis();
                editor = preferences.edit();
                editor.putLong("com.ralmera.stats.receiver.preferences.monthly_active_timestamp", prevPing);
                editor.commit();

                RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "addMonthlyActiveUsersStat for rowID = " + rowID);
            }

            break;
        // Mirrors the active-user branch but uses its own daily and monthly keys. Active and
        // inactive pings therefore never suppress each other.
        case "com.ralmera.stats.receiver.actions.inactive_user_ping":
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Handle inactive user ping");

            today = Calendar.getInstance();
            prevDate = Calendar.getInstance();

            // The inactive daily timestamp is read under its own key, and 0 means no inactive ping
            // has been recorded yet.
            prevTime = preferences.getLong("com.ralmera.stats.receiver.preferences.daily_inactive_timestamp", 0);
            prevDate.setTimeInMillis(prevTime);
            // The same day-or-month comparison as the active daily check.
            if ((prevTime == 0) || (prevDate.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) ||
                    (prevDate.get(Calendar.MONTH) != today.get(Calendar.MONTH))) {

                // Adds an "InactiveUsers" row stamped with the current time and no ad unit.
                rowID = StatsEventStore.getInstance(this.context)
                                       .insertEvent(NetworkChecker.buildEvent(this.context,
                                                        "InactiveUsers", System.currentTimeMillis(), null));
                // Saves today's time under the inactive daily key so that later inactive pings on
                // the same day and month are skipped.
                prevPing = today.getTimeInMillis();
                editor = preferences.edit();
                editor.putLong("com.ralmera.stats.receiver.preferences.daily_inactive_timestamp", prevPing);
                editor.commit();

                // Hands the new row to the communication service, as in the other ping branches.
                RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "DailyInactiveUsers for rowID = " + rowID);
            }
            // Fresh Calendars again for the monthly inactive check, which is independent of the
            // daily result above.
            today = Calendar.getInstance();
            prevDate = Calendar.getInstance();

            // Monthly inactive timestamp, read under its own key with 0 as the never-pinged value.
            prevTime = preferences.getLong("com.ralmera.stats.receiver.preferences.monthly_inactive_timestamp", 0);
            prevDate.setTimeInMillis(prevTime);
            // The same month-or-year comparison as the active monthly check.
            if ((prevTime == 0) || (prevDate.get(Calendar.MONTH) != today.get(Calendar.MONTH)) ||
                    (prevDate.get(Calendar.YEAR) != today.get(Calendar.YEAR))) {

                // Adds a "MonthlyInactiveUsers" row with the current time and no ad unit.
                rowID = StatsEventStore.getInstance(this.context)
                                       .insertEvent(NetworkChecker.buildEvent(this.context,
                                                        "MonthlyInactiveUsers", System.currentTimeMillis(), null));
                // Saves this run's time under the monthly inactive key.
                prevPing = today.getTimeInMillis();
                editor = preferences.edit();
                editor.putLong("com.ralmera.stats.receiver.preferences.monthly_inactive_timestamp", prevPing);
                editor.commit();

                // Dispatches the monthly inactive row the same way as the other three ping rows.
                RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "MonthlyInactiveUsers for rowID = " + rowID);
            }

            break;
        // Acknowledgement path: carries a row id and a ReceiverStatus back from
        // sendServiceDispatchCompleted.
        case "com.ralmera.receiver.actions.service_dispatch_completed":
            // -1 is the fallback when the id extra is missing. It is the same sentinel that the
            // STATUS_OKAY branch and processUnfinishedDispatches test for.
            long serviceId = intent.getLongExtra("com.ralmera.stats.receiver.parameters.service_id", -1);
            // The status travels as a Serializable extra, so it is cast back to the ReceiverStatus
            // enum here.
            ReceiverStatus statusCode =
                    (ReceiverStatus) intent.getSerializableExtra("com.ralmera.stats.receiver.parameters.service_result_code");

            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Handle dispatch completed statusCode=" + statusCode + ", id=" + serviceId);

            // Only STATUS_OKAY changes state. Every other status only logs, or does nothing at
            // all.
            switch (statusCode) {

            case STATUS_OKAY:
                // A missing id (-1) is acknowledged in the log line above but never marked,
                // because there is no row to address.
                if (serviceId != -1) {
                    // The row is marked completed in the store first, and then the service is told
                    // about the same id through completeStatEvent.
                    StatsEventStore.getInstance(this.context).markCompleted(serviceId);
                    RalmeRaStatsCommunicationService.completeStatEvent(this.context, serviceId);
                    Logger.info("com.ralmera.RalmeRaStatsReceiver", "Completed event string dispatch for row id: " + serviceId);
                }
                break;
            // On error the row is not marked completed here, and nothing is dispatched again from
            // this branch.
            case STATUS_ERROR:
                Logger.info("com.ralmera.RalmeRaStatsReceiver", "Error");
                break;
            default:
                break;
            }

            break;
        // Boot and cleanup share one handler: every unfinished id in the store is dispatched
        // again.
        case "com.ralmera.stats.receiver.actions.system_booted":
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Handle system boot = ACTION_SYSTEM_BOOTED");
            processUnfinishedDispatches();
            break;
        case "com.ralmera.stats.receiver.actions.system_cleanup":
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "ACTION_EVENT_CLEANUP_AFTER_TRANSMITSUCCESS");
            processUnfinishedDispatches();
            break;
        // Shared pattern for the string-event actions: read the event string, a timestamp that
        // defaults to 0 when absent, and an ad unit id that may be null, then store and dispatch
        // through dispatchStringEvent.
        case "com.ralmera.stats.receiver.actions.page_impression":

            String eventForPageImp = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForPageImp = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForPageImp = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            // A null or empty event string is dropped inside dispatchStringEvent, so no row is
            // created.
            dispatchStringEvent(eventForPageImp, timeStampForPageImp, adUnitIdForPageImp);
            break;

        // Same three extras and the same dispatchStringEvent path as page_impression.
        case "com.ralmera.stats.receiver.actions.click_to_save":

            String eventForClickToSave = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForClickToSave = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForClickToSave = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForClickToSave, timeStampForClickToSave, adUnitIdForClickToSave);
            break;

        // Same handling as page_impression, under its own action string.
        case "com.ralmera.stats.receiver.actions.api_event":
            String eventForAPI = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForAPI = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForAPI = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForAPI, timeStampForAPI, adUnitIdForAPI);
            break;

        // Same handling as page_impression.
        case "com.ralmera.stats.receiver.actions.no_show":
            String eventForNoShow = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForNoShow = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForNoShow = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForNoShow, timeStampForNoShow, adUnitIdForNoShow);
            break;

        // Reached from sendAdImpressionTime and sendAdImpressionTimeIfEnabled, which set the event
        // string and timestamp but no ad unit, so adUnitId is null here.
        case "com.ralmera.stats.receiver.actions.ad_impression_time":
            String eventForAdImprTime = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForAdImprTime = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForAdImprTime = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForAdImprTime, timeStampForAdImprTime, adUnitIdForAdImprTime);
            break;

        // Unlike dispatchStringEvent, this path inserts the raw event string without passing it
        // through NetworkChecker.buildEvent, so no timestamp or ad unit is added to it.
        case "com.ralmera.stats.receiver.actions.ad_impression_intermediate":
            String event = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");

            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Dispatch event: " + event);

            // A null or empty string is skipped before anything is stored.
            if ((event != null) && !event.equals("")) {

                // The raw string is stored as it arrives, and the returned row id is dispatched
                // straight away.
                rowID = StatsEventStore.getInstance(this.context).insertEvent(event);
                RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "handleStringEventDispatchIntermediate for rowID = " + rowID);
            }

            break;
        // Same raw-string path as ad_impression_intermediate: the string is stored without
        // buildEvent.
        case "com.ralmera.stats.receiver.actions.lifecycle":
            String eventForLifecycle = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");

            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Dispatch event: " + eventForLifecycle);

            // Null and empty strings are skipped, as in the intermediate case.
            if ((eventForLifecycle != null) && !eventForLifecycle.equals("")) {

                rowID = StatsEventStore.getInstance(this.context).insertEvent(eventForLifecycle);
                RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "handleStringEventDispatchLifeCycle for rowID = " + rowID);
            }

            break;
        // Shared by sendAdFill, sendAdShown, sendWaterfallEvent, sendAdServiceEvent,
        // sendLoadedFromAdService and sendAdImpressionEvent. Of these, only sendAdFill sets an ad
        // unit extra.
        case "com.ralmera.stats.receiver.actions.ad_impression":
            String eventForAdImpression = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForAdImpression = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForAdImpression = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForAdImpression, timeStampForAdImpression, adUnitIdForAdImpression);
            break;

        // Reached from sendAdCallback, whose event string is type and event joined by an
        // underscore.
        case "com.ralmera.stats.receiver.actions.ad_callback_event":
            String eventForAdCallback = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForAdCallback = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForAdCallback = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForAdCallback, timeStampForAdCallback, adUnitIdForAdCallback);
            break;

        // The ad unit argument is always null here, even if an ad unit extra is present.
        // sendAdClick and sendBannerClick, which send this action, set none.
        case "com.ralmera.stats.receiver.actions.ad_click_event":
            String eventForBannerClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_BANNER_CLICK: " + eventForBannerClick);
            long timeStampForBannerClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            dispatchStringEvent(eventForBannerClick, timeStampForBannerClick, null);
            break;

        case "com.ralmera.stats.receiver.actions.settings_click_event":

            // Each list element becomes its own row. An empty list adds no rows.
            ArrayList<String> eventArray = intent.getStringArrayListExtra("com.ralmera.stats.receiver.extra.event_array");
            for (String item : eventArray) {
                // The timestamp and ad unit are read inside the loop, but they come from the same
                // intent each time, so every item shares them.
                long timeStampForSettingsClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
                String adUnitIdForSettingsClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
                // Items that are null or empty are skipped one by one inside dispatchStringEvent,
                // and the rest of the list still goes through.
                dispatchStringEvent(item, timeStampForSettingsClick, adUnitIdForSettingsClick);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_SETTINGS_CLICK_EVENT: " + item);
            }
            break;
        case "com.ralmera.stats.receiver.actions.permission_click_event":

            // Same per-item handling as the settings list, for the list sent by
            // sendPermissionClicks.
            ArrayList<String> permissionArray = intent.getStringArrayListExtra("com.ralmera.stats.receiver.extra.event_array");
            for (String item : permissionArray) {
                long timeStampForPermissionClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
                String adUnitIdForPermissionClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
                // Each permission item is stored and dispatched separately with the shared
                // timestamp and ad unit.
                dispatchStringEvent(item, timeStampForPermissionClick, adUnitIdForPermissionClick);
                Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_PERMISSION_CLICK_EVENT: " + item);
            }
            break;

        case "com.ralmera.stats.receiver.actions.wic_click_event":

            // Standard string-event path, with a debug log that reads the same extra a second
            // time.
            String eventForwicClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForwicClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForwicClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForwicClick, timeStampForwicClick, adUnitIdForwicClick);

            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_WIC_CLICK_EVENT: " +
                    intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string"));
            break;

        case "com.ralmera.stats.receiver.actions.optin_click_event":

            // Standard string-event path for the action sent by sendOptinClick.
            String eventForoptinClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForoptinClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForoptinClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForoptinClick, timeStampForoptinClick, adUnitIdForoptinClick);

            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_OTPIN_CLICK_EVENT: " +
                    intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string"));
            break;

        case "com.ralmera.stats.receiver.actions.aftercall_click_event":

            // Standard string-event path for the action sent by sendAftercallClick.
            String eventForAftercallClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForAftercallClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForAftercallClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForAftercallClick, timeStampForAftercallClick, adUnitIdForAftercallClick);

            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_AFTERCALL_CLICK_EVENT: " +
                    intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string"));
            break;

        case "com.ralmera.stats.receiver.actions.idle":

            // The idle action is shared by sendReengagementClicked, sendReengagementShown,
            // sendPhoneStateIdle and sendPhoneStateEndCall. They are told apart only by their
            // event strings.
            String eventForidleClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForidleClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForidleClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForidleClick, timeStampForidleClick, adUnitIdForidleClick);

            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_PS_IDLE: " +
                    intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string"));
            break;
        case "com.ralmera.stats.receiver.actions.ringing":

            // Reached only from sendPhoneStateRinging, which sends "ps_ringing_call".
            String eventForringingClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForringingClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForringingClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForringingClick, timeStampForringingClick, adUnitIdForringingClick);

            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_PS_RINGING: " +
                    intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string"));
            break;
        case "com.ralmera.stats.receiver.actions.start_activity":

            // Shared by four senders that differ only in their event strings. Two of them pass a
            // timestamp chosen by the caller instead of the current time.
            String eventForstartactivityClick = intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string");
            long timeStampForstartactivityClick = intent.getLongExtra("PARAM_EXTRA_EVENT_TIMESTAMP", 0);
            String adUnitIdForstartactivityClick = intent.getStringExtra("PARAM_EXTRA_AD_UNIT_ID_STRING");
            dispatchStringEvent(eventForstartactivityClick, timeStampForstartactivityClick,
                    adUnitIdForstartactivityClick);

            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "ACTION_PS_STARTACTIVITY: " +
                    intent.getStringExtra("com.ralmera.stats.receiver.extra.event_string"));
            break;

        }
    }

    /**
     * Core of the string-event cases. It builds an event from the string, timestamp and ad unit,
     * stores it, and hands the row id to the communication service. It uses the this.context
     * field, so it must only be called from inside onReceive.
     */
    private void dispatchStringEvent(String eventString, long timeStamp, String adUnitId) {
        Logger.info("com.ralmera.RalmeRaStatsReceiver", "Dispatch event: " + eventString);

        // Null or empty input returns after the log line with no row and no dispatch. Example: a
        // settings list holding "" and "a" produces one row, for "a".
        if ((eventString != null) && !eventString.equals("")) {

            // The stored form is whatever NetworkChecker.buildEvent returns for these four
            // arguments. The row id that insertEvent returns is what gets dispatched.
            long rowID = StatsEventStore.getInstance(this.context)
                                        .insertEvent(NetworkChecker.buildEvent(this.context, eventString, timeStamp,
                                                         adUnitId));
            RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
            Logger.debug("com.ralmera.RalmeRaStatsReceiver", "handleStringEventDispatch for rowID = " + rowID);
        }
    }

    /**
     * Asks the store for unfinished row ids and dispatches each one again. It reads this.context,
     * so it only works after onReceive has set that field.
     */
    private void processUnfinishedDispatches() {

        long[] unfinishedStatIDs;
        unfinishedStatIDs = StatsEventStore.getInstance(this.context).getUnfinishedIds();
        // A null array from the store is treated the same as an empty one: nothing is dispatched.
        if (unfinishedStatIDs != null) {

            for (long rowID : unfinishedStatIDs) {

                // Ids equal to -1 are skipped, the same sentinel used for a missing id in the
                // completion branch.
                if (rowID != -1) {
                    RalmeRaStatsCommunicationService.dispatchStatEvent(this.context, rowID);
                    Logger.debug("com.ralmera.RalmeRaStatsReceiver", "processUnfinishedDispatches for rowID = " + rowID);
                }
            }
        }
    }

    /**
     * Sent under the idle action with the event "reengagement_clicked_" plus action. For example,
     * action "call" gives "reengagement_clicked_call". No ad unit is set.
     */
    public static void sendReengagementClicked(CallerIdActivity context, String action) {

        String event = "reengagement_clicked_" + action;

        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.idle");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());

        context.sendBroadcast(intent);
    }

    /**
     * Same as sendReengagementClicked, but with the prefix "reengagement_shown_".
     */
    public static void sendReengagementShown(CallerIdActivity context, String action) {
        String event = "reengagement_shown_" + action;

        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.idle");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());

        context.sendBroadcast(intent);
    }

    /**
     * Sends only when the feature list enables "phonestate". A new FeatureFilter is built on every
     * call from the current config, so changes to the list apply from the next call on.
     */
    public static void sendPhoneStateIdle(Context context) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.idle");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_idle_call");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }
    }

    /**
     * Same "phonestate" gate and idle action as sendPhoneStateIdle, with the event
     * "ps_idle_end_call".
     */
    public static void sendPhoneStateEndCall(Context context) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.idle");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_idle_end_call");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }

    }

    /**
     * Uses the ringing action, whose case in onReceive is handled like every other string event.
     */
    public static void sendPhoneStateRinging(Context context) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.ringing");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_ringing_call");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }
    }

    /**
     * Sends "ps_start_activity_call" under start_activity with the current time, if "phonestate"
     * is enabled.
     */
    public static void sendPhoneStateStartActivity(Context context) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.start_activity");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_start_activity_call");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }
    }

    /**
     * Same action as sendPhoneStateStartActivity, with the event "ps_dont_start_activity_call".
     */
    public static void sendPhoneStateDontStartActivity(Context context) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.start_activity");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_dont_start_activity_call");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }
    }

    /**
     * Unlike the other phone-state senders, the timestamp comes from the caller's time argument
     * instead of the current time.
     */
    public static void sendDontStartActivityServer(Context context, long time) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.start_activity");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_dont_start_activity_server");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", time);
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }
    }

    /**
     * Also uses a caller-supplied timestamp, with the event "ps_dont_start_activity_hidden".
     */
    public static void sendDontStartActivityHidden(Context context, long time) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("phonestate")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.start_activity");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ps_dont_start_activity_hidden");
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", time);
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - phonestate");
        }
    }

    /**
     * Carries no extras. The receiver's per-day and per-month checks decide whether this ping adds
     * any rows, so it can be sent repeatedly.
     */
    public static void sendActiveUserPing(Context context) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.ralmera.stats.receiver.actions.active_user_ping");
        context.sendBroadcast(intent);
    }

    /**
     * Inactive counterpart of sendActiveUserPing, limited by its own daily and monthly timestamps.
     */
    public static void sendInactiveUserPing(Context context) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.ralmera.stats.receiver.actions.inactive_user_ping");
        context.sendBroadcast(intent);
    }

    /**
     * Returns a dispatched row id to onReceive. Only STATUS_OKAY with an id other than -1 leads to
     * markCompleted and completeStatEvent.
     */
    public static void sendServiceDispatchCompleted(Context context, long serviceId, ReceiverStatus statusCode) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.ralmera.receiver.actions.service_dispatch_completed");
        intent.putExtra("com.ralmera.stats.receiver.parameters.service_id", serviceId);
        intent.putExtra("com.ralmera.stats.receiver.parameters.service_result_code", statusCode);
        context.sendBroadcast(intent);
    }

    /**
     * Triggers a re-dispatch of unfinished rows when received.
     */
    public static void sendSystemBooted(Context context) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.system_booted");
        context.sendBroadcast(intent);
    }

    /**
     * Handled exactly like sendSystemBooted.
     */
    public static void sendSystemCleanup(Context context) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.system_cleanup");
        context.sendBroadcast(intent);
    }

    /**
     * Sends the fixed event "ActivityShown" with a timestamp supplied by the caller.
     */
    public static void sendActivityShown(Context context, long timestamp) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.page_impression");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "ActivityShown");
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", timestamp);
        context.sendBroadcast(intent);
    }

    /**
     * Turns the six flags into a name through EventNameBuilder. Example: isSearch false,
     * isIncoming true, missedCall true, isBusiness false, isInContacts true and fill false give
     * "MissedCallPhonebookUnknownNoFill".
     */
    public static void sendAdFill(Context context,
                                  boolean isSearch,
                                  boolean isIncoming,
                                  boolean isBusiness,
                                  boolean isInContacts,
                                  boolean missedCall,
                                  boolean fill,
                                  String adUnitId) {

        // This first result feeds only the log line. The extra below calls buildEventName again
        // with the same arguments, so it gets the same name.
        String event = EventNameBuilder.buildEventName(isSearch, isIncoming, isBusiness, isInContacts, missedCall,
                fill);

        Logger.info("com.ralmera.RalmeRaStatsReceiver", "broadCastAdFill event=" + event + "****" + "isSearch=" + isSearch + ", isIncoming=" +
                isIncoming + ", isBusiness=" + isBusiness + ", isInContacts=" + isInContacts + ", missedCall=" +
                missedCall + ", fill=" + fill);
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_impression");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string",
                EventNameBuilder.buildEventName(isSearch, isIncoming, isBusiness, isInContacts, missedCall, fill));
        // The only ad_impression sender that sets an ad unit, which dispatchStringEvent then
        // passes to buildEvent.
        intent.putExtra("PARAM_EXTRA_AD_UNIT_ID_STRING", adUnitId);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the fixed event "AdShown" with a timestamp supplied by the caller.
     */
    public static void sendAdShown(CallerIdActivity context, long timestamp) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_impression");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "AdShown");
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", timestamp);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the caller's event under ad_impression_time with no feature check. The feature-gated
     * variant is sendAdImpressionTimeIfEnabled.
     */
    public static void sendAdImpressionTime(CallerIdActivity context, String event) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_impression_time");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Gated on the "waterfall" feature. The caller supplies both the event string and the
     * timestamp.
     */
    public static void sendWaterfallEvent(Context context, String event, long time) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("waterfall")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.ad_impression");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", time);
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - waterfall");
        }
    }

    /**
     * Gated on the "adservice" feature, and sends the caller's event unchanged.
     */
    public static void sendAdServiceEvent(AdLoadingService context, String event) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("adservice")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.ad_impression");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - adservice");
        }
    }

    /**
     * Also gated on "adservice". The event gets the prefix "loaded_from_", so event "x" is sent as
     * "loaded_from_x".
     */
    public static void sendLoadedFromAdService(AdLoadingService context, String event) {
        ConfigHolder config = ConfigHolder.getInstance(context);
        FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
        if (featureFilter.isEnabled("adservice")) {
            Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
            intent.setAction("com.ralmera.stats.receiver.actions.ad_impression");
            intent.putExtra("com.ralmera.stats.receiver.extra.event_string", "loaded_from_" + event);
            intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
            context.sendBroadcast(intent);
        } else {
            Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - adservice");
        }
    }

    public static void sendAdImpressionTimeIfEnabled(CallerIdActivity context, String event, String flag) {

        // An empty flag means the event is always logged
        if (!TextUtils.isEmpty(flag)) {
            // A non-empty flag is looked up in the current feature list. If that feature is
            // disabled, the method returns before any broadcast is sent.
            ConfigHolder config = ConfigHolder.getInstance(context);
            FeatureFilter featureFilter = new FeatureFilter(config.getConfig().getFeatureList());
            if (!featureFilter.isEnabled(flag)) {
                Logger.info("com.ralmera.RalmeRaStatsReceiver", "Logging disabled for - " + flag);
                return;
            }
        }

        // Reached when the flag is empty or enabled. From here the method behaves the same as
        // sendAdImpressionTime.
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_impression_time");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Prefixes the click action with "ad_click_". For example, "open" is sent as "ad_click_open".
     * No ad unit is sent.
     */
    public static void sendAdClick(Context context, String clickAction) {

        String event = "ad_click_" + clickAction;
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Joins type and event with an underscore. For example, type "banner" and event "loaded" give
     * "banner_loaded".
     */
    public static void sendAdCallback(Context context, String type, String event) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_callback_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", type + "_" + event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Selects one of sixteen fixed click names from four flags. isMissedOrRedial selects
     * "MissedCall" for incoming calls and "Redial" for outgoing ones.
     */
    public static void sendBannerClick(Context context, boolean isIncoming, boolean isBusiness, boolean isInContacts,
                                       boolean isMissedOrRedial) {

        String event;

        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_click_event");

        // Example: isIncoming false, isMissedOrRedial true, isBusiness true and isInContacts false
        // lead to "ClickBannerRedialBusiness".
        if (isIncoming) {
            if (isMissedOrRedial) {
                if (isBusiness) {
                    if (isInContacts) {
                        event = "ClickBannerMissedCallPhonebookBusiness";
                    } else {
                        event = "ClickBannerMissedCallBusiness";
                    }
                } else {
                    if (isInContacts) {
                        event = "ClickBannerMissedCallPhonebookUnknown";
                    } else {
                        event = "ClickBannerMissedCallUnknown";
                    }
                }
            } else {
                // With isMissedOrRedial false, incoming calls use the "CompletedCallIncoming"
                // prefix, then "Phonebook" when in contacts, then "Business" or "Unknown".
                if (isBusiness) {
                    if (isInContacts) {
                        event = "ClickBannerCompletedCallIncomingPhonebookBusiness";
                    } else {
                        event = "ClickBannerCompletedCallIncomingBusiness";
                    }
                } else {
                    if (isInContacts) {
                        event = "ClickBannerCompletedCallIncomingPhonebookUnknown";
                    } else {
                        event = "ClickBannerCompletedCallIncomingUnknown";
                    }
                }
            }
        } else {
            // Outgoing branch. The same flag that means a missed call for incoming calls selects
            // "Redial" here.
            if (isMissedOrRedial) {
                if (isBusiness) {
                    if (isInContacts) {
                        event = "ClickBannerRedialPhonebookBusiness";
                    } else {
                        event = "ClickBannerRedialBusiness";
                    }
                } else {
                    if (isInContacts) {
                        event = "ClickBannerRedialPhonebookUnknown";
                    } else {
                        event = "ClickBannerRedialUnknown";
                    }
                }
            } else {
                // Outgoing calls that are not a redial use "CompletedCallOutgoing", with the same
                // Phonebook and Business/Unknown parts.
                if (isBusiness) {
                    if (isInContacts) {
                        event = "ClickBannerCompletedCallOutgoingPhonebookBusiness";
                    } else {
                        event = "ClickBannerCompletedCallOutgoingBusiness";
                    }
                } else {
                    if (isInContacts) {
                        event = "ClickBannerCompletedCallOutgoingPhonebookUnknown";
                    } else {
                        event = "ClickBannerCompletedCallOutgoingUnknown";
                    }
                }
            }
        }

        Logger.info("com.ralmera.RalmeRaStatsReceiver", "event: " + event);
        // Every path above assigns event, so the extra always carries one of the sixteen names.
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the whole list in one broadcast. onReceive then stores one row per item, all with this
     * single timestamp.
     */
    public static void sendSettingsClicks(SettingsActivity context, ArrayList<String> eventArray) {

        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.settings_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_array", eventArray);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Wraps one event in a list so that it can go through the same array-based settings case as
     * sendSettingsClicks.
     */
    public static void sendSettingsClick(Context context, String event) {

        ArrayList<String> eventsArray = new ArrayList<>();
        eventsArray.add(event);
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.settings_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_array", eventsArray);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the permission list in one broadcast, and onReceive splits it into one row per item.
     */
    public static void sendPermissionClicks(PermissionCheckActivity context, ArrayList<String> eventArray) {

        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.permission_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_array", eventArray);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the caller's event under wic_click_event with the current time.
     */
    public static void sendWicClick(Context context, String event) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.wic_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Takes an Activity rather than a plain Context, but otherwise sends the same shape of
     * broadcast as the other single-event senders.
     */
    public static void sendOptinClick(Activity context, String event) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.optin_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the caller's event under aftercall_click_event with the current time.
     */
    public static void sendAftercallClick(Context context, String event) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.aftercall_click_event");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Sends the caller's event under ad_impression with the current time and no feature gate.
     */
    public static void sendAdImpressionEvent(Context context, String event) {
        Intent intent = new Intent(context, RalmeRaStatsReceiver.class);
        intent.setAction("com.ralmera.stats.receiver.actions.ad_impression");
        intent.putExtra("com.ralmera.stats.receiver.extra.event_string", event);
        intent.putExtra("PARAM_EXTRA_EVENT_TIMESTAMP", System.currentTimeMillis());
        context.sendBroadcast(intent);
    }

    /**
     * Maps call attributes to ad fill event names. sendAdFill uses it for the event string it
     * sends.
     */
    public static final class EventNameBuilder {

        /**
         * The name is built as a prefix, then "Phonebook" when isInContacts is true, then
         * "Business" or "Unknown", then "Fill" or "NoFill". When isSearch is true, all flags
         * except fill are ignored, so there are thirty-four possible results.
         */
        public static String buildEventName(boolean isSearch,
                                            boolean isIncoming,
                                            boolean isBusiness,
                                            boolean isInContacts,
                                            boolean missedCall,
                                            boolean fill) {

            String event;

            // Search takes priority: only fill matters here, giving "SearchFill" or
            // "SearchNoFill".
            if (isSearch) {

                if (fill) {
                    event = "SearchFill";
                } else {
                    event = "SearchNoFill";
                }
            } else {

                // For non-search calls, isIncoming and missedCall together choose the prefix:
                // "MissedCall", "CompletedCallIncoming", "Redial" or "CompletedCallOutgoing".
                if (isIncoming) {

                    if (missedCall) {

                        if (isBusiness) {

                            if (isInContacts) {

                                if (fill) {
                                    event = "MissedCallPhonebookBusinessFill";
                                } else {
                                    event = "MissedCallPhonebookBusinessNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "MissedCallBusinessFill";
                                } else {
                                    event = "MissedCallBusinessNoFill";
                                }
                            }
                        } else {

                            if (isInContacts) {

                                if (fill) {
                                    event = "MissedCallPhonebookUnknownFill";
                                } else {
                                    event = "MissedCallPhonebookUnknownNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "MissedCallUnknownFill";
                                } else {
                                    event = "MissedCallUnknownNoFill";
                                }
                            }
                        }
                    } else {

                        // Incoming call that was not missed. Example: isBusiness true,
                        // isInContacts false and fill true give
                        // "CompletedCallIncomingBusinessFill".
                        if (isBusiness) {

                            if (isInContacts) {

                                if (fill) {
                                    event = "CompletedCallIncomingPhonebookBusinessFill";
                                } else {
                                    event = "CompletedCallIncomingPhonebookBusinessNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "CompletedCallIncomingBusinessFill";
                                } else {
                                    event = "CompletedCallIncomingBusinessNoFill";
                                }
                            }
                        } else {

                            if (isInContacts) {

                                if (fill) {
                                    event = "CompletedCallIncomingPhonebookUnknownFill";
                                } else {
                                    event = "CompletedCallIncomingPhonebookUnknownNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "CompletedCallIncomingUnknownFill";
                                } else {
                                    event = "CompletedCallIncomingUnknownNoFill";
                                }
                            }
                        }
                    }
                } else {

                    // On the outgoing side, missedCall true selects the "Redial" prefix instead of
                    // "MissedCall".
                    if (missedCall) {

                        if (isBusiness) {

                            if (isInContacts) {

                                if (fill) {
                                    event = "RedialPhonebookBusinessFill";
                                } else {
                                    event = "RedialPhonebookBusinessNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "RedialBusinessFill";
                                } else {
                                    event = "RedialBusinessNoFill";
                                }
                            }
                        } else {

                            if (isInContacts) {

                                if (fill) {
                                    event = "RedialPhonebookUnknownFill";
                                } else {
                                    event = "RedialPhonebookUnknownNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "RedialUnknownFill";
                                } else {
                                    event = "RedialUnknownNoFill";
                                }
                            }
                        }
                    } else {

                        // Outgoing call that was not a redial. Example: isBusiness false,
                        // isInContacts true and fill false give
                        // "CompletedCallOutgoingPhonebookUnknownNoFill".
                        if (isBusiness) {

                            if (isInContacts) {

                                if (fill) {
                                    event = "CompletedCallOutgoingPhonebookBusinessFill";
                                } else {
                                    event = "CompletedCallOutgoingPhonebookBusinessNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "CompletedCallOutgoingBusinessFill";
                                } else {
                                    event = "CompletedCallOutgoingBusinessNoFill";
                                }
                            }
                        } else {

                            if (isInContacts) {

                                if (fill) {
                                    event = "CompletedCallOutgoingPhonebookUnknownFill";
                                } else {
                                    event = "CompletedCallOutgoingPhonebookUnknownNoFill";
                                }
                            } else {

                                if (fill) {
                                    event = "CompletedCallOutgoingUnknownFill";
                                } else {
                                    event = "CompletedCallOutgoingUnknownNoFill";
                                }
                            }
                        }
                    }
                }

                // Only the non-search names are logged here. Search names are returned without a
                // log line.
                Logger.info("com.ralmera.RalmeRaStatsReceiver", "event: " + event);
            }

            // Every branch assigns event, so the result is never null.
            return event;
        }
    }

}
