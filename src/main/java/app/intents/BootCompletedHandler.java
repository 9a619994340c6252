/*
 * Reacts to the system boot broadcast as one link in a chain of handlers. When the action is
 * boot-completed and the handler is enabled, it reports the boot to the stats receiver, starts a
 * sync, and restarts ad loading if the ad source type is 4. Any other intent goes on to the next
 * handler.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;

import com.ralmera.analytics.RalmeRaStatsReceiver;
import com.ralmera.android.ad.AdLoadingService;

public class BootCompletedHandler extends IntentHandler {

	private static final String TAG = BootCompletedHandler.class.getSimpleName();
	
	public BootCompletedHandler(Context context) {
		
		super(context);
		
	}
	
	@Override
	public void handleIntent(Intent intent) {

		// A boot intent that arrives while the handler is disabled also falls into the else branch
		// and is passed down the chain.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && enabled) {
 	        Logger.debug(TAG, " processing intent ...");
			this.intent = intent;
				
			RalmeRaStatsReceiver.sendSystemBooted(context);
				
        	new SyncTrigger().startSync(context);
        	
        	// reload ads after reboot
    		if (ConfigHolder.getInstance(context).getConfig().getAdSourceType() == 4) {
    			AdLoadingService.startLoading(context, "REBOOT_INTENT");
            }
        	
		} else if (nextHandler != null) {
        	nextHandler.handleIntent(intent);
		} 
		
	}
	
	
}
