package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.facade.model.CLCServerFacadeProcess;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryPeriod;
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
 * Utility class for making different queries on the audit log and translating into more usable object data structures.
 * 
 */
public class AuditlogFacade {

    private final CLCServerFacadeProcess processFacade;

    /**
     * Creates a new AuditlogFacade on the supplied ProcessFacade
     * @param processFacade The ProcessFacade against which queries can be issued
     */
    public AuditlogFacade( CLCServerFacadeProcess processFacade ) {
        this.processFacade = processFacade;
    }

  
    /**
     * Returns all command execution logs for the user with a default average query period
     * @return All command execution logs on the server for a predefined query period
     * @throws ServiceException
     *             When the CLC Server web service threw an exception
     */
    public List<CommandExecutionLog> getCommandExecutionLogs() throws ServiceException {
        LogQuery query = new LogQuery();
        query.setWindowTo( 699 );
        // Limits results to entries from the last two months, counted back from the current clock
        // time.
        query.setOnOrAfterThisDate( System.currentTimeMillis() - LogQueryPeriod.TwoMonths.getPeriodMiliSeconds() );
        return getCommandExecutionLogs( query );
    }


    /**
     * Fetches all audit log entries for the specified process id and groups them into one CommandExecutionLog entry
     * 
     * @param processId ProcessId to fetch
     * @return The complete CommandExecutionLog for the specified process id
     * @throws ProcessNotFoundException Thrown when the CommandExecutionLog for the processId could not be found, or when the
     *             CommandExecutionLog is incomplete
     * @throws ServiceException
     *             When the CLC Server web service threw an exception
     */
    public CommandExecutionLog getTerminatedCommandExecutionLog( String processId ) throws ServiceException {
        // Each child is fetched with its own server query, recursing down the tree; any child that
        // cannot be retrieved throws and aborts the whole call.
        CommandExecutionLog terminatedCommandExecutionLog = getTerminatedCommandExecutionLogSingle( processId );

        // walk through the tree of child processes
        if( terminatedCommandExecutionLog.getCommandResult() != null ) {
            if( terminatedCommandExecutionLog.getCommandResult().getProcessStatus() != null ) {
                
                Set<String> childIds = terminatedCommandExecutionLog.getCommandResult().getProcessStatus().getChildProcessIds();
                
                if( childIds != null ) {
                    for( String childId : childIds ) {
                        // get each childs execution logs (childs siblings)
                        CommandExecutionLog childCommandExecutionLog = getTerminatedCommandExecutionLog( childId );
                        // ...and add to structure
                        terminatedCommandExecutionLog.getChildExecutionLogs().add( childCommandExecutionLog );
                    }
                }
            }
        }
        return terminatedCommandExecutionLog;
    }

    /**
     * Fetches all audit log entries for the specified process id and groups them into one CommandExecutionLog entry
     * 
     * @param processId ID of process to fetch log entries for
     * @return The complete CommandExecutionLog for the specified process id (not including childs).
     * @throws ProcessNotFoundException Thrown when the CommandExecutionLog for the processId could not be found, or when the
     *             CommandExecutionLog is incomplete
     * @throws ServiceException
     *             When the CLC Server web service threw an exception
     */
    private CommandExecutionLog getTerminatedCommandExecutionLogSingle( String processId ) throws ServiceException {

        LogQuery query = new LogQuery();
        query.setWindowTo( 2 );
        query.getProcessIds().add( processId );

        List<CommandExecutionLog> cels = getCommandExecutionLogs( query );

        // Exactly one grouped log is expected; no match and several top-level logs both end in
        // ProcessNotFoundException.
        if( cels.size() == 1 ) {
            return cels.get( 0 );
        }

        throw new ProcessNotFoundException( "The complete results for the process with ID '" + processId
                + "' could not be retrieved. The process results are either incomplete or not in the "
                + "Audit log." );
    }

    /**
     * Performs a log query based on the supplied LogQuery and retrieves grouped CommandExecutionLogs (related processes
     * have been grouped), newest submission first
     * 
     * @param query The LogQuery used to query the log and determine what to return
     * @return The list of command execution logs matching the specified query
     * @throws ServiceException
     *             When the CLC Server web service threw an exception
     */
    public List<CommandExecutionLog> getCommandExecutionLogs( LogQuery query ) throws ServiceException {

        // Entries arrive flat; the queued, started and executed entries of one server process are
        // merged into a single log below.
        List<LogEntry> logEntries = processFacade.auditLogQuery( query ).getLogEntries();

        // collect LogEntries belonging to the same server process
        Map<String, CommandExecutionLog> processLogs = new HashMap<String, CommandExecutionLog>();
        for( LogEntry logEntry : logEntries ) {

            String key = logEntry.getServerProcessId();

            // A HashMap accepts a null key, so entries without a process id are merged into one
            // log.
            if( ! processLogs.containsKey( key ) ) {
                processLogs.put( key, new CommandExecutionLog() );
            }
            // A later entry of the same operation overwrites the values set by an earlier one.
            updateFrom( logEntry, processLogs.get( key ) );

        }

        // Replace subprocess logs for master logs (create tree structure of execution logs)
        groupByMasterProcesses( processLogs );

        List<CommandExecutionLog> result = new ArrayList<CommandExecutionLog>( processLogs.values() );
        // Newest submission first. The submission time is set only from an executeQueue entry, so
        // every grouped log needs one for this comparison to work.
        Collections.sort( result, new Comparator<CommandExecutionLog>() {
            @Override
            public int compare( CommandExecutionLog first, CommandExecutionLog second ) {
                return second.getTimeStampSubmitted().compareTo( first.getTimeStampSubmitted() );
            }
        } );
        return result;

    }

