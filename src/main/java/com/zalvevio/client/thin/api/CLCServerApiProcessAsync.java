/*
 * Mirrors CLCServerApiProcess method for method in the form GWT RPC needs on the client. Each
 * method drops the return value and declared exceptions and takes an AsyncCallback as its last
 * parameter instead. A call returns at once: the result arrives later in onSuccess, and a server
 * exception such as ServiceException or NotAuthorizedException arrives in onFailure. The panels
 * reach an instance through ServiceLocator.getProcessService(). Parameter lists and callback types
 * must stay in step with the synchronous interface, or GWT cannot generate the proxy.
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
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface CLCServerApiProcessAsync {

    /**
     * The callback receives the array that the synchronous method returns; ExportButtonList
     * searches it for the export command.
     */
    void getServerCommandRefsLoaded(String session, AsyncCallback<ServerCommandReference[]> callback);

    void getServerCommandRefLoaded(String session, String commandId, AsyncCallback<ServerCommandReference> callback);

    void getServerCommandRefsRegistered(String session, AsyncCallback<ServerCommandReference[]> callback);

    void queueExecute(String session, ServerCommandReference scr, AsyncCallback<String> callback);

    void schedule(String session, ServerCommandReference scr, List<Interval> interval, AsyncCallback<String> callback);

    /**
     * A NotAuthorizedException thrown by the synchronous method reaches this callback's onFailure.
     */
    void getSessionProcesses(String session, AsyncCallback<UserProcesses> callback);

    /**
     * Polled by the export and import panels. An answer may arrive after a panel has stopped
     * following the process, so the panel must ignore it itself, as FileUploadPanel does by
     * checking its timer.
     */
    void getSessionProcess(String session, String commandId, AsyncCallback<ClcProcessReflection> callback);

    /**
     * The control methods take a raw AsyncCallback because their synchronous versions are void, so
     * onSuccess is called with null.
     */
    void doStopProcess(String session, String commandId, AsyncCallback callback);

    void doStopRequeueProcess(String session, String commandId, AsyncCallback callback);

    void doSuspendProcess(String session, String commandId, AsyncCallback callback);

    void doResumeProcess(String session, String commandId, AsyncCallback callback);

    void doAbort(String session, String commandId, AsyncCallback callback);

    void getProcessOutput(String session, String commandId, AsyncCallback<ServerCommandOutput> callback);

    void getProcessOutputType(String session, String commandId, AsyncCallback<ServerCommandOutput> callback);

    void doRemoveTerminatedProcess(String session, String commandId, AsyncCallback callback);

    void deleteScheduledCommand(String session, String commandId, AsyncCallback callback);

    /**
     * The list arrives as a deserialized copy, so changing it on the client alters nothing on the
     * server until updateScheduledCommand sends the change.
     */
    void getScheduledCommands(String session, AsyncCallback<List<ScheduledCommand>> callback);

    void updateScheduledCommand(String session, ScheduledCommand scheduledCommand, AsyncCallback callback);

    void parseClcUrl(String session, ClcUrlParameter parameters, AsyncCallback<ClcUrlParsed> callback);

    void getExecutionEnvironments(String session, AsyncCallback<List<ServerExecutionEnvironment>> callback);

    void workflowManagerList(String session, AsyncCallback<InstalledWorkflows> callback);

    void workflowManagerInstall(String session, InstalledWorkflowPlugin plugin, AsyncCallback<QualificationReportWorkflow> callback);

    void workflowManagerUnInstall(String session, String pluginId, AsyncCallback callback);

    void workflowManagerUpdate(String session, String pluginId, InstalledTemplateCommand command, AsyncCallback<QualificationReportWorkflow> callback);

    void qualify(String session, ServerCommandReference scr, AsyncCallback<QualificationReport> callback);

    void getPlugins(String session, List<ThinPluginDescriptor> descs, AsyncCallback<List<ThinBinaryData>> callback);

    /**
     * Unlike every other method here, its first argument is named sessionCLCF.
     */
    void remoteClone(String sessionCLCF, CloneTransport ctOut, AsyncCallback<CloneTransport> callback);
}
