/*
 * Runs algorithms and workflows on the local machine, either as one background process or as a
 * batch of them. A single run goes from execute through createClcProcess, which sets the thread
 * count, parameters and inputs, builds the log, and registers a WorkbenchAlgoProcess that execute
 * then starts. The two batch paths start a parent ClcProcess whose own thread calls run() on one
 * child per batch in turn. Each parent merges the child logs into one combined log and saves it on
 * the event dispatch thread. The save-wizard model must be set through the setter before each run;
 * every entry point takes it and then clears the field.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoTools;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.algorithm.SeparateFolderSaver;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.FixedSizeResourceRequest;
import com.zalvevio.api.base.algorithm.resource.RangeResourceRequest;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.actions.framework.ActionsAllowedDespitePolicyRegistry;
import com.zalvevio.api.free.actions.framework.execution.ExecutionLocalAccessor;
import com.zalvevio.api.free.algorithm.internal.AlgoExecutionState;
import com.zalvevio.api.free.algorithm.internal.ExecutableWorkflow;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.gui.components.DefaultMultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.GlobalRestrictionManager;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowManagerValidationObject;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * The environment used when the algorithm is executed locally from the Workbench. The algorithm is executed locally in a
 * separate thread and utilises multiple cores (as specified by the user).
 *
 */
