package com.ralmera.android.ui;

import android.app.Activity;

/**
 * The caller-ID screen. It has no content of its own.
 */
public class CallerIdActivity extends Activity {
}
