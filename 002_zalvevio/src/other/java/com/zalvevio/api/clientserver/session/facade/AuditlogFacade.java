package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.facade.model.CLCServerFacadeProcess;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryPeriod;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class asks the server for AuditLog entries. As an outset it finds all AuditLog entries and filters according to arguments in LogQuery that can be set in some convenience methods. The other method getTerminatedCommandExecutionLog(String processReferenceId)
 * attempts to find the commandExecutionLog for a processReferenceId. CommandExecutionLog objects consist of knowledge about the processId of executed commands, and knowledge about command outputs. During the filtering of log entries, the AuditlogFacade
 * also seeks to group child processes to their parents (groupByMasterProcesses). 
 * 
 */

public class AuditlogFacade
{

    /**
     * Holds a reference to a server connection. 
     */
    private final CLCServerFacadeProcess processFacade;

    /**
     * @param processFacade represents a server connection.  
     */
    public AuditlogFacade(CLCServerFacadeProcess processFacade)
    {
        this.processFacade = processFacade;
    }
    
    /**
     * Instantiates a LogQuery and executes a query. During construction of the query, the last two months are used as the window to collect log-entries from.  
     * @return CommandExecutionLog objects found in the server Audit log.  
     */
    public List<CommandExecutionLog> getCommandExecutionLogs() throws ServiceException
    {
        LogQuery everything = new LogQuery();
        // The meaning of this window value is not shown here; it is passed to the server
        // unchanged.
        everything.setWindowTo(699);
        // Only entries on or after two months before now are fetched. Older processes will not
        // appear in the result.
        everything.setOnOrAfterThisDate(System.currentTimeMillis() - LogQueryPeriod.TwoMonths.getPeriodMiliSeconds());
        return getCommandExecutionLogs(everything);
    }

    /**
     * Queries the log for a commandExecutionLog with processId equal to the input processId String. Note that if the resulting command has child-processes, these will be queried recursively and appended to the childExecutionLogs-list for
     * the (processId-parent) CommandExecutionLog. 
     * @param processReferenceId the processId String for a CommandExecution that has already been run.  
     * @return the CommandExecutionLog.
     */
    public CommandExecutionLog getTerminatedCommandExecutionLog(String processReferenceId) throws ServiceException
    {
        // This throws ProcessNotFoundException unless the audit log yields exactly one log for
        // this id.
        CommandExecutionLog topLevel = getTerminatedCommandExecutionLogSingle(processReferenceId);
        if (topLevel.getCommandResult() != null && topLevel.getCommandResult().getProcessStatus() != null)
        {
            ServerCommandOutput executed = topLevel.getCommandResult();
            Set<String> childProcessIds = executed.getProcessStatus().getChildProcessIds();
            // A process without child ids, or with no result or status, is returned without
            // children.
            if (childProcessIds != null)
            {
                for (String processId : childProcessIds)
                {
                    // Each child makes its own audit log query and recurses into its own children.
                    // A child that cannot be found throws, which aborts the whole call rather than
                    // returning a partial tree.
                    CommandExecutionLog childExecutionLog = getTerminatedCommandExecutionLog(processId);
                    topLevel.getChildExecutionLogs().add(childExecutionLog);
                }
            }
        }
        return topLevel;
    }

    /**
     * This method attempts to collect and return a single CommandExecutionLog that represents a terminated process identified by the processReferenceId. It creates and submits a query for 
     * termination events that match the processReferenceId and collects the resulting CommandExecutionlog. 
     * @param processReferenceId a string uniquely identifying a process/CommandExecution operating on a server. 
     * @return the CommandExecutionLog. 
     */
    private CommandExecutionLog getTerminatedCommandExecutionLogSingle(String processReferenceId) throws ServiceException
    {
        LogQuery queryTerminationEventsWithThisId = new LogQuery();
        // The meaning of this window value is not shown here; it is passed to the server
        // unchanged.
        queryTerminationEventsWithThisId.setWindowTo(2);
        queryTerminationEventsWithThisId.getProcessIds().add(processReferenceId);
        List<CommandExecutionLog> logs = getCommandExecutionLogs(queryTerminationEventsWithThisId);
        // Zero matches and several top-level matches are both treated as not found.
        if(logs.size() == 1)
        {
            return logs.get(0);
        }
        throw new ProcessNotFoundException("The complete results for the process with ID '" + processReferenceId + "' could not be retrieved. The process results are either incomplete or not in the Audit log.");
    }
    
