/*
 * Parses a comma-separated list of "clid:timestamp" entries into ClientRecords keyed by clid, and
 * toString writes them back in the same form, so a stored string round-trips in insertion order.
 */
package app.intents;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RalmeRa - Client Registry
 * 
 * The known clients by client id, kept in the config as "clid:timestamp" entries separated by ",".
 * 
 */
public class ClientRegistry {

	/**
	 * Insertion order is kept, so toString writes entries in the order they were first added;
	 * adding a record whose clid is already present replaces it but keeps its place.
	 */
	private final Map<String, ClientRecord> records = new LinkedHashMap<>();
	
	public ClientRegistry(String stored) {
		
		for (String entry : stored.split(",")) {
			// Splitting at the last colon keeps a clid that contains colons whole, e.g. "a:b:5"
			// gives clid "a:b" and timestamp 5. An entry with no colon, or with an empty clid, is
			// skipped, and a non-numeric timestamp throws NumberFormatException.
			int separator = entry.lastIndexOf(':');
			if (separator > 0) {
				addRecord(new ClientRecord(entry.substring(0, separator), Long.parseLong(entry.substring(separator + 1))));
			}
		}
		
	}
	
	public void addRecord(ClientRecord record) {
		records.put(record.getClid(), record);
	}
	
	public ClientRecord getRecord(String clid) {
		return records.get(clid);
	}
	
	@Override
	public String toString() {
		
		StringBuilder stored = new StringBuilder();
		for (ClientRecord record : records.values()) {
			if (stored.length() > 0) {
				stored.append(',');
			}
			stored.append(record.getClid()).append(':').append(record.getTimestamp());
		}
		return stored.toString();
		
	}
	
}
