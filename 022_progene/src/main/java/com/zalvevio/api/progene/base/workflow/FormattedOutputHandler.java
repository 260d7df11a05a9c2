/*
 * Wraps an output handler so every status and message is prefixed with a bracketed name before it
 * is passed on; for example, with name Trim, "started." becomes "[Trim] started.". Object posting
 * is left to NoPostingOutputHandler.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.NoPostingOutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandler;

class FormattedOutputHandler extends NoPostingOutputHandler {

	private final String name;

	FormattedOutputHandler(OutputHandler outputHandler,
			String name) {
		super(outputHandler);
		this.name = name;
	}

	@Override
	public void postStatus(String status, Algo producer) {
		inner.postStatus(format(status), producer);
	}

	@Override
	public void postMessage(String message, Algo producer) {
		inner.postMessage(format(message), producer);
	}

	private String format(String message) {
		return String.format("[%s] %s", name, message);
	}
}
