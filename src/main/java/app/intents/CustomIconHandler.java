/*
 * Applies a custom icon named in the icon extra of a SET_CUSTOM_ICON intent through XMLAttributes.
 * Other actions go to the next handler.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;

import com.ralmera.android.XMLAttributes;

public class CustomIconHandler extends IntentHandler {

	private static final String TAG = CustomIconHandler.class.getSimpleName();
	
	public CustomIconHandler(Context context) {
		
		super(context);
		
	}
	
	@Override
	public void handleIntent(Intent intent) {

		// This check does not test enabled, so the icon is applied even when the handler is
		// disabled.
		if(intent.getAction().equals("com.ralmera.android.intent.SET_CUSTOM_ICON")) {
 	        Logger.debug(TAG, " processing intent ...");
            this.intent = intent;
            
            Logger.debug(TAG, " processing intent ...");
        
            String icon = this.intent.getStringExtra("icon");
	        
        	// A missing icon extra leaves the attributes untouched, while an empty string is still
        	// passed to update.
        	if (icon != null) {
	        	XMLAttributes.getInstance(context).update(context, icon);
        	}

        } else if (nextHandler != null) {
        	nextHandler.handleIntent(intent);
        }
		
	}
	
}
