/*
 * Installs or removes one recurring scheduled job through the server facade. The job is recognised
 * by a metadata-map key equal to the subclass's daemon id. updateDaemon first looks for a
 * scheduled command carrying that key. When disabling, it removes that schedule. When enabling and
 * none is found, it builds a command reference from a direct-command interface, lets the subclass
 * adjust it, and adds it under an unlimited, non-reentrant interval schedule. Subclasses supply
 * the id, the interval, and the interface, method name and arguments that the command reference is
 * built from.
 */
package com.zalvevio.server.model.daemon;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.server.command.direct.MetaInformer;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.schedule.ExecutionLimit;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.client.thin.model.schedule.JobScheduleType;
import com.zalvevio.client.thin.model.schedule.JobScheduleTypeInterval;
import com.zalvevio.client.thin.model.schedule.Metadata;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReference;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.util.List;

public abstract class ServiceDaemon {

    /**
     * Both branches return without change when the job is already in the wanted state. An existing
     * job is kept as it is, so a changed interval or command takes effect only after a disable and
     * then an enable. A null enable fails on unboxing before any facade call except the lookup.
     */
    public void updateDaemon(Boolean enable, CLCServerFacade serverFacade) throws ServiceException {
        ScheduledCommandReference daemon = findDaemonScheduledCommand(serverFacade);
        if (!enable) {
            if (daemon == null) {
                return;
            }
            serverFacade.scheduleManagerRemove(daemon.getScheduleId());
        } else {
            if (daemon != null)  {
                return;
            }
            ServerCommandReference commandToRun = createDirectCommandReference(serverFacade);
            updateDaemonCmdRefBeforeInstallation(commandToRun);
            JobScheduleManifest manifest = new JobScheduleManifest();
            manifest.setCreateExecutionLog(false);
            manifest.setJobScheduleType(buildDaemonJobScheduleType());
            // The empty bean stored under the daemon id is the marker that
            // findDaemonScheduledCommand searches for. Without it the job could not be found
            // again, and each enable would add another copy.
            manifest.getMetadata().getMetadataMap().put(getDaemonId(),new SerializedBeanXML());
            serverFacade.scheduleManagerAdd(commandToRun,manifest);
        }
    }

    /**
     * Hook that runs after the reference is built and before it is scheduled; the default does
     * nothing.
     */
    protected void updateDaemonCmdRefBeforeInstallation(ServerCommandReference cmd) {
    }

    protected abstract String getDaemonId();

    /**
     * Scans every scheduled command on each call and returns the first whose manifest metadata has
     * the daemon id as a key, or null if none does.
     */
    private ScheduledCommandReference findDaemonScheduledCommand(CLCServerFacade serverFacade) throws ServiceException {
        // The double cast through a raw List retypes the facade's list so it can be iterated as
        // ScheduledCommandReference.
        List<ScheduledCommandReference> scheduledCommands = (List<ScheduledCommandReference>) (List) serverFacade.scheduleManagerListRef(new ApiCacheId()).getScheduledCommands();
        for (ScheduledCommandReference scheduledCommandReference : scheduledCommands) {
            Metadata metadata = scheduledCommandReference.getJobScheduleManifest().getMetadata();
            if (metadata.getMetadataMap().containsKey(getDaemonId())) {
                return scheduledCommandReference;
            }
        }
        return null;
    }

    private JobScheduleType buildDaemonJobScheduleType() {
        JobScheduleTypeInterval interval = new JobScheduleTypeInterval();
        // Not re-entrant and with no execution limit, so the job keeps repeating at the interval
        // without overlapping runs.
        interval.setReEntrant(false);
        interval.setExecutionLimit(ExecutionLimit.EXECUTION_UNLIMITED);
        Interval daemonInterval = new Interval();
        daemonInterval.setMilisecondsBetweenExecutions(getDaemonMilisecondsBetweenExecutions());
        // The current epoch-millisecond time is passed as the first-execution value.
        daemonInterval.setMilisecondsToFirstExecution(System.currentTimeMillis());
        List<Interval> intervals = interval.getIntervals();
        intervals.add(daemonInterval);
        return interval;
    }

    protected abstract long getDaemonMilisecondsBetweenExecutions();

    /**
     * The factory uses the subclass-overridable classloader. The created command is cast to
     * MetaInformer, which returns a ServerCommandReference with the named method and its arguments
     * applied.
     */
    private ServerCommandReference createDirectCommandReference(CLCServerFacade serverFacade) throws ServiceException {
        ServerDirectCommandFactory factory = new ServerDirectCommandFactory(getDirectCommandFactoryClassloader(), serverFacade);
        MetaInformer cmd = (MetaInformer) factory.createDirectServerCommand(getDirectCommandInterface());
        return cmd.getDirectCommandAppliedParameters(getDirectCommandInterfaceMethodName(), getDirectCommandInterfaceMethodArguments());
    }

    protected ClassLoader getDirectCommandFactoryClassloader() {
        return BaseImplementationProvider.getClassLoader();
    }

    protected abstract Class<? extends DirectServerCommand> getDirectCommandInterface();

    protected abstract String getDirectCommandInterfaceMethodName();

    protected abstract Object getDirectCommandInterfaceMethodArguments();
}
