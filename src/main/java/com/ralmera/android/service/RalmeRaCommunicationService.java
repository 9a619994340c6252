/*
 * Each request is an intent to this IntentService, handled one at a time on its worker thread.
 * request packs the type and the caller's identity with buildExtras and starts the service.
 * onHandleIntent posts every non-null extra as a form field to the server URL plus "/type". On a
 * 200 answer to a handshake or sync, it stores the answer's known JSON keys into the "ralmera"
 * preferences. A handshake then either records success and broadcasts loading finished, or
 * broadcasts a loading error carrying the exception text or response code.
 */
package com.ralmera.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.intents.ConfigHolder;
import app.intents.Logger;
import app.intents.SdkManager;
import core.TimeProvider;

import com.ralmera.RalmeRaEventsManager;
import com.ralmera.android.ClientConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to its server: the request's extras go out as a form, with the request
 * type in the path. The answer to a handshake or a sync carries the server's settings for the SDK, and
 * the handshake's answer also ends the SDK's loading.
 */
public class RalmeRaCommunicationService extends IntentService {

    private static final String logTag = RalmeRaCommunicationService.class.getSimpleName();
    /**
     * Sent to the server as a form field too, since the form loop writes every extra.
     */
    private static final String EXTRA_TYPE = "type";

    /**
     * The server's settings, by the type that their readers (ClientConfig, RalmeRaStatsReceiver) use.
     */
    private static final List<String> LONG_SETTINGS = Arrays.asList("activationDate", "expiryDate", "odTimeout");
    private static final List<String> INT_SETTINGS = Arrays.asList("odType", "adSourceType");
    private static final List<String> BOOLEAN_SETTINGS = Arrays.asList("showOptIn", "optInEnabled", "autoStart",
            "skipPermissionFeedback", "statsEnabled", "com.ralmera.EVENT_LOGGING_ENABLED_SHARED_PREFS_KEY");
    private static final List<String> STRING_SETTINGS = Arrays.asList("featureList", "googleSyncId", "priorityPackageName");

    public RalmeRaCommunicationService() {
        // The name labels the service's worker thread.
        super("RalmeRaCommunicationService");
    }

    /**
     * The request type and who is asking.
     */
    public static Bundle buildExtras(Context context, String type) {
        // getInstance with a context creates the holder if none exists, so the lines below can
        // rely on it.
        ClientConfig config = ConfigHolder.getInstance(context).getConfig();
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TYPE, type);
        extras.putString("accountId", config.getAccountId());
        extras.putString("appId", config.getAppId());
        extras.putString("packageName", context.getPackageName());
        // SdkManager reads the holder with a null context, which returns null unless a holder
        // exists, so the getInstance call above has to run first.
        extras.putString("pid", SdkManager.getIdentity().getPid());
        // Reading clid or pid creates and stores it on first use.
        extras.putString("clid", config.getClid());
        return extras;
    }

    public static void request(Context context, String type) {
        Intent intent = new Intent(context, RalmeRaCommunicationService.class);
        intent.putExtras(buildExtras(context, type));
        // startService only queues the intent; the request runs later on the worker thread, not
        // inside this call.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            // Without extras there is no type, so the intent is dropped.
            return;
        }
        Bundle extras = intent.getExtras();
        String type = extras.getString(EXTRA_TYPE);
        ClientConfig config = ConfigHolder.getInstance(this).getConfig();
        // Stays -1 when the exchange fails before a response code is read, so a handshake then
        // takes the error branch.
        int respCode = -1;
        // HttpURLConnection.getDate gives 0 when the answer has no Date header.
        long serverTime = 0;
        String failure = null;
        try {
            StringBuilder form = new StringBuilder();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Null values, such as an accountId not yet stored, are left out. Others go as
                // String.valueOf, so non-string extras are sent as text.
                if (value != null) {
                    // Only values are URL-encoded, not keys, e.g. "type=handshake&appId=x"; field
                    // order follows the Bundle's keySet.
                    form.append(form.length() == 0 ? "" : "&").append(key).append('=')
                            .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                }
            }
            // With the default server and type "sync" this posts to ".../sdk/sync".
            HttpURLConnection conn = (HttpURLConnection) new URL(config.getServerUrl() + "/" + type).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            // Each 10-second timeout throws a SocketTimeoutException, which the catch below
            // records as the failure.
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            respCode = conn.getResponseCode();
            serverTime = conn.getDate();
            // Only a 200 answer to these two types is read for settings; other types and codes
            // leave the preferences unchanged.
            if (respCode == HttpURLConnection.HTTP_OK && ("handshake".equals(type) || "sync".equals(type))) {
                storeSettings(conn.getInputStream());
            }
            conn.disconnect();
            Logger.debug(logTag, type + " answered " + respCode);
        } catch (Exception e) {
            // Any exception ends here, including one from storeSettings. Because respCode was read
            // first, a 200 handshake whose settings fail to parse still counts as done, with none
            // of its settings stored.
            failure = e.toString();
            Logger.error(logTag, type + " failed: " + failure);
        }
        // Only a handshake leads to broadcasts and events; other types end after logging.
        if ("handshake".equals(type)) {
            if (respCode == HttpURLConnection.HTTP_OK) {
                // The server's clock goes to TimeProvider only when the answer had a Date header.
                if (serverTime != 0) {
                    TimeProvider.setCallTime(serverTime);
                }
                config.setHandshakeDone(true);
                // Written straight to the same preferences file, under a key ClientConfig has no
                // accessor for.
                getSharedPreferences("ralmera", MODE_PRIVATE).edit().putBoolean("sdkIsInitialized", true).apply();
                sendBroadcast(new Intent("sdk_loading_finished"));
                RalmeRaEventsManager.getInstance().onLoadingFinished(this);
            } else {
                sendBroadcast(new Intent("sdk_loading_error"));
                // The exception text is passed when there was one, otherwise the code, e.g.
                // "Handshake answered 500".
                RalmeRaEventsManager.getInstance().onLoadingError(
                        failure != null ? failure : "Handshake answered " + respCode, this);
            }
        }
    }

    /**
     * Stores each setting that the answer holds; an answer that is no JSON object changes nothing.
     */
    private void storeSettings(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder body = new StringBuilder();
        // Lines are appended without their line breaks before the body is parsed as JSON.
        for (String line; (line = reader.readLine()) != null; ) {
            body.append(line);
        }
        reader.close();
        JSONObject settings;
        try {
            settings = new JSONObject(body.toString());
        } catch (JSONException e) {
            Logger.debug(logTag, "no settings in the answer: " + body);
            // A body that is not a JSON object, e.g. an empty one, stores nothing and returns
            // normally.
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("ralmera", MODE_PRIVATE).edit();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys outside the four lists are ignored. Each listed key is stored with the type its
            // reader in ClientConfig or RalmeRaStatsReceiver asks for, so those typed reads do not
            // fail.
            if (LONG_SETTINGS.contains(key)) {
                // A value that cannot be read as this type throws JSONException and leaves the
                // method before apply, so none of the answer's settings are stored.
                editor.putLong(key, settings.getLong(key));
            } else if (INT_SETTINGS.contains(key)) {
                editor.putInt(key, settings.getInt(key));
            } else if (BOOLEAN_SETTINGS.contains(key)) {
                editor.putBoolean(key, settings.getBoolean(key));
            } else if (STRING_SETTINGS.contains(key)) {
                editor.putString(key, settings.getString(key));
            }
        }
        // A single apply for every key, so an answer's settings are written together or not at
        // all.
        editor.apply();
    }
}
