package com.zalvevio.api.clc.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Implementer of the {@link AlgoMessenger} interface that forwards to an {@link OutputHandler}.
 *
 */
public final class OutputHandlerPoster implements AlgoMessenger
{
	private final Algo algo;
	private final OutputHandler outputHandler;

	/**
	 * Constructs an {@link OutputHandlerPoster}.
	 *
	 * @param algo  The {@link Algo}, from which messages will be sent (through a call to {@link
	 *              #postStatus(String)}, {@link #postMessage(String)}, or {@link #postObjects(List, OutputPostingInfo)}).
	 * @param outputHandler the object handling the output, and so eventually handling the status message, message and
	 *                      output objects.
	 */
	public OutputHandlerPoster(final Algo algo, final OutputHandler outputHandler)
	{
		this.algo = algo;
		this.outputHandler = outputHandler;
	}

	/**
	 * The algo is passed along so the handler can attribute the status to its sender.
	 */
	public void postStatus(String status)
	{
		outputHandler.postStatus(status, algo);
	}

	public void postMessage(String message)
	{
		outputHandler.postMessage(message, algo);
	}

	/**
	 * Any AlgoException or InterruptedException from the handler propagates unchanged.
	 */
	public void postObjects(List<? extends ClcObject> outputObjects, OutputPostingInfo outputPostingInfo)
			throws AlgoException, InterruptedException
	{
		outputHandler.postOutputObjects(outputObjects, algo, outputPostingInfo);
	}

}
