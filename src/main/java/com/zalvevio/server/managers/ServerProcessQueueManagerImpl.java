package com.zalvevio.server.managers;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.UnableToExecuteCommandException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.server.api.command.HasResourceRequirements;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.remote.RemoteServerClcProcess;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.limiters.CommandIdLimiter;
import com.zalvevio.server.managers.limiters.ExecutionLimiter;
import com.zalvevio.server.managers.limiters.MaxJobsForNodeLimiter;
import com.zalvevio.server.managers.limiters.MaxJobsWithExecutionScopeMasterLimiter;
import com.zalvevio.server.managers.limiters.ResourceRequirementLimiter;
import com.zalvevio.server.managers.monitoring.ExecutionMonitoring;
import com.zalvevio.server.managers.notification.NotificationDistributer;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerApplicationSessions;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.model.cluster.SlaveNodeManager;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;
import com.zalvevio.server.model.command.PendingClcProcess;
import com.zalvevio.server.model.command.RequeueableProcess;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.server.model.command.ServerProcessQueueManager;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.tools.ServerProcessTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * The server's queue of commands waiting to run. Each queued command is held by a
 * {@link CLCServerProcessHolder} carrying a {@link PendingClcProcess}; the queue is ordered by the
 * holders' prioritized submission time. Whenever a command is queued, a process ends, the order
 * changes or the cluster changes, the {@link QueuePrioritizer} is asked for the next process the
 * execution limiters let start, and that process is started here (on this node) or on the job node
 * the prioritizer chose.
 */
public class ServerProcessQueueManagerImpl implements ServerProcessQueueManager {

    static final Logger log = ClcLogger.getLogger(ClcLogger.Core, ServerProcessQueueManagerImpl.class);

    private final ServletContext servletContext;
    private final CLCServerApplicationSessions applicationSessions;
    private final ServerCommandManager serverCommandManager;
    private final SlaveNodeManager slaveNodeManager;
    private final ApplicationContext applicationContext;
    private final ProcessManager processQueue;
    private final ResourceManager resourceManager;
    private final QueuePrioritizer prioritizer;

    /**
     * Waiting processes, ordered by the holders' prioritized submission time.
     */
    private final List<QueuedProcess> queue = Collections.synchronizedList(new ArrayList<QueuedProcess>());
    /**
     * Holders of the processes started from the queue that have not ended yet.
     */
    final List<CLCServerProcessHolder> holders = Collections.synchronizedList(new ArrayList<CLCServerProcessHolder>());
    /**
     * The node whose resources each running holder took, so they are given back when it ends.
     */
    private final Map<CLCServerProcessHolder, NodeWithResources> nodesOfHolders = new HashMap<CLCServerProcessHolder, NodeWithResources>();

    /**
     * @param applicationSessions where the holders of queued commands are registered, so the
     *            sessions that may see a process find it
     * @param applicationContext the context whose process manager runs the started processes
     */
    public ServerProcessQueueManagerImpl(ServletContext servletContext, CLCServerApplicationSessions applicationSessions, ServerCommandManager serverCommandManager,
            SlaveNodeManager slaveNodeManager, ApplicationContext applicationContext) {
        this.servletContext = servletContext;
        this.applicationSessions = applicationSessions;
        this.serverCommandManager = serverCommandManager;
        this.slaveNodeManager = slaveNodeManager;
        this.applicationContext = applicationContext;
        this.processQueue = applicationContext.getProcessManager();
        this.resourceManager = new ResourceManager(slaveNodeManager);

        prioritizer = new QueuePrioritizerImpl(serverCommandManager);
        try {
            prioritizer.setMaxNumberOfOvertakesBeforeReservation(((SchedulingConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION)).getMaxNumberOfOvertakesBeforeReservation());
        } catch (ServiceException e) {
            log.warn("Unable to read the scheduling configuration, a node is reserved for the first queued process at once", e);
        }
        ServerConfigurationHelper.getHelper().addListener(new QueuePrioritizerConfigurationListener(prioritizer));

        List<ExecutionLimiter> limiters = Arrays.<ExecutionLimiter> asList(
                new CommandIdLimiter(slaveNodeManager),
                new MaxJobsWithExecutionScopeMasterLimiter(),
                new MaxJobsForNodeLimiter(slaveNodeManager.getThisNode(), processQueue),
                new ResourceRequirementLimiter(resourceManager));
        resourceManager.addExecutionLimiters(limiters);

        ExecutionMonitoring.getInstance().initialize(queue, holders);
        processQueue.addProcessListener(new ProcessEndListener());
        slaveNodeManager.addListener(new ClusterListener());
    }

