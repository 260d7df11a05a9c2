/*
 * Holds one process-wide queue delegate and forwards queuing, status, result, stop and removal
 * calls to it. Callers supply a ProcessNotFoundException that is thrown when no delegate is
 * registered or the delegate reports no such process, so the caller controls the message. With no
 * delegate, queue returns an empty string and addToStatus leaves the processes untouched instead
 * of throwing.
 */
package com.zalvevio.server.managers.delegate;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ProcessStillRunningException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ServerQueueDelegateManager
{
	private static ServerQueueDelegateManager instance;
	private QueueDelegate delegate = null;
	
	private ServerQueueDelegateManager(){ }
	
	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot create
	 * two.
	 */
	public static synchronized ServerQueueDelegateManager getInstance()
	{
		if (instance == null)
		{
			instance = new ServerQueueDelegateManager();
		}
		
		return instance;
	}
	

	/**
	 * Replaces the current delegate and returns the previous one, which is null on first
	 * registration; passing null unregisters it.
	 */
	public QueueDelegate registerQueueDelegate(QueueDelegate queueManager)
	{
		QueueDelegate old = delegate;

		delegate = queueManager;

		return old;
	}

	public ClcProcessReflection getStatus(String processID, CLCServerApplicationSession session, ServletContext context, ProcessNotFoundException notFound) throws ServiceException
	{
		throwIfNoDelegate(notFound);

		ClcProcessReflection reflection = delegate.getStatus(processID, session, context);
		if (reflection == null)
		{
			throw notFound;
		}

		return reflection;
	}

	public ServerCommandOutput getResult(String processID, CLCServerApplicationSession session, ServletContext context, ProcessNotFoundException notFound) throws ServiceException
	{
		throwIfNoDelegate(notFound);

		// A null result is returned as is here; getResultType is where a null result becomes
		// notFound.
		return delegate.getResult(processID, session, context);
	}

	/**
	 * Merges only when the delegate reports at least one process: delegate entries come first,
	 * then the existing ones, so delegate [A, B] plus existing [C] gives [A, B, C]; an empty
	 * delegate list leaves userProcesses unchanged.
	 */
	public void addToStatus(CLCServerApplicationSession session, ServletContext context, UserProcesses userProcesses) throws ServiceException
	{
		if (delegate == null)
		{
			return;
		}

		List<ClcProcessReflection> list = delegate.getStatus(session, context);
		if (!list.isEmpty())
		{
			list.addAll(Arrays.asList(userProcesses.getUserProcesses()));
			userProcesses.setUserProcesses(list.toArray(new ClcProcessReflection[0]));
		}
	}

	public String queue(HttpServletRequest request, CLCServerApplicationSession session, ServletContext context, ServerCommandReference commandRef, List<DataHandler> dataSet) throws ServiceException,
	        CommandInstantiationException
	{
		if (delegate != null)
		{
			return delegate.queueAccept(request, session, context, commandRef, dataSet);
		}
		return "";

	}

	public void stopProcess(String processID, CLCServerApplicationSession session, ServletContext context, ProcessNotFoundException notFound) throws ServiceException
	{
		throwIfNoDelegate(notFound);

		delegate.requestStop(processID, session, context);
	}

	private void throwIfNoDelegate(ProcessNotFoundException notFound) throws ProcessNotFoundException
	{
		if (delegate == null)
		{
			throw notFound;
		}
	}

	/**
	 * Returns a new instance of the stored result's runtime class made with its no-argument
	 * constructor, so the caller gets the output type without the stored result object itself.
	 */
	public ServerCommandOutput getResultType(String processID, CLCServerApplicationSession session, ServletContext context, ProcessNotFoundException notFound) throws ServiceException
	{
		ServerCommandOutput serverCommandOutput = getResult(processID, session, context, notFound);
		if (serverCommandOutput == null)
		{
			throw notFound;
		}
		try
		{
			return serverCommandOutput.getClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			// fall back to the base output type
		}

		// Reached when the result's class has no accessible no-argument constructor or its
		// construction fails.
		return new ServerCommandOutput();
	}

	public void removeTerminatedProcess(String processID, CLCServerApplicationSession session, ServletContext context, ProcessNotFoundException notFound) throws ServiceException
	{
		throwIfNoDelegate(notFound);

		ClcProcessReflection processStatus = delegate.getStatus(processID, session, context);
		if (processStatus == null)
		{
			throw notFound;
		}
		// Only finished processes are deleted; a running one raises ProcessStillRunningException
		// and stays with the delegate.
		if (processStatus.isDone())
		{
			delegate.delete(processID, session, context);
			return;
		}

		throw new ProcessStillRunningException();
	}

}
