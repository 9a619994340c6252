package app.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralmera.RalmeRa;
import com.ralmera.permissions.RalmeRaPermissionHandler;

import java.util.ArrayList;

/**
 * RalmeRa - SDK Starter
 * 
 * Starts the SDK for the hosting activity and readies what it runs on.
 * 
 */
public class SdkStarter {

	private static final String TAG = SdkStarter.class.getSimpleName();
	
	private static SdkIntentReceiver powerReceiver = null;
	
	public static void start(Activity activity) {
		
		RalmeRaPermissionHandler.initRalmeRa(activity, false, RalmeRa.OptInPresentationType.ServerControlled,
				new ArrayList<String>());
		
	}
	
	public static void setup(Activity activity) {
		
		if (activity == null) {
			return;
		}
		
		Context context = activity.getApplicationContext();
		ConfigHolder.getInstance(context);
		
		// POWER_CONNECTED is no longer delivered to receivers of the manifest
		if (powerReceiver == null) {
			Logger.debug(TAG, "registering for " + Intent.ACTION_POWER_CONNECTED);
			powerReceiver = new SdkIntentReceiver();
			context.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		}
		
	}
	
}
