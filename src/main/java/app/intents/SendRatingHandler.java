/*
 * Answers a SEND_RATING_REQ intent, when the handler is enabled, by starting
 * RalmeRaCommunicationService with the extras that buildExtras returns for review. Other intents
 * go to the next handler.
 */
package app.intents;

import android.content.Context;
import android.content.Intent;

import com.ralmera.android.service.RalmeRaCommunicationService;

public class SendRatingHandler extends IntentHandler {

	private static final String TAG = SendRatingHandler.class.getSimpleName();

	public SendRatingHandler(Context context) {
		super(context);
	}

	@Override
	public void handleIntent(Intent intent) {

		if (intent.getAction().equals("com.ralmera.android.intent.SEND_RATING_REQ") && enabled) {
			Logger.debug(TAG, " processing intent ...");
			// The incoming intent is stored before buildExtras runs.
			this.intent = intent;

			// start the communication service with the review extras
			Intent collectorServiceIntent = new Intent(context, RalmeRaCommunicationService.class);
			collectorServiceIntent.putExtras(buildExtras("review"));
			// The service is started from the handler's context, and nothing here waits for its
			// result.
			context.startService(collectorServiceIntent);
		} else if (nextHandler != null) {
			nextHandler.handleIntent(intent);
		}
	}
}
