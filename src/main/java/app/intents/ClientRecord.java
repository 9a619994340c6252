package app.intents;

/**
 * RalmeRa - Client Record
 * 
 * A client id with the time it was last seen.
 * 
 */
public class ClientRecord {

	private final String clid;
	private long timestamp;
	
	public ClientRecord(String clid, long timestamp) {
		
		this.clid = clid;
		this.timestamp = timestamp;
		
	}
	
	public String getClid() {
		return clid;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
}
