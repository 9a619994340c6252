package app.intents;

import android.content.Context;

import com.ralmera.android.ClientConfig;

/**
 * RalmeRa - Config Holder
 * 
 * Holds the one ClientConfig of the SDK.
 * 
 */
public class ConfigHolder {

	private static ConfigHolder instance = null;
	
	private final ClientConfig config;
	
	private ConfigHolder(Context context) {
		
		config = new ClientConfig(context.getApplicationContext());
		
	}
	
	/**
	 * With a null context the existing instance is returned, or null while there is none.
	 */
	public static synchronized ConfigHolder getInstance(Context context) {
		
		if (instance == null && context != null) {
			instance = new ConfigHolder(context);
		}
		return instance;
		
	}
	
	public ClientConfig getConfig() {
		return config;
	}
	
	public ClientConfig getClientConfig() {
		return config;
	}
	
}
