/*
 * Declares the queue of commands waiting to execute on the server. Requests enter through
 * queueForExecution, which returns a String and can fail on lookup, creation, authorization or
 * execution. Pending processes can be moved forward or backward, and each move returns the updated
 * process listing. PendingClcProcess calls removePendingProcess on itself when it is stopped.
 */
package com.zalvevio.server.model.command;

import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.UnableToExecuteCommandException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;

public interface ServerProcessQueueManager {
    ServerProcessManagerProcesses getProcesses();
    String queueForExecution(CommandExecutionRequest commandExecutionRequest) throws CommandNotFoundException, CommandInstantiationException, NotAuthorizedException, UnableToExecuteCommandException;
    ServerProcessManagerProcesses movePendingProcessBackward(ClcProcessReflection clcProcessReflection);
    ServerProcessManagerProcesses movePendingProcessForward(ClcProcessReflection clcProcessReflection);
    void removePendingProcess(PendingClcProcess pendingClcProcess);

}
