package com.zalvevio.server.managers.chron;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clientserver.tools.persistence.DocumentNotFoundException;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersister;
import com.zalvevio.api.clientserver.tools.persistence.DocumentPersisterFile;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializer;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerJSR57;
import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerOStream;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.model.command.execution.CommandExecutionRequestSerializationHolder;
import com.zalvevio.server.services.AdminHelper;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * Persists scheduled command execution requests as files, one document per process id.
 */
final class ExecutionRequestPersister {

    private final ServletContext servletContext;
    private final DocumentPersister<CommandExecutionRequestSerializationHolder> requestPersister;
    // We must store the file in a variable, to be able to recreate the ExecutionRequestPersister if need be
    private final File storageFile;
    
    /**
     * Constructor
     * 
     * @param servletContext	{@link ServletContext}
     */
    ExecutionRequestPersister(ServletContext servletContext) {
    	// Default format: stream serialization with ".bin" files in the server conf directory.
    	this(servletContext, 
    		 new StreamSerializerOStream<CommandExecutionRequestSerializationHolder>(),
    		 ".bin",
    		 new File(ServerConfigurationHelper.getCLCServerHomeConfFilePath()));
    }
    
    /**
     * The serializer and suffix are parameters so that migration can read the same directory in
     * another format.
     */
    ExecutionRequestPersister(ServletContext servletContext, StreamSerializer<CommandExecutionRequestSerializationHolder> streamSerializer, String suffix, File storageFile) {
        this.servletContext = servletContext;
        this.storageFile = storageFile;
        // Every format uses the same directory and the same "CERS"/"CER-" arguments and differs
        // only in serializer and suffix.
        requestPersister = new DocumentPersisterFile<CommandExecutionRequestSerializationHolder>(streamSerializer, storageFile, "CERS", "CER-", suffix);
    }

    /**
     * Persists a <code>CommandExecution</code> to file. 
     * 
     * @throws ServiceException	if the <code>CommandExecutionRequest</code> could not be persisted.
     */
    void writeExecutionRequest(CommandExecutionRequest executionRequest) throws ServiceException { 
    	CommandExecutionRequestSerializationHolder serializationHolder = createSerializationHolder(executionRequest);
    	requestPersister.writeDocument(serializationHolder, executionRequest.getProcessId());
    }
    
    /**
     * Deletes a <code>CommandExecution</code> from file. 
     * 
     * @throws ServiceException	if the <code>CommandExecutionRequest</code> could not be deleted.
     */
    void deleteExecutionRequest(String processId) throws ServiceException, DocumentNotFoundException {
    	requestPersister.deleteDocument(processId);
    }
    
    /**
     * Creates a <code>CommandExecutionRequestSerializationHolder</code> from a {@link CommandExecutionRequest}.
     * 
     * The holder stores the <code>CommandExecutionRequest</code> together with the user's encrypted
     * username and password and the host name and port of the session's server.
     * 
     * @param executionRequest	{@link CommandExecutionRequest}
     * @return 					{@link CommandExecutionRequestSerializationHolder}
     */
    private CommandExecutionRequestSerializationHolder createSerializationHolder(CommandExecutionRequest executionRequest) {

    	CLCServerApplicationSession session = executionRequest.getSession();
    	// Credentials are stored encrypted, so a request read back later can recreate the user's
    	// session.
    	String encryptedUsername = EncryptionUtils.encrypt(session.getUsername());
    	String encryptedPassword = EncryptionUtils.encrypt(new String(session.getPassword()));

        CommandExecutionRequestSerializationHolder serializationHolder = new CommandExecutionRequestSerializationHolder();
        serializationHolder.setRequest(executionRequest);
        serializationHolder.setEncPsw(encryptedPassword);
        serializationHolder.setEncUsrName(encryptedUsername);
        
        // The stored host and port are used after reading only when the cluster configuration
        // gives no master node value.
        serializationHolder.setApplicationSessionServerHostName(session.getLastServerName());
        serializationHolder.setApplicationSessionServerPort(session.getLastServerPort());
        return serializationHolder;
    }
   
