package com.ralmera.android.ui;

import android.app.Activity;

/**
 * The caller-ID screen. The first commit holds none of its content.
 */
public class CallerIdActivity extends Activity {
}
