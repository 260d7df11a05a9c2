package com.zalvevio.server.command.batch;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.batch.ServerBatchCommandParameters;
import com.zalvevio.client.thin.model.command.batch.ServerWorkflowBatchCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcMonitorProcess;

import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * Runs the command references of a batch as child processes of this one: it starts them one
 * after the other through the master proxy, waits until all have ended, and then gives their
 * errors and outputs to the batch's own output.
 */
public class ServerBatchProcess extends ClcMonitorProcess
{
	private static final Logger logger = ServerLoggers.serverLogger;

	private final AbstractMasterCommand owner;

	private final ServerCommandParameters parameters;

	private final MasterProxy masterProxy;

	private final ServletContext servletContext;

	private final CLCServerApplicationSession session;

	private volatile boolean stopRequested;

	private volatile String overridingStatus;

	public ServerBatchProcess(final ApplicationContext appContext, final AbstractMasterCommand owner, final ServerCommandParameters params, final MasterProxy masterProxy, final ServletContext ctx, final CLCServerApplicationSession sess)
	{
		super(appContext);
		this.owner = owner;
		this.parameters = params;
		this.masterProxy = masterProxy;
		this.servletContext = ctx;
		this.session = sess;
		setDescription(owner.getName());
		setName("BatchCommand#" + owner.getClassKey());
	}// ServerBatchProcess()

	@Override
	public void run()
	{
		super.run();
		try
		{
			final List<ServerCommandReference> refs = getCommandRefs();
			final int count = refs.size();
			for (int i = 0; i < count && !stopRequested; i++)
			{
				setStatusDescription("Starting job " + (i + 1) + " of " + count);
				try
				{
					enqueueCommand(refs.get(i));
				}
				catch (final ServiceException ex)
				{
					// A job that cannot start is recorded; the other jobs of the batch still run.
					logger.warn("Could not start job " + (i + 1) + " of the batch", ex);
					masterProxy.addException(ex);
				}
				getProgressMeasurer().setProgress((i + 1) / (double) (2 * count));
			}// for
			setStatusDescription("Waiting for " + count + " jobs to finish");
			masterProxy.waitForChildProcessTermination();
			masterProxy.applyChildProcessesErrorsToMaster();
			masterProxy.applyChildProcessesOutputToMasterOutput();
			onProcessesFinished();
		}
		catch (final InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			masterProxy.addException(ex);
		}
		catch (final Exception ex)
		{
			masterProxy.addException(ex);
		}
		finally
		{
			getProgressMeasurer().setProgress(1.0);
			overridingStatus = null;
			setStatusDescription(stopRequested ? "Stopped" : "Done");
			stopMonitorProcess();
		}
	}// run()

	/**
	 * Starts one job of the batch as a child process.
	 *
	 * @return the id of the child process.
	 */
	protected String enqueueCommand(final ServerCommandReference ref) throws ServiceException
	{
		return masterProxy.getFacade().execute(ref);
	}// enqueueCommand(ServerCommandReference)

	/**
	 * Called once all jobs of the batch have ended and their outputs are given to the batch's
	 * output; does nothing here.
	 */
	protected void onProcessesFinished()
	{
	}// onProcessesFinished()

	/**
	 * Gives each child process of the batch to the visitor, until it returns false.
	 */
	protected void visitAllProcessInSet(final ProcessVisitor visitor) throws ServiceException
	{
		for (final ClcProcessReflection process : masterProxy.getChildSessionProcessesStatus())
		{
			if (!visitor.visit(process))
			{
				return;
			}// if
		}// for
	}// visitAllProcessInSet(ProcessVisitor)

	protected boolean isStopRequested()
	{
		return stopRequested;
	}// isStopRequested()

	/**
	 * Shows the status instead of the one the batch sets itself, until the batch ends.
	 */
	protected void setOverridingStatus(final String status)
	{
		this.overridingStatus = status;
	}// setOverridingStatus(String)

	@Override
	public String getStatusDescription()
	{
		final String status = overridingStatus;
		final String control = getControlDescription();
		if (status != null && (control == null || control.isEmpty()))
		{
			return status;
		}// if
		return super.getStatusDescription();
	}// getStatusDescription()

	@Override
	public void doStop()
	{
		stopRequested = true;
		super.doStop();
		masterProxy.doStopAllNonCompletedChildProcesses();
	}// doStop()

	@Override
	public void doAbort()
	{
		stopRequested = true;
		super.doAbort();
		masterProxy.doStopAllNonCompletedChildProcesses();
	}// doAbort()

	@Override
	public void doStop(final CLCServerApplicationSession stoppingSession)
	{
		stopRequested = true;
		super.doStop(stoppingSession);
		masterProxy.doStopAllNonCompletedChildProcesses();
	}// doStop(CLCServerApplicationSession)

	public AbstractMasterCommand getOwner()
	{
		return owner;
	}// getOwner()

	protected ServerCommandParameters getParameters()
	{
		return parameters;
	}// getParameters()

	protected CLCServerApplicationSession getSession()
	{
		return session;
	}// getSession()

	protected MasterProxy getExecutionProxy()
	{
		return masterProxy;
	}// getExecutionProxy()

	protected ServletContext getServletContext()
	{
		return servletContext;
	}// getServletContext()

	private List<ServerCommandReference> getCommandRefs()
	{
		List<ServerCommandReference> refs = null;
		if (parameters instanceof ServerBatchCommandParameters)
		{
			refs = ((ServerBatchCommandParameters) parameters).getCommandRefs();
		}// if
		else if (parameters instanceof ServerWorkflowBatchCommandParameters)
		{
			refs = ((ServerWorkflowBatchCommandParameters) parameters).getCommandRefs();
		}// else if
		return refs == null ? Collections.<ServerCommandReference> emptyList() : refs;
	}// getCommandRefs()
}// class ServerBatchProcess
