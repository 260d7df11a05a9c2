package com.zalvevio.api.server.facade.model;

import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.pipeline.PipelineStatus;
import com.zalvevio.client.thin.model.command.pipeline.TaskData;
import com.zalvevio.client.thin.model.command.pipeline.TaskResult;
import com.zalvevio.client.thin.model.command.workflow.MigrationResults;
import com.zalvevio.client.thin.model.command.workflow.MigrationType;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.PipelineClosedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;

import java.util.List;

import javax.activation.DataHandler;

/**
 * Server Facade that provides access to processes.
 */
public interface CLCServerFacadeProcess {
    /**
     * Available during a core session, similar to Legacy Command #RefListFactories
     * Similar to previous ServerCommandReference.getFactories()
     */
    List<ServerCommandReference> getServerCommandRefsLoaded() throws ServiceException;

    /**
     * Similar to Legacy Command #RefListFactories
     * Similar to previous ServerCommandReference.getServerCommandRefLoaded()
     */
    ServerCommandReference getServerCommandRefLoaded(final String commandId) throws ServiceException, MaintenanceModeException;

    /**
     * Similar to legacy RefListFactoriesWorker
     * Requires a session to populate field {@link ServerCommandReference#commandType}.
     * If no session is used, at least one call is made to the core.
     */
    List<ServerCommandReference> getServerCommandRefsRegistered() throws ServiceException;

    /**
     * {@link QualificationReport} is data derived from {@link ServerCommandReference}
     */
    QualificationReport qualify(final ServerCommandReference commandRef) throws ServiceException;

    /**
     * Similar to legacy ServerCommandWorker
     */
    String execute(final ServerCommandReference commandRef) throws ServiceException;

    /**
     * Like most of this interface, takes no session id. Several methods here state that they rely
     * on a previously opened core session instead.
     */
    List<ClcProcessReflection> getSessionProcesses() throws ServiceException;

