/*
 * Static helpers that read a queued process's cluster execution scope and the command id behind a
 * server process holder. Both scope checks go through getExecutionScope, which follows
 * QueuedProcess to its PendingClcProcess and then to the CommandExecutionScope. getIdOfCommand
 * accepts only holders whose ClcProcess is a PendingClcProcess and throws the checked
 * WasNotPendingClcProcessException for any other type.
 */
package com.zalvevio.server.tools;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.CommandExecutionScope;
import com.zalvevio.client.thin.model.command.CommandExecutionScope.ClusterExecutionScope;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.model.command.PendingClcProcess;

public class ServerProcessTools {
    
    public static boolean hasExecutionScopeMaster(QueuedProcess queuedProcess){
        ClusterExecutionScope clusterExecutionScope = getExecutionScope(queuedProcess);
        // equals is called on the scope read from the process, so a null scope raises
        // NullPointerException rather than returning false.
        return clusterExecutionScope.equals((ClusterExecutionScope.EXECUTE_MASTER)); 
    }
    
    public static boolean hasExecutionScopeSlave(QueuedProcess queuedProcess) {
        ClusterExecutionScope clusterExecutionScope = getExecutionScope(queuedProcess);
        // Only EXECUTE_DEDICATED_SLAVE_NODE counts; other non-master scopes return false here too.
        return clusterExecutionScope.equals(ClusterExecutionScope.EXECUTE_DEDICATED_SLAVE_NODE);
    }
    
    public static ClusterExecutionScope getExecutionScope(QueuedProcess queuedProcess) {
        // No step of this chain is null-checked, so a missing pending process or scope surfaces as
        // NullPointerException.
        CommandExecutionScope commandExecutionScope = queuedProcess.getPendingClcProcess().getCommandExecutionScope();
        ClusterExecutionScope clusterExecutionScope = commandExecutionScope.getClusterExecutionScope(); 
        return clusterExecutionScope;
    }
    
    public static String getIdOfCommand(CLCServerProcessHolder process) throws WasNotPendingClcProcessException {
        
        final ClcProcess clcProcess = process.getClcProcess();
        
        if (clcProcess instanceof PendingClcProcess) {
            
            final PendingClcProcess pendingClcProcess = (PendingClcProcess)clcProcess;
            // The id comes from the command reference of the execution request the pending process
            // carries.
            final String id = pendingClcProcess.getCommandExecutionRequest().getCommandReference().getId();
            
            return id;
        
        }
        
        // The message names the holder's process id and the actual ClcProcess class, for example a
        // holder whose process is some other ClcProcess subclass.
        final String message = "The referenced CLCServerProcessHolder (process id: '" + process.getProcessId() + "') had a clc process of type "
                + process.getClcProcess().getClass().getName();
        
        throw new WasNotPendingClcProcessException(message);
    }
    
}
