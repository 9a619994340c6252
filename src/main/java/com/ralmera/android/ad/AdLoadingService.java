package com.ralmera.android.ad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralmera.analytics.RalmeRaStatsReceiver;

/**
 * Plain stand-in: loading ads from an ad network is not rebuilt here. Started with a source, it only
 * reports that source to the usage statistics.
 */
public class AdLoadingService extends Service {

    private static final String EXTRA_SOURCE = "source";

    public static void startLoading(Context context, String source) {
        Intent intent = new Intent(context, AdLoadingService.class);
        intent.putExtra(EXTRA_SOURCE, source);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(EXTRA_SOURCE) != null) {
            RalmeRaStatsReceiver.sendLoadedFromAdService(this, intent.getStringExtra(EXTRA_SOURCE));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
