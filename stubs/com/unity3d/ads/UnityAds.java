package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity Ads SDK. No ad network runs here: no video ad is ever ready.
 */
public class UnityAds {

    public enum FinishState {ERROR, SKIPPED, COMPLETED}

    public enum UnityAdsError {NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR, INTERNAL_ERROR}

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        Log.i("UnityAds", "stand-in: initialize " + gameId);
    }

    public static boolean isReady() {
        return false;
    }

    public static void show(Activity activity) {
        Log.i("UnityAds", "stand-in: no ad to show");
    }
}
