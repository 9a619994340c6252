/*
 * Opens the dialer with the number from the phone extra of a MAKE_CALL intent when the handler is
 * enabled. Other intents go to the next handler.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MakeCallHandler extends IntentHandler {

	private static final String TAG = MakeCallHandler.class.getSimpleName();
	
	public MakeCallHandler(Context context) {
		
		super(context);
		
	}
	
	@Override
	public void handleIntent(Intent intent) {
		
		if(intent.getAction().equals("com.ralmera.android.intent.MAKE_CALL") && enabled) {

	        Logger.debug(TAG, " processing intent ...");
            this.intent = intent;
			        	
            String dialPhoneNumber = this.intent.getStringExtra("phone");
            // A missing phone extra does nothing.
            if (dialPhoneNumber!=null) {
            	Logger.debug(TAG, "tel:"+dialPhoneNumber);
            	
    			// ACTION_DIAL only shows the number in the dialer; the user still has to place the
    			// call.
    			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
    			// A phone extra of 12345, for example, becomes the URI tel:12345.
    			dialIntent.setData(Uri.parse("tel:" + dialPhoneNumber));
    			// FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity,
    			// and starting an activity from a non-Activity context without it throws an
    			// exception.
    			dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(dialIntent);            	
            }

		} else if(nextHandler != null) {
        	nextHandler.handleIntent(intent);
        }
		
	}

}
