/*
 * Picks the server algo channel for a workflow handler: a lone candidate is returned unchecked,
 * otherwise the first with the handler's class key and an output type the handler lists.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;

import java.util.List;

final class WorkflowExecutionHelper {
	
	static <T extends ServerAlgoChannel> T findMatchingChannel(final List<T> serverAlgoReferences, final WorkflowHandler algoHandler) {
	
		// Stays null for an empty list or when no candidate matches.
		T result = null;
		if( serverAlgoReferences.size() == 1 ) {
			result = serverAlgoReferences.iterator().next();
		} else {
			for( final T serverAlgoChannel : serverAlgoReferences ) {
				if( serverAlgoChannel.getClassKey().equals(algoHandler.getClassKey()) ) {
					if( algoHandler.getTypes().contains(serverAlgoChannel.getOutputType()) ) {
						result = serverAlgoChannel;
						break;
					}
				}
			}
		}
		return result;
	}
	
}