    /**
     * Registers the request's command as a pending process of the request's session and queues it.
     *
     * @return the process id of the request, by which the process is found later
     */
    @Override
    public String queueForExecution(CommandExecutionRequest commandExecutionRequest) throws CommandNotFoundException, CommandInstantiationException,
            NotAuthorizedException, UnableToExecuteCommandException {
        CLCServerApplicationSession session = commandExecutionRequest.getSession();
        ServerCommandReference reference = commandExecutionRequest.getCommandReference();
        ServerCommandParameters parameters = reference.getCommandParameters();
        // Instantiated here so that an unknown or broken command is reported to the caller rather
        // than when its turn comes.
        ServerCommand command = serverCommandManager.createCommandInstanceWithContextProvider(reference.getId(), session, servletContext);

        CLCServerProcessHolder holder = new CLCServerProcessHolder(commandExecutionRequest.getProcessId());
        holder.setUsername(session.getUsername());
        holder.setUserMetainformation(session.getUserMetainformation());
        holder.setCommandName(reference.getName());
        holder.setCommandId(reference.getId());
        holder.setMasterProcess(reference.isMasterCommand());
        if (parameters != null) {
            holder.setSharingPreferences(parameters.getSharingPreferences());
            holder.setNotificationPreferences(parameters.getNotificationPreferences());
        }
        holder.setResourceRequirements(getResourceRequirements(command, parameters));
        holder.setClcProcess(new PendingClcProcess(this, applicationContext, commandExecutionRequest));

        applicationSessions.addProcess(holder, session);
        addToQueue(holder);
        refreshQueue();
        return holder.getProcessId();
    }

    private static ResourceRequirement getResourceRequirements(ServerCommand command, ServerCommandParameters parameters) throws UnableToExecuteCommandException {
        if (command instanceof HasResourceRequirements) {
            ResourceRequirement requirement = ((HasResourceRequirements) command).getResourceRequirements(parameters);
            if (requirement == null) {
                throw new UnableToExecuteCommandException("The command '" + command.getReference().getName() + "' gives no resource requirements.");
            }
            return requirement;
        }
        return ResourceRequirement.createDefaultRequirement();
    }

    @Override
    public ServerProcessManagerProcesses getProcesses() {
        ServerProcessManagerProcesses processes = new ServerProcessManagerProcesses();
        synchronized (queue) {
            for (QueuedProcess queuedProcess : queue) {
                processes.getQueuedProcesses().add(queuedProcess.getClcServerProcessHolder().createReflection());
            }
        }
        synchronized (holders) {
            for (CLCServerProcessHolder holder : holders) {
                processes.getRunningProcesses().add(holder.createReflection());
            }
        }
        return processes;
    }

    /**
     * Moves the queued process one place towards the end of the queue.
     */
    @Override
    public ServerProcessManagerProcesses movePendingProcessBackward(ClcProcessReflection clcProcessReflection) {
        movePendingProcess(clcProcessReflection.getProcessID(), 1);
        return getProcesses();
    }

    /**
     * Moves the queued process one place towards the front of the queue.
     */
    @Override
    public ServerProcessManagerProcesses movePendingProcessForward(ClcProcessReflection clcProcessReflection) {
        movePendingProcess(clcProcessReflection.getProcessID(), -1);
        return getProcesses();
    }

