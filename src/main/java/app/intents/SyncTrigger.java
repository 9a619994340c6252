/*
 * Both methods start a "sync" request through RalmeRaCommunicationService and log who asked;
 * startSync names this class as the requester.
 */
package app.intents;

import android.content.Context;

import com.ralmera.android.service.RalmeRaCommunicationService;

/**
 * RalmeRa - Sync Trigger
 * 
 * Asks the SDK's server for a sync.
 * 
 */
public class SyncTrigger {

	private static final String TAG = SyncTrigger.class.getSimpleName();
	
	public void startSync(Context context) {
		
		requestSync(context, TAG);
		
	}
	
	public void requestSync(Context context, String from) {
		
		Logger.debug(TAG, "sync requested by " + from);
		// For this type, the service stores the server's answer as settings on a 200 response.
		RalmeRaCommunicationService.request(context, "sync");
		
	}
	
}
