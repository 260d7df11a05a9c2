/*
 * Reads the audit log through CLCServerFacadeProcess and turns its entries into
 * CommandExecutionLog objects, one per server process id. getCommandExecutionLogs(LogQuery) runs
 * the query and folds each entry into its process's log by operation type. It then nests logs
 * whose ids are listed as child processes under their parent and returns the remaining top-level
 * logs newest first. The no-argument variant limits the query to the last two months, and
 * getTerminatedCommandExecutionLog queries one process id at a time and recurses through its child
 * ids.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.facade.model.CLCServerFacadeProcess;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryPeriod;
import com.zalvevio.client.thin.model.log.LogQueryResult;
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
 * Utility class that relies on the audit log query exposed by CLCServerFacadeProcess, for performing retrieval of AuditLog entries.
 */
public class AuditlogFacade {

final private CLCServerFacadeProcess processFacade;

public AuditlogFacade(CLCServerFacadeProcess processFacade) {
	this.processFacade = processFacade;
}

public List<CommandExecutionLog> getCommandExecutionLogs() throws ServiceException {
    final LogQuery logQuery = new LogQuery();

    logQuery.setWindowTo(699);
    long now = System.currentTimeMillis();
    // Lower time bound: the current time minus the two-month period, in milliseconds.
    logQuery.setOnOrAfterThisDate(now - LogQueryPeriod.TwoMonths.getPeriodMiliSeconds());

    return getCommandExecutionLogs(logQuery);
}

public CommandExecutionLog getTerminatedCommandExecutionLog(String serverProcessId) throws ServiceException {
    // Throws ProcessNotFoundException unless the query for this id yields exactly one log.
    CommandExecutionLog log = getTerminatedCommandExecutionLogSingle(serverProcessId);
    
    // add childLogs
    if( log.getCommandResult() != null && log.getCommandResult().getProcessStatus() != null ){
        Set<String> cpids = log.getCommandResult().getProcessStatus().getChildProcessIds();
        if(cpids != null){
            for(String cpid:cpids){
                // Each child triggers its own query and recursion, so a process tree costs one
                // audit-log query per process, and any child that cannot be found aborts the whole
                // call.
                CommandExecutionLog cLog = getTerminatedCommandExecutionLog(cpid);
                log.getChildExecutionLogs().add(cLog);
            }
        }
    }
    return log;
}

private CommandExecutionLog getTerminatedCommandExecutionLogSingle(String serverProcessId) throws ServiceException{
    // get the operations related to this process
    final LogQuery logQuery = new LogQuery();
    logQuery.setWindowTo(2);
    logQuery.getProcessIds().add(serverProcessId);

    final List<CommandExecutionLog> singleLog = getCommandExecutionLogs(logQuery);
    // Zero logs, or more than one after grouping, both end in the exception below.
    if( singleLog.size() == 1 ){
        return singleLog.get(0);
    }else{
        throw new ProcessNotFoundException("The complete results for the process with ID '" + serverProcessId + "' could not be retrieved. The process results are either incomplete or not in the Audit log.");
    }
}

public List<CommandExecutionLog> getCommandExecutionLogs(LogQuery logQuery) throws ServiceException {
    // query
    final LogQueryResult al = processFacade.auditLogQuery(logQuery);

    // process
    final List<LogEntry> les = al.getLogEntries();
    // Keyed by server process id; this map is the working set that grouping later prunes to
    // top-level processes.
    final Map<String, CommandExecutionLog> excutionLogs = new HashMap<String, CommandExecutionLog>();

    for(LogEntry logEntry:les){
        String processId = logEntry.getServerProcessId();
        // Several entries share one process id (queued, begun, executed), so they are merged into
        // the same log; the first entry for an id creates it.
        if( !excutionLogs.containsKey(processId) ){
            excutionLogs.put(processId, new CommandExecutionLog());
        }
        updateFrom(logEntry, excutionLogs.get(processId));
    }

    // setup child processes, "remove" childs from main map.
    groupByMasterProcesses(excutionLogs);
    // sort by time submitted, newest first
    final ArrayList<CommandExecutionLog> sortedResult = new ArrayList<CommandExecutionLog>(excutionLogs.values());
    Collections.sort(sortedResult, new Comparator<CommandExecutionLog>() {
        @Override
        public int compare(CommandExecutionLog o1, CommandExecutionLog o2) {
            // Arguments reversed for descending order: a log submitted at time 200 sorts before
            // one submitted at time 100.
            return o2.getTimeStampSubmitted().compareTo(o1.getTimeStampSubmitted());
        }
    });

    return sortedResult;
}

/**
 * Locates child processes and places them in their parent's child listing;
 * the children are then removed from the main map.
 */
private void groupByMasterProcesses(Map<String, CommandExecutionLog> result){
    // Children are collected here and removed after the loop, since removing from the map while
    // iterating its entry set would throw ConcurrentModificationException.
    Set<String> identifiedChildProcs = new HashSet<String>();

    // Establish all child relationships and store the found childs
    for(Map.Entry<String, CommandExecutionLog> log:result.entrySet()){
        CommandExecutionLog value = log.getValue();
        addChildLogs(result, identifiedChildProcs, value);
    }

    // afterwards remove all found childs from main set
    for(String identifiedChildProc:identifiedChildProcs){
        // Only ids that some parent claimed are removed; a process whose parent is not in the
        // result stays top-level.
        result.remove(identifiedChildProc);
    }
}
    
/**
 * Add child logs to <CODE>cel<CODE> found in <CODE>result<CODE>, uses recursion for all child's child's too
 */
private void addChildLogs(Map<String, CommandExecutionLog> result, Set<String> identifiedChildProcs, CommandExecutionLog cel){
    List<CommandExecutionLog> childLogs = cel.getChildExecutionLogs();
        
    ServerCommandOutput commandResult = cel.getCommandResult();
    if(commandResult != null && commandResult.getProcessStatus() != null){
        final ClcProcessReflection processStatus = commandResult.getProcessStatus();
        final Set<String> childProcIds = processStatus.getChildProcessIds();
        if(childProcIds != null){
                
            for(String childProcId:childProcIds){
                CommandExecutionLog childLog = result.get(childProcId);
                // Child ids that have no log among the queried entries are skipped without error.
                if(childLog != null){
                    childLogs.add(childLog);
                    identifiedChildProcs.add(childProcId);
    
                    // add childs child's logs too!
                    addChildLogs(result, identifiedChildProcs, childLog);
                }
            }
        }
    }
}

private void updateFrom(LogEntry logEntry, CommandExecutionLog executionLog) {
    // Only queueing, execution start and execution end change the log; other operations are
    // ignored, and a repeated operation overwrites the earlier values.
    switch(logEntry.getOperation()){
    case executeQueue:;
        executionLog.setTimeStampSubmitted( logEntry.getTimeStamp() );
        executionLog.setJobSubmitterId( logEntry.getUsername() );
        executionLog.setProcessId( logEntry.getServerProcessId() );

        // Find submitted command
        if( logEntry.getObjectsIn() != null ){
            for(Object loggedObject:logEntry.getObjectsIn()){
                if(loggedObject instanceof ServerCommandReference){
                    // best guess here..
                    ServerCommandReference cmd = (ServerCommandReference) loggedObject;
                    executionLog.setSubmittedCommand(cmd);
                    // Leaves only the for loop: the first ServerCommandReference among the input
                    // objects is taken as the submitted command.
                    break;
                }
            }
        }
        
        break;

    case executionBegin:
        executionLog.setTimeStampStarted( logEntry.getTimeStamp() );
        break;

    case execute:
        executionLog.setTimeStampDone( logEntry.getTimeStamp() );

        // get result
        if( logEntry.getObjectsOut() != null ){
            for(Object loggedObject:logEntry.getObjectsOut()){
                if(loggedObject instanceof ServerCommandOutput){
                    // best guess here..
                    ServerCommandOutput loggedServerCommandOut = (ServerCommandOutput) loggedObject;
                    executionLog.setCommandResult(loggedServerCommandOut);
                    // Likewise the first ServerCommandOutput among the output objects becomes the
                    // result, whose process status later supplies the child process ids.
                    break;
                }
            }
        }
        break;

    default:
        // noop
    }
}

}