    /**
     * Similar to DeleteHandler(Local and Remote), RemoteProcessStopper
     * ClcProcessReflection was: ClcProcess
     */
    ClcProcessReflection getSessionProcess(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * Unlike doSuspendProcess and doResumeProcess, no precondition is documented. An unknown id is
     * reported through ProcessNotFoundException.
     */
    void doStopProcess(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * PreState: process structure must exists
     */
    void doSuspendProcess(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * PreState: process structure must exists
     */
    void doResumeProcess(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * Similar to legacy RemoteProcessStatusMaintainer STDOUT_MODE
     */
    ServerCommandOutput getProcessOutput(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * Similar to legacy RemoteProcessStatusMaintainer STDERR_MODE
     */
    ServerCommandOutput getProcessOutputType(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * Reports an unknown id through ProcessNotFoundException rather than a return flag. Callers
     * must catch it when the process may already be gone.
     */
    void doRemoveTerminatedProcess(final String processId) throws ProcessNotFoundException, ServiceException;

    /**
     * Use this method to instantiate an {@link ServerExecutionEnvironment}
     * Similar to legacy PreviousExecutionEnvironmentCacheWorker.
     * Accurately, legacy PreviousExecutionEnvironmentCacheWorker returned the list of all
     * instances cached in core.
     */
    List<ServerExecutionEnvironment> getExecutionEnvironments() throws ServiceException;

    /**
     * Its input type is what uploadToSafeFile returns, so an upload result can be passed here
     * directly.
     */
    ClcUrlParsed parseClcUrl(final ClcUrlParameter clcUrlPara) throws ServiceException;

    /**
     * Requires a core session previously open.
     * This method is restricted to administrators
     * Fetch core server operation log. Similar to server.log
     */
    LogQueryResult auditLogQuery(LogQuery query) throws ServiceException;

    /**
     * Requires a core session previously open.
     */
    QualificationReportWorkflow workflowManagerInstall(final InstalledWorkflowPlugin workflow) throws ServiceException;

    /**
     * Requires a core session previously open.
     * Called by WorkflowSelectionPluginHandler
     */
    InstalledWorkflows workflowManagerList() throws ServiceException;

    /**
     * This method is restricted to administrators. Requires a core session previously open.
     */
    void workflowManagerUnInstall(final String workflowId) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Requires a core session previously open.
     */
    MigrationResults workflowManagerMigrate(final String workflowId, final MigrationType migrationType) throws ServiceException;

    /**
     * This method is restricted to administrators
     * Requires a core session previously open.
     * <p/>
     * Updates an imported/created workflow command with the new extension point config. This is only used when instantiating a new workflow
     * (either imports, or from scratch), executing a workflow already in a folder does not require updates, as it has no
     * extension points to configure.
     */
    QualificationReportWorkflow workflowManagerUpdate(final String workflowId, final InstalledTemplateCommand templateCommand) throws ServiceException;

    /** Schedules a job identified by a saved plugin reference
     */
    ScheduledCommand scheduleManagerAdd(
        final ServerCommandReference commandRef,
        final JobScheduleManifest manifest
    ) throws ServiceException;

    /**
     * The command may be running at the time {@link #scheduleManagerRemove(String)} is invoked
     * This method attempts a graceful removal, pending the completion of this command.
     */
    void scheduleManagerRemove(final String scheduleId) throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

    /**
     * Returns job managed by the client using this API
     * @deprecated Don't use this. Always provide parameters for type and offset
     * Prevents the main RNA Server Admin page to throw Exception
     */
    @Deprecated
    ScheduledCommands scheduleManagerList(final ApiCacheId cacheId) throws ServiceException;

    /**
     * Similar to {@link #scheduleManagerList(ApiCacheId cacheId)} but allows client side filtering
     */
    ScheduledCommandReferences scheduleManagerListRef(final ApiCacheId cacheId) throws ServiceException;

    /**
     * Declares only ServiceException, unlike scheduleManagerRun and scheduleManagerRemove, which
     * declare CommandNotFoundException and the authorization exceptions. Callers get no checked
     * signal for a missing schedule here.
     */
    ScheduledCommand scheduleManagerGet(final String scheduleId) throws ServiceException;

    /**
     * Returns a reflection only {@link ClcProcessReflection}
     * Provides access to Command status and fractionCompleted
     * This reflection is backed by a {@link CommandExecutionLog}
     * Use this method to unlock {@link #scheduleManagerGetLog(String scheduleId)}
     */
    ClcProcessReflection scheduleManagerGetLogStat(final String scheduleId) throws ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

    /**
     * Declares ConcurrentUpdateException, so callers must be ready for the update to be refused.
     * Fetching a fresh copy with scheduleManagerGet before retrying is the route this interface
     * offers.
     */
    ScheduledCommand scheduleManagerUpdate(final ScheduledCommand activateCmd) throws NotAuthorizedException, SessionInvalidatedByAdminException, ConcurrentUpdateException, ServiceException;

    /**
     * Run a scheduled job
     * Similar to legacy RemoteWorkflowManagerWorker
     */
    String scheduleManagerRun(final String scheduleId) throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

    /**
     * {@link CommandExecutionLog} must be unlocked first - see {@link #scheduleManagerGetLogStat(String scheduleId)}
     */
    CommandExecutionLog scheduleManagerGetLog(final String scheduleId) throws ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException;

    /**
     * Persists a ClcUrlParameterWithAttachment to a {@link SafeFileLocation}
     */
    ClcUrlParameter uploadToSafeFile(final ClcUrlParameterWithAttachment clcUrlParaA, final SafeFileLocation safeFileLoc) throws ServiceException;

    /**
     * Takes no session id and declares no authorization exception, only ServiceException.
     */
    ServerStatus getServerStatus() throws ServiceException;

    /**
     * The given session identifier is used to check the permissions of the user.
     * If the operation requires access permission to a certain data item the access permission is checked, too.
     *
     * @param sessionId the session identifier of the user creating the pipeline (never null)
     * @param inputSetId the id of a transport persistence container with the input data set (never null)
     * @return the pipeline id for further communication regarding this pipeline (never null)
     */
    String pipeline_instantiatePipeline(
        String sessionId,
        String inputSetId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Returns task data for a task for a pipelined plugin. The first parameter is the id of the pipeline
     * involved in the processing of the plugin calling this method. This id will be part of all requests.
     * The second argument is always an id of one of the worker references created by querying a command
     * (typically a remote worker) that supports pipelines. The third argument is the name of the task whose data is
     * to be evaluated.
     * @param pipelineId the id of a pipeline, never null
     * @param workerReferenceId the id of the worker reference returned by some query, never null
     * @param taskName the name of the task that is to be evaluated, never null
     * @return the task data for the task of the pipeline, never null. If the return value is
     *      DynamicTaskData#FINISHED_TASK or DynamicTaskData#SIGNAL_MORE_DATA no calls to the method
     *      deliverResult(String, String, SerializableTaskResult) should be performed.
     * @throws ServiceException if the command plugin called has been encountered other problems
     * @throws NotAuthorizedException if the session previously provided for this pipeline has expired
     */
    TaskData pipeline_requestTaskData(
        final String pipelineId,
        String workerReferenceId,
        String taskName
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Allows server side plugins to provide feedback to the pipeline. The first parameter is the id of the pipeline
     * involved in the processing of the plugin calling this method. The second parameter is the id of the task that
     * has been performed and for which the result is being returned. The id of the task is always fetched from the
     * task data used as input when calling the task(s).
     * @param result the result return when performing a task of the pipeline, never null
     * @throws ServiceException if the system encounters other problems when calling the method
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     */
    void pipeline_deliverResult(
        final String pipelineId,
        String taskId,
        TaskResult result
    )
        throws NotAuthorizedException, ServiceException, PipelineClosedException;

    /**
     * Indicates that tasks have been executed by workers. The parameter indicates how many tasks that has been
     * processed.
     * @throws ServiceException if the system encounters other problems
     */
    void pipeline_taskDone(
        String pipelineId,
        int numberOfTasks,
        boolean flush
    ) throws ServiceException;

    /**
     * Indicates that a worker has run into an exception while processing a pipeline. An exception can either
     * be thrown by the pipeline or by the plugin itself - there is no distinction between the two types. If an
     * exception occurs the pipeline will be affected in one of the following ways:
     * <p/>
     * <ul>
     * <li>The pipeline will close and no more data will be supplied and an exception will occur (with the
     * transferred exception) for all methods after an exception has been reported (there is no way to clear the
     * exception or make a pipeline recover from an exception).</li>
     * <li>There is/are no worker(s) associated with the pipeline to process data: in this case the exception is
     * simply logged and no further action is taken.</li>
     * </ul>
     * <p/>
     * The second method is most notably related to that fact that pipelines link into already open workers - it
     * is not possible to make sure that there is a receiver if there is no one having the pipeline id. By logging
     * the exception it should be clear that data was lost due to a pipeline that was not properly handled.
     * <p/>
     * In general no calls can be performed once the reference to the pipeline has been freed.
     *
     * @param pipelineId the id of the pipeline for which an exception is being reported, never null
     * @param exceptionIdentifier the identifier of exception per pipeline, that is, every pipeline and every worker
     * @param exceptionData the (serialized) exception thrown by the worker, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired.
     * @throws ServiceException if the system encounters other problems
     */
    void pipeline_reportException(
        final String pipelineId,
        final int exceptionIdentifier,
        final byte[] exceptionData
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Fetches all exceptions that have been reported so far. The exceptions are returned as arrays of bytes and
     * contain the serialized form of the exceptions. The client is responsible for translating these into a
     * collection of the correct type.
     * @param pipelineId the id of the pipeline whose exceptions are to be fetched
     * @return the data for the exceptions reported so far, possibly empty, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if other problems occur that prevent the exceptions from being returned
     */
    List<byte[]> pipeline_fetchReportedExceptions(
        String pipelineId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Adds data for one task in the pipeline. The provided identifier identifies the input data and is visible for
     * the worker invoking database updates or queries. The parameter identifier is optional and if not provided in
     * a call to this method the system will assign and unused identifier.
     * @param pipelineId the id of the pipeline, never null
     * @param pipelineTaskData zipped data for the task, never null. In this case the data is zipped and
     *                         will be unzipped by the core facade implementation.
     * @param anIdentifier the identifier for the pipeline, never null.
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system encounters problems in adding the task data to the pipeline
     */
    void pipeline_addTaskData(
        final String pipelineId,
        final byte[] pipelineTaskData,
        final String anIdentifier
    ) throws NotAuthorizedException, ServiceException;

    /**
     * A helpful method to set stuff in a pipeline. If the name of a parameter is taken then the parameter is
     * reset to the new value. If the value is null then a reset means that the parameter
     * is to be deleted from the pipeline entirely.
     * @param pipelineId the id of the pipeline, never null
     * @param name the name of the parameter to set, never null
     * @param value the value to set, possibly null indicating reset. In this case the data is zipped and
     *                         will be unzipped by the core facade implementation.
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system cannot set the parameter
     */
    void pipeline_setParameters(
        final String pipelineId,
        final String name,
        byte[] value
    )
        throws NotAuthorizedException, ServiceException;

    /**
     * This method should be used when a pipeline needs to stop quickly when a cancel occurs in the client. This
     * method is semi-similar to breaking for just a round.
     * @param pipelineId  the id of the pipeline, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system cannot cancel the pipeline
     */
    void pipeline_cancelPipeline(
        final String pipelineId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Closes the pipeline. When a pipeline has been closed it will ignore the supply of more data or the start of new
     * rounds (calls to setInputSet(String, TransportPersistenceContainer) or addTaskData(String, byte[], String), but calls
     * will not break on the client side.
     * @param pipelineId  the id of the pipeline, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system cannot close the pipeline
     */
    void pipeline_closePipeline(
        final String pipelineId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Allows a pipeline to know when the splitter part of a pipeline is known to be done. That is, the worker
     * called by the pipeline is done supplying data. The pipeline will them be performing actions like flushing its
     * buffer etc.
     * @param pipelineId the id of the pipeline, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if other problems occur that prevent that processing is done
     */
    void pipeline_splitterDone(
        final String pipelineId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Used by the plugin calling the pipeline to indicate that the pipeline is no longer needed. The
     * pipeline may still exist for a while after the call to this method but will be called in a garbage
     * collection like manner.
     * @param pipelineId the id of the pipeline which is finished, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system is in a state in which it is not possible to handle the request
     */
    void pipeline_notifyThatPipelineIsDone(
        final String pipelineId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * Returns a status object for a pipeline.
     * @param pipelineId the id of the pipeline whose state is to be requested, never null.
     * @return the status of the pipeline, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system is in a state in which it is not possible to handle the request
     */
    PipelineStatus pipeline_getPipelineStatus(final String pipelineId) throws NotAuthorizedException, ServiceException;

    /**
     * Allows a joiner user of the pipeline to fetch the results from tasks in the joiner. This will only
     * be relevant when pipelines are connected to joiners. This method will return the serialized task results for
     * all tasks that have been completed up to the point when the method call arrives at the server.
     * This will typically dequeue and drain the internal queue of data for input to the joiner.
     * A return value of 'null' is reserved to indicate that the joiner has finished running and no more data
     * will be sent from this pipeline.
     * @param pipelineId the id of the pipeline from which task data should be fetched, never null
     * @return the task data of the tasks that have been completed, possibly empty. The byte array
     * is a serialized task result and will be translated into a task result instance on the client
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system is in a state in which it is not possible to handle the request
     */
    List<byte[]> pipeline_fetchJoinerInput(
        final String pipelineId
    ) throws NotAuthorizedException, ServiceException;

    /**
     * References have a life time that can exceed a process. A data handler can be used every time data is needed
     * in a remote worker. This will also enable a remote worker to distribute the task data input over multiple
     * pipelines.
     * @param pipelineId the id of the pipeline from which input should be fetched, never null
     * @param referenceId the reference to fetch, never null
     * @return the data handler for the reference, never null.
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system is in a state in which it is not possible to handle the request
     * @throws PipelineClosedException  if the pipeline is closed
     */
    DataHandler pipeline_getValueOfReference(
        final String pipelineId,
        final String referenceId
    )
        throws NotAuthorizedException, ServiceException, PipelineClosedException;

    /**
     * References must be freed explicitly or with the termination of a pipeline.
     * @param pipelineId the id of the pipeline from which input should be fetched, never null
     * @param referenceId the reference to free, never null
     * @throws NotAuthorizedException if the session provided for the pipeline has expired
     * @throws ServiceException if the system is in a state in which it is not possible to handle the request
     * @throws PipelineClosedException  if the pipeline is closed
     */
    void pipeline_free(
        final String pipelineId,
        final String referenceId
    )
        throws NotAuthorizedException, ServiceException, PipelineClosedException;
}
