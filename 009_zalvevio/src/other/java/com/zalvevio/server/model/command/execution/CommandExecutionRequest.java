/*
 * Carries one command call with its HTTP origin, application session, servlet context, attachments
 * and a process id. The full constructor draws a new process id from PersistenceUtil.getNextId.
 * The no-argument constructor leaves every field unset until setters run.
 */
package com.zalvevio.server.model.command.execution;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;

public class CommandExecutionRequest
{

	private String httpSessionId;
	private String httpRemoteAddress;
	private CLCServerApplicationSession session;

	private javax.servlet.ServletContext servletContext;

	private ServerCommandReference commandReference;
	private String processId;

	private List<DataHandler> attachments;

	/**
	 * Leaves processId null as well, so it must come from setProcessId.
	 */
	public CommandExecutionRequest()
	{

	}

	public CommandExecutionRequest( String httpSessionId, String httpRemoteAddress, CLCServerApplicationSession session, javax.servlet.ServletContext servletContext, ServerCommandReference commandReference, List<DataHandler> attachments )
	{
		this.httpSessionId = httpSessionId;
		this.httpRemoteAddress = httpRemoteAddress;
		this.session = session;
		this.servletContext = servletContext;
		this.commandReference = commandReference;
		this.processId = PersistenceUtil.getNextId();
		this.attachments = attachments;
	}

	public String getHttpSessionId()
	{
		return httpSessionId;
	}

	public void setHttpSessionId( String httpSessionId )
	{
		this.httpSessionId = httpSessionId;
	}

	public String getHttpRemoteAddress()
	{
		return httpRemoteAddress;
	}

	public void setHttpRemoteAddress( String httpRemoteAddress )
	{
		this.httpRemoteAddress = httpRemoteAddress;
	}

	public CLCServerApplicationSession getSession()
	{
		return session;
	}

	/**
	 * Session and servlet context have no separate setters and are set only together here, for
	 * example after a request built with the no-argument constructor is filled in.
	 */
	public void setNonBeanFields( CLCServerApplicationSession session, ServletContext servletContext )
	{
		this.session = session;
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public ServerCommandReference getCommandReference()
	{
		return commandReference;
	}

	public void setCommandReference( ServerCommandReference commandReference )
	{
		this.commandReference = commandReference;
	}

	public String getProcessId()
	{
		return processId;
	}

	/**
	 * Returns the list held, which a scheduled request built by its own constructor leaves null.
	 */
	public List<DataHandler> getAttachments()
	{
		return attachments;
	}

	/**
	 * Replaces the id drawn at construction.
	 */
	public void setProcessId( String processId )
	{
		this.processId = processId;
	}

}
