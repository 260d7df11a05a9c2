package com.zalvevio.server.managers.chron;

import com.zalvevio.api.clientserver.session.facade.AuditlogFacade;
import com.zalvevio.api.clientserver.tools.persistence.DocumentNotFoundException;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersister;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersisterFile;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializer;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerOStream;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ProcessStillRunningException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.GrantManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.local.LocalServerFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Stores command execution logs as files in the server conf directory, one document per process
 * id.
 */
public class ExecutionLogPersister {

    private ServletContext servletContext;
    private DocumentPersister<CommandExecutionLog> logPersister;
    
    /**
     * Constructor
     * 
     * @param servletContext	{@link ServletContext}
     */
    public ExecutionLogPersister(ServletContext servletContext) {
        this.servletContext = servletContext;
        File storageLocation = new File(ServerConfigurationHelper.getCLCServerHomeConfFilePath());
        StreamSerializer<CommandExecutionLog> streamSerializer = new StreamSerializerOStream<CommandExecutionLog>();
        logPersister = new DocumentPersisterFile<CommandExecutionLog>(streamSerializer, storageLocation, "CELS", "CEL-", ".bin");
    }

    /**
     * Creates a partial (incomplete) <code>CommandExecutionLog</code>, when command is first submitted
     * 
     * @param processId			The processId that can be subsequently used to retrieve the <code>CommandExectuionLog/code>
     * @param commandReference	{@link ServerCommandReference}
     * @param submittedTime		Time that the Job was scheduled
     * @param session			{@link CLCServerApplicationSession}
     * @throws ServiceException If the <code>CommandExecutionLog</code> could not be saved to disk.
     */
    public synchronized void createInitialExecutionLog(String processId, ServerCommandReference commandReference, Long submittedTime, CLCServerApplicationSession session) throws ServiceException {
        // The command result is left unset. getExecutionLog treats a null result as "not yet
        // refreshed".
        CommandExecutionLog executionLog = new CommandExecutionLog();

        executionLog.setTimeStampSubmitted(submittedTime);
        executionLog.setSubmittedCommand(commandReference);
        executionLog.setProcessId(processId);
        // The submitter id recorded here is what getExecutionLog later checks group access
        // against.
        executionLog.setJobSubmitterId(session.getUsername());
        
        writeExecutionLog(processId, executionLog);
    }
    
    /**
     * Retrieves the <code>CommandExecutionLog</code> associated with the given processId, if it exists
     * 
     * @param processId	<code>String</code>
     * @param session	{@link CLCServerApplicationSession}
     * @return			{@link CommandExecutionLog}
     * @throws ProcessNotFoundException		If process was not found on the server.
     * @throws ProcessStillRunningException If the associated Job is still running. A Command Execution Log cannot be evaluated before the process has finished
     * @throws ServiceException				If the Command Execution Log could not be retrieved from disk. 
     */
    public CommandExecutionLog getExecutionLog(String processId, CLCServerApplicationSession session) throws ProcessNotFoundException, ProcessStillRunningException, ServiceException {

        CLCServerFacade facade = createFacade(session);
        
        CommandExecutionLog executionLog = readExecutionLog(processId, session);
        
        // A log without a result is refreshed and written back. Once it has a result, later reads
        // return it as stored.
        synchronized (executionLog) {
            if (executionLog.getCommandResult() == null) {
                refreshExecutionLog(executionLog, processId, facade);
            }
        }
        
        //check that the session has access to the log of the submitting user
        SharingPreferences sharingPreferences = executionLog.getSubmittedCommand().getCommandParameters().getSharingPreferences();
        if (GrantManager.getInstance().hasGroupAccessTo(session, executionLog.getJobSubmitterId(), sharingPreferences)) {
        	return executionLog;
        } else {
        	throw new NotAuthorizedException("User '" + session.getUsername() + "' does not have access to execution log for process with ID '" + processId + "'");
        }
    }   
    
    /**
     * Removes the <code>CommandExecutionLog</code> associated with the given processId if it exists
     * 
     * @param processId	<code>String</code>
     * @param session	{@link CLCServerApplicationSession}
     * @throws ServiceException				If the log cannot be successfully removed from disk
     * @throws DocumentNotFoundException	if the was no log to delete
     */
    public void deleteExecutionLog(String processId, CLCServerApplicationSession session) throws ServiceException, DocumentNotFoundException {
        logPersister.deleteDocument(processId);
    }
    
    /**
     * Reads a <code>CommandExecturionLog</code> from disk, if it exists. Does not refresh the log.
     *  
     * @param processId	<code>String</code>
     * @param session	{@link CLCServerApplicationSession}
     * @return {@link CommandExecutionLog}
     * @throws ProcessNotFoundException	If the persisted <code>CommandExecutionLog<code> could not be found.
     * @throws ServiceException			If the <code>CommandExecutionLog</code> could not be read from disk.
     */
    private CommandExecutionLog readExecutionLog(String processId,  CLCServerApplicationSession session) throws ServiceException {
    	// The not-found case has to be caught before the general catch. It surfaces as
    	// ProcessNotFoundException, and every other failure becomes a ServiceException.
    	try {
    		return logPersister.readDocument(processId);
    	}  catch (DocumentNotFoundException e) {
    		throw new ProcessNotFoundException("The Command Execution Log with ID '" + processId + "' was not found.", e);
    	} catch (Exception e) {
    		throw new ServiceException("An error occurred while reading the Command Exeuction Log with ID '" + processId + "': " + e);
    	}
    }
    
