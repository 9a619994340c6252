package com.ralmera;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * An abstract BroadcastReceiver listening to the loading events dispatched by the SDK.
 */
public abstract class RalmeRaEventsListener extends BroadcastReceiver {

    private static final String logTag = RalmeRaEventsListener.class.getSimpleName();
    /**
     * Covers all three loading actions, so a single receiver registered with this filter gets
     * started, finished and error events.
     */
    public static final IntentFilter statusFilter = new IntentFilter();

    static {
        statusFilter.addAction("sdk_loading_started");
        statusFilter.addAction("sdk_loading_finished");
        statusFilter.addAction("sdk_loading_error");
    }

}