    /**
     * Have the server facade process the input query. Then gather the log-entries into CommandExecutionLog objects and filter them to eliminate children of parent process-commands.    
     * @param query query the server facade process with this LogQuery
     * @return a List of CommandExecutionLog objects matching the input query.
     */
    public List<CommandExecutionLog> getCommandExecutionLogs(LogQuery query) throws ServiceException
    {
        List<LogEntry> logEntries = processFacade.auditLogQuery(query).getLogEntries();
        // All entries sharing a server process id are merged into one CommandExecutionLog. Entries
        // for the queue, begin and execute steps arrive separately.
        Map<String, CommandExecutionLog> logsPerProcessId = new HashMap<String, CommandExecutionLog>();
        for (LogEntry logEntry : logEntries)
        {
            String processId = logEntry.getServerProcessId();
            if (!logsPerProcessId.containsKey(processId))
            {
                logsPerProcessId.put(processId, new CommandExecutionLog());
            }
            // Entries are applied in the order the server returns them. A later entry of the same
            // operation overwrites the values set by an earlier one.
            updateFrom(logEntry, logsPerProcessId.get(processId));
        }
        // This must run after every entry is merged, because children are found by looking up
        // their ids in the complete map. It removes the children from the map, so only top-level
        // logs are listed.
        groupByMasterProcesses(logsPerProcessId);
        List<CommandExecutionLog> executionLogs = new ArrayList<CommandExecutionLog>(logsPerProcessId.values());
        Collections.sort(executionLogs, new Comparator<CommandExecutionLog>()
        {
            @Override
            public int compare(CommandExecutionLog o1, CommandExecutionLog o2)
            {
                // The arguments are reversed to give descending order, so the most recently
                // submitted log comes first.
                return o2.getTimeStampSubmitted().compareTo(o1.getTimeStampSubmitted());
            }
        });
        return executionLogs;
    }

    /**
     * Attaches each log to its parent's child list and drops the attached children from the map.
     * Afterwards the map holds only logs whose parent is not in the query result.
     */
    private void groupByMasterProcesses(Map<String, CommandExecutionLog> logsPerProcessId)
    {
        Set<String> cannotBeTopLevel = new HashSet<String>();
        for (Map.Entry<String, CommandExecutionLog> current : logsPerProcessId.entrySet())
        {
            addChildLogs(logsPerProcessId, cannotBeTopLevel, current.getValue());
        }
        // Removal is deferred until the loop over entrySet has finished. Removing during that
        // iteration would throw ConcurrentModificationException.
        for (String remove : cannotBeTopLevel)
        {
            logsPerProcessId.remove(remove);
        }
    }

    private void addChildLogs(Map<String, CommandExecutionLog> logsPerProcessId, Set<String> cannotBeTopLevel,
            CommandExecutionLog current)
    {
        List<CommandExecutionLog> childLogs = current.getChildExecutionLogs();
        ServerCommandOutput commandOutput = current.getCommandResult();
        if (commandOutput != null)
        {
            if (commandOutput.getProcessStatus() != null)
            {
                ClcProcessReflection processStatus = commandOutput.getProcessStatus();
                Set<String> childProcessIds = processStatus.getChildProcessIds();
                if (childProcessIds != null)
                {
                    for (String childProcessId : childProcessIds)
                    {
                        CommandExecutionLog childLog = logsPerProcessId.get(childProcessId);
                        // Child ids that are not in this query result are skipped. Such a child is
                        // neither attached nor removed.
                        if (childLog != null)
                        {
                            childLogs.add(childLog);
                            cannotBeTopLevel.add(childProcessId);
                            // Recursing attaches grandchildren to the child's own list and marks
                            // them as not top-level as well.
                            addChildLogs(logsPerProcessId, cannotBeTopLevel, childLog);
                        }
                    }
                }
            }
        }
    }

    /**
     * Update logEntryFrom dependending on which operation was logged. 
     * @param currentLogEntry the current entry availiable for processing. 
     * @param logEntryFrom The accumulating (incomplete) CommandExecutionLog.
     */
    private void updateFrom(LogEntry currentLogEntry, CommandExecutionLog logEntryFrom)
    {
        // Only the three operations below contribute to a log. Any other logged operation is
        // ignored.
        switch (currentLogEntry.getOperation())
        {
        case executeQueue:
        {
            // Submission time, submitter and process id are set only by the queue entry. A log
            // built from other entries alone lacks them.
            logEntryFrom.setTimeStampSubmitted(currentLogEntry.getTimeStamp());
            logEntryFrom.setJobSubmitterId(currentLogEntry.getUsername());
            logEntryFrom.setProcessId(currentLogEntry.getServerProcessId());
            if (currentLogEntry.getObjectsIn() != null)
            {
                for (Object object : currentLogEntry.getObjectsIn())
                {
                    if (object instanceof ServerCommandReference)
                    {
                        logEntryFrom.setSubmittedCommand((ServerCommandReference) object);
                        // Only the first ServerCommandReference among the input objects is kept.
                        break;
                    }
                }
            }
            break;
        }
        case executionBegin:
        {
            logEntryFrom.setTimeStampStarted(currentLogEntry.getTimeStamp());
            break;
        }
        case execute:
        {
            logEntryFrom.setTimeStampDone(currentLogEntry.getTimeStamp());
            if (currentLogEntry.getObjectsOut() != null)
            {
                for (Object object : currentLogEntry.getObjectsOut())
                {
                    if (object instanceof ServerCommandOutput)
                    {
                        logEntryFrom.setCommandResult((ServerCommandOutput) object);
                        // Only the first ServerCommandOutput among the output objects is kept.
                        break;
                    }
                }
            }
            break;
        }
        }
    }

}
