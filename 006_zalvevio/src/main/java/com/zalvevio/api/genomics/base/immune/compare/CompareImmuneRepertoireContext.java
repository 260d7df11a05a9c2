package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MessageHandler;

/**
 * Supplies the message handler, temporary objects and current activity that a comparison run uses.
 */
public interface CompareImmuneRepertoireContext {

	/**
	 * Get the message handler.
	 */
	MessageHandler getMessageHandler();

	/**
	 * Get the temporary object manager.
	 */
	TemporaryObjectManager getTemporaryObjectManager();

	/**
	 * Get the current activity.
	 */
	Activity getActivity();

}
