package com.zalvevio.server.model.command.execution;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.client.thin.model.CommonBeanSerialization;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;

/**
 * Carries one command run through the server. The attachments, servletContext and session fields
 * are transient, so they are null after deserialization until setAttachments and setNonBeanFields
 * fill them in again.
 */
public class CommandExecutionRequest implements CommonBeanSerialization {

	private static final long serialVersionUID = 5532955400079072161L;
    
	/**
	 * The id of the client's Http session
	 */
	private String httpSessionId;
	
	/**
	 * The IP address of the client
	 */
	private String httpRemoteAddress;
	
	/**
	 * The data handlers for the attachments(if any) to this command execution request 
	 */
	private transient List<DataHandler> attachments;

	/**
	 * A context through which this request has access to things like configuration files, resources etc.
	 */
	private transient ServletContext servletContext;
	
	/**
	 * The Client session from which this request originates
	 */
	private transient CLCServerApplicationSession session;
	
	/**
	 * A representation of the command that is being run as well as CommandRequest specific parameters like the command mode
	 */
	private ServerCommandReference commandReference;

	/**
	 * The process identifier, created as the request enters the system
	 */
	private String processId;
	
	/**
	 * Creation date of this request
	 */
	private Long creationDate;

	/**
	 * Empty constructor (for beanification)
	 */
	public CommandExecutionRequest() {}
	
	/**
	 * Constructor for a command execution request created on the Server side
	 * 
	 * @param httpSessionId The id of the user's Http session (if this request was stimulated by user interaction)
	 * @param httpRemoteAddress The network address of the user's machine that this request originates from (when the request has a Client)
	 * @param session the Client session of the user that spawned this request (when the request has a client)
	 * @param servletContext The Servlet context in which this application is running.
	 * @param commandReference A reference to the command that is about to run (basically an encoding of the command with all the parameter values)
	 * @param attachments The data handles for objects that are being sent by value as parameter values (if any).
	 */
	public CommandExecutionRequest(String httpSessionId, String httpRemoteAddress, CLCServerApplicationSession session, ServletContext servletContext, ServerCommandReference commandReference, List<DataHandler> attachments) {
		this.httpSessionId = httpSessionId;
		this.httpRemoteAddress = httpRemoteAddress;
		this.session = session;
		this.servletContext = servletContext;
		this.commandReference = commandReference;
		// Only this constructor assigns a process id and creation time; the no-arg constructor
		// leaves processId and creationDate null until their setters are called.
		processId = PersistenceUtil.getNextId(); 	// Give a new process ID to this request
		// Epoch milliseconds. It takes part in equals and hashCode, so two requests built from the
		// same arguments at different moments compare unequal.
		creationDate = System.currentTimeMillis();	// Assume now to be the creation time
		setAttachments(attachments);
	}
	
	public String getHttpSessionId() {
		return httpSessionId;
	}

	public void setHttpSessionId(String httpSessionId) {
		this.httpSessionId = httpSessionId;
	}

	public String getHttpRemoteAddress() {
		return httpRemoteAddress;
	}

	public void setHttpRemoteAddress(String httpRemoteAddress) {
		this.httpRemoteAddress = httpRemoteAddress;
	}

	public CLCServerApplicationSession getSession() {
		return session;
	}

	/**
	 * Sets non bean fields: session and servletContext
	 * @param session
	 * @param servletContext
	 */
	public void setNonBeanFields(CLCServerApplicationSession session, ServletContext servletContext) {
		this.session = session;
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public ServerCommandReference getCommandReference() {
		return commandReference;
	}

	public void setCommandReference(ServerCommandReference commandReference) {
		this.commandReference = commandReference;
	}

	public String getProcessId() {
		return processId;
	}

	public List<DataHandler> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<DataHandler> attachments) {
		this.attachments = attachments;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public Long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Long creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public int hashCode() {
		// Uses only the five non-transient fields, the same ones equals compares. A request
		// therefore hashes the same before and after a serialization round trip. Keep both methods
		// on the same field set.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((commandReference == null) ? 0 : commandReference.hashCode());
		result = prime * result
				+ ((creationDate == null) ? 0 : creationDate.hashCode());
		result = prime
				* result
				+ ((httpRemoteAddress == null) ? 0 : httpRemoteAddress
						.hashCode());
		result = prime * result
				+ ((httpSessionId == null) ? 0 : httpSessionId.hashCode());
		result = prime * result
				+ ((processId == null) ? 0 : processId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means a ScheduledCommandExecutionRequest never equals a plain
		// CommandExecutionRequest, even when all shared fields match.
		if (getClass() != obj.getClass())
			return false;
		CommandExecutionRequest other = (CommandExecutionRequest) obj;
		if (commandReference == null) {
			if (other.commandReference != null)
				return false;
		} else if (!commandReference.equals(other.commandReference))
			return false;
		if (creationDate == null) {
			if (other.creationDate != null)
				return false;
		} else if (!creationDate.equals(other.creationDate))
			return false;
		if (httpRemoteAddress == null) {
			if (other.httpRemoteAddress != null)
				return false;
		} else if (!httpRemoteAddress.equals(other.httpRemoteAddress))
			return false;
		if (httpSessionId == null) {
			if (other.httpSessionId != null)
				return false;
		} else if (!httpSessionId.equals(other.httpSessionId))
			return false;
		if (processId == null) {
			if (other.processId != null)
				return false;
		} else if (!processId.equals(other.processId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the transient fields too, so a deserialized request shows null for them.
		return "CommandExecutionRequest [httpSessionId=" + httpSessionId
				+ ", httpRemoteAddress=" + httpRemoteAddress + ", attachments="
				+ getAttachments() + ", servletContext=" + servletContext
				+ ", session=" + session + ", commandReference="
				+ commandReference + ", processId=" + processId
				+ ", creationDate=" + creationDate + "]";
	}
}
