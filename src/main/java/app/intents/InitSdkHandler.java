/*
 * Initializes the SDK on an INITSDK intent or when power is connected. It reads the account and
 * app ids from the manifest meta-data and stores them in the SDK config, then refreshes
 * XMLAttributes and starts the sync service when a sync id is set. If the handshake is not done
 * yet, it starts it, and it applies a third-party logging flag from the intent. The constructor
 * stores the package name as soon as the handler is built.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralmera.RalmeRaEventsManager;
import com.ralmera.analytics.RalmeRaStatsReceiver;
import com.ralmera.android.GoogleSyncService;
import com.ralmera.android.XMLAttributes;

public class InitSdkHandler extends IntentHandler {
	
	private static final String TAG = InitSdkHandler.class.getSimpleName();
	
	public InitSdkHandler(Context context) {
		
		super(context);
		
		// store package name
		SdkManager.getConfig().setPackageName(context.getPackageName());
		
	}	
	
	@Override
	public void handleIntent(Intent intent) {
		
		// Both actions run the full init without checking enabled; only the stats and sync step at
		// the end depends on that flag.
		if (intent.getAction().equals("com.ralmera.android.intent.INITSDK") ||
				intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {

		    Logger.debug(TAG, " processing intent ...");
	        this.intent = intent;
	        
	        try {
	            PackageManager pm = context.getPackageManager();
	            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	            Bundle bundle = app.metaData;
	            
	            String accountKey = bundle.getString("com.ralmera.AccountId");
	            String appKey = bundle.getString("com.ralmera.AppId");
	            bundle.getBoolean("showTopBar");
	            
	            // An absent or empty account id aborts init with an IllegalStateException before
	            // anything is stored, while the app id is optional.
	            if (accountKey == null || accountKey.isEmpty()) {
	            	throw new IllegalStateException("Missing account id --- RalmeRa init failed!");
	            }
	            
	            SdkManager.getConfig().setAccountId(accountKey);
	            
	            // fetch and store appKey
	            if (appKey != null && SdkManager.getConfig().getAppId() == null) {    
	            	// The manifest app id is taken only when the config has none yet, so an id
	            	// that is already stored is kept.
	            	SdkManager.getConfig().setAppId(appKey);
	            }	
	            
	            XMLAttributes xmlManager = XMLAttributes.getInstance(context);
				xmlManager.update(context, "");
				
				// start the sync service if a sync id is set
				if(!SdkManager.getConfig().getGoogleSyncId().equals("0")){
					Intent gcmService = new Intent(context, GoogleSyncService.class);
					context.startService(gcmService);
				}
				
	        } catch (PackageManager.NameNotFoundException e) {
	            // A missing package entry is logged and turned into an IllegalStateException, so
	            // the handshake, logging and power steps below do not run.
	            Logger.error(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
	            throw new IllegalStateException("Missing account id --- RalmeRa init failed!" + " Meta data can´t be found in the manifest." );
	        }
	        
	        // start the handshake, if it is still not done.
	        if (!SdkManager.getConfig().isHandshakeDone()) {
	        	
	    		// Priority is reset to 0 every time the handshake is found not done, before it
	    		// starts and the loading-started event fires.
	    		SdkManager.getConfig().setPriority(0);
	        	
				// start handshake
	           	startHandshake();
	            
                RalmeRaEventsManager.getInstance().onLoadingStarted();
	            
	            Logger.debug(TAG, "handshake is false");
	        	
	        } else {
	            Logger.debug(TAG, "handshake is true");
	        }
	
	        // set third party logging, where the intent says
	        if (intent.hasExtra("EnableThirdPartyLogging")) {
	        	// The logging setting changes only when the extra is present, and the default of
	        	// false applies only if the extra does not hold a boolean.
	        	Logger.setThirdPartyLogging(intent.getBooleanExtra("EnableThirdPartyLogging", false));
	        }
	        
			// If intent action is POWER_CONNECTED resend pending stats and sync.
			if (this.intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && enabled) {
	    		
	    		// Connecting power sends the boot stats again and starts a sync, the same two
	    		// steps that BootCompletedHandler runs.
	    		RalmeRaStatsReceiver.sendSystemBooted(context);
	    		
	        	new SyncTrigger().startSync(context);
	    		
			}
			
		} else if (nextHandler != null) {
			nextHandler.handleIntent(intent);
		}
		
	}	

	
}
