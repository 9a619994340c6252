package com.yandex.metrica;

import android.util.Log;

/**
 * Stand-in for the Yandex Metrica analytics SDK: events are written to the log, not sent.
 */
public class YandexMetrica {

    public static void reportEvent(String eventName) {
        Log.i("YandexMetrica", "event: " + eventName);
    }
}
