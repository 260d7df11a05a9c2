package com.zalvevio.server.command.remote;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ClcProcessTerminationReason;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.command.RemoteServerProcessOutput;
import com.zalvevio.server.model.command.RequeueableProcess;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;
import com.zalvevio.server.tools.EmptyIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/*
 * Runs a queued command on a job node. The command reference of the request is queued on the node
 * through its SOAP facade, with the credentials of the session that issued the request, and the
 * remote process is polled until it is done. Progress, status, messages, exceptions and child
 * processes are read from the remote process; the holder reads them from here. When the process
 * ends, its terminated counterpart (RemoteServerTerminatedClcProcess) fetches the remote output
 * and removes the remote process.
 */
public class RemoteServerClcProcess extends ClcProcess implements RequeueableProcess, RemoteServerProcessOutput
{
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, RemoteServerClcProcess.class);

    /**
     * Milliseconds between two status requests to the job node.
     */
    private static final long POLL_INTERVAL = 500;

    private final CLCServerProcessHolder processHolder;
    private final CommandExecutionRequest commandExecutionRequest;
    private final Node slaveNode;
    private final ExceptionSerializer exceptionSerializer;

    /**
     * Calls on the facade are made under this lock: the polling thread and the threads stopping,
     * suspending or resuming the process share one port.
     */
    private final Object facadeLock = new Object();
    private ThinFacade serviceFacade;

    private volatile String remoteProcessId;
    private volatile ClcProcessReflection remoteStatus;
    private volatile ServerCommandOutput processOutputType;
    /**
     * Failures on this side (connecting, submitting, polling); they are reported together with the
     * exceptions of the remote process.
     */
    private final List<ThinException> localExceptions = Collections.synchronizedList(new ArrayList<ThinException>());
    private volatile String statusNote = "";

    private volatile boolean stopRequested;
    private volatile boolean stoppedRequeued;

    public RemoteServerClcProcess(CLCServerProcessHolder processHolder, CommandExecutionRequest commandExecutionRequest, Node slaveNode,
            ApplicationContext applicationContext)
    {
        super(applicationContext, "RemoteServerClcProcess(" + commandExecutionRequest.getCommandReference().getName() + ")");
        this.processHolder = processHolder;
        this.commandExecutionRequest = commandExecutionRequest;
        this.slaveNode = slaveNode;
        this.exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getInstance());
        setIcon(new EmptyIcon());
    }

    @Override
    public void run()
    {
        super.run();
        try
        {
            statusNote = "submitting to " + slaveNode.getDisplayName();
            String processId;
            synchronized (facadeLock)
            {
                processId = getServiceFacade().execute(commandExecutionRequest.getCommandReference());
                processOutputType = getServiceFacade().getProcessOutputType(processId);
            }
            remoteProcessId = processId;
            statusNote = "";
            // A stop that came while the command was being submitted is passed on now.
            if (stopRequested)
            {
                stopRemoteProcess();
            }
            poll();
        }
        catch (InterruptedException e)
        {
            // Interrupted by a requeue or an abort; the remote process was told already.
        }
        catch (Exception e)
        {
            if (stoppedRequeued)
            {
                // The requeue interrupted a call to the job node; the request runs again.
                return;
            }
            logger.warn("The command '" + getDescription() + "' with process id '" + processHolder.getProcessId() + "' failed on job node "
                    + slaveNode.getDisplayName(), e);
            localExceptions.add(exceptionSerializer.createSerializableException(e));
            statusNote = "Error: " + e.getMessage();
        }
        finally
        {
            logout();
            if (getTerminatedReason() == null)
            {
                setTerminationReason(determineTerminationReason());
            }
            super.doStop();
        }
    }

    /**
     * Reads the state of the remote process until it is done or this process is requeued.
     */
    private void poll() throws ServiceException, InterruptedException
    {
        while (!stoppedRequeued)
        {
            ClcProcessReflection status;
            synchronized (facadeLock)
            {
                status = getServiceFacade().getSessionProcess(remoteProcessId);
            }
            remoteStatus = status;
            if (status == null || status.isDone())
            {
                return;
            }
            sleep(POLL_INTERVAL);
        }
    }

    private TerminationReason determineTerminationReason()
    {
        ClcProcessReflection status = remoteStatus;
        if (!localExceptions.isEmpty())
        {
            return TerminationReason.ERROR_OCCURRED;
        }
        if (status != null && status.isDone() && status.getTerminationReason() != null
                && status.getTerminationReason() != ClcProcessTerminationReason.UNDETERMINED)
        {
            return TerminationReason.valueOf(status.getTerminationReason().name());
        }
        if (status != null && status.getProcessExceptions() != null && !status.getProcessExceptions().isEmpty())
        {
            return TerminationReason.ERROR_OCCURRED;
        }
        if (stopRequested || stoppedRequeued)
        {
            return TerminationReason.CANCELLED;
        }
        return TerminationReason.FINISHED_NORMALLY;
    }

    private ThinFacade getServiceFacade() throws ServiceException
    {
        if (serviceFacade == null)
        {
            CLCServerApplicationSession session = commandExecutionRequest.getSession();
            serviceFacade = ServicePortFactory.createServiceFacade(slaveNode.getServiceHost(), slaveNode.getServicePort(), session.getUsername(),
                    new String(session.getPassword()));
        }
        return serviceFacade;
    }

    private void logout()
    {
        synchronized (facadeLock)
        {
            if (serviceFacade != null)
            {
                serviceFacade.logout();
            }
        }
    }

    /**
     * Asks the job node to stop the remote process. The polling goes on until the node reports it
     * done, so the output is complete when the terminated process fetches it.
     */
    private void stopRemoteProcess()
    {
        if (remoteProcessId == null)
        {
            return;
        }
        try
        {
            synchronized (facadeLock)
            {
                getServiceFacade().doStopProcess(remoteProcessId);
            }
        }
        catch (ServiceException e)
        {
            logger.warn("Unable to stop process " + remoteProcessId + " on job node " + slaveNode.getDisplayName(), e);
        }
    }

    @Override
    public void doStop()
    {
        statusNote = "";
        stopRequested = true;
        stopRemoteProcess();
    }

    @Override
    public void doStop(CLCServerApplicationSession appSession)
    {
        statusNote = "cancelled by " + appSession.getUsername();
        stopRequested = true;
        stopRemoteProcess();
    }

    /**
     * Stops the remote process and ends this one at once, without waiting for the job node; the
     * queue manager then queues the request again.
     */
    @Override
    public void doStopRequeue(CLCServerApplicationSession appSession)
    {
        statusNote = "requeued by " + appSession.getUsername();
        stopRequested = true;
        stopRemoteProcess();
        stoppedRequeued = true;
        interrupt();
    }

    @Override
    public boolean wasStoppedRequeued()
    {
        return stoppedRequeued;
    }

    /**
     * Aborts the remote process and ends this one at once.
     */
    @Override
    public void doAbort()
    {
        if (remoteProcessId != null)
        {
            try
            {
                synchronized (facadeLock)
                {
                    getServiceFacade().doAbort(remoteProcessId);
                }
            }
            catch (ServiceException e)
            {
                logger.warn("Unable to abort process " + remoteProcessId + " on job node " + slaveNode.getDisplayName(), e);
            }
        }
        stopRequested = true;
        setTerminationReason(TerminationReason.CANCELLED);
        super.doAbort();
    }

    @Override
    public void doSuspend()
    {
        suspendRemoteProcess();
    }

    @Override
    public void doSuspend(CLCServerApplicationSession appSession)
    {
        suspendRemoteProcess();
    }

    private void suspendRemoteProcess()
    {
        if (remoteProcessId == null)
        {
            return;
        }
        try
        {
            synchronized (facadeLock)
            {
                getServiceFacade().doSuspendProcess(remoteProcessId);
            }
            super.doSuspend();
        }
        catch (ServiceException e)
        {
            logger.warn("Unable to suspend process " + remoteProcessId + " on job node " + slaveNode.getDisplayName(), e);
        }
    }

    @Override
    public void doResume()
    {
        resumeRemoteProcess();
    }

    @Override
    public void doResume(CLCServerApplicationSession appSession)
    {
        resumeRemoteProcess();
    }

    private void resumeRemoteProcess()
    {
        if (remoteProcessId == null)
        {
            return;
        }
        try
        {
            synchronized (facadeLock)
            {
                getServiceFacade().doResumeProcess(remoteProcessId);
            }
            super.doResume();
        }
        catch (ServiceException e)
        {
            logger.warn("Unable to resume process " + remoteProcessId + " on job node " + slaveNode.getDisplayName(), e);
        }
    }

    @Override
    public String getDescription()
    {
        return commandExecutionRequest.getCommandReference().getName();
    }

    @Override
    public String getDescToolTip()
    {
        return null;
    }

    @Override
    public int getProgress()
    {
        ClcProcessReflection status = remoteStatus;
        return status == null ? NOPROGRESS : status.getProgress();
    }

    @Override
    public boolean isStoppable()
    {
        return true;
    }

    @Override
    public boolean isSuspendable()
    {
        ClcProcessReflection status = remoteStatus;
        return status != null && status.isSuspendable();
    }

    /**
     * The status of the remote process, followed by a note of this side (submitting, cancelled by,
     * an error).
     */
    @Override
    public String getStatusDescription()
    {
        ClcProcessReflection status = remoteStatus;
        String remote = status == null || status.getStatusDescription() == null ? "" : status.getStatusDescription();
        if (statusNote.equals(""))
        {
            return remote;
        }
        return remote.equals("") ? statusNote : remote + " " + statusNote;
    }

    @Override
    public void cleanup()
    {
    }

    @Override
    public TerminatedProcess createTerminatedProcess(ApplicationContext applicationContext)
    {
        return new RemoteServerTerminatedClcProcess(this, applicationContext);
    }

    @Override
    public CommandExecutionRequest getCommandExecutionRequest()
    {
        return commandExecutionRequest;
    }

    public Node getSlaveNode()
    {
        return slaveNode;
    }

    /**
     * The id of the process on the job node; null until the command was queued there.
     */
    public String getRemoteProcessId()
    {
        return remoteProcessId;
    }

    /**
     * While the process runs, its output stays on the job node: this gives an empty output of the
     * remote command's type. The terminated process fetches the output itself.
     */
    @Override
    public ServerCommandOutput getRemoteProcessOutput()
    {
        return getProcessOutputType();
    }

    @Override
    public ServerCommandOutput getProcessOutputType()
    {
        ServerCommandOutput outputType = processOutputType;
        return outputType == null ? new ServerCommandOutput() : outputType;
    }

    /**
     * A new list each time: the exceptions of the remote process followed by those of this side.
     */
    @Override
    public List<ThinException> getRemoteProcessExceptions()
    {
        List<ThinException> exceptions = new ArrayList<ThinException>();
        ClcProcessReflection status = remoteStatus;
        if (status != null && status.getProcessExceptions() != null)
        {
            exceptions.addAll(status.getProcessExceptions());
        }
        synchronized (localExceptions)
        {
            exceptions.addAll(localExceptions);
        }
        return exceptions;
    }

    @Override
    public String getRemoteProcessLastPostedMessage()
    {
        ClcProcessReflection status = remoteStatus;
        if (status == null || status.getLastPostedMessage() == null)
        {
            return "";
        }
        return status.getLastPostedMessage();
    }

    @Override
    public Set<String> getRemoteChildProcessIds()
    {
        ClcProcessReflection status = remoteStatus;
        if (status == null || status.getChildProcessIds() == null)
        {
            return new HashSet<String>();
        }
        return new HashSet<String>(status.getChildProcessIds());
    }

    @Override
    public String getExecutingServerDescription()
    {
        return slaveNode.getDisplayName();
    }
}
