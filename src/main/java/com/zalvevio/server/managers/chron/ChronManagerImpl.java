package com.zalvevio.server.managers.chron;

import com.zalvevio.api.clientserver.tools.persistence.DocumentNotFoundException;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.JobScheduleType;
import com.zalvevio.client.thin.model.schedule.JobScheduleTypeInterval;
import com.zalvevio.client.thin.model.schedule.JobScheduleTypeParameterQualification;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReference;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.managers.GrantManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.ServerProcessQueueManager;
import com.zalvevio.server.model.command.chron.ChronManager;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;
import com.zalvevio.server.services.local.LocalServerFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;

/**
 * Keeps the scheduled commands of the server. Each scheduled command is a
 * {@link ScheduledCommandExecutionRequest}, persisted by {@link ExecutionRequestPersister} under its
 * process id, which is also its schedule id. Each run is queued through the
 * {@link ServerProcessQueueManager} as a new request for the same command, on behalf of the user who
 * scheduled it:
 * <ul>
 * <li>an interval schedule runs at each of its intervals; one that is not re-entrant skips a run
 * while its previous run has not finished,</li>
 * <li>a parameter qualification schedule is qualified every three minutes
 * ({@link IntervalQualification}) and runs when the qualification reaches its threshold,</li>
 * <li>any other schedule runs only when asked to ({@link IntervalManual}).</li>
 * </ul>
 * Runs of schedules that create an execution log get one from {@link ExecutionLogPersister}, and
 * the final status of those runs is kept by {@link ExecutionStatLogPersister}.
 */
public class ChronManagerImpl implements ChronManager {

    private final ServletContext servletContext;
    private final ServerProcessQueueManager queueManager;
    private final ExecutionRequestPersister requestPersister;
    private final ExecutionLogPersister logPersister;
    private final ExecutionStatLogPersister statLogPersister;
    private final QualificationQueue qualificationQueue;
    private final QualificationCallBack qualificationCallBack;
    private final Timer timer;

    /**
     * Keyed by schedule id, in the order the schedules were added.
     */
    private final Map<String, ScheduledCommandExecutionRequest> requests = new LinkedHashMap<String, ScheduledCommandExecutionRequest>();
    private final Map<String, ScheduledCommandCachedEntity> cachedReferences = new HashMap<String, ScheduledCommandCachedEntity>();
    private final Map<String, List<TimerTask>> timerTasks = new HashMap<String, List<TimerTask>>();
    /**
     * Runs that have not been seen finished yet, keyed by process id.
     */
    private final Map<String, MonitoredProcess> monitoredProcesses = new HashMap<String, MonitoredProcess>();

    /**
     * Reads the persisted scheduled commands (migrating those of the older format first) and
     * starts their schedules.
     */
    public ChronManagerImpl(ServletContext servletContext, ServerProcessQueueManager queueManager) {
        this.servletContext = servletContext;
        this.queueManager = queueManager;
        this.requestPersister = new ExecutionRequestPersister(servletContext);
        this.logPersister = new ExecutionLogPersister(servletContext);
        this.statLogPersister = new ExecutionStatLogPersister();
        this.qualificationQueue = new QualificationQueue();
        this.qualificationCallBack = new ScheduledJobQualificationCallBack(this);
        this.timer = new Timer("ChronManager", true);

        try {
            requestPersister.migrateExecutionRequests(servletContext);
        } catch (ServiceException e) {
            ServerLoggers.chronManagerLogger.warn("Could not migrate the persisted scheduled commands", e);
        }
        try {
            requestPersister.readAllExecutionRequests((processId, request) -> {
                if (request instanceof ScheduledCommandExecutionRequest) {
                    register((ScheduledCommandExecutionRequest) request);
                } else {
                    ServerLoggers.chronManagerLogger.error("Persisted scheduled command with id: '" + processId + "' is not a scheduled command.");
                }
            });
        } catch (ServiceException e) {
            ServerLoggers.chronManagerLogger.error("Could not read the persisted scheduled commands", e);
        }
    }

    @Override
    public ScheduledCommand add(ScheduledCommandExecutionRequest executionRequest) throws ServiceException {
        requestPersister.writeExecutionRequest(executionRequest);
        register(executionRequest);
        return toScheduledCommand(executionRequest);
    }

