package app.intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * RalmeRa - SDK Intent Receiver
 * 
 * Receives the SDK's intents, links the handlers into one chain and hands each intent to its head.
 * 
 */
public class SdkIntentReceiver extends BroadcastReceiver {

	private static final String TAG = SdkIntentReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger.debug(TAG, "received " + intent.getAction());
		Context appContext = context.getApplicationContext();
		ConfigHolder.getInstance(appContext);
		
		IntentHandler head = new InitSdkHandler(appContext);
		head.setNextHandler(new BootCompletedHandler(appContext))
			.setNextHandler(new BannerStateHandler(appContext))
			.setNextHandler(new CustomIconHandler(appContext))
			.setNextHandler(new HeartbeatHandler(appContext))
			.setNextHandler(new MakeCallHandler(appContext))
			.setNextHandler(new PriorityIntentHandler(appContext))
			.setNextHandler(new ScrapingEndHandler(appContext))
			.setNextHandler(new SendRatingHandler(appContext));
		
		// the package that an intent names is set by its sender: the system names the sender, where it shares its identity
		head.setSenderPackage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? getSentFromPackage() : null);
		head.handleIntent(intent);
		
	}
	
}