    /**
     * Recreates a <code>CommandExecutionRequest</code> from a {@link CommandExecutionRequestSerializationHolder}.
     * If the user session cannot be recreated, this is handled gracefully and results in 
     * the CommandExecutionRequest being recreated with a placeholder user-session that cannot
     * perform operations.
     * 
     * @param serializationHolder	A <code>CommandExectuionRequestSerializationHolder</code>
     * @return 						A {@link CommandExecutionRequest}, or <code>null</code> if serializationHolder is <code>null</code>.
     * @throws ServiceException		if <code>CommandExecutionRequest</code> could not be recreated due to error with database.
     */
    private CommandExecutionRequest toCommandExecutionRequest(CommandExecutionRequestSerializationHolder serializationHolder) throws ServiceException {
    	// A null holder gives a null request, and handlers in readAllExecutionRequests receive
    	// that null.
    	if (serializationHolder == null) {
    		return null;
    	}

    	String username = EncryptionUtils.decrypt(serializationHolder.getEncUsrName());
    	String password = EncryptionUtils.decrypt(serializationHolder.getEncPsw());

    	CLCServerApplicationSession session;
    	try {
    		// If the session cannot be recreated, the request is still returned, with a
    		// placeholder session that has an empty password and the same username.
    		session = createUserSession(username, password);
    	} catch (Exception e) {
    		// If the session could not be recreated, create a placeholder session that will *not* be able
    		// to perform operations.
    		ServerLoggers.chronManagerLogger.info("Could not read or recreate user session for user : '" + username + "'. Creating a placeholder that will not be able to perform operations.", e);
    		session = new CLCServerApplicationSession("".toCharArray(), username); 
    	}
    	
    	// If a master node host and port are configured in the cluster configuration, they are set on the session.
    	// Otherwise the persisted host name and port of the session are used.
    	SlaveNodeManagerConfiguration clusterConfig = (SlaveNodeManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);		
    	// Host and port are chosen separately. A master host "m" with an empty master port gives
    	// host "m" with the stored port.
    	if (StringTools.isEmptyOrNull(clusterConfig.getMasterNode().getServiceHost())) {
    		session.setLastServerName(serializationHolder.getApplicationSessionServerHostName());
    	} else {
    		session.setLastServerName(clusterConfig.getMasterNode().getServiceHost());
    	}
    	 
    	try {
    	    if (StringTools.isEmptyOrNull(clusterConfig.getMasterNode().getServicePort())) {
    	    	session.setLastServerPort(serializationHolder.getApplicationSessionServerPort());
    	    } else {
    	    	// A master port that is not a number falls back to the stored port through the
    	    	// catch below.
    	    	session.setLastServerPort(Integer.parseInt(clusterConfig.getMasterNode().getServicePort()));
    	    }
    	} catch (NumberFormatException nfe) {
    		// should always be a valid port, but in case it isn't...
    		session.setLastServerPort(serializationHolder.getApplicationSessionServerPort());
    	}

       	CommandExecutionRequest request = serializationHolder.getRequest();

    	// Session and servlet context are not part of the serialized holder. They must be set here
    	// before the request is used.
    	request.setNonBeanFields(session, servletContext);
    	return request;
    }

    /**
     * Creates or retrieves a user session through {@link AdminHelper}
     * 
     * @param username	Username
     * @param password	Password  
     * @return			{@link CLCServerApplicationSession}
     * @throws ServiceException	If an error occurs with authenticating the user.
     */
    private CLCServerApplicationSession createUserSession(String username, String password) throws ServiceException {
    	return AdminHelper.getCreateUserAppSession(servletContext, password.toCharArray(), username);
    }

    /**
     * Reads, recreates and returns the <code>CommandExecutionRequest</code> with the given processId from disk, if it exists. 
     * 
     * @param processId	<code>String</code>
     * @throws ServiceException 			if the the persisted <code>CommandExecutionRequest</code> could not be read from disk.
     * @throws DocumentNotFoundException 	if there's no <code>CommandExectionRequest</code> for the given process id
     */
    CommandExecutionRequest readExecutionRequest(String processId) throws ServiceException, DocumentNotFoundException {
    	return toCommandExecutionRequest(requestPersister.readDocument(processId));
    }

    /**
     * Deserializes <code>CommandExecutionRequestSerializationHolder</code>s as
     * they are read from persistence while handing them to a handler.
     * 
     * @param deserializedEntityHandler A <code>DeserializedEntityHandler</code> which handles the
     * deserialized <code>CommandExecutionRequest</code>
     * @throws ServiceException 			if the the persisted <code>CommandExecutionRequest</code> could not be read from disk.
     */
    void readAllExecutionRequests(DeserializedEntityHandler deserializedEntityHandler) throws ServiceException {
        // Only a failure to list the ids propagates. Each document that fails is logged and
        // skipped, so the rest are still handled.
        List<String> processIds = requestPersister.readDocumentIds();

        for (String processId : processIds) {
            try {
                deserializedEntityHandler.handleDeserializedEntity(processId, toCommandExecutionRequest(requestPersister.readDocument(processId)));
            } catch (DocumentNotFoundException e) {
                ServerLoggers.chronManagerLogger.error("Persisted scheduled command with id: '" + processId + "' was not found.", e);
            } catch (Exception e) {
            	String location;
				try {
					// If the location cannot be found, the empty string leaves it out of the log
					// message.
					location = requestPersister.readDocumentUrl(processId);
				} catch (Exception e1) {
					location = "";
				}
                ServerLoggers.chronManagerLogger.error("Could not read or recreate scheduled command with id: " + processId + " from deserialized value." + (location.isEmpty() ? "" : " Location of document: " + location), e);
            }
        }
    }

	/**
	 * Reads every ".xml" request in the same directory with the JSR57 serializer and rewrites it
	 * in this persister's format. A runtime error in the handler, such as a null request, is
	 * caught by readAllExecutionRequests and logged. The old document then stays and is picked up
	 * again on the next run.
	 */
	void migrateExecutionRequests(ServletContext servletContext) throws ServiceException {
		ExecutionRequestPersister jsr58Persister = new ExecutionRequestPersister(servletContext, 
				 new StreamSerializerJSR57<CommandExecutionRequestSerializationHolder>(),
				 ".xml",
				 storageFile);
		jsr58Persister.readAllExecutionRequests((processId, deserializedEntity) -> {
			try {
				// The old document is deleted only after the write succeeds, so a failed write
				// keeps the original.
				ExecutionRequestPersister.this.writeExecutionRequest(deserializedEntity);
				jsr58Persister.deleteExecutionRequest(processId);
			} catch (ServiceException | DocumentNotFoundException e) {
				ServerLoggers.chronManagerLogger.warn("Could not migrate execution request with id: " + processId, e);
			}
		});
	}
}
