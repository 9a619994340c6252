package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the StartApp ad SDK's ads. No ad network runs here: the exit ad is never shown.
 */
public class StartAppAd {

    public static void onBackPressed(Context context) {
        Log.i("StartAppAd", "stand-in: no exit ad");
    }
}
