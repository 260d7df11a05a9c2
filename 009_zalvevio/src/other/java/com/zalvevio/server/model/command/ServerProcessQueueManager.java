/*
 * Queues command execution requests through queueForExecution, which fails when the command is
 * missing or cannot be instantiated, and lets pending entries be reordered or removed.
 */
package com.zalvevio.server.model.command;

import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;

public interface ServerProcessQueueManager {
	String queueForExecution(CommandExecutionRequest execRequest) throws CommandNotFoundException, CommandInstantiationException;
	
	ServerProcessManagerProcesses getProcesses();
	
  ServerProcessManagerProcesses movePendingProcessBackward( ClcProcessReflection processReflection );
  ServerProcessManagerProcesses movePendingProcessForward( ClcProcessReflection processReflection );
  /**
   * PendingClcProcess calls this from its stop methods to leave the queue.
   */
  void removePendingProcess(PendingClcProcess pendingProcess);


}
