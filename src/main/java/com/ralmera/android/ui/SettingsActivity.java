package com.ralmera.android.ui;

import android.app.Activity;

/**
 * The SDK's settings screen. It has no content of its own.
 */
public class SettingsActivity extends Activity {
}
