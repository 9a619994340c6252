/*
 * Defines a service that refuses binding, since onBind returns null, and does no work when
 * created.
 */
package com.ralmera.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsSendService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
        
    }
}
