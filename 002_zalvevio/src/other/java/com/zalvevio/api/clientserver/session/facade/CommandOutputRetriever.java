package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.facade.model.CLCServerFacadeProcess;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.util.List;

/**
 * This class is a tool to retrieve data from historic CommandOutputs. It first checks if the server can deliver a process reflection.
 * When it fails, a query to the Auditlog is done in an attempt to collect the 'execute'-log output that holds a ServerCommand output whose reflection is likewise returned. Note that both these methods might
 * throw ServiceExceptions if the sought 'persisted' reflections/outputs are not found. 
 * 
 */
public class CommandOutputRetriever
{

    /**
     * Attempts to retrieve a reflection through a connected process. If the reflection is not found on the server, the methods getPersistedCommandOutput is consulted. If the latter fails to do better, a
     * ServiceException is expected to be throw. 
     * @param process a server connection. 
     * @param processId the id of the executed command. 
     * @return A ClcProcessReflection which represents a view of the processes progress whether it has terminated or not. 
     * @throws ServiceException
     */
    public static ClcProcessReflection getPersistedReflection(CLCServerFacadeProcess process, String processId)
            throws ServiceException
    {
        try
        {
            // Only ProcessNotFoundException triggers the fallback. Any other ServiceException from
            // the server propagates.
            return process.getSessionProcess(processId);
        } catch (ProcessNotFoundException e)
        {
            // The fallback throws ProcessNotFoundException in turn if the audit log has no usable
            // output.
            return getPersistedCommandOutput(process, processId).getProcessStatus();
        }
    }

    /**
     * Retrieves the output of a process through the connected facade process. If the server does not know the
     * process, the ServerCommandOutput found in the 'objectsOut' of an 'execute' entry for the processId in the
     * Audit log is returned.
     * @return the ServerCommandOutput 
     */
    public static ServerCommandOutput getPersistedCommandOutput(CLCServerFacadeProcess process, String processId)
            throws ServiceException
    {
        try
        {
            return process.getProcessOutput(processId);
        } catch (ProcessNotFoundException notFound)
        {
            // The query is filtered only by process id, with no date limit set here.
            LogQuery query = new LogQuery();
            query.getProcessIds().add(processId);
            List<LogEntry> logEntries = process.auditLogQuery(query).getLogEntries();
            for (LogEntry logEntry : logEntries)
            {
                // The first execute entry, in the order the server returns them, that holds a
                // ServerCommandOutput wins.
                if (Operations.OperationsLogged.execute.equals(logEntry.getOperation()))
                {
                    for (Object object : logEntry.getObjectsOut())
                    {
                        if (object instanceof ServerCommandOutput)
                        {
                            return ((ServerCommandOutput) object);
                        }
                    }
                }
            }
            // This is reached when no execute entry for the id carries a ServerCommandOutput.
            throw new ProcessNotFoundException(
                    "The results for the process with ID '" + processId + "' could not be retrieved.");
        }
    }
}