    /**
     * Swaps the prioritized submission times of the process and its neighbour, so the order holds
     * when the process is queued again. A process already first (or last) stays where it is.
     */
    private void movePendingProcess(String processId, int step) {
        synchronized (queue) {
            int index = indexOf(processId);
            int other = index + step;
            if (index < 0 || other < 0 || other >= queue.size()) {
                return;
            }
            CLCServerProcessHolder moved = queue.get(index).getClcServerProcessHolder();
            CLCServerProcessHolder neighbour = queue.get(other).getClcServerProcessHolder();
            long movedTime = moved.getJobSubmissionTimeQueuePrioritized();
            moved.setJobSubmissionTimeQueuePrioritized(neighbour.getJobSubmissionTimeQueuePrioritized());
            neighbour.setJobSubmissionTimeQueuePrioritized(movedTime);
            Collections.swap(queue, index, other);
            renumberQueue();
        }
        refreshQueue();
    }

    private int indexOf(String processId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getClcServerProcessHolder().getProcessId().equals(processId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void removePendingProcess(PendingClcProcess pendingClcProcess) {
        synchronized (queue) {
            Iterator<QueuedProcess> iterator = queue.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPendingClcProcess() == pendingClcProcess) {
                    iterator.remove();
                }
            }
            renumberQueue();
        }
        refreshQueue();
    }

    /**
     * Puts the holder's pending process into the queue after every process submitted before it.
     */
    void addToQueue(CLCServerProcessHolder holder) {
        QueuedProcess queuedProcess = new QueuedProcess(holder, (PendingClcProcess) holder.getClcProcess());
        synchronized (queue) {
            int index = 0;
            while (index < queue.size()
                    && queue.get(index).getClcServerProcessHolder().getJobSubmissionTimeQueuePrioritized() <= holder.getJobSubmissionTimeQueuePrioritized()) {
                index++;
            }
            queue.add(index, queuedProcess);
            renumberQueue();
        }
    }

    private void renumberQueue() {
        for (int i = 0; i < queue.size(); i++) {
            queue.get(i).getPendingClcProcess().setNumberInQueue(i + 1);
        }
    }

    /**
     * Starts queued processes for as long as the prioritizer finds one that may start now.
     */
    synchronized void refreshQueue() {
        markMissingNodes();
        while (true) {
            ExecutionPair pair;
            synchronized (queue) {
                pair = prioritizer.getNextExecutionPair(resourceManager, queue);
                if (pair == null) {
                    return;
                }
                queue.remove(pair.processRequest);
                renumberQueue();
            }
            start(pair);
        }
    }

    /**
     * A process bound to a job node that is not configured shows so in its status.
     */
    private void markMissingNodes() {
        String thisNodeGuid = slaveNodeManager.getThisNode().getNodeGuid();
        synchronized (queue) {
            for (QueuedProcess queuedProcess : queue) {
                if (ServerProcessTools.hasExecutionScopeSlave(queuedProcess)) {
                    String nodeGuid = queuedProcess.getPendingClcProcess().getCommandExecutionScope().getDedicatedSlaveNodeId();
                    queuedProcess.getPendingClcProcess().setNodeConfiguredToRunThisProcessExists(thisNodeGuid.equals(nodeGuid) || slaveNodeManager.getNode(nodeGuid) != null);
                }
            }
        }
    }

