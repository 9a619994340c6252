package com.ralmera.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in: the push sign-in sync is an outside service and is not rebuilt here. Started when
 * a sync id is set, it does nothing.
 */
public class GoogleSyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
