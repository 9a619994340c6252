/*
 * Runs stat-event uploads and completions on an IntentService worker thread, one queued intent at
 * a time. The two static starters build an explicit intent carrying an action and a row id, and
 * start the service with the application context. onHandleIntent then branches on the action. A
 * dispatch checks the row's status and its stored event string, POSTs the string to the configured
 * stats server, moves the row through pending, dispatched and completed, and reports okay or error
 * to RalmeRaStatsReceiver. A complete action passes the row id to the stats database.
 */
package com.ralmera.analytics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.intents.NetworkChecker;
import app.intents.ReceiverStatus;
import app.intents.SdkManager;
import app.intents.StatsDatabase;
import app.intents.StatsEventStore;
import app.intents.ConfigHolder;
import app.intents.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Scanner;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RalmeRaStatsCommunicationService extends IntentService {
    private static final String ACTION_DISPATCH_STAT_EVENT = "com.ralmera.stats.action.dispatch_stat_event";
    private static final String ACTION_COMPLETE_STAT_EVENT = "com.ralmera.stats.action.complete_stat_event";
    private static final String ACTION_DISPATCH_STAT_EVENT_STRING = "com.ralmera.stats.action.dispatch_stat_event_string";

    /**
     * onHandleIntent reads this extra with a default of -1. Both branches treat -1 as a missing
     * row id and report it as an error.
     */
    private static final String EXTRA_ROW_ID = "com.ralmera.stats.extra.row_id";

    /**
     * Starts this service to dispatch the stat event stored under the given row id. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void dispatchStatEvent(Context context, long rowId) {
        // Repeated calls queue intents, and the worker handles them in order, one at a time.
        Intent intent = new Intent(context.getApplicationContext(), RalmeRaStatsCommunicationService.class);
        intent.setAction(ACTION_DISPATCH_STAT_EVENT);
        intent.putExtra(EXTRA_ROW_ID, rowId);
        context.getApplicationContext().startService(intent);
    }

    /**
     * Starts this service to complete the stat event stored under the given row id. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void completeStatEvent(Context context, long rowId) {
        // Built the same way as dispatchStatEvent. Only the action differs, so the worker routes
        // it to completeEvent and makes no network send.
        Intent intent = new Intent(context.getApplicationContext(), RalmeRaStatsCommunicationService.class);
        intent.setAction(ACTION_COMPLETE_STAT_EVENT);
        intent.putExtra(EXTRA_ROW_ID, rowId);
        context.getApplicationContext().startService(intent);
    }

    public RalmeRaStatsCommunicationService() {
        // IntentService uses this name for its worker thread.
        super("RalmeRaStatsCommunicationService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so the blocking HTTP calls below do not hold up the main
        // thread. A null intent or a null action ends without any report.
        if (intent != null) {
            final String action = intent.getAction();
            final long rowId = intent.getLongExtra(EXTRA_ROW_ID, -1);
            if (action != null) {
                switch (action) {
                    case ACTION_DISPATCH_STAT_EVENT_STRING:
                        break;
                    case ACTION_DISPATCH_STAT_EVENT:
                        // With no row id, an error is still reported, carrying rowId -1, so
                        // listeners get a result for this request.
                        if (rowId == -1) {
                            RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_ERROR);
                            break;
                        } else {
                            // A row already marked completed is reported as okay without being
                            // sent again, so a duplicate dispatch for the same row makes no second
                            // POST.
                            if (StatsDatabase.getInstance(getApplicationContext()).getStatus(rowId) == SdkManager.STATUS_COMPLETED) {
                                RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_OKAY);
                                break;
                            } else {
                                // With no network the row is reported as an error and its stored
                                // status is left as it was.
                                if (!NetworkChecker.isConnected(this)) {
                                    RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_ERROR);

                                } else {
                                    String eventString = StatsEventStore.getInstance(getApplicationContext()).getEventString(rowId);
                                    // A null or empty stored string leaves nothing to post, so it
                                    // is reported as an error before any status change.
                                    if (eventString == null || eventString.equals("")) {
                                        RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_ERROR);

                                    } else {
                                        Logger.debug("com.ralmera.RalmeRaStatsCommunicationService", "Dispatching event: " + eventString);
                                        // The status moves to pending before the request, to
                                        // dispatched once the body is written, and to completed
                                        // only on HTTP 200. A failure leaves the row at the last
                                        // status it reached.
                                        StatsDatabase.getInstance(getApplicationContext()).setStatus(rowId, SdkManager.STATUS_PENDING);
                                        Logger.debug("com.ralmera.RalmeRaStatsCommunicationService", "Event string dispatch status: PENDING");

                                        HttpURLConnection conn = null;
                                        try {
                                            final String statsServerUrl = ConfigHolder.getInstance(getApplicationContext()).getConfig().getStatsServerUrl();
                                            Logger.debug("com.ralmera.RalmeRaStatsCommunicationService", "url = " + statsServerUrl);
                                            // Parsing through URI first means a malformed config
                                            // URL throws here. That exception lands in the generic
                                            // catch and is reported as an error below.
                                            URL url = new URI(statsServerUrl).toURL();
                                            conn = (HttpURLConnection) url.openConnection();
                                            conn.setRequestMethod("POST");
                                            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                            conn.setRequestProperty("Content-Length", Integer.toString(eventString.length()));

                                            // Connect and read are each capped at 10000 ms, so a
                                            // stalled server raises SocketTimeoutException instead
                                            // of blocking the worker thread.
                                            conn.setConnectTimeout(10000);
                                            conn.setReadTimeout(10000);
                                            conn.setUseCaches(false);
                                            conn.setDoOutput(true);
                                            // A chunk length of 0 selects the default chunk size,
                                            // so the body is streamed in chunks rather than
                                            // buffered whole first.
                                            conn.setChunkedStreamingMode(0);
                                            final OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(out, "UTF-8"));
                                            // Writes the event string as UTF-8. Closing the writer
                                            // and the stream finishes the body before the response
                                            // is read.
                                            writer.write(eventString);
                                            writer.flush();
                                            writer.close();
                                            out.close();
                                            conn.connect();
                                            Logger.debug("com.ralmera.RalmeRaStatsCommunicationService", "Con timeout " + conn.getConnectTimeout() +
                                                    ", redial " + conn.getReadTimeout());
                                            StatsDatabase.getInstance(getApplicationContext()).updateStatus(rowId, SdkManager.STATUS_DISPATCHED);
                                            Logger.debug("com.ralmera.RalmeRaStatsCommunicationService", "Event string dispatch status: DISPATCHED");

                                            // Waits for the server response
                                            int respCode = conn.getResponseCode();

                                            // getResponseCode blocks until the server answers or
                                            // the read timeout runs out. Only 200 counts as
                                            // success; any other code is logged and falls through
                                            // to the error report after the try block.
                                            if (respCode == HttpURLConnection.HTTP_OK) {
                                                InputStream is = new BufferedInputStream(conn.getInputStream());
                                                InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
                                                // The \A delimiter matches only at the start of
                                                // input, so next() returns the whole response body
                                                // as one token. An empty body logs an empty string.
                                                Scanner s = new Scanner(isr).useDelimiter("\\A");
                                                Logger.info("com.ralmera.RalmeRaStatsCommunicationService", "Statuscode: " + (s.hasNext() ? s.next() : ""));

                                                conn.disconnect();
                                                isr.close();

                                                // Only this path marks the row completed. The okay
                                                // result and the cleanup broadcast follow, and the
                                                // break skips the error report below; the finally
                                                // block still runs first.
                                                StatsDatabase.getInstance(getApplicationContext()).updateStatus(rowId, SdkManager.STATUS_COMPLETED);
                                                Logger.info("com.ralmera.RalmeRaStatsCommunicationService", "Event string dispatch status: COMPLETED for rowId=" + rowId);
                                                RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_OKAY);
                                                RalmeRaStatsReceiver.sendSystemCleanup(getApplicationContext());
                                                break;
                                            } else {
                                                Logger.error("com.ralmera.RalmeRaStatsCommunicationService", "Http request failed with requestStatusCode: " + respCode);
                                            }
                                        } catch (SocketTimeoutException e) {
                                            if (NetworkChecker.isConnected(this)) {
                                            }
                                        } catch (Exception e) {
                                            Logger.debug("com.ralmera.RalmeRaStatsCommunicationService", "Transmission failed!");
                                        } finally {
                                            // a failed send closes its connection too
                                            if (conn != null) {
                                                // Runs on every exit from the try, including the
                                                // success break, so the connection is released after
                                                // both success and failure.
                                                conn.disconnect();
                                            }
                                        }
                                        // Reached after a non-200 response, a timeout or any other
                                        // exception. The row keeps the pending or dispatched
                                        // status it had reached.
                                        RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_ERROR);
                                    }
                                }

                            }
                        }
                        break;
                    case ACTION_COMPLETE_STAT_EVENT:
                        // A missing row id on the complete action is also reported through the
                        // dispatch-completed broadcast, with an error status.
                        if (rowId == -1) {
                            RalmeRaStatsReceiver.sendServiceDispatchCompleted(getApplicationContext(), rowId, ReceiverStatus.STATUS_ERROR);
                        } else {
                            // With a valid id the row is completed in the database, and no result
                            // broadcast is sent from here.
                            StatsDatabase.getInstance(getApplicationContext()).completeEvent(rowId);
                        }
                        break;
                }
            }
        }
    }


}
