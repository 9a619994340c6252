package com.ralmera.android.ui;

import android.app.Activity;

/**
 * The SDK's settings screen. The first commit holds none of its content.
 */
public class SettingsActivity extends Activity {
}
