/*
 * Two static helpers. isConnected reports whether the active network is connected. buildEvent
 * assembles a form-encoded string from the event name, timestamp, optional ad unit id and the
 * app's package name, URL-encoding each text value as UTF-8.
 */
package app.intents;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * RalmeRa - Network Checker
 * 
 * Tells whether the device is online and builds the form-encoded body of a stats event.
 * 
 */
public class NetworkChecker {

	public static boolean isConnected(Context context) {
		
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		// A device with no active network gives false rather than a null dereference.
		return activeNetwork != null && activeNetwork.isConnected();
		
	}
	
	public static String buildEvent(Context context, String name, long timestamp, String adUnitId) {
		
		StringBuilder event = new StringBuilder();
		event.append("event=").append(encode(name));
		event.append("&timestamp=").append(timestamp);
		// A null ad unit id leaves the field out, e.g. "event=open&timestamp=5&packageName=..."
		// with no adUnitId part.
		if (adUnitId != null) {
			event.append("&adUnitId=").append(encode(adUnitId));
		}
		event.append("&packageName=").append(encode(context.getPackageName()));
		return event.toString();
		
	}
	
	private static String encode(String value) {
		
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this conversion to an unchecked exception
			// is not expected to run.
			throw new IllegalStateException(e);
		}
		
	}
	
}