    /**
     * Creates an authenticated facade on the session of the relevant user
     * 
     * @param session	{@link CLCServerApplicationSession}
     * @return {@link CLCServerFacade}
     */
    private CLCServerFacade createFacade(CLCServerApplicationSession session) {
    	// The facade acts with the given session, so process and audit lookups run as that user.
    	LocalServerFacade facadeFactory = new LocalServerFacade(session, servletContext);
    	CLCServerFacade facade = facadeFactory.getLocalServerFacade();
    	return  facade;
    }
    
    /**
     * Persists the given <code>CommandExecutionLog</code>
     * 
     * @param executionLog <code>CommandExecutionLog</code>
     * @throws ServiceException If the log could not be persisted to disk.
     */
    private void writeExecutionLog(String processId, CommandExecutionLog executionLog) throws ServiceException {
    	logPersister.writeDocument(executionLog, processId);
    }
   
    /**
     * Refreshes the given <code>CommandExecutionLog</code>, if the process has terminated.
     * 
     * @param executionLog <code>CommandExectuionLog/code>
     * @param processId processId
     * @param facade	facade
     * @throws ProcessStillRunningException	if the process process it represents is still running/
     * @throws ProcessNotFoundException		if the process can neither be found in the process table or the persisted audit log. 
     * @throws ServiceException 			if an error occurrs while talking to the database.
     */
    private void refreshExecutionLog(CommandExecutionLog executionLog, String processId, CLCServerFacade facade) throws ProcessStillRunningException, ProcessNotFoundException, ServiceException {
    
    	// First tries the live process table. Only when the process is not found does it fall back
    	// to the audit log.
    	ServerCommandOutput commandOutput;
    	ClcProcessReflection process;
    	
    	long timeStampDone;
    	long timeStartedRunning;
   
    	// Try to get the process from tha process table. It will be there, if the server is running, and the process has not finished running yet. 
    	try {
    		process = facade.getSessionProcess(processId);
    			    	
	    	// if the process is not done, we cannot evaluate the job.
	    	if (!process.isDone() ) {
	    		// Leaves the log unchanged and unwritten, so a later call tries the refresh again.
	    		throw new ProcessStillRunningException();
	    	 }
	    
	    // We have determined that the Job is done.	
	    commandOutput = facade.getProcessOutput(processId);
	    // The live path only learns that the process is done, so the current time is used as the
	    // done time.
	    timeStampDone = System.currentTimeMillis();
	    timeStartedRunning = process.getJobStartTime();
	    
    	} catch (ProcessNotFoundException e) {
    		
    		// In case the process finished between two server restart, we can get the runtime information from the audit log
    		AuditlogFacade auditlog = new AuditlogFacade(facade);
    		CommandExecutionLog auditLog = auditlog.getTerminatedCommandExecutionLog(processId);
    		
    		// The audit log may have no result. An empty output with an empty status keeps the
    		// code below free of nulls.
    		if (auditLog.getCommandResult() == null)  {
    			// No result was recorded, so use an empty output with an empty process status
    		    commandOutput = new ServerCommandOutput();
    			commandOutput.setProcessStatus(new ClcProcessReflection());
    		} else {
    			commandOutput = auditLog.getCommandResult();
    		}
    		
    		// An empty reflection stands in for a missing status, so that getChildProcessIds below
    		// has an object to call.
    		if (commandOutput.getProcessStatus() == null) {
    			process = new ClcProcessReflection();
    		} else {
    			
    			process = commandOutput.getProcessStatus();
    		}
    		
    		timeStartedRunning = auditLog.getTimeStampStarted();
    		timeStampDone = auditLog.getTimeStampDone();
    	} 
    	
    	// Both branches reach here with a non-null result, so the written log will not be
    	// refreshed again.
    	executionLog.setCommandResult(commandOutput);
    	executionLog.setTimeStampDone(timeStampDone);
    	executionLog.setTimeStampStarted(timeStartedRunning);
    	
    	executionLog.setChildExecutionLogs(loadChildExecutionLogs(process.getChildProcessIds(), facade));
    	writeExecutionLog(processId, executionLog);
    }

    /**
     * If there are child processes,  CommandExecutionLogs for these will be attached to the given CommandExecutionLog.
     * 
     * @param childJobIds	A <code>Set</code> of processIds of the child Jobs
     * @param facade		facade
     * @return				a list of CommandExecutionLog for child Jobs.
     */
    private List<CommandExecutionLog> loadChildExecutionLogs(Set<String> childJobIds, CLCServerFacade facade) {
    	// Never returns null: null or empty ids give an empty list. Children missing from the
    	// audit log are skipped, so the list can be shorter than the id set.
    	List<CommandExecutionLog> childExecutionLogs = new ArrayList<CommandExecutionLog>();
    	
    	if (childJobIds == null || childJobIds.isEmpty()) {
    		return childExecutionLogs;
    	}
    	
    	AuditlogFacade auditLogFacade = new AuditlogFacade(facade);
   
    	for (String childJobId : childJobIds) {
    		try {
    			childExecutionLogs.add(auditLogFacade.getTerminatedCommandExecutionLog(childJobId));
    		} catch (ServiceException se) {
    			// Child logs missing from the audit log are skipped.
    		}
    	}
		
    	return childExecutionLogs;
    }

}
