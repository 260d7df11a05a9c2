/*
 * Declares the synchronous GWT RPC contract for working with server commands and the processes
 * they start. It covers listing and queueing commands, scheduling them, following, stopping and
 * cleaning up their processes, and managing installed workflows and plugins. Every method except
 * remoteClone takes a parameter named session first. Every method declares ServiceException except
 * getSessionProcesses. The client never calls this interface directly: it calls the matching
 * methods of CLCServerApiProcessAsync, which GWT pairs with this one by name.
 */
package com.zalvevio.client.thin.api;

import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.CloneTransport;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import java.util.List;
import com.google.gwt.user.client.rpc.RemoteService;

public interface CLCServerApiProcess extends RemoteService {

    /**
     * ExportButtonList fetches these anew before each export. It then sets parameters on the first
     * ServerExportCommandReference in the array before queueing it.
     */
    ServerCommandReference[] getServerCommandRefsLoaded(String session) throws ServiceException;

    ServerCommandReference getServerCommandRefLoaded(String session, String commandId) throws ServiceException;

    ServerCommandReference[] getServerCommandRefsRegistered(String session) throws ServiceException;

    /**
     * Takes a reference whose command parameters the caller has already set, as ExportButtonList
     * does before queueing an export.
     */
    String queueExecute(String session, ServerCommandReference scr) throws ServiceException;

    /**
     * The interval list travels inside the RPC call, so it and its Interval values must be
     * serializable by GWT.
     */
    String schedule(String session, ServerCommandReference scr, List<Interval> interval) throws ServiceException;

    /**
     * The only declared exception here is NotAuthorizedException rather than ServiceException.
     */
    UserProcesses getSessionProcesses(String session) throws NotAuthorizedException;

    /**
     * Returns a snapshot of one process. The export panel polls it every second and reads isDone.
     * The import panel polls it every two seconds and also reads getProgress.
     */
    ClcProcessReflection getSessionProcess(String session, String commandId) throws ServiceException;

    /**
     * The stop, stop-and-requeue, suspend, resume and abort calls each act on one process named by
     * its id and answer nothing.
     */
    void doStopProcess(String session, String commandId) throws ServiceException;

    void doStopRequeueProcess(String session, String commandId) throws ServiceException;

    void doSuspendProcess(String session, String commandId) throws ServiceException;

    void doResumeProcess(String session, String commandId) throws ServiceException;

    void doAbort(String session, String commandId) throws ServiceException;

    ServerCommandOutput getProcessOutput(String session, String commandId) throws ServiceException;

    ServerCommandOutput getProcessOutputType(String session, String commandId) throws ServiceException;

    /**
     * FileUploadPanel asks ServiceFacade to remove each import process once it is done.
     */
    void doRemoveTerminatedProcess(String session, String commandId) throws ServiceException;

    void deleteScheduledCommand(String session, String commandId) throws ServiceException;

    List<ScheduledCommand> getScheduledCommands(String session) throws ServiceException;

    void updateScheduledCommand(String session, ScheduledCommand scheduledCommand) throws ServiceException;

    ClcUrlParsed parseClcUrl(String session, ClcUrlParameter parameters) throws ServiceException;

    List<ServerExecutionEnvironment> getExecutionEnvironments(String session) throws ServiceException;

    InstalledWorkflows workflowManagerList(String session) throws ServiceException;

    QualificationReportWorkflow workflowManagerInstall(String session, InstalledWorkflowPlugin plugin) throws ServiceException;

    void workflowManagerUnInstall(String session, String pluginId) throws ServiceException;

    QualificationReportWorkflow workflowManagerUpdate(String session, String pluginId, InstalledTemplateCommand command) throws ServiceException;

    QualificationReport qualify(String session, ServerCommandReference scr) throws ServiceException;

    List<ThinBinaryData> getPlugins(String session, List<ThinPluginDescriptor> descs) throws ServiceException;

    /**
     * The only method whose session argument is named sessionCLCF; it sends one CloneTransport and
     * gets another one back.
     */
    CloneTransport remoteClone(String sessionCLCF, CloneTransport ctOut) throws ServiceException;
}