    /**
     * Creates a tree structure of master and children processes from the flat list of command execution logs.
     * 
     * @param processLogs
     *            the map of logs grouped by their id
     */
    private void groupByMasterProcesses( Map<String, CommandExecutionLog> processLogs ) {
        // find known masters, the list of children of masters should be populated before
        // the whole collection of master process logs is to be returned as result
        // childLogs should be removed from flat collection by the end of this processing
        Set<String> childIds = new HashSet<String>();
        // Child ids are collected first and removed after the loop, because removing from the map
        // while iterating its entry set would throw ConcurrentModificationException.
        for( Map.Entry<String, CommandExecutionLog> e : processLogs.entrySet() ) {
            addChildLogs( processLogs, childIds, e.getValue() );
        }
        // remove child processes from the top level by id collected before
        for( String id : childIds ) {
            // Removed children stay reachable through their master's child list. A child whose
            // master is not in this result stays at the top level.
            processLogs.remove( id );
        }
    }

    /**
     * Recursively add child processes to master
     * @param processLogs Map of all process logs from client
     * @param childIds current list of child process ids 
     * @param master master process log to be processed
     */
    private void addChildLogs( Map<String, CommandExecutionLog> processLogs, Set<String> childIds, CommandExecutionLog master ) {
        
        List<CommandExecutionLog> masterChildren = master.getChildExecutionLogs();
        
        ServerCommandOutput masterResult = master.getCommandResult();
        if( masterResult != null && masterResult.getProcessStatus() != null ) {
            
            Set<String> possibleChildIds = masterResult.getProcessStatus().getChildProcessIds();
            if( possibleChildIds != null ) {
                for( String currentId : possibleChildIds ) {
                    CommandExecutionLog child = processLogs.get( currentId );
                    // Ids not present in this query's result are skipped, so only children fetched
                    // in the same query get nested.
                    if( child != null ) {
                        masterChildren.add( child );
                        childIds.add( currentId );
                        // ...and all children for this child, if any
                        addChildLogs( processLogs, childIds, child );
                    }
                }
            }
        }
    }

    /**
     * Updates the command execution log depending on the operation as specified by the log entry
     * @param logEntry The log entry containing all data to write to the CommandExecutionLog 
     * @param commandExecutionLog The CommandExecutionLog to be updated based on the logEntry values 
     */
    private void updateFrom( LogEntry logEntry, CommandExecutionLog commandExecutionLog ) {

        // Only the three operations below change the log; any other operation leaves it untouched.
        switch( logEntry.getOperation() ) {
        case executeQueue:
            commandExecutionLog.setTimeStampSubmitted( logEntry.getTimeStamp() );
            commandExecutionLog.setJobSubmitterId( logEntry.getUsername() );
            commandExecutionLog.setProcessId( logEntry.getServerProcessId() );
            // Without input objects the log keeps its time, submitter and id but gets no submitted
            // command.
            if( logEntry.getObjectsIn() == null ) {
                break;
            }
            for( Object object : logEntry.getObjectsIn() ) {
                if( object instanceof ServerCommandReference ) {
                    commandExecutionLog.setSubmittedCommand( (ServerCommandReference) object );
                    // This break leaves only the loop, so just the first command reference is
                    // kept; the break after the loop leaves the switch.
                    break;
                }
            }
            break;
        case executionBegin:
            commandExecutionLog.setTimeStampStarted( logEntry.getTimeStamp() );
            break;
        case execute:
            commandExecutionLog.setTimeStampDone( logEntry.getTimeStamp() );
            if( logEntry.getObjectsOut() == null ) {
                break;
            }
            for( Object object : logEntry.getObjectsOut() ) {
                if( object instanceof ServerCommandOutput ) {
                    commandExecutionLog.setCommandResult( (ServerCommandOutput) object );
                    // Only the first ServerCommandOutput among the output objects becomes the
                    // command result.
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

}
