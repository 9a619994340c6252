package app.intents;

import android.content.Context;
import android.content.Intent;

import com.ralmera.data.Search;

import core.SearchController;

/**
 * RalmeRa - Scraping End Handler
 * 
 * Scraping End Handler handles an intent sent by the scraping component.
 * 
 */
public class ScrapingEndHandler extends IntentHandler {

	private static final String TAG = ScrapingEndHandler.class.getSimpleName();
	
	public ScrapingEndHandler(Context context) {
		
		super(context);
		
	}
	
	@Override
	public void handleIntent(Intent intent) {

		if (intent.getAction().equals("com.ralmera.android.intent.SCRAPPING_COMM_END")) {
	        Logger.debug(TAG, " processing intent ...");
			this.intent = intent;

	        //get the senderClidInit field, if it exists
	        String senderClidInit = null;
	        try {
		        senderClidInit = intent.getStringExtra("senderClidInit");
	        } catch (Exception e) {
	        	Logger.debug(TAG, "No senderPid - old client");
	        }

			// check if the field is present and matches the clid of the current client
	        if ( (senderClidInit != null) && senderClidInit.equals(SdkManager.getConfig().getClid()) ) {
		        String errorString = intent.getStringExtra("errorString");
		        Search search = (Search) intent.getSerializableExtra("search");
		        
	            Logger.debug(TAG, "search = " + search + ": errors = " + errorString );

		        // lock the processing via a lock object
		        synchronized (lock) {

		        	// check if the object is locked.
		            Logger.debug(TAG, "Lock held by processSearch: " + lock.isHeldByCurrentThread());
			        
					if (search != null) {
						SdkManager.getConfig().setSearch(search);
						SearchController.getInstance(context).notifySearchSuccess();
					} else {
						SearchController.getInstance(context).notifySearchFailed(errorString);
					}
					
		        }
		        
	        }
	        
        } else if (nextHandler != null) {
        	nextHandler.handleIntent(intent);
        } 

	}		

}
