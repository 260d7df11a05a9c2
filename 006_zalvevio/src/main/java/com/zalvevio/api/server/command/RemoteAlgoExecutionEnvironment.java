/*
 * Turns workbench algorithm runs, workflows and batches into server command references and submits
 * them through a delegate that calls the server facade and then notifies registered submission
 * listeners with the returned process id. A batch run builds one master command whose list of
 * per-batch sub-commands is filled either inline or, for large algorithm batches and for every
 * workflow batch, in the pre-invocation step of a background process registered with the
 * application's process manager. The isActive checks decide whether a server action is enabled by
 * combining login state, maintenance mode, command compatibility, workflow parameter validation
 * and external application containerization support. Server information for those checks is cached
 * per login session for five seconds. Subclasses supply the user's notification preferences and
 * may override the workflow command key, execution environment and per-batch workflow adjustments.
 */
package com.zalvevio.api.server.command;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.ProcessNaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.WorkbenchToServerTransformer;
import com.zalvevio.api.clc.workflow.WorkflowParameterValidationFacade;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clientserver.transformation.ExternalAppDefinitions;
import com.zalvevio.api.clientserver.transformation.ExternalApplicationProvider;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoCreator;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.algorithm.WorkflowExecutionState;
import com.zalvevio.api.free.algorithm.internal.AlgoExecutionState;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.GlobalRestrictionManager;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.ServerModelRestrictor;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.api.server.command.client.ServerJobSubmissionDelegate;
import com.zalvevio.api.server.command.client.TimeConsumingServerInvocationProcess;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization.ContainerizationType;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.NotificationPreferences;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.batch.ServerBatchCommandParameters;
import com.zalvevio.client.thin.model.command.batch.ServerWorkflowBatchCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerCLCExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.notification.user.UserNotificationPreference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.map.PassiveExpiringMap;

/**
 * Concrete subclasses must implement getUserNotificationPreferences; each instance is bound to one
 * action key and one server command key for its lifetime.
 */
public abstract class RemoteAlgoExecutionEnvironment extends AlgoExecutionEnvironment
{
    /**
     * Server command key used for single-algorithm batch sub-commands, for the compatibility check
     * in isActive and as the default workflow command key.
     */
    private final String commandKey;

    /**
     * Passed with commandKey to CommandActionHelper.checkServerCompatibilty so isActive can report
     * a client/server mismatch.
     */
    private final double clientServerCompatibilityVersion;

    /**
     * Write lock for add and remove; the read lock is held only while copying the listeners for
     * notification.
     */
    private final ReadWriteLock serverJobSubmissionListenersLock = new ReentrantReadWriteLock();
    private final Collection<ServerJobSubmissionListener> serverJobSubmissionListeners = new ArrayList<>();

    /**
     * Entries expire 5000 ms after insertion and are keyed by login session id, so a new session
     * never reuses another session's data; checks at 0 ms and 3000 ms share one fetch, a check at
     * 6000 ms fetches again.
     */
    private final PassiveExpiringMap<String, ServerInformation> cachedValues =
        new PassiveExpiringMap<>(5000, new HashMap<>());

    protected static final String TOOLTIP_LOGIN_TO_SERVER_TO_ENABLE = "Log in to a CLC Server to enable this option.";


    /**
     * actionKey and stepProvider go to the superclass; the two remaining values are kept for
     * command lookup and compatibility checks.
     */
    public RemoteAlgoExecutionEnvironment(String actionKey, String commandKey, double clientServerCompatibilityVersion,
                                          StepProvider stepProvider)
    {
        super(actionKey, stepProvider);
        this.commandKey = commandKey;
        this.clientServerCompatibilityVersion = clientServerCompatibilityVersion;
    }


    protected final String getCommandKey()
    {
        return commandKey;
    }


    /**
     * Subclasses may override this to route workflows to another command;
     * createWorkflowCommandFrom uses it whenever no overriding key is given.
     */
    protected String getWorkflowCommandKey()
    {
        return commandKey;
    }


    protected double getClientServerCompatibilityVersion()
    {
        return clientServerCompatibilityVersion;
    }


    public boolean isRemote()
    {
        return true;
    }


    @Override
    public boolean canUseServerResources()
    {
        return true;
    }


