/*
 * Shows the mainact layout as its content and does nothing else.
 */
package com.teldalix.explorethat;

import android.app.Activity;
import android.os.Bundle;

public class Mainact extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainact);
    }
}