final class WorkbenchExecutionEnvironment extends AlgoExecutionEnvironment {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkbenchExecutionEnvironment.class);
    private static final DefaultMultiSelectRestrictor DEFAULT_MULTI_SELECT_RESTRICTOR = new DefaultMultiSelectRestrictor();
    /**
     * Tooltip returned by isActive when the local policy blocks Workbench execution while the user
     * is logged in to the server.
     */
    private static final String TOOLTIP_POLICY_DOES_NOT_ALLOW = "Log out of CLC Server to enable this option (local policy).";
    /**
     * Source of the manager, icons, log naming, history entries and executable workflow used by
     * every process built here.
     */
    private final AlgoAction algoAction;

    WorkbenchExecutionEnvironment(AlgoAction algoAction) {
        super(algoAction.getClassKey());
        this.algoAction = algoAction;
    }
    /**
     * One-shot save settings for the next run. Each execute method reads this field and then sets
     * it back to null, so a second run without another setter call sees null.
     */
    private AlgoSaveWizardStepModel algoSaveWizardStepModel;

    /**
     * Must be called before the execute method it is meant for, because that method clears the
     * field.
     */
    void setAlgoSaveWizardStepModel(AlgoSaveWizardStepModel algoSaveWizardStepModel) {
        this.algoSaveWizardStepModel = algoSaveWizardStepModel;
    }

    @Override
    public void executeWorkflow(ApplicationContext applicationContext, ParameterisedWorkflow workflow, AlgoCreator algoCreator, List<? extends ClcObject> inputObjects, AlgoParameters parameters, PersistenceContainer destination, AlgoExecutionState executionState) throws InterruptedException, Exception {
        // A fresh algorithm is created from the creator for each call, and the work goes through
        // the same path as a plain execute.
        execute(applicationContext, algoCreator.createAlgo(), inputObjects, parameters, destination, executionState);
    }

    @Override
    public void executeWorkflowInBatch(ApplicationContext applicationContext, WorkflowBatchSet batchSet, AlgoExecutionState executionState) throws InterruptedException, Exception {
        // The superclass call runs before the parent process is built, so it takes effect before
        // any batch starts.
        super.executeWorkflowInBatch(applicationContext, batchSet, executionState);
        // Substitutes a default model when none was set, which lets
        // WorkflowBatchSetProcess.saveLog read the model without a null check.
        AlgoSaveWizardStepModel saveStepModel = getSaveStepModel(algoSaveWizardStepModel);
        algoSaveWizardStepModel = null;
        ClcProcess process = new WorkflowBatchSetProcess(batchSet, saveStepModel, applicationContext, executionState);
        // The process is registered with the process manager before its start time is set and its
        // thread is started.
        algoAction.getManager().getProcessManager().addProcess(process);
        process.setStartTime(System.currentTimeMillis());
        process.start();
    }

    /**
     * Parent process for a workflow batch set. On its own thread it runs the batches one after
     * another and passes suspend, resume and stop on to the child that is running. Afterwards it
     * reports the ids of all objects the batch set produced as output references.
     */
    final class WorkflowBatchSetProcess extends ClcProcess implements OutputReference {

        private final WorkflowBatchSet batchSet;
        private final AlgoSaveWizardStepModel saveStepModel;
        private final ApplicationContext applicationContext;
        private final AlgoExecutionState executionState;
        /**
         * Child process for the batch in progress. It is null until the first batch has been
         * created, so isStoppable and isSuspendable report false before that point.
         */
        private WorkbenchAlgoProcess currentProcess = null;
        private int progress = 0;
        /**
         * Counts every batch handled, including skipped and failed ones, so the counter ends at
         * elemCount.
         */
        private int pcounter = 0;
        /**
         * Collects the failures of single batches so that one failing batch does not end the loop.
         */
        private final List<Throwable> runtimeErrors = new ArrayList<>();
        /**
         * Fixed when the process is constructed, from the number of batches in the set.
         */
        private final int elemCount;

        public WorkflowBatchSetProcess(WorkflowBatchSet batchSet, AlgoSaveWizardStepModel saveStepModel, ApplicationContext applicationContext, AlgoExecutionState executionState) {
            super(applicationContext);
            this.batchSet = batchSet;
            this.saveStepModel = saveStepModel;
            this.applicationContext = applicationContext;
            this.elemCount = batchSet.getBatches().size();
            this.executionState = executionState;
        }

        @Override
        public String getDescription() {
            return getDescToolTip();
        }

        @Override
        public String getDescToolTip() {
            // For example, a set named "Run" with 5 batches, 2 of them handled, gives "Workflow
            // Batch Process: Run (2/5)".
            return "Workflow Batch Process: " + batchSet.getName() + " (" + pcounter + "/" + elemCount + ")";
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public Icon getIcon() {
            return algoAction.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
        }

        @Override
        public boolean isStoppable() {
            // Only a running child can be stopped, so this reflects the child's own capability.
            return currentProcess != null && currentProcess.isStoppable();
        }

        @Override
        public boolean isSuspendable() {
            return currentProcess != null && currentProcess.isSuspendable();
        }

        @Override
        public void doResume() {
            super.doResume();
            currentProcess.doResume();
        }

        @Override
        public void cleanup() {
            if (saveStepModel != null) {
                saveStepModel.cleanNavigators();
            }
        }

        @Override
        public void doSuspend() {
            super.doSuspend();
            currentProcess.doSuspend();
        }

        @Override
        public void doStop() {
            super.doStop();
            // Stopping marks the current child process as cancelled
            currentProcess.setTerminationReason(ClcProcess.TerminationReason.CANCELLED);
            currentProcess.doStop();
        }

        @Override
        public void run() {
            super.run();
            AlgoLog algoLog = null;
            Collection<? extends WorkflowBatch> batches = batchSet.getBatches();
            List<WorkbenchAlgoProcess> childProcesses = new ArrayList<>();
            for (WorkflowBatch batch : batches) {
                // Once the parent is done, for example after a stop, the remaining batches are
                // skipped but still counted, so the progress still reaches 100.
                if (isDone()) {
                    // Don't do anything.
                } else {
                    try {
                        // The batch inputs are unwrapped to ClcObject so they can be passed to the
                        // child through a KnownEndIteratorProvider.
                        List<ClcObject> inputs = batch.getInputs().stream().map(v -> (ClcObject) v.getObject()).collect(Collectors.toList());
                        Algo algo = batch.createAlgo();
                        // Each batch gets the default parameters of its own newly created
                        // algorithm, not parameters shared across batches.
                        AlgoParameters parameters = algo.createNewDefaultParameterObject();
                        PersistenceContainer curDestination = batch.getDestination();

                        // A null log makes each child create its own log. Passing false for
                        // cleanSaveStepModel leaves the shared model alone, because this parent
                        // cleans it once in cleanup.
                        childProcesses.add(executeBatch(applicationContext, algo, KnownEndIteratorProvider.of(inputs), saveStepModel, curDestination, executionState, batch.getName(), parameters, null));

                        currentProcess = childProcesses.get(childProcesses.size() - 1);
                        // Calling run() instead of start() executes the child on this parent's
                        // thread. The next batch therefore begins only after this child returns.
                        currentProcess.run();

                        AlgoLog individualAlgoLog = currentProcess.getAlgoLog();

                        // The first child's log seeds the combined log through createObject and is
                        // renamed. Every later child's entries are appended together with their
                        // original dates.
                        if (algoLog != null) {
                            for (int i = 0; i < individualAlgoLog.size(); ++i) {
                                algoLog.addEntry(individualAlgoLog.getLogEntry(i), individualAlgoLog.getDate(i));
                            }
                        } else {
                            algoLog = (AlgoLog) individualAlgoLog.createObject();
                            renameCombinedLog(algoLog);
                        }
                    } catch (Throwable e) {
                        runtimeErrors.add(e);
                    }
                }
                ++pcounter;
                // Integer percentage. With 3 batches, after the second one 100*2/3 gives 66.
                progress = 100 * pcounter / elemCount;
            }
            // The batch set is told it has finished before the combined log is saved.
            batchSet.finished();
            try {
                AlgoLog finalAlgoLog = algoLog;
                // invokeAndWait blocks until the log is saved on the event dispatch thread and the
                // children have been checked. The first child that ended with ERROR_OCCURRED marks
                // the parent the same way, and the loop then stops.
                SwingUtilities.invokeAndWait(() -> {
                    saveLog(finalAlgoLog);
                    for (WorkbenchAlgoProcess process : childProcesses) {
                        if (ClcProcess.TerminationReason.ERROR_OCCURRED.equals(process.getTerminatedReason())) {
                            setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED, "Errors occurred: see sub processes");
                            break;
                        }
                    }
                });
            } catch (InvocationTargetException e) {
                // A failure thrown inside the event-thread task is rethrown unchecked from this
                // thread.
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                // just ignore
            }
            // The superclass stop ends the parent itself. The overridden doStop, which would also
            // act on the child, is not called here.
            super.doStop();
        }

        void saveLog(AlgoLog log) {
            if (log != null) {
                // The combined log is stored only when a log was requested and results are not
                // being opened.
                if (saveStepModel.makeLog()
                        && !saveStepModel.openResults()) {
                    try {
                        PersistenceContainer logDestination = batchSet.getBatchSetDestination();

                        if (logDestination == null) {
                            // Use the first batch destination, or its parent when the batches write to different folders
                            Set<PersistenceContainer> destinations = new LinkedHashSet<>();
                            batchSet.getBatches().forEach((batch) -> {
                                destinations.add(batch.getDestination());
                            });

                            if (!destinations.isEmpty()) {
                                logDestination = destinations.iterator().next();
                                if (destinations.size() != 1) {
                                    logDestination = logDestination.getParent();
                                }
                            }
                        }

                        if (logDestination == null) {
                            // The default persistence model is used when neither the batch set nor
                            // the batches give a folder.
                            logDestination = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
                        }

                        // The null arguments are passed straight to insertBefore.
                        logDestination.insertBefore(log, null, null, NullActivity.INSTANCE);
                    } catch (PersistenceException | InterruptedException e) {
                        log.addEntry("Log could not be saved: " + e.getMessage());
                        setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED, "Done - with errors: see log");
                    }
                }
            }
        }

        @Override
        public List<String> getOutputReferences(ApplicationContext appContext) {
            // Ask model for all the output references produced by the workflow execution (including all batches).
            Collection<? extends Identified> objectsProducedByBatchSet = batchSet.getObjectsProducedByBatchSet();
            // Returns an empty list when the batch set produced nothing. Otherwise it returns the
            // ids in the collection's order.
            if (objectsProducedByBatchSet.isEmpty()) {
                return Collections.emptyList();
            } else {
                List<String> result = new ArrayList<>(objectsProducedByBatchSet.size());
                for (Identified each : objectsProducedByBatchSet) {
                    result.add(each.getId());
                }
                return result;
            }
        }

    }

    @Override
    public void execute(ApplicationContext applicationContext, Algo algorithm, List<? extends ClcObject> inputObjects, AlgoParameters parameters, PersistenceContainer destination, AlgoExecutionState executionState) throws InterruptedException, Exception {
        // Keep the inputs in use while the process runs
        inputObjects.forEach((inputObject) -> {
            // Usage of each input is raised before the process thread starts.
            inputObject.increaseUsage();
        });
        // The log is saved by the process only when a log is wanted and results are not being
        // opened. When results are opened, createAlgoState places the log in the workspace
        // instead.
        boolean saveLog = algoSaveWizardStepModel != null
                && !algoSaveWizardStepModel.openResults()
                && algoSaveWizardStepModel.makeLog();
        // Null log and batch name mark a single, non-batch run. Passing true for
        // cleanSaveStepModel hands cleanup of the model to this process.
        Thread newProcess = createClcProcess(applicationContext, algorithm, KnownEndIteratorProvider.of(inputObjects), parameters, algoSaveWizardStepModel, destination, executionState, null, null, saveLog, true);
        // The process thread is started here, so execute returns while the algorithm is still
        // running.
        newProcess.start();
        // The field is cleared only after createClcProcess has read it through createAlgoState.
        algoSaveWizardStepModel = null;
    }

    /**
     * Prepares an algorithm run and registers it with the process manager, but does not start it.
     * Single runs start the returned thread, and batch parents call its run() directly.
     */
    private WorkbenchAlgoProcess createClcProcess(ApplicationContext applicationContext, Algo algorithm, KnownEndIteratorProvider<? extends ClcObject> inputIteratorProvider, AlgoParameters parameters, AlgoSaveWizardStepModel saveStepModel, PersistenceContainer destination, AlgoExecutionState executionState, AlgoLog algoLog, String batchName,
            boolean saveLog,
            boolean cleanSaveStepModel) {
        // Only algorithms that expose the key with this exact string get a thread count written
        // into their parameters.
        Optional<Key<?>> availableThreadsKey = Keys.getAllKeys(algorithm, parameters).stream().filter(key -> key.getKey().equals("resources-key-available-threads")).findAny();
        availableThreadsKey.ifPresent(key -> {
            // Thread count example on 8 cores: a range request with maximum 4 gives 4, and a range
            // maximum of 0 keeps 8. A fixed request of 12 gives 12 even above the core count. Any
            // other non-null request type keeps 8 and logs a warning.
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            ResourceRequirement resourceRequirement = algorithm.getResourceRequirement();
            if (resourceRequirement.getExecutionsThreads() instanceof RangeResourceRequest) {
                int maximum = ((RangeResourceRequest) resourceRequirement.getExecutionsThreads()).getMaximum();
                if (maximum > 0) {
                    availableProcessors = Math.min(availableProcessors, maximum);
                }
            } else if (resourceRequirement.getExecutionsThreads() instanceof FixedSizeResourceRequest) {
                int fixedAmount = ((FixedSizeResourceRequest) resourceRequirement.getExecutionsThreads()).getFixedAmount();
                if (fixedAmount > 0) {
                    availableProcessors = fixedAmount;
                }
            } else if (resourceRequirement.getExecutionsThreads() != null) {
                LOGGER.warn("Unhandled resource request for request type {}. Using maximum available cores", resourceRequirement.getExecutionsThreads());
            }
            // A minimum above the chosen count only produces a warning. The count itself is not
            // raised.
            if (resourceRequirement.getMinimumNumberOfThreads() > availableProcessors) {
                LOGGER.warn("The algo \"{}\" required more threads ({}) than available ({}). The algo will be \"given\" these threads even though it exceeds the physical count.", algorithm.getClass(), resourceRequirement.getMinimumNumberOfThreads(), availableProcessors);
            }
            // The value is written into the parameters before setParameters, so the algorithm
            // receives it.
            parameters.getIntegerParameter(key.getUniqueKey()).setValue(availableProcessors);
        });

        algorithm.setParameters(parameters);
        algorithm.setInputObjectsIteratorProvider(inputIteratorProvider);

        // Log command line arguments
        if (LOGGER.isInfoEnabled()) {
            // Building the command-line text is wrapped in a try, so a runtime failure there is
            // logged at debug level and does not prevent the run.
            try {
                String parametersAsCommandLine = AlgoTools.getParametersAsCommandLine(algorithm, parameters);
                List<ClcObject> inputs = new ArrayList<>(inputIteratorProvider.size());
                inputIteratorProvider.iterator().forEachRemaining(inputs::add);
                String inputObjectsAsCommandLine = AlgoTools.getInputObjectsAsCommandLine(inputs);
                LOGGER.info(parametersAsCommandLine + inputObjectsAsCommandLine);
            } catch (RuntimeException e) {
                LOGGER.debug("Failed to log parameters and inputs as command line: ", e);
            }
        }

        ExecutionLocalAccessor accessor = executionState.getAccessor();
        AlgoState algoState = this.createAlgoState(algoLog, algorithm, batchName);
        WorkflowExecutionState workflowExecutionState = executionState.getWorkflowExecutionState();
        ExecutableWorkflow executableWorkflow;
        // A workflow already carried by the execution state takes precedence. Otherwise the action
        // supplies one for the accessor.
        if (workflowExecutionState != null && workflowExecutionState.getExecutableWorkflow() != null) {
            executableWorkflow = workflowExecutionState.getExecutableWorkflow();
        } else {
            executableWorkflow = algoAction.getExecutableWorkflow(accessor);
        }
        // algoAction::openObjects is handed to the process as the callback for opening the
        // results.
        WorkbenchAlgoProcess process = new WorkbenchAlgoProcess(algoAction.getManager(), saveStepModel, algorithm, destination, algoState, batchName, algoAction::openObjects, executableWorkflow, saveLog, cleanSaveStepModel);
        process.setIcon(algoAction.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
        process.setStartTime(System.currentTimeMillis());
        algoAction.getManager().getProcessManager().addProcess(process);
        return process;
    }

    @Override
    public boolean canDoBatchExecution() {
        // Batch execution needs both support from the action and a license feature check to pass.
        return algoAction.canDoBatchExecution() && algoAction.getManager().getLicenseManager().checkFeature("progene");
    }

    /**
     * Mutable holder for the log a process writes to. It is created per run by createAlgoState.
     */
    static class AlgoState {

        AlgoLog log;
        SeparateFolderSaver folderSaver;
    }

    /**
     * A null log means a new run log: it gets a checked name and a history entry inside a no-undo
     * block. An existing log only gets the history entry. Both cases then queue a "started" entry
     * on the event dispatch thread.
     */
    private AlgoState createAlgoState(AlgoLog algoLog, final Algo algo, final String batchName) {
        AlgoState state = new AlgoState();
        if (algoLog == null) {
            state.log = new AlgoLog();
            state.log.startNoUndoBlock();
            state.log.setName(checkLogName(algo, algoAction.getAlgoLogNamePrefix(algo)));
            state.log.addHistory(algoAction.getLogHistoryEntry(state.log, algo));
            state.log.endNoUndoBlock();
            // This reads the field, not the model passed to createClcProcess. In the batch paths
            // the field has already been cleared before the children are built, unless it was set
            // again, so this branch mainly applies to single runs.
            if (algoSaveWizardStepModel != null && algoSaveWizardStepModel.makeLog() && algoSaveWizardStepModel.openResults()) {
                Edt.execute(() -> {
                    //Add log to current workspace and open it for viewing, this will result in the log being saved
                    algoAction.getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { state.log });
                });
            }
        } else {
            state.log = algoLog;
            state.log.startNoUndoBlock();
            state.log.addHistory(algoAction.getLogHistoryEntry(state.log, algo));
            state.log.endNoUndoBlock();
        }
        
        // Edt.execute queues the entry on the event dispatch thread, so the entry may be added
        // after this method has returned.
        Edt.execute(() -> {
            if (state.log != null) {
                state.log.startNoUndoBlock();
                state.log.addEntry(WorkbenchAlgoProcess.processName(algo, batchName) + " started.");
                state.log.endNoUndoBlock();
            }
        });
        return state;
    }

    /**
     * Copies the batch inputs into a list and raises the usage of each input, then builds a child
     * process that is not started. A RuntimeException there is rethrown as its cause.
     */
    private WorkbenchAlgoProcess executeBatch(ApplicationContext appContext, Algo algo, KnownEndIteratorProvider<? extends ClcObject> batchIteratorProvider, AlgoSaveWizardStepModel saveStepModel, PersistenceContainer destination, AlgoExecutionState executionState, String batchName, AlgoParameters parameters, AlgoLog algoLog) throws Throwable {
        // Retrieve list of inputs
        List<ClcObject> inputObjects = new ArrayList<>();
        KnownEndIterator iterator = batchIteratorProvider.iterator();
        while (iterator.hasNext()) {
            ClcObject obj = (ClcObject) iterator.next();
            try {
                inputObjects.add(obj);
                // Keep the inputs in use during batch execution.
                obj.increaseUsage();
            } catch (RuntimeException e) {
                throw e.getCause();
            }
        }
        KnownEndIteratorProvider<ClcObject> inputIteratorProvider = KnownEndIteratorProvider.<ClcObject>of(inputObjects);
        // Without a save model no log is saved. Otherwise the child follows the model's log
        // option.
        boolean makeLog = saveStepModel == null ? false : saveStepModel.makeLog();
        // Passing false keeps the child from cleaning the shared save model, which the batch
        // parent cleans itself.
        WorkbenchAlgoProcess process = createClcProcess(appContext, algo, inputIteratorProvider, parameters, saveStepModel, destination, executionState, algoLog, batchName, makeLog, false);
        return process;
    }

    /**
     * Pairs a batch with its input provider and save model. init builds these only for batches
     * that have at least one input.
     */
    private static final class RuntimeBatch {

        final PersistenceStructureBatchSet.PersistenceStructureBatch batch;
        final KnownEndIteratorProvider<? extends ClcObject> iterator;
        final AlgoSaveWizardStepModel saveStepModel;

        public RuntimeBatch(PersistenceStructureBatchSet.PersistenceStructureBatch batch, KnownEndIteratorProvider<? extends ClcObject> iterator, AlgoSaveWizardStepModel saveStepModel) {
            this.batch = batch;
            this.iterator = iterator;
            this.saveStepModel = saveStepModel;
        }

        public PersistenceStructureBatchSet.PersistenceStructureBatch getBatch() {
            return batch;
        }

        public KnownEndIteratorProvider<? extends ClcObject> getIterator() {
            return iterator;
        }

        public AlgoSaveWizardStepModel getSaveStepModel() {
            return saveStepModel;
        }
    }

    @Override
    public void executeBatch(ApplicationContext applicationContext, AlgoCreator algoCreator, PersistenceStructureBatchSet batchSet, AlgoParameters parameters, AlgoExecutionState executionState) throws InterruptedException, Exception {
        super.executeBatch(applicationContext, algoCreator, batchSet, parameters, executionState);
        // Unlike the workflow path, a missing save model is not replaced here, so saveLog in
        // AlgoBatchSetProcess checks it for null.
        AlgoBatchSetProcess process = new AlgoBatchSetProcess(applicationContext, algoCreator, algoSaveWizardStepModel, batchSet, executionState, parameters);
        algoSaveWizardStepModel = null;
        algoAction.getManager().getProcessManager().addProcess(process);
        process.setStartTime(System.currentTimeMillis());
        process.start();
    }

    /**
     * Example: "Trim log" becomes "Trim combined log". A name that does not end in " log" is left
     * unchanged. Because of the endsWith check, lastIndexOf finds that suffix.
     */
    private void renameCombinedLog(AlgoLog algoLog) {
        final String pattern = " log";
        String newName = algoLog.getName();
        if (newName.endsWith(pattern)) {
            int logIndex = newName.lastIndexOf(pattern);
            newName = newName.substring(0, logIndex) + " combined log";
            algoLog.setName(newName);
        }
    }

    /**
     * Parent process for a structure batch set. It runs a new algorithm with cloned parameters for
     * each non-empty batch, merges the logs, and shows an error dialog when any batch failed.
     */
    final class AlgoBatchSetProcess extends ClcProcess {

        private final ApplicationContext applicationContext;
        private final AlgoCreator algoCreator;
        private final AlgoSaveWizardStepModel saveStepModel;
        private final PersistenceStructureBatchSet batchSet;
        private final List<Throwable> runtimeErrors = new ArrayList<>();
        private final String algoName;
        private final AlgoExecutionState executionState;
        private final AlgoParameters parameters;
        private WorkbenchAlgoProcess currentProcess = null;
        private int progress = 0;
        private int pcounter = 0;
        /**
         * Stays 0 until init runs, so before that the description shows "(0/0)".
         */
        private int elemCount = 0;
        private boolean isInited = false;
        private final List<RuntimeBatch> runtimeBatches = new ArrayList<>();

        AlgoBatchSetProcess(ApplicationContext applicationContext, AlgoCreator algoCreator, AlgoSaveWizardStepModel saveStepModel, PersistenceStructureBatchSet batchSet, AlgoExecutionState executionState, AlgoParameters parameters) {
            super(applicationContext);
            this.applicationContext = applicationContext;
            this.algoCreator = algoCreator;
            this.saveStepModel = saveStepModel;
            this.batchSet = batchSet;
            // An algorithm is created here only to read its name for the description.
            this.algoName = algoCreator.createAlgo().getName();
            this.executionState = executionState;
            this.parameters = parameters;
        }

        /**
         * Builds the runtime batches once. Batches with zero inputs are dropped and are not
         * counted in elemCount.
         */
        private void init() {
            if (!isInited) {
                Iterator<PersistenceStructureBatchSet.PersistenceStructureBatch> iterator = batchSet.createIterator();
                while (iterator.hasNext()) {
                    PersistenceStructureBatchSet.PersistenceStructureBatch batch = iterator.next();
                    KnownEndIteratorProvider<? extends ClcObject> ite = batch.getClcObjectIteratorProvider();
                    if (ite.size() > 0) {
                        runtimeBatches.add(new RuntimeBatch(batch, ite, saveStepModel));
                    }
                }
                elemCount = runtimeBatches.size();
                isInited = true;
            }
        }

        @Override
        public String getDescription() {
            return getDescToolTip();
        }

        @Override
        public String getDescToolTip() {
            return "Batch Process: " + this.algoName + " (" + this.pcounter + "/" + this.elemCount + ")";
        }

        @Override
        public int getProgress() {
            return this.progress;
        }

        @Override
        public Icon getIcon() {
            return algoAction.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
        }

        @Override
        public boolean isStoppable() {
            return this.currentProcess != null && this.currentProcess.isStoppable();
        }

        @Override
        public boolean isSuspendable() {
            return this.currentProcess != null && this.currentProcess.isSuspendable();
        }

        @Override
        public void cleanup() {
            if (saveStepModel != null) {
                saveStepModel.cleanNavigators();
            }
        }

        @Override
        public void doSuspend() {
            super.doSuspend();
            this.currentProcess.doSuspend();
        }

        @Override
        public void doStop() {
            super.doStop();
            this.currentProcess.doStop();
        }

        @Override
        public void doResume() {
            super.doResume();
            this.currentProcess.doResume();
        }

        @Override
        public void run() {
            super.run();
            // init runs on the worker thread at the start of run, before the loop that reads
            // runtimeBatches.
            init();
            AlgoLog algoLog = null;
            for (RuntimeBatch rb : this.runtimeBatches) {
                PersistenceStructureBatchSet.PersistenceStructureBatch batch = rb.getBatch();
                if (isDone()) {
                    // Don't do anything.
                } else {
                    try {
                        Algo algo = algoCreator.createAlgo();
                        KnownEndIteratorProvider<? extends ClcObject> batchIteratorProvider = rb.getIterator();
                        AlgoSaveWizardStepModel saveModel = rb.getSaveStepModel();
                        PersistenceContainer destination = batch.getPersistenceContainer();
                        String batchName = batch.getName();

                        // Each batch gets a clone of the parameters, so the thread count and other
                        // values set in createClcProcess do not carry over between batches.
                        currentProcess = executeBatch(applicationContext, algo, batchIteratorProvider, saveModel, destination, executionState, batchName, parameters.createClone(), null);
                        currentProcess.run();

                        AlgoLog individualAlgoLog = currentProcess.getAlgoLog();

                        if (algoLog != null) {
                            for (int i = 0; i < individualAlgoLog.size(); ++i) {
                                algoLog.addEntry(individualAlgoLog.getLogEntry(i), individualAlgoLog.getDate(i));
                            }
                        } else {
                            algoLog = (AlgoLog) individualAlgoLog.createObject();
                            renameCombinedLog(algoLog);
                        }
                    } catch (Throwable e) {
                        // A failure is logged with the batch name and kept, and the loop continues
                        // with the next batch.
                        LOGGER.warn("Failed to start batch " + batch.getName(), e);
                        runtimeErrors.add(e);
                    }
                }
                ++pcounter;
                progress = 100 * pcounter / elemCount;
            }
            final AlgoLog finalAlgoLog = algoLog;

            try {
                // Waits until the combined log is saved on the event dispatch thread. An interrupt
                // is counted as one more error.
                Edt.executeAndWait(() -> {
                    saveLog(finalAlgoLog);
                });
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while saving log", e);
                runtimeErrors.add(e);
            }
            // With 3 errors the message is "Got 3 errors starting batches...". With exactly 1
            // error, that error's own message is used. The dialog is queued on the event dispatch
            // thread, and the parent ends with ERROR_OCCURRED.
            if (this.runtimeErrors.size() > 0) {
                String message;
                if (this.runtimeErrors.size() > 1) {
                    message = "Got " + this.runtimeErrors.size() + " errors starting batches. Check the log for more details.";
                } else {
                    Throwable e = this.runtimeErrors.iterator().next();
                    message = "Failed to start batch: " + e.getMessage();
                }
                Edt.execute(() -> {
                    JFrame parent = algoAction.getManager().getCurrentMainFrame();
                    ClcMessages.showError(parent, "Failed to create batch", message, runtimeErrors, null);
                });
                this.setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED, message);
            }
            // Ends the parent process itself with the superclass stop.
            super.doStop();
        }

        void saveLog(AlgoLog log) {
            if (log != null) {
                if (saveStepModel != null
                        && saveStepModel.makeLog()
                        && !saveStepModel.openResults()) {
                    try {
                        // The log goes to the batch set's log destination, or to the default
                        // persistence model when that is null.
                        PersistenceContainer logDestination = batchSet.getLogDestination();

                        if (logDestination == null) {
                            logDestination = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
                        }

                        logDestination.insertBefore(log, null, null, NullActivity.INSTANCE);
                    } catch (PersistenceException | InterruptedException e) {
                        log.addEntry("Log could not be saved: " + e.getMessage());
                        setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED, "Done - with errors: see log");
                    }
                }
            }
        }
    }

    @Override
    public JComponent getCustomEnvironmentUI() {
        return null;
    }

    @Override
    public String getName() {
        return "Workbench";
    }

    @Override
    public ExplainedBoolean isActive(Source<?> decision) {
        // Policy check first: if the policy entry denies local runs, the action is not exempt, and
        // the user is logged in to the server, the environment is inactive and the reason is given
        // in the tooltip.
        boolean allowIfServerIsAvailable = Policy.getInstance().getPolicyEntryAllowed("run_on_workbench_when_server_is_available");
        if (!allowIfServerIsAvailable && !ActionsAllowedDespitePolicyRegistry.isActionAllowed(this.getActionKey())) {
            boolean isLoggedIn = ServerFacadeImpl.getFacade().getLoginManager().isLoggedIn();
            if (isLoggedIn) {
                return new ExplainedBoolean(false, TOOLTIP_POLICY_DOES_NOT_ALLOW);
            }
        }

        // With nothing to decide on, the environment counts as active.
        if (decision == null) {
            return trueExplainedBoolean;
        }

        Object object = decision.get();
        if (object instanceof ParameterisedWorkflow) {
            ParameterisedWorkflow workflow = (ParameterisedWorkflow) object;
            // Only workflow decisions are validated. Any validation message makes the environment
            // inactive and becomes the explanation.
            Collection<WorkflowManagerValidationObject> validate1 = algoAction.getManager().getWorkflowManager().validateForWorkbenchExecution(workflow.getWorkflow(), this);
            Optional<String> msg = WorkflowManager.createValidationMessage(validate1);
            if (msg.isPresent()) {
                return new ExplainedBoolean(false, msg.get());
            }
        }
        return trueExplainedBoolean;
    }

    @Override
    public boolean saveOnly() {
        return false;
    }

    @Override
    public boolean disableLogOption() {
        return false;
    }

    @Override
    public boolean canUseServerResources() {
        return false;
    }

    @Override
    public boolean isBinaryUploadAllowed() {
        return false;
    }

    @Override
    public void setObjectRestriction() {
        // Installs the default multi-select restrictor as the global object restriction.
        GlobalRestrictionManager.restrictWith(DEFAULT_MULTI_SELECT_RESTRICTOR);
    }

    @Override
    public boolean isSupportCreateResultMetadataSelection() {
        return true;
    }

    private static final AlgoSaveWizardStepModel getSaveStepModel(AlgoSaveWizardStepModel model) {
        AlgoSaveWizardStepModel result = model;
        if (result == null) {
            // A fresh model built from empty parameters stands in for a missing one.
            result = new AlgoSaveWizardStepModel(new AlgoParameters(), true, true);
        }
        return result;
    }

    /**
     * Examples: a null or empty name gives "<algorithm name> log", "Trim" gives "Trim log", and
     * "Trim log" is returned unchanged.
     */
    private static String checkLogName(Algo algo, String logName) {
        if (StringTools.isEmptyOrNull(logName)) {
            return algo.getName() + " log";
        }
        if (logName.endsWith(" log")) {
            return logName;
        } else {
            return logName + " log";
        }
    }

}