    /**
     * The limiters have registered the resources of the pair's process on its node; the process
     * either starts, or gives them back and ends as failed to start.
     */
    private void start(ExecutionPair pair) {
        QueuedProcess queuedProcess = pair.processRequest;
        CLCServerProcessHolder holder = queuedProcess.getClcServerProcessHolder();
        PendingClcProcess pending = queuedProcess.getPendingClcProcess();
        CommandExecutionRequest request = pending.getCommandExecutionRequest();
        Node thisNode = slaveNodeManager.getThisNode();
        boolean local = pair.executionNode == null || pair.executionNode.getNodeGuid().equals(thisNode.getNodeGuid());
        NodeWithResources node = local ? resourceManager.getThisNode() : resourceManager.getAvailableNodeById(pair.executionNode.getNodeGuid());

        ClcProcess process;
        try {
            if (local) {
                ServerCommand command = serverCommandManager.createCommandInstanceWithContextProvider(request.getCommandReference().getId(), request.getSession(), servletContext);
                process = command.createExecuteable(holder, request.getSession(), servletContext, request.getCommandReference().getCommandParameters());
            } else {
                process = new RemoteServerClcProcess(holder, request, pair.executionNode, applicationContext);
            }
        } catch (Exception e) {
            log.warn("Unable to start the command '" + holder.getCommandName() + "' with process id '" + holder.getProcessId() + "'", e);
            releaseResources(holder, node);
            holder.addException(e);
            pending.commandInitializationError(e.getMessage());
            return;
        }

        synchronized (nodesOfHolders) {
            nodesOfHolders.put(holder, node);
        }
        holders.add(holder);
        holder.setJobStartTime(System.currentTimeMillis());
        holder.setClcProcess(process);
        processQueue.addProcess(process);
        process.start();
    }

    private void releaseResources(CLCServerProcessHolder holder, NodeWithResources node) {
        if (node == null) {
            return;
        }
        for (ExecutionLimiter limiter : resourceManager.getExecutionLimiters()) {
            limiter.releaseResources(holder, node);
        }
    }

    private CLCServerProcessHolder findRunningHolder(ClcProcess process) {
        synchronized (holders) {
            for (CLCServerProcessHolder holder : holders) {
                if (holder.getClcProcess() == process) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * When a process started from the queue ends, the process manager replaces it by its
     * terminated process. Its resources are given back, and it is either queued again (a
     * requeueable process stopped for that) or its holder keeps the terminated process and the
     * owner is notified.
     */
    private class ProcessEndListener implements ProcessListener {

        @Override
        public void processAdded(ClcProcess process) {
        }

        @Override
        public void processRemoved(ClcProcess process) {
        }

        @Override
        public void currentProcessStateChanged(ClcProcess process) {
        }

        @Override
        public void tick() {
        }

        @Override
        public void processSubstituted(ClcProcess oldProcess, ClcProcess newProcess) {
            CLCServerProcessHolder holder = findRunningHolder(oldProcess);
            if (holder == null) {
                return;
            }
            holders.remove(holder);
            NodeWithResources node;
            synchronized (nodesOfHolders) {
                node = nodesOfHolders.remove(holder);
            }
            releaseResources(holder, node);

            if (oldProcess instanceof RequeueableProcess && ((RequeueableProcess) oldProcess).wasStoppedRequeued()) {
                holder.setClcProcess(new PendingClcProcess(ServerProcessQueueManagerImpl.this, applicationContext, ((RequeueableProcess) oldProcess).getCommandExecutionRequest()));
                addToQueue(holder);
            } else {
                holder.setClcProcess(newProcess);
                try {
                    if (holder.getNotificationPreferences() != null) {
                        NotificationDistributer.postProcessNotify(holder);
                    }
                } catch (Exception e) {
                    log.info("Unable to notify about the end of the command '" + holder.getCommandName() + "'", e);
                }
            }
            // The holder now keeps the terminated process, so the process manager can let it go.
            processQueue.removeProcess(newProcess);
            refreshQueue();
        }
    }

    /**
     * Job nodes that come, change or go may let queued processes start.
     */
    private class ClusterListener implements SlaveNodeManagerListener {

        @Override
        public void slaveNodeAdded(Node newNode, CLCServerApplicationSession appSesion) throws ServiceException {
            refreshQueue();
        }

        @Override
        public void slaveNodeRemoved(Node removedNode, CLCServerApplicationSession appSesion) throws ServiceException {
        }

        @Override
        public void slaveNodeUpdated(Node oldNode, Node newNode, CLCServerApplicationSession appSesion) throws ServiceException {
            refreshQueue();
        }

        @Override
        public void slaveNodeManagerUpdated(CLCServerApplicationSession appSession) throws ServiceException {
            refreshQueue();
        }
    }
}
