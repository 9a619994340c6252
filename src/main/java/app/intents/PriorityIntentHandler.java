/*
 * Handles PRIORITY intents in two ways. When both clid and spid extras are present, it compares
 * spid with the local identity. If spid matches neither the local pid nor the safe cid, it updates
 * the pid and requests a sync. Otherwise, if the sending package is the configured priority
 * package, it replaces the settings with values from the intent, raises the priority by one and
 * requests a sync.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.WindowManager;

import com.ralmera.android.ClientConfig;
import com.ralmera.data.Setting;

/**
 * RalmeRa - Priority I Handler
 * 
 * Priority I Handler deals with priority information during SDK runtime.
 * 
 */
public class PriorityIntentHandler extends IntentHandler {

	private static final String TAG = PriorityIntentHandler.class.getSimpleName();
	
	public PriorityIntentHandler(Context context) {
		
		super(context);
		
	}	
	
	@Override
	public void handleIntent(Intent intent) {
		
		if (intent.getAction().equals("com.ralmera.android.intent.PRIORITY") && enabled) {
			
	        Logger.debug(TAG, " processing intent ...");
            this.intent = intent;
			            
            // check if the clid and the sender pid are contained in the intent
            if ( (intent != null) && (intent.getStringExtra("clid") != null) && (intent.getStringExtra("spid") != null)) {

            	String spid = intent.getStringExtra("spid");
            	if (spid!=null) {                		
	            	String myPid = SdkManager.getIdentity().getPid();
	                String mySafeCid = SdkManager.getIdentity().getSafeCid();

	                // Nothing happens when spid equals either the local pid or the safe cid.
	                if (!myPid.equals(spid) && !spid.equals(mySafeCid)) {
		            	SdkManager.getIdentity().updatePid(myPid); 
	                    new SyncTrigger().requestSync(context, TAG);
	                } 
            	}
            } else {

                // The settings branch is skipped when the sender is null, the config is null, or
                // the sender differs from the priority package name.
                String packageName = senderPackage;
                ClientConfig config = SdkManager.getConfig();
                
                if ((packageName != null) && (config != null) && packageName.equals(config.getPriorityPackageName())) {
                	// apply the settings sent by the priority package, falling back to the current ones
                	Setting set = config.getSetting();
                	
                	// Each flag falls back to its current value, so an intent that carries only
                	// wic=false changes wic and leaves the other nine values as they were.
                	config.setSetting(new Setting(intent.getBooleanExtra("wic", set.isWic()),
                            intent.getBooleanExtra("wic_in_contacts", set.isWicInContacts()),
							intent.getBooleanExtra("redial", set.isRedial()),
							intent.getBooleanExtra("redial_in_contacts", set.isRedialInContacts()),
							intent.getBooleanExtra("missed_call", set.isMissedCall()),
							intent.getBooleanExtra("missed_call_in_contacts", set.isMissedCallInContacts()),
							intent.getBooleanExtra("completed_call", set.isCompletedCall()),
							intent.getBooleanExtra("completed_call_in_contacts", set.isCompletedCallInContacts()),
							intent.getBooleanExtra("unknown_caller", set.isUnknownCaller()),
							intent.getBooleanExtra("location_enabled", set.isLocationEnabled())
						)
					);
                	
                	// Priority rises by one with each accepted settings intent; starting from the
                	// 0 that InitSdkHandler sets before the handshake, the first update makes it
                	// 1.
                	config.setPriority(config.getPriority() + 1);
                	
                	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    				Display display = wm.getDefaultDisplay();
    				display.getWidth();
    				display.getHeight();

    				// The sync is requested only after the new settings and the raised priority
    				// have been stored.
    				new SyncTrigger().requestSync(context, TAG);
            	}
            }

        } else if (nextHandler != null) {
            nextHandler.handleIntent(intent);
        }		
		
	}		
	
}
