package com.zalvevio.server.model.command;

import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;

/**
 * To be implemented by processes that are sent back to the command queue if it fails fatally.
 * 
 */
public interface RequeueableProcess extends UserContextProcess {
	void doStopRequeue(CLCServerApplicationSession appSession);
	boolean wasStoppedRequeued();
	CommandExecutionRequest getCommandExecutionRequest();
}
