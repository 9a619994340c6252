package app.intents;

import android.content.Context;
import android.content.Intent;

/**
 * RalmeRa - Banner StateHandler
 * 
 * Banner State Handler handles the banner visibility during SDK runtime.
 * 
 */
public class BannerStateHandler extends IntentHandler {

	private static final String TAG = BannerStateHandler.class.getSimpleName();
	
	public BannerStateHandler(Context context) {
		
		super(context);
		
	}	
	
	@Override
	public void handleIntent(Intent intent) {
		
		if (intent.getAction().equals("com.ralmera.android.intent.BANNERSTATE") && enabled) {
			
		    Logger.debug(TAG, " processing intent ...");
	        this.intent = intent;
		     
	        // get banner state
	        boolean bannerState = this.intent.getBooleanExtra("bannerState", true);

	        Logger.debug(TAG, "Current packagename = " + context.getApplicationContext().getPackageName() + " : " + "Sending packagename = " + senderPackage);
	        
	        // verify, that the client is from an CIA application
	        if ( PackageUtils.isCiaPackage(context.getApplicationContext().getPackageName()) 
	        		&& PackageUtils.isCiaPackage(senderPackage) ) {

	            Logger.debug(TAG, "from an cia application and in the CIA/KA App");
	        	
	    	    // store the banner state
	    		SdkManager.getConfig().setBannerState(bannerState);
	            
	        }
	        
        } else if (nextHandler != null) {
        	nextHandler.handleIntent(intent);
        } 
		
	}		
	
}
