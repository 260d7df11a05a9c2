package com.zalvevio.api.base.util;

/**
 * A NullMessageHandler ignores all incoming messages
 */
public class NullMessageHandler implements MessageHandler {

    /**
     * Shared no-op handler for callers that need a MessageHandler but want no output.
     */
    public static final MessageHandler NULL_INSTANCE = new NullMessageHandler();

	public void postMessage(String message) {
		// Ignores all incoming messages
	}
	
	public void postStatus(String status) {
		// Ignores all incoming messages		
	}
}
