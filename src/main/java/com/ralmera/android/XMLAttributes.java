package com.ralmera.android;

import android.content.Context;

/**
 * Keeps the name of the icon the SDK shows ("" for the default) in the "ralmera" preferences.
 */
public class XMLAttributes {

    private static XMLAttributes instance = null;

    public static synchronized XMLAttributes getInstance(Context context) {
        if (instance == null) {
            instance = new XMLAttributes();
        }
        return instance;
    }

    public void update(Context context, String icon) {
        context.getSharedPreferences("ralmera", Context.MODE_PRIVATE).edit().putString("icon", icon).apply();
    }
}
