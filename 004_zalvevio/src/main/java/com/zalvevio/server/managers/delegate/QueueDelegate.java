/*
 * Contract for a pluggable queue service to which the server queue delegate manager forwards
 * queuing, status, stop, result and deletion of processes. Each call receives the application
 * session and servlet context of the request being served.
 */
package com.zalvevio.server.managers.delegate;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Provides the queue service.
 *
 */
public interface QueueDelegate
{
	public String queueAccept(HttpServletRequest request, CLCServerApplicationSession session,
	        ServletContext context, ServerCommandReference commandRef, List<DataHandler> dataSet) throws ServiceException;
	
	/**
	 * The manager treats a null return as process not found.
	 */
	public ClcProcessReflection getStatus(String processId, CLCServerApplicationSession session, ServletContext context) throws ServiceException;
	
	/**
	 * The manager appends further processes to a non-empty returned list, so that list must accept
	 * addAll.
	 */
	public List<ClcProcessReflection> getStatus(CLCServerApplicationSession session, ServletContext context) throws ServiceException;
	
	
	public void requestStop(String processId, CLCServerApplicationSession session, ServletContext context) throws ServiceException;

	public ServerCommandOutput getResult(String processId, CLCServerApplicationSession session, ServletContext context) throws ServiceException;

	public void setHtqEnabled(boolean isEnabled);

	public void delete(String processId, CLCServerApplicationSession session, ServletContext context) throws ServiceException;
}