    @Override
    public void remove(String commandId, CLCServerApplicationSession appSession) throws ServiceException {
        ScheduledCommandExecutionRequest request = getAccessible(appSession, commandId);
        synchronized (this) {
            cancelTimerTasks(commandId);
            requests.remove(commandId);
            cachedReferences.remove(commandId);
        }
        try {
            requestPersister.deleteExecutionRequest(request.getProcessId());
        } catch (DocumentNotFoundException e) {
            ServerLoggers.chronManagerLogger.warn("The removed scheduled command with id: '" + commandId + "' was not persisted.", e);
        }
    }

    /**
     * The scheduled commands the session may see. The cache id is not used: the current list is
     * always returned.
     */
    @Override
    public ScheduledCommands list(CLCServerApplicationSession session, ApiCacheId apiCacheId) throws ServiceException {
        ScheduledCommands commands = new ScheduledCommands();
        for (ScheduledCommandExecutionRequest request : getRequests()) {
            if (hasAccess(session, request)) {
                commands.getScheduledCommands().add(toScheduledCommand(request));
            }
        }
        return commands;
    }

    /**
     * Replaces the intervals of an interval schedule by those of the given command and restarts
     * its schedule.
     */
    @Override
    public ScheduledCommand update(ScheduledCommand updatedCommand, CLCServerApplicationSession session) throws ServiceException {
        ScheduledCommandExecutionRequest request = getAccessible(session, updatedCommand.getScheduleId());
        JobScheduleType type = request.getJobManifest().getJobScheduleType();
        if (!(type instanceof JobScheduleTypeInterval)) {
            throw new ServiceException("Only the intervals of an interval schedule can be changed, the scheduled command with id '" + updatedCommand.getScheduleId() + "' has none.");
        }
        ((JobScheduleTypeInterval) type).setIntervals(new ArrayList<Interval>(updatedCommand.getIntervals()));
        requestPersister.writeExecutionRequest(request);
        synchronized (this) {
            cancelTimerTasks(request.getProcessId());
            startSchedule(request);
        }
        return toScheduledCommand(request);
    }

    /**
     * Runs the scheduled command now.
     *
     * @param username the user who asked for the run, logged with it
     * @param policy logged with the run
     * @return the process id of the run
     */
    @Override
    public String run(CLCServerApplicationSession session, String id, String username, String policy) throws ServiceException {
        ScheduledCommandExecutionRequest request = getAccessible(session, id);
        ServerLoggers.chronManagerLogger.info("Scheduled command with id '" + id + "' run by '" + username + "' (" + policy + ")");
        return executeCommand(request);
    }

    @Override
    public CommandExecutionLog getLog(CLCServerApplicationSession session, String id) throws ServiceException {
        return logPersister.getExecutionLog(id, session);
    }

    @Override
    public ScheduledCommandReferences listRefs(CLCServerApplicationSession session, ApiCacheId apiCacheId) throws ServiceException {
        List<ScheduledCommandCachedEntity> entities;
        synchronized (this) {
            entities = new ArrayList<ScheduledCommandCachedEntity>(cachedReferences.values());
        }
        ScheduledCommandReferences references = new ScheduledCommandReferences();
        for (ScheduledCommandCachedEntity entity : entities) {
            ScheduledCommandExecutionRequest request;
            synchronized (this) {
                request = requests.get(entity.getCachedRef().getScheduleId());
            }
            if (request != null && hasAccess(session, request)) {
                references.getScheduledCommands().add(entity.getCachedRef());
            }
        }
        return references;
    }

    @Override
    public ScheduledCommand get(CLCServerApplicationSession session, String id) throws ServiceException {
        return toScheduledCommand(getAccessible(session, id));
    }

    /**
     * The kept final status of a run, or the current status of a run that has not finished.
     */
    @Override
    public ClcProcessReflection getLogStat(CLCServerApplicationSession session, String id) throws ServiceException {
        collectFinishedRuns();
        try {
            ClcProcessReflection reflection = statLogPersister.read(id);
            if (!GrantManager.getInstance().hasGroupAccessTo(session, reflection)) {
                throw new NotAuthorizedException("User '" + session.getUsername() + "' does not have access to process with ID '" + id + "'");
            }
            return reflection;
        } catch (DocumentNotFoundException e) {
            return createFacade(session).getSessionProcess(id);
        }
    }

