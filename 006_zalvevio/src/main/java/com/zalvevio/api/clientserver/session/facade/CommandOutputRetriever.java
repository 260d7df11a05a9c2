package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.facade.model.CLCServerFacadeProcess;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.util.Iterator;
import java.util.List;

/**
 * Static lookups that fall back from the live process, to its stored output, to the audit log.
 */
public class CommandOutputRetriever {

    /**
     * Returns the reflection of a running process, or else the one stored with its persisted output
     * @param processFacade the process facade to query
     * @param serverProcessId - the process has to exist
     * @return ClcProcessReflection or exception
     * @throws ServiceException if the process can not be found
     */
    public static ClcProcessReflection getPersistedReflection(CLCServerFacadeProcess processFacade, String serverProcessId) throws ServiceException
    {
        try
        {
            // see if we have a running process
            return processFacade.getSessionProcess(serverProcessId);
        }
        catch(ProcessNotFoundException e)
        {
            // nope, try the store
            ServerCommandOutput commandOutput = getPersistedCommandOutput(processFacade, serverProcessId);
            // all the output objects will be in it
            return commandOutput.getProcessStatus();
        }
    }
    
    /**
     * Returns the output of the process, falling back to the audit log
     * @param processFacade the process facade to query
     * @param serverProcessId the id of the process
     * @return the command output
     * @throws ProcessNotFoundException if no output could be found
     */
    public static ServerCommandOutput getPersistedCommandOutput(CLCServerFacadeProcess processFacade, String serverProcessId) throws ServiceException
    {
        try
        {
            // see if we have the output of the process
            return processFacade.getProcessOutput(serverProcessId);
        }
        catch(ProcessNotFoundException e)
        {
            // nope, nor output - try the log
            LogQuery logQuery = new LogQuery();
            // The audit log query is limited to entries for this one process id.
            logQuery.getProcessIds().add(serverProcessId);
            LogQueryResult al = processFacade.auditLogQuery(logQuery);
            
            LogEntry logEntry;
            List<LogEntry> les = al.getLogEntries();
            for(Iterator<LogEntry> it = les.iterator(); it.hasNext();)
            {
                logEntry = it.next();
                
                // Only execute entries carry command outputs; the first ServerCommandOutput in log
                // order is returned.
                if(Operations.OperationsLogged.execute.equals(logEntry.getOperation()))
                {
                    List<Object> oo = logEntry.getObjectsOut();
                    Object loggedObject;
                    for(Iterator<Object> oit = oo.iterator(); oit.hasNext();)
                    {
                        loggedObject = oit.next();
                        if(loggedObject instanceof ServerCommandOutput)
                        {
                            ServerCommandOutput loggedServerCommandOut = (ServerCommandOutput)loggedObject;
                            return loggedServerCommandOut;
                        }
                    }
                }
            }
        }
        // Reached only when neither the output store nor the audit log had an output; the
        // ProcessNotFoundException from getProcessOutput is replaced by this one.
        throw new ProcessNotFoundException("The results for the process with ID '"+serverProcessId+"' could not be retrieved.");
    }
}
