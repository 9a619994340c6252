package app.intents;

import android.util.Log;

/**
 * RalmeRa - Logger
 * 
 * Writes the SDK's log lines through android.util.Log with the caller's tag.
 * 
 */
public class Logger {

	private static boolean thirdPartyLogging = false;
	
	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
	
	public static void info(String tag, String message) {
		Log.i(tag, message);
	}
	
	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
	
	public static void setThirdPartyLogging(boolean enabled) {
		thirdPartyLogging = enabled;
	}
	
}