    /**
     * Queues a run of the scheduled command on behalf of the user who scheduled it and records
     * its process id with the schedule.
     *
     * @return the process id of the run
     */
    String executeCommand(ScheduledCommandExecutionRequest request) throws ServiceException {
        CommandExecutionRequest runRequest = new CommandExecutionRequest(request.getHttpSessionId(), request.getHttpRemoteAddress(), request.getSession(),
                servletContext, request.getCommandReference(), null);
        String processId = queueManager.queueForExecution(runRequest);

        boolean createLog = request.getJobManifest().isCreateExecutionLog();
        if (createLog) {
            logPersister.createInitialExecutionLog(processId, request.getCommandReference(), runRequest.getCreationDate(), request.getSession());
        }
        synchronized (this) {
            monitoredProcesses.put(processId, new MonitoredProcess(processId, request.getProcessId(), createLog,
                    request.getJobManifest().getJobScheduleType() instanceof JobScheduleTypeInterval));
            request.setLastKnownProcessId(processId);
            request.getProcessIdHistory().add(processId);
        }
        requestPersister.writeExecutionRequest(request);
        return processId;
    }

    private synchronized void register(ScheduledCommandExecutionRequest request) {
        String scheduleId = request.getProcessId();
        requests.put(scheduleId, request);
        ScheduledCommandReference reference = new ScheduledCommandReference();
        reference.setScheduleId(scheduleId);
        reference.setJobScheduleManifest(request.getJobManifest());
        cachedReferences.put(scheduleId, new ScheduledCommandCachedEntity(reference, getSharingPreferences(request)));
        startSchedule(request);
    }

    private static SharingPreferences getSharingPreferences(ScheduledCommandExecutionRequest request) {
        ServerCommandReference commandReference = request.getCommandReference();
        if (commandReference == null || commandReference.getCommandParameters() == null) {
            return null;
        }
        return commandReference.getCommandParameters().getSharingPreferences();
    }

    /**
     * The intervals of the request's schedule: its own for an interval schedule, one
     * {@link IntervalQualification} for a qualification schedule and one {@link IntervalManual}
     * for any other.
     */
    private static List<Interval> getIntervals(ScheduledCommandExecutionRequest request) {
        JobScheduleType type = request.getJobManifest().getJobScheduleType();
        List<Interval> intervals = new ArrayList<Interval>();
        if (type instanceof JobScheduleTypeInterval) {
            intervals.addAll(((JobScheduleTypeInterval) type).getIntervals());
        } else if (type instanceof JobScheduleTypeParameterQualification) {
            intervals.add(new IntervalQualification());
        } else {
            intervals.add(new IntervalManual());
        }
        return intervals;
    }

    /**
     * Plans a timer task for each interval of the request. An interval's first execution is a
     * point in time (one already past runs at once); with no time between executions it runs once.
     */
    private void startSchedule(final ScheduledCommandExecutionRequest request) {
        List<TimerTask> tasks = new ArrayList<TimerTask>();
        for (Interval interval : getIntervals(request)) {
            if (interval instanceof IntervalManual) {
                continue;
            }
            TimerTask task = new ScheduleTask(request);
            long delay = Math.max(0, interval.getMilisecondsToFirstExecution() - System.currentTimeMillis());
            if (interval.getMilisecondsBetweenExecutions() > 0) {
                timer.scheduleAtFixedRate(task, delay, interval.getMilisecondsBetweenExecutions());
            } else {
                timer.schedule(task, delay);
            }
            tasks.add(task);
        }
        timerTasks.put(request.getProcessId(), tasks);
    }

    private void cancelTimerTasks(String scheduleId) {
        List<TimerTask> tasks = timerTasks.remove(scheduleId);
        if (tasks != null) {
            for (TimerTask task : tasks) {
                task.cancel();
            }
        }
    }

    /**
     * Runs a schedule at one of its times.
     */
    private class ScheduleTask extends TimerTask {
        private final ScheduledCommandExecutionRequest request;

