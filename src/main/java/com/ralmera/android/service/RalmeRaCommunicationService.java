package com.ralmera.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.intents.ConfigHolder;
import app.intents.Logger;
import app.intents.SdkManager;
import core.TimeProvider;

import com.ralmera.RalmeRaEventsManager;
import com.ralmera.android.ClientConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the SDK's requests to its server: the request's extras go out as a form, with the request
 * type in the path. The handshake's answer also ends the SDK's loading.
 */
public class RalmeRaCommunicationService extends IntentService {

    private static final String logTag = RalmeRaCommunicationService.class.getSimpleName();
    private static final String EXTRA_TYPE = "type";

    public RalmeRaCommunicationService() {
        super("RalmeRaCommunicationService");
    }

    /**
     * The request type and who is asking.
     */
    public static Bundle buildExtras(Context context, String type) {
        ClientConfig config = ConfigHolder.getInstance(context).getConfig();
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TYPE, type);
        extras.putString("accountId", config.getAccountId());
        extras.putString("appId", config.getAppId());
        extras.putString("packageName", context.getPackageName());
        extras.putString("pid", SdkManager.getIdentity().getPid());
        extras.putString("clid", config.getClid());
        return extras;
    }

    public static void request(Context context, String type) {
        Intent intent = new Intent(context, RalmeRaCommunicationService.class);
        intent.putExtras(buildExtras(context, type));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String type = extras.getString(EXTRA_TYPE);
        ClientConfig config = ConfigHolder.getInstance(this).getConfig();
        int respCode = -1;
        long serverTime = 0;
        String failure = null;
        try {
            StringBuilder form = new StringBuilder();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    form.append(form.length() == 0 ? "" : "&").append(key).append('=')
                            .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(config.getServerUrl() + "/" + type).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            respCode = conn.getResponseCode();
            serverTime = conn.getDate();
            conn.disconnect();
            Logger.debug(logTag, type + " answered " + respCode);
        } catch (Exception e) {
            failure = e.toString();
            Logger.error(logTag, type + " failed: " + failure);
        }
        if ("handshake".equals(type)) {
            if (respCode == 200) {
                if (serverTime != 0) {
                    TimeProvider.setCallTime(serverTime);
                }
                config.setHandshakeDone(true);
                getSharedPreferences("ralmera", 0).edit().putBoolean("sdkIsInitialized", true).apply();
                sendBroadcast(new Intent("sdk_loading_finished"));
                RalmeRaEventsManager.getInstance().onLoadingFinished(this);
            } else {
                sendBroadcast(new Intent("sdk_loading_error"));
                RalmeRaEventsManager.getInstance().onLoadingError(
                        failure != null ? failure : "Handshake answered " + respCode, this);
            }
        }
    }
}
