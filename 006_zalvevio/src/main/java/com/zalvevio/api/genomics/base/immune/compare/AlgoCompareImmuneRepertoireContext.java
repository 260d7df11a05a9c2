/*
 * Bundles the three services a repertoire comparison gets from its context. The message handler,
 * temporary object manager and activity are all fixed at construction. Messages are routed through
 * one OutputHandlerAsMessageHandler, which wraps the output handler together with the algorithm.
 * Every call to getMessageHandler returns that same adapter rather than a new one.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MessageHandler;

public class AlgoCompareImmuneRepertoireContext implements CompareImmuneRepertoireContext {

	private final MessageHandler messageHandler;
	private final TemporaryObjectManager temporaryObjectManager;
	private final Activity activity;

	public AlgoCompareImmuneRepertoireContext(Algo algo, OutputHandler outputHandler, TemporaryObjectManager temporaryObjectManager, Activity activity) {
		this.messageHandler = new OutputHandlerAsMessageHandler(outputHandler, algo);
		this.temporaryObjectManager = temporaryObjectManager;
		this.activity = activity;
	}

	@Override
	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	@Override
	public TemporaryObjectManager getTemporaryObjectManager() {
		return temporaryObjectManager;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

}
