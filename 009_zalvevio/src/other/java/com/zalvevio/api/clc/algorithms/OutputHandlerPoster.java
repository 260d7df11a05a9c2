/*
 * Adapts an OutputHandler to the AlgoMessenger interface by passing each status message,
 * informational message and list of result objects on with the algorithm given at construction
 * attached.
 */
package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public final class OutputHandlerPoster implements AlgoMessenger {
	private final Algo algo;
	private final OutputHandler outputHandler;

	public OutputHandlerPoster(Algo algo, OutputHandler outputHandler) {
  		this.algo = algo;
  		this.outputHandler = outputHandler;
	}

	public void postStatus(String msg) {
		outputHandler.postStatus(msg, algo);
	}

	public void postMessage(String msg) {
  		outputHandler.postMessage(msg, algo);
	}

	/**
	 * Exceptions thrown by the handler reach the caller unchanged.
	 */
	public void postObjects(List<? extends ClcObject> objects) throws AlgoException, InterruptedException {
		outputHandler.postOutputObjects(objects, algo);
	}
}