        ScheduleTask(ScheduledCommandExecutionRequest request) {
            this.request = request;
        }

        /**
         * Nothing may escape: an exception would end the timer thread, and with it every schedule.
         */
        @Override
        public void run() {
            try {
                collectFinishedRuns();
                JobScheduleType type = request.getJobManifest().getJobScheduleType();
                if (type instanceof JobScheduleTypeParameterQualification) {
                    qualificationQueue.qualifyForExecution(request, qualificationCallBack);
                    return;
                }
                if (type instanceof JobScheduleTypeInterval && !((JobScheduleTypeInterval) type).isReEntrant() && isRunning(request.getLastKnownProcessId())) {
                    ServerLoggers.chronManagerLogger.info("Skipping a run of the scheduled command with id '" + request.getProcessId() + "', its previous run has not finished");
                    return;
                }
                qualificationCallBack.qualifiesForExection(request);
            } catch (RuntimeException e) {
                ServerLoggers.chronManagerLogger.error("A run of the scheduled command with id '" + request.getProcessId() + "' failed", e);
            }
        }
    }

    private synchronized boolean isRunning(String processId) {
        return monitoredProcesses.containsKey(processId);
    }

    /**
     * Stops monitoring the runs that have finished (or are gone), keeping the final status of
     * those whose schedule creates an execution log.
     */
    private void collectFinishedRuns() {
        List<MonitoredProcess> monitored;
        synchronized (this) {
            monitored = new ArrayList<MonitoredProcess>(monitoredProcesses.values());
        }
        for (MonitoredProcess process : monitored) {
            ScheduledCommandExecutionRequest request;
            synchronized (this) {
                request = requests.get(process.scheduleId);
            }
            try {
                if (request == null) {
                    forget(process);
                    continue;
                }
                ClcProcessReflection reflection = createFacade(request.getSession()).getSessionProcess(process.processId);
                if (reflection.isDone()) {
                    if (process.isProduceDedicatedLog) {
                        statLogPersister.write(reflection);
                    }
                    forget(process);
                }
            } catch (ProcessNotFoundException e) {
                forget(process);
            } catch (ServiceException e) {
                ServerLoggers.chronManagerLogger.info("Could not read the status of process '" + process.processId + "' of scheduled command '" + process.scheduleId + "'", e);
            }
        }
    }

    private synchronized void forget(MonitoredProcess process) {
        monitoredProcesses.remove(process.processId);
    }

    private CLCServerFacade createFacade(CLCServerApplicationSession session) {
        return new LocalServerFacade(session, servletContext).getLocalServerFacade();
    }

    private synchronized List<ScheduledCommandExecutionRequest> getRequests() {
        return new ArrayList<ScheduledCommandExecutionRequest>(requests.values());
    }

    private ScheduledCommandExecutionRequest getAccessible(CLCServerApplicationSession session, String scheduleId) throws ServiceException {
        ScheduledCommandExecutionRequest request;
        synchronized (this) {
            request = requests.get(scheduleId);
        }
        if (request == null) {
            throw new CommandNotFoundException("No scheduled command with id '" + scheduleId + "'");
        }
        if (!hasAccess(session, request)) {
            throw new NotAuthorizedException("User '" + session.getUsername() + "' does not have access to the scheduled command with id '" + scheduleId + "'");
        }
        return request;
    }

    /**
     * The session may use a schedule if it may use the processes of the user who scheduled it.
     */
    private static boolean hasAccess(CLCServerApplicationSession session, ScheduledCommandExecutionRequest request) throws ServiceException {
        String owner = request.getSession().getUsername();
        SharingPreferences sharingPreferences = getSharingPreferences(request);
        if (sharingPreferences == null) {
            // Shared with no group: only the owner and administrators.
            return session.isAdmin() || session.getUsername().equals(owner);
        }
        return GrantManager.getInstance().hasGroupAccessTo(session, owner, sharingPreferences);
    }

    private static ScheduledCommand toScheduledCommand(ScheduledCommandExecutionRequest request) {
        ScheduledCommand command = new ScheduledCommand();
        command.setScheduleId(request.getProcessId());
        command.setCommandReference(request.getCommandReference());
        command.setIntervals(getIntervals(request));
        return command;
    }
}
