/*
 * Refreshes the last-seen time of a known client when a HEARTBEAT intent names it in its clid
 * extra. The record is looked up in the client registry of the shared config, stamped with the
 * current time, and the registry is set back on the config. A missing clid, a missing registry or
 * an unknown clid changes nothing.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;

import com.ralmera.android.ClientConfig;

public class HeartbeatHandler extends IntentHandler {

	private static final String TAG = HeartbeatHandler.class.getSimpleName();
	
	public HeartbeatHandler(Context context) {
		
		super(context);
		
	}
	
	@Override
	public void handleIntent(Intent intent) {

		if (intent.getAction().equals("com.ralmera.android.intent.HEARTBEAT") && enabled) {
 	        
			Logger.debug(TAG, " processing intent ...");
			
			this.intent = intent;
			
			String clientPid = this.intent.getStringExtra("clid");
			
			if(clientPid != null) {

				ClientConfig config = ConfigHolder.getInstance(context).getConfig();
				ClientRegistry registry = config.getClientRegistry();
		        
				if(registry != null) {

					ClientRecord entry = registry.getRecord(clientPid);
					
					if(entry != null) {
						Logger.info(TAG, "updating timestamp for clid = " + clientPid);
						entry.setTimestamp(System.currentTimeMillis());
						// The registry is written back only when a record was found, so the config
						// receives the registry that holds the new timestamp.
						config.setClientRegistry(registry);
					}

				}

			}
		
        } else if (nextHandler != null) {
        	nextHandler.handleIntent(intent);
        } 
		
	}
	
	
}
