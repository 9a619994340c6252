package app.intents;

import com.ralmera.android.ClientConfig;

/**
 * RalmeRa - SDK Manager
 * 
 * Gives the SDK's config and identity, and the statuses of the stats rows.
 * 
 */
public class SdkManager {

	public static final int STATUS_PENDING = 0;
	public static final int STATUS_DISPATCHED = 1;
	public static final int STATUS_COMPLETED = 2;
	
	private static final Identity identity = new Identity();
	
	public static ClientConfig getConfig() {
		return ConfigHolder.getInstance(null).getConfig();
	}
	
	public static Identity getIdentity() {
		return identity;
	}
	
	public static class Identity {
		
		public String getPid() {
			return getConfig().getPid();
		}
		
		public String getSafeCid() {
			return getConfig().getClid();
		}
		
		public void updatePid(String pid) {
			getConfig().setPid(pid);
		}
		
	}
	
}
