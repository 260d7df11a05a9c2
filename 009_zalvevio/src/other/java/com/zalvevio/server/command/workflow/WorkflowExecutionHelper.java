/*
 * Finds the channel that serves a workflow handler. With mode 0 a lone channel is returned
 * unchecked; otherwise a channel needs the handler's class key and, with mode 0, its output type,
 * so of two channels sharing the key the one whose type matches wins.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;

import java.util.List;

final class WorkflowExecutionHelper {

	static <T extends ServerAlgoChannel> T findMatchingChannel(List<T> channels, WorkflowHandler handler) {

		int mode = ServerPersistenceCommandFactory.mode;
		List<T> channelsList = channels;
		if (mode == 0 && channelsList.size() == 1) {
			return channels.iterator().next();
		}
		// With a non-zero mode only the class key of the first channel is compared
		for (ServerAlgoChannel srvChannel : channelsList) {
			if (srvChannel.getClassKey().equals(handler.getClassKey())) {
				if (mode != 0 || srvChannel.getOutputType().equals(handler.getType())) {
					return (T) srvChannel;
				}
			}
			if (mode != 0) {
				break;
			}
		}
		return null;
	}

}