    /**
     * Duplicates are kept in the list, so a listener added twice is notified twice per submission.
     */
    public void addServerJobSubmissionListener(ServerJobSubmissionListener listener)
    {
        Lock writeLock = serverJobSubmissionListenersLock.writeLock();
        writeLock.lock();
        try {
            serverJobSubmissionListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * Removes one occurrence only; a listener that was never added is ignored.
     */
    public void removeServerJobSubmissionListener(ServerJobSubmissionListener listener)
    {
        Lock writeLock = serverJobSubmissionListenersLock.writeLock();
        writeLock.lock();
        try {
            serverJobSubmissionListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * Uses the same text as both reason and tooltip when no user is logged in.
     */
    public ExplainedBoolean isActive(Source<?> decision, String notLoggedInMessage)
    {
        return isActive(decision, notLoggedInMessage, notLoggedInMessage);
    }


    /**
     * Finds a disabling reason in order: not logged in, maintenance mode, command incompatibility,
     * then the workflow or external application held by decision; the first reason found wins and
     * later checks are skipped.
     */
    public ExplainedBoolean isActive(Source<?> decision, String notLoggedInMessage, String notLoggedInToolTip)
    {
        String disabledToolTip = "";
        String disabledReason;

        ClcAction action;

        boolean isLoggedIn = ServerFacadeImpl.getFacade().getLoginManager().isLoggedIn();

        if (isLoggedIn) {
            ExplainedBoolean maintenance = isServerInMaintenanceMode();
            // A false value means the server reports maintenance mode, and its reason carries the
            // server's maintenance message.
            if ( ! maintenance.getValue()) {
                disabledReason = StringTools.getTooltipText(maintenance.getReason());
            } else {
                // The action is looked up only for a readable name in the compatibility message;
                // if it is not registered the command key is used instead.
                action = WorkbenchManager.getSharedInstance().getActionManager().getAction(getActionKey());
                String actionName = action != null ? action.getName() : commandKey;
                disabledReason = StringTools.getTooltipText(
                                 CommandActionHelper.checkServerCompatibilty(
                                 commandKey, clientServerCompatibilityVersion, actionName));
            }
        } else {
            disabledReason = notLoggedInMessage;
            disabledToolTip = notLoggedInToolTip;
        }

        // Content checks run only when the login and server checks gave no reason and a decision
        // source was supplied.
        if (StringTools.isEmptyOrNull(disabledReason) && decision != null) {
            Object object = decision.get();

            if (object instanceof ParameterisedWorkflow) {
                disabledReason = checkWorkflow((ParameterisedWorkflow) object);
            } else if (object instanceof ExternalApplicationProvider) {
                disabledReason = checkExternalAppCompatibilityWithCurrentEnvironment((ExternalApplicationProvider) decision.get());
            }
        }

        // The tooltip falls back to the reason whenever it is still empty, which is always the
        // case when logged in.
        if (StringTools.isEmptyOrNull(disabledToolTip)) {
            disabledToolTip = disabledReason;
        }

        // Enabled only when the reason equals the empty string, the value every check here returns
        // on success.
        return new ExplainedBoolean("".equals(disabledReason), disabledReason, disabledToolTip);
    }


    /**
     * Returns false with a message when the server reports maintenance enabled; any failure
     * fetching server information, including the UnsupportedOperationException from the cache,
     * falls through to true so a fetch error alone never disables the action.
     */
    private ExplainedBoolean isServerInMaintenanceMode()
    {
        try {
            ServerInformation si = getCachedServerInformation(ServerFacadeImpl.getFacade());

            if (si != null && si.getMaintenanceValue() != null
                    && Boolean.TRUE.equals(si.getMaintenanceValue().getMaintenanceModeEnabled())) {
                String info = "The Server is in maintenance mode: " + si.getMaintenanceValue().getMaintenanceMessage() + ".";
                return new ExplainedBoolean(false, info);
            }
        } catch (Exception e) {
            // do nothing will return default true
        }

        return new ExplainedBoolean(true, "");
    }


    /**
     * Returns the first problem found as tooltip text, or the empty string when the workflow
     * passes every check.
     */
    private String checkWorkflow(ParameterisedWorkflow workflow)
    {
        Workflow innerWorkflow = workflow.getWorkflow();
        Collection<? extends WorkflowElement> workflowElements = innerWorkflow.getWorkflowElements();
        ListTarget<String> target = Targets.listTarget();

        // Compatibility and external application checks stop at the first failing element, before
        // any parameter validation runs.
        for (WorkflowElement workflowElement : workflowElements) {
            String serverCompatibilty =
                CommandActionHelper.checkServerCompatibilty(workflowElement.getCommandId(), workflowElement.getVersion(),
                        workflowElement.getName());
            if (StringTools.isNotEmpty(serverCompatibilty)) {
                return StringTools.getTooltipText(serverCompatibilty);
            }

            String externalAppErrorDescription = checkExternalAppCompatibilityWithCurrentEnvironment(workflowElement);
            if (StringTools.isNotEmpty(externalAppErrorDescription)) {
                return externalAppErrorDescription;
            }
        }

        // Validation adds every message to target across all inputs and elements; only the first
        // collected message is reported.
        Collection<WorkflowElement> withInputs = WorkflowBaseTool.getInputsAndElements(innerWorkflow);
        for (WorkflowElement workflowElement : withInputs) {
            WorkflowParameterValidationFacade validationFacade = WorkflowParameterValidationFacade.getInstance();

            validationFacade.validateParameters(workflowElement, workflow,
                                                target,
                                                WorkflowBaseTool.getKeysSetByConnections(
                                                    innerWorkflow.getWorkflowConnections(), workflowElement),
                                                validationFacade.getNullValidation(),
                                                validationFacade.getResolvableValidation(),
                                                validationFacade.getNoLocalObjectsValidation());
        }

        if (target.size() == 0) {
            return "";
        }

        return StringTools.getTooltipText(target.getList().iterator().next());
    }


    /**
     * Installs the same server restrictor instance that getSaveTypeRestrictor returns.
     */
    public void setObjectRestriction()
    {
        GlobalRestrictionManager.restrictWith(ServerModelRestrictor.SERVER_INSTANCE);
    }


    public TypeRestrictor getSaveTypeRestrictor()
    {
        return ServerModelRestrictor.SERVER_INSTANCE;
    }


    /**
     * Creates a new environment on each call; it is set on the master command and on every
     * workflow command built here, and subclasses may override it.
     */
    public ServerExecutionEnvironment getExecutionEnvironment()
    {
        return new ServerCLCExecutionEnvironment();
    }


    /**
     * Builds one master workflow batch command and always fills its sub-commands inside a
     * background process, whatever the batch count.
     */
    protected void uploadExecuteWorkflow(ApplicationContext applicationContext, WorkflowBatchSet batchSet,
                                         AlgoExecutionState executionState, Optional<String> overridingWorkflowCommandKey)
        throws CommandNotFoundException, ServiceException
    {
        ServerCommandReference cRef = CommandHelper.getInstance().getServerCommandReference(PublicCommandKeys.WORKFLOW_BATCH_COMMAND);
        cRef.setName(ProcessNaming.batchMasterProcessName(batchSet.getName()));
        applyUserNotificationPreferences(cRef);

        ServerWorkflowBatchCommandParameters sParams = (ServerWorkflowBatchCommandParameters) cRef.getCommandParameters();
        PersistenceContainer batchSetDestination = batchSet.getBatchSetDestination();

        // The batch set destination is only set when one exists; otherwise the parameters keep
        // their default.
        if (batchSetDestination != null) {
            ClcUrlParameter dest = ServerAlgoCommandFactory.createDestinationFrom(batchSetDestination);
            sParams.setBatchSetDestination(dest);
        }

        sParams.setExecutionEnvironment(getExecutionEnvironment());
        applyWorkflowBatchExecutionState(sParams, executionState);

        // The process label counts the batches, for example 12 batches give "Preparing 12 batch
        // units".
        Collection<? extends WorkflowBatch> batches = batchSet.getBatches();
        TimeConsumingServerInvocationProcess heavyParamProc = new TimeConsumingServerInvocationProcess(
            applicationContext, "Preparing " + batches.size() + " batch units", cRef, new ArrayList<>(),
            getExecutionDelegate());

        // The pre-invocation step below appends each built sub-command to this list from the
        // master parameters.
        List<ServerCommandReference> cmdRefs = sParams.getCommandRefs();

        // isDone is checked before each batch so a finished or cancelled process stops building;
        // sub-commands already added stay in the list.
        heavyParamProc.setPreInvocationStep(() -> {
            try {
                // One list shared by all batches of this run, handed to the per-batch hook so it
                // can keep track across batches.
                List<String> usedResultFolderBatchNames = new ArrayList<>();
                for (WorkflowBatch batch : batches) {
                    if (heavyParamProc.isDone()) {
                        return;
                    }

                    ServerCommandReference commandRef =
                        createWorkflowCommandFrom(batch.getParameterisedWorkflow(), CreateList.of(),
                                batch.getDestination(), executionState, overridingWorkflowCommandKey);
                    commandRef.setName(ProcessNaming.batchProcessName(commandRef.getName(), batch.getName()));
                    applyBatchVariationsToWorkflowCommand(commandRef, batch, executionState, usedResultFolderBatchNames);
                    cmdRefs.add(commandRef);
                }
            } catch (ServiceException e) {
                heavyParamProc.setPreinvocationException(e);
            }
        });

        // The process is registered with the process manager before it starts.
        applicationContext.getProcessManager().addProcess(heavyParamProc);
        heavyParamProc.start();
    }


    /**
     * Does nothing here; subclasses may override it. It is called once per batch, after the
     * sub-command is named and before it joins the master command.
     */
    protected void applyBatchVariationsToWorkflowCommand(
        ServerCommandReference workflowCommand, WorkflowBatch batch, AlgoExecutionState executionState,
        List<String> usedResultFolderBatchNames)
    {
    }


    /**
     * Fills a master batch command with one sub-command per non-empty batch, in the background for
     * large batch sets or inline for small ones.
     */
    protected void uploadExecute(final ApplicationContext applicationContext, Algo algo,
                                 final PersistenceStructureBatchSet batchSet, final AlgoParameters parameters,
                                 final AlgoExecutionState executionState)
        throws CommandNotFoundException, ServiceException
    {
        final ServerCommandReference cRef = CommandHelper.getInstance().getServerCommandReference(PublicCommandKeys.BATCH_COMMAND);
        cRef.setName(ProcessNaming.batchMasterProcessName(algo.getName()));
        applyUserNotificationPreferences(cRef);

        final ServerBatchCommandParameters sParams = (ServerBatchCommandParameters) cRef.getCommandParameters();
        sParams.setExecutionEnvironment(getExecutionEnvironment());

        // Sets above 25 batch units are prepared in a background process, so 26 units go through
        // the process while 25 are built and submitted on the calling thread.
        if (batchSet.size() > 25) {
            final TimeConsumingServerInvocationProcess heavyParamProc =
                new TimeConsumingServerInvocationProcess(
                    applicationContext,
                    "Preparing " + batchSet.size() + " batch units",
                    cRef, new ArrayList<>(),
                    getExecutionDelegate());

            heavyParamProc.setPreInvocationStep(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        try {
                                                            fillInBatchParameters(applicationContext, batchSet, parameters,
                                                                executionState, cRef, new AbortCheck()
                                                                {
                                                                    // Lets fillInBatchParameters stop as soon as the
                                                                    // process is done.
                                                                    public boolean check()
                                                                    {
                                                                        return heavyParamProc.isDone();
                                                                    }
                                                                });
                                                        } catch (ServiceException e) {
                                                            // Stored on the process because the runnable cannot
                                                            // rethrow the checked exception.
                                                            heavyParamProc.setPreinvocationException(e);
                                                        }
                                                    }
                                                });

            applicationContext.getProcessManager().addProcess(heavyParamProc);
            heavyParamProc.start();
        } else {
            // The inline path never aborts, and any ServiceException propagates to the caller
            // before submission.
            fillInBatchParameters(applicationContext, batchSet, parameters, executionState, cRef, new AbortCheck()
            {
                public boolean check()
                {
                    return false;
                }
            });

            getExecutionDelegate().submitJob(cRef);
        }
    }


    /**
     * Builds a server workflow command from a workbench workflow, its input objects and an
     * optional destination.
     */
    protected ServerCommandReference createWorkflowCommandFrom(ParameterisedWorkflow workflow,
                                                              List<? extends ClcObject> inputObjects,
                                                              PersistenceContainer destination,
                                                              AlgoExecutionState executionState,
                                                              Optional<String> overridingWorkflowCommandKey)
        throws ServiceException
    {
        String cmdKey;

        // A present override key beats getWorkflowCommandKey, which batch workflow runs can use to
        // pick another command.
        if (overridingWorkflowCommandKey.isPresent()) {
            cmdKey = overridingWorkflowCommandKey.get();
        } else {
            cmdKey = getWorkflowCommandKey();
        }

        // This reference serves as the base handed to the transformer; the returned command comes
        // from the transformer, not from this variable.
        ServerCommandReference cRef = CommandHelper.getInstance().getServerCommandReference(cmdKey);
        cRef.setName(workflow.getWorkflow().getName());
        ServerExecutionEnvironment selectedExecutionEnvironment = getExecutionEnvironment();
        cRef.getCommandParameters().setExecutionEnvironment(selectedExecutionEnvironment);

        // A null destination is passed on as a null destination parameter.
        ClcUrlParameter dest = destination != null ? ServerAlgoCommandFactory.createDestinationFrom(destination) : null;
        List<ClcUrlParameter> source = ServerAlgoCommandFactory.createSourceFrom(inputObjects);

        ServerCommandReference workflowCommand =
            new WorkbenchToServerTransformer().createWorkflowCommandFrom(workflow, source, dest,
                                                                         executionState.isUseGroupedOutput(), cRef);
        WorkflowCommandParameters sParams = (WorkflowCommandParameters) workflowCommand.getCommandParameters();
        // Copies the result metadata setting onto the transformed command's parameters.
        applyWorkflowExecutionState(sParams, executionState);
        return workflowCommand;
    }


    /**
     * Submits a single workflow at once through the execution delegate, with no background
     * preparation step.
     */
    public void executeWorkflow(ApplicationContext applicationContext, ParameterisedWorkflow wbWorkflow,
                                AlgoCreator algoCreator, List<? extends ClcObject> inputObjects, AlgoParameters parameters,
                                PersistenceContainer destination, AlgoExecutionState executionState)
        throws InterruptedException, Exception
    {
        ServerCommandReference workflowCommand =
            createWorkflowCommandFrom(wbWorkflow, inputObjects, destination, executionState, Optional.empty());
        // Preferences go onto the transformed command, the one actually submitted.
        applyUserNotificationPreferences(workflowCommand);

        getExecutionDelegate().submitJob(workflowCommand);
    }


    @Override
    public void executeBatch(final ApplicationContext applicationContext,
                             AlgoCreator algoCreator,
                             final PersistenceStructureBatchSet batchSet,
                             final AlgoParameters parameters, final AlgoExecutionState executionState)
        throws InterruptedException, Exception
    {
        // The superclass step runs first; the upload only starts if it returns without throwing.
        super.executeBatch(applicationContext, algoCreator, batchSet, parameters, executionState);
        uploadExecute(applicationContext, algoCreator.createAlgo(), batchSet, parameters, executionState);
    }


    @Override
    public void executeWorkflowInBatch(ApplicationContext applicationContext, WorkflowBatchSet batchSet,
                                       AlgoExecutionState executionState)
        throws InterruptedException, Exception
    {
        // The superclass step runs first; the workflow batch upload uses the default workflow
        // command key.
        super.executeWorkflowInBatch(applicationContext, batchSet, executionState);
        uploadExecuteWorkflow(applicationContext, batchSet, executionState, Optional.empty());
    }


    /**
     * Appends one algorithm sub-command per non-empty batch to the master command's list, in the
     * batch set's iteration order.
     */
    private void fillInBatchParameters(final ApplicationContext applicationContext,
                                       final PersistenceStructureBatchSet batchSet,
                                       final AlgoParameters parameters, final AlgoExecutionState executionState,
                                       final ServerCommandReference cRef, AbortCheck abort)
        throws ServiceException
    {
        ServerBatchCommandParameters sParams = (ServerBatchCommandParameters) cRef.getCommandParameters();
        List<ServerCommandReference> cmdRefs = sParams.getCommandRefs();

        // hasNext is evaluated before the abort check, and the abort check runs before each batch
        // is read.
        for (Iterator<PersistenceStructureBatchSet.PersistenceStructureBatch> iterator = batchSet.createIterator(); iterator.hasNext() && !abort.check(); ) {
            PersistenceStructureBatchSet.PersistenceStructureBatch batch = iterator.next();

            List<ClcObject> inputObjects = new ArrayList<>();
            // Drains the batch's objects into a list because the command factory takes a list.
            Iterator<? extends ClcObject> clcIt = batch.getClcObjectIteratorProvider().iterator();

            while (clcIt.hasNext()) {
                ClcObject clcObject = clcIt.next();
                inputObjects.add(clcObject);
            }

            // Empty batches are skipped, so 3 batches with one empty yield 2 sub-commands.
            if (inputObjects.size() > 0) {
                ServerCommandReference commandRef = ServerAlgoCommandFactory.createServerAlgoFrom(inputObjects, parameters,
                        getCommandKey(), batch.getPersistenceContainer(), applicationContext, executionState.isUseGroupedOutput
                            ());

                // Each sub-command name combines its own name with the batch name.
                commandRef.setName(ProcessNaming.batchProcessName(commandRef.getName(), batch.getName()));
                cmdRefs.add(commandRef);
            }
        }
    }


    /**
     * Makes sure the command has notification preferences and adds the subclass's preferred
     * channels to them.
     */
    private void applyUserNotificationPreferences(ServerCommandReference commandReference)
    {
        List<UserNotificationPreference> userNotificationPreferences = getUserNotificationPreferences();

        NotificationPreferences notPrefs = commandReference.getCommandParameters().getNotificationPreferences();
        if (notPrefs == null) {
            notPrefs = new NotificationPreferences();
            commandReference.getCommandParameters().setNotificationPreferences(notPrefs);
        }

        List<UserNotificationPreference> preferredChannels = notPrefs.getSelectedChannels();
        // With no channel list the subclass list is set as is; otherwise its entries are appended
        // after the channels already present.
        if (preferredChannels == null) {
            notPrefs.setSelectedChannels(userNotificationPreferences);
        } else {
            preferredChannels.addAll(userNotificationPreferences);
        }
    }


    /**
     * Leaves the parameters untouched when no workflow state is given; otherwise disabling
     * metadata is the inverse of generating it, so generate true gives disable false.
     */
    private void applyWorkflowExecutionState(WorkflowCommandParameters sParams, AlgoExecutionState executionState)
    {
        WorkflowExecutionState wfExecutionState = executionState.getWorkflowExecutionState();
        if (wfExecutionState == null) {
            return;
        }

        sParams.setDisableResultMetadata( ! wfExecutionState.isGenerateResultMetadata());
    }


    /**
     * Same rule as applyWorkflowExecutionState, applied to the master workflow batch parameters.
     */
    private void applyWorkflowBatchExecutionState(ServerWorkflowBatchCommandParameters sParams,
                                                  AlgoExecutionState executionState)
    {
        WorkflowExecutionState wfExecutionState = executionState.getWorkflowExecutionState();
        if (wfExecutionState == null) {
            return;
        }

        sParams.setDisableResultMetadata( ! wfExecutionState.isGenerateResultMetadata());
    }


    protected abstract List<UserNotificationPreference> getUserNotificationPreferences();


    /**
     * Applies notification preferences, then either uploads named binaries in a background process
     * or submits the command directly.
     */
    protected void executeAlgoCommand(ServerCommandReference serverAlgoCommandRef,
                                      ApplicationContext applicationContext, AlgoParameters parameters, String algoName)
        throws ServiceException
    {
        applyUserNotificationPreferences(serverAlgoCommandRef);
        List<String> namesOfBinaries = CommandHelper.doesAnyBinaryUpload(parameters);

        // A non-empty list of binary names sends the job through an upload process labelled with
        // algoName; the process submits through the same delegate.
        if (namesOfBinaries.size() > 0) {
            TimeConsumingServerInvocationProcess uploadProc =
                new TimeConsumingServerInvocationProcess(
                    applicationContext,
                    algoName,
                    serverAlgoCommandRef, namesOfBinaries,
                    getExecutionDelegate());

            applicationContext.getProcessManager().addProcess(uploadProc);
            uploadProc.start();
        } else {
            getExecutionDelegate().submitJob(serverAlgoCommandRef);
        }
    }


    /**
     * Notifies every listener registered at the moment of copying, in registration order.
     */
    private void fireServerJobSubmitted(ServerCommandReference executionCandidate, String processId)
    {
        Collection<ServerJobSubmissionListener> snapshot;
        Lock readLock = serverJobSubmissionListenersLock.readLock();
        readLock.lock();
        try {
            // Listeners are called outside the lock on a copy, so a listener may add or remove
            // listeners without a ConcurrentModificationException or deadlock, since a
            // ReentrantReadWriteLock read lock cannot be upgraded to the write lock.
            snapshot = new ArrayList<>(serverJobSubmissionListeners);
        } finally {
            readLock.unlock();
        }

        for (ServerJobSubmissionListener listener : snapshot) {
            listener.onServerJobSubmitted(executionCandidate, processId);
        }
    }


    /**
     * Returns a new delegate on each call; all submission paths here go through it, so overriding
     * it changes how every job is sent.
     */
    protected ServerJobSubmissionDelegate getExecutionDelegate()
    {
        return new ServerJobSubmissionDelegate()
        {
            @Override
            public void submitJob(ServerCommandReference executionCandidate) throws ServiceException
            {
                // Listeners are notified only after the facade returns a process id; if execute
                // throws, no listener is called.
                String processId = ServerFacadeImpl.getFacade().execute(executionCandidate);
                fireServerJobSubmitted(executionCandidate, processId);
            }
        };
    }


    /**
     * Looks up server information through the cache for the current login session, fetching from
     * the facade only when no unexpired entry exists.
     */
    protected ServerInformation getCachedServerInformation(CLCServerFacade facade) throws UnsupportedOperationException
    {
        String sessionId = facade.getLoginManager().getLoginSession().getSessionId();
        return cachedValues.computeIfAbsent(sessionId, k -> {
            try {
                return facade.getServerInformation();
            } catch (ServiceException e) {
                // The lambda cannot throw the checked ServiceException, so it is wrapped;
                // computeIfAbsent stores nothing when the function throws, so the next call tries
                // again.
                throw new UnsupportedOperationException(e);
            }
        });
    }


    /**
     * Only elements whose class key maps to an action implementing ExternalApplicationProvider are
     * checked; all others pass with the empty string.
     */
    protected String checkExternalAppCompatibilityWithCurrentEnvironment(WorkflowElement workflowElement)
    {
        String classKey = workflowElement.getClassKey();

        ClcAction action = WorkbenchManager.getSharedInstance().getActionManager().getAction(classKey);
        if (action instanceof ExternalApplicationProvider) {
            return checkExternalAppCompatibilityWithCurrentEnvironment((ExternalApplicationProvider) action);
        }

        return "";
    }


    private String checkExternalAppCompatibilityWithCurrentEnvironment(
        ExternalApplicationProvider externalApplicationProvider)
    {
        // Cloud execution skips the containerization check entirely.
        if (isExecutingInCloud()) {
            return "";
        }

        Optional<ContainerizationType> requiredContainerizationType =
            ExternalAppDefinitions.requiresContainerization(externalApplicationProvider);

        // Applications that need no containerization pass without contacting the server.
        if (requiredContainerizationType.isPresent()) {
            ContainerizationType requiredType = requiredContainerizationType.get();
            try {
                ServerInformation si = getCachedServerInformation(ServerFacadeImpl.getFacade());
                // Passes only when the server lists the required containerization type among its
                // supported types.
                if (si.getExternalApplicationSupportedContainerizationTypes().contains(requiredType)) {
                    return "";
                } else {
                    return "<html>The containerized execution environment<br/>must be enabled on the CLC Server by your administrator.</html>";
                }
            } catch (UnsupportedOperationException e) {
                // The message of the wrapping exception is the cause's string form, so fetch
                // failures show up as the disabling reason.
                return e.getMessage();
            }
        }

        return "";
    }


    /**
     * Called once per submitted job with the command sent and the process id the server returned.
     */
    @FunctionalInterface
    public interface ServerJobSubmissionListener
    {
        void onServerJobSubmitted(ServerCommandReference executionCandidate, String processId);
    }


    /**
     * Polled before each batch; true stops building further sub-commands.
     */
    private interface AbortCheck
    {
        boolean check();
    }

}
