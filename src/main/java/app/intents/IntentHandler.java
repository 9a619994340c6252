package app.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralmera.android.service.RalmeRaCommunicationService;

import java.util.concurrent.locks.ReentrantLock;

/**
 * RalmeRa - Intent Handler
 * 
 * Base of the SDK's intent handlers. Each handler deals with its own action and passes
 * every other intent to the next handler of the chain.
 * 
 */
public abstract class IntentHandler {

	protected static final ReentrantLock lock = new ReentrantLock();
	
	protected Context context;
	protected Intent intent;
	protected boolean enabled = true;
	protected IntentHandler nextHandler;
	
	/**
	 * The package that the system names as the intent's sender; null where the sender did not share its identity.
	 */
	protected String senderPackage;
	
	public IntentHandler(Context context) {
		
		this.context = context;
		
	}
	
	public abstract void handleIntent(Intent intent);
	
	/**
	 * Links the given handler behind this one and returns it, so a chain can be built in one statement.
	 */
	public IntentHandler setNextHandler(IntentHandler nextHandler) {
		
		this.nextHandler = nextHandler;
		return nextHandler;
		
	}
	
	/**
	 * Hands the sender's package to this handler and the ones behind it.
	 */
	public void setSenderPackage(String senderPackage) {
		
		this.senderPackage = senderPackage;
		if (nextHandler != null) {
			nextHandler.setSenderPackage(senderPackage);
		}
		
	}
	
	protected Bundle buildExtras(String type) {
		
		return RalmeRaCommunicationService.buildExtras(context, type);
		
	}
	
	protected void startHandshake() {
		
		RalmeRaCommunicationService.request(context, "handshake");
		context.sendBroadcast(new Intent("sdk_loading_started"));
		
	}
	
}
