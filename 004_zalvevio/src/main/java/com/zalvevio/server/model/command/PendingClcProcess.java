/*
 * Represents a command request waiting in a server queue before it runs, shown to users as a
 * process. It keeps its queue position, an active flag and the reason it stopped, and it builds
 * its description and status text from the wrapped CommandExecutionRequest. Stopping through
 * either doStop marks it done and hands it to the ServerProcessQueueManager through
 * removePendingProcess. commandInitializationError marks it done without calling the queue
 * manager. Progress is reported as unknown, and suspend and resume do nothing.
 */
package com.zalvevio.server.model.command;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.CommandExecutionScope;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.HasExecutingServerDescription;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;

import javax.servlet.ServletContext;

public class PendingClcProcess extends ClcProcess implements  UserContextProcess, HasExecutingServerDescription {
    
    /**
     * Taken from the command parameters when they implement it; otherwise it is an anonymous scope
     * with no cluster scope and no dedicated node.
     */
    private CommandExecutionScope commandExecutionScope;
    /**
     * Position shown in the status text. It is set from outside and stays 0 until setNumberInQueue
     * is called.
     */
    private int numberInQueue;
    private ServerProcessQueueManager queueManager;
    private boolean active;
    /**
     * Appended directly after "cancelled", so it is either empty or starts with a space, for
     * example " by " plus a username.
     */
    private String stopReason;
    private CommandExecutionRequest commandExecutionRequest;
    
    /**
     * Starts true, so no "missing jobnode" text appears until a caller reports that no suitable
     * node exists.
     */
    private boolean nodeConfiguredToRunThisProcess;
    
    public PendingClcProcess(ServerProcessQueueManager queueManager, ApplicationContext applicationContext, CommandExecutionRequest commandExecutionRequest) {
        super(applicationContext);
        this.queueManager = queueManager;
        this.commandExecutionRequest = commandExecutionRequest;
        // The request's command parameters decide the execution scope, and the queue can read it
        // through getCommandExecutionScope.
        ServerCommandParameters scp = commandExecutionRequest.getCommandReference().getCommandParameters();
        if (scp instanceof CommandExecutionScope) {
            commandExecutionScope = (CommandExecutionScope)scp;
        }
        else {
            // Fallback scope for parameters that carry no scope: NO_SCOPE with an empty dedicated
            // node id.
            commandExecutionScope = new CommandExecutionScope() {
                private static final long serialVersionUID = 1L;

                public ClusterExecutionScope getClusterExecutionScope() {
                    return ClusterExecutionScope.NO_SCOPE;
                }

                public String getDedicatedSlaveNodeId() {
                    return "";
                }
            };
            
        }
        active = true;
        stopReason = "";
        nodeConfiguredToRunThisProcess = true;
    }
    
    public CLCServerApplicationSession getUserAppSession () {
        return commandExecutionRequest.getSession();
    }

    public ServletContext getServletContext() {
        return commandExecutionRequest.getServletContext();
    }

    public ServerCommandReference getCommandReference() {
        return commandExecutionRequest.getCommandReference();
    }
    
    public String getDescToolTip() {
        return commandExecutionRequest.getCommandReference().getName();
    }

    public String getDescription() {
        return commandExecutionRequest.getCommandReference().getName();
    }

    /**
     * -1 means no progress is known while the process is only waiting.
     */
    public int getProgress() {
        return -1;
    }

    public boolean isStoppable() {
        return true;
    }

    public boolean isSuspendable() {
        return false;
    }

    public void cleanup() {
        // Do nothing
    }

    /**
     * A stop with no session gives a plain "cancelled" status, with no name of who stopped it.
     */
    public void doStop() {
        stopReason = "";
        deactivate();
    }

    /**
     * Clears the active flag first, so isDone is already true while the queue manager removes this
     * process.
     */
    private void deactivate() {
        active = false;
        queueManager.removePendingProcess(this);
    }
    
    public int getNumberInQueue() {
        return numberInQueue;
    }
    
    public void setNumberInQueue(int numberInQueue) {
        this.numberInQueue = numberInQueue;
    }

    /**
     * Example: at position 3 with the node flag false, the result is "number 3 in queue, missing
     * jobnode". Once the process is stopped, the result is "cancelled" followed by the stop
     * reason.
     */
    public String getStatusDescription() {
        if (isDone()) {
            return "cancelled" + stopReason; 
        }
        String missingNodeSuffix = "";
        if(!nodeConfiguredToRunThisProcess) {
            missingNodeSuffix = ", missing jobnode";
        }
        return "number " + numberInQueue + " in queue" + missingNodeSuffix; 
    }

    public void doResume(CLCServerApplicationSession serverSession) {
        // Do nothing
    }

    /**
     * Records the stopping user's name so the status reads "cancelled by " plus that name.
     */
    public void doStop(CLCServerApplicationSession serverSession) {
        stopReason = " by " + serverSession.getUsername();
        deactivate();
    }

    public void doSuspend(CLCServerApplicationSession serverSession) {
        // Do nothing
    }

    public boolean isDone() {
        return !active;
    }

    public boolean isSuspended() {
        return false;
    }

    /**
     * Ends the process with the error text as its reason, giving "cancelled by " plus the message.
     * Unlike deactivate, it does not call removePendingProcess.
     */
    public void commandInitializationError (String errorMsg) {
        stopReason = " by " + errorMsg;
        active = false;
    }
    
    public CommandExecutionRequest getCommandExecutionRequest() {
        return commandExecutionRequest;
    }
    
    public CommandExecutionScope getCommandExecutionScope() {
        return commandExecutionScope;
    }

    /**
     * Called with false when no node on this server can run the process; that adds the "missing
     * jobnode" text to the status and to the executing server description.
     */
    public void setNodeConfiguredToRunThisProcessExists(boolean dedicatedNodeExistsOnCurrentServer) {
        this.nodeConfiguredToRunThisProcess = dedicatedNodeExistsOnCurrentServer;    
    }
    
    public boolean isNodeConfiguredToRunThisProcessExists() {
        return nodeConfiguredToRunThisProcess;
    }
    
    /**
     * Empty while a node is available, otherwise "missing jobnode".
     */
    public String getExecutingServerDescription() {
        return isNodeConfiguredToRunThisProcessExists() ? "" : "missing jobnode";
    }
    

}
