package app.intents;

/**
 * RalmeRa - Receiver Status
 * 
 * The outcome of a stats dispatch, as reported back to the stats receiver.
 * 
 */
public enum ReceiverStatus {
	STATUS_OKAY,
	STATUS_ERROR
}
