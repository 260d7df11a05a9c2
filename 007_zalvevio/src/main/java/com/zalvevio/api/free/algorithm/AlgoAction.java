/*
 * Base class for workbench actions that configure an algorithm in a wizard and then run it in an
 * execution environment. `init` first makes sure a workbench execution environment is attached to
 * the action, then runs the subclass setup hooks. `execute` checks the license and the saved
 * settings, creates the algorithm and its default parameters, and chains the wizard steps:
 * environment step, optional multi-select step, the environment's own steps, subclass steps, a
 * branch step, and then an optional pre-save step and the save step. On finish,
 * `executeWithStepModels` runs the algorithm once or as a batch, either through an
 * `ExecutableWorkflow` or through the selected environment. Per-run models live in execution-local
 * holders, while step states and the skip preference persist as user state under a
 * version-dependent key.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.GroupedOutputProducer;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.actions.framework.execution.ExecutionLocal;
import com.zalvevio.api.free.actions.framework.execution.ExecutionLocalAccessor;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCallback;
import com.zalvevio.api.free.algorithm.batchset.BatchSetCancelledException;
import com.zalvevio.api.free.algorithm.batchset.NullBatchSetCallback;
import com.zalvevio.api.free.algorithm.batchset.UnexpectedBatchSetCancelledException;
import com.zalvevio.api.free.algorithm.internal.AlgoExecutionState;
import com.zalvevio.api.free.algorithm.internal.AlgoInputProviderTools;
import com.zalvevio.api.free.algorithm.internal.ExecutableWorkflow;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.ExeEnvStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.components.GlobalRestrictionManager;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectStep;
import com.zalvevio.api.free.gui.components.SelectionAdviceProvider;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjects;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.help.HelpUser;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardAbortFinishException;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardException;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public abstract class AlgoAction extends ClcAction implements UserSettingsStateable, HelpUser {

    /**
     * Shared logger for the algorithm area; the static helpers `startExecution` and
     * `createBatchDestination` also write to it.
     */
    static final Logger LOGGER = ClcLogger.Algo;

    private static final long serialVersionUID = -7904216349379246934L;

    /**
     * Highest number of output objects that may be opened directly. `AlgoWizardModel.isFinishable`
     * blocks finishing above it: 21 expected outputs forces save-only, while 20 still allows
     * opening.
     */
    private static final int OPEN_OBJECT_COUNT_LIMIT = 20;

    /**
     * User-state key for the preference to skip the execution environment step.
     */
    private static final String SKIP_EXEENV_STEP = "SKIP_EXEENV_STEP";

    /**
     * Prefix of the user-state key for wizard step states. `getVersionedStepStatesKey` appends the
     * action and algorithm versions, so states stored for other versions are not read back.
     */
    static final String UKEY_STEPSTATES = "UKEY_STEPSTATES_V5";

    /**
     * Environment step model created in `execute`. Being execution-local, each execution reads its
     * own model, and being transient it is not serialized with the action.
     */
    private final transient ExecutionLocal<ExeEnvStepModel> exeEnvStepModelHolder = createExecutionLocal();

    /**
     * Optional workflow; when present, `executeWithStepModels` passes the run to it instead of
     * calling the environment directly.
     */
    private final transient ExecutionLocal<ExecutableWorkflow> executableWorkflowHolder = createExecutionLocal();

    /**
     * Multi-select step built by `initMultiSelectStep`. It stays empty when `createRestrictor`
     * returns null, and input then comes from `getInputObjectsFromAction`.
     */
    private final transient ExecutionLocal<MultiSelectStep> multiSelectStepHolder = createExecutionLocal();

    /**
     * Optional wizard size; while null the dialog keeps its own default size and position.
     */
    private Dimension wizardDimension = null;

    /**
     * Step states loaded into every new wizard model and replaced when the user finishes. They are
     * reset to an empty `State` whenever the integrity check in `checkUserSettings` fails.
     */
    private State stepStates = new State();

    /**
     * Updated from the environment step after each finished run, applied to the next environment
     * step, and persisted through `getUserState`.
     */
    private boolean skipExeEnvStep = false;

    /**
     * Lazily computed cache for `getVersionedStepStatesKey`; once set, it is not recomputed for
     * this instance.
     */
    private String versionedStepStatesKey = null;

    /**
     * Stores the workflow execution-locally, so `getExecutableWorkflow` called later in the same
     * execution returns it.
     */
    protected void setExecutableWorkflow(ExecutableWorkflow executableWorkflow) {
        executableWorkflowHolder.put(executableWorkflow);
    }

    ExecutableWorkflow getExecutableWorkflow() {
        return executableWorkflowHolder.get();
    }

    /**
     * Reads the workflow through an accessor such as the one created in `executeWithStepModels`,
     * for code that runs with that accessor rather than in the original execution context.
     */
    ExecutableWorkflow getExecutableWorkflow(ExecutionLocalAccessor accessor) {
        return executableWorkflowHolder.getUsingAccessor(accessor);
    }

    // Overridden in AlgoActions which do not support batch execution.
    protected boolean canDoBatchExecution() {
        // Default allows batch execution.
        return true;
    }

    /**
     * Order matters: the manager must be set before `registerWorkbenchExecutionEnvironment` reads
     * its action manager. Subclass setup and group registration then run before the superclass
     * `init`.
     */
    @Override
    public final void init(WorkbenchManager manager) {
        this.manager = manager;
        registerWorkbenchExecutionEnvironment();
        initInner();
        addToActionGroup();
        super.init(manager);
    }

    /**
     * Attaches a `WorkbenchExecutionEnvironment` to this action's class key unless one is already
     * attached. Because of the early return, calling it again does not add a duplicate.
     */
    protected void registerWorkbenchExecutionEnvironment() {
        ActionManager actionManager = manager.getActionManager();
        List<AlgoExecutionEnvironment> executionEnvironmentsForAction =
                actionManager.getExecutionEnvironmentsForAction(getClassKey());
        for (AlgoExecutionEnvironment algoExecutionEnvironment : executionEnvironmentsForAction) {
            if (algoExecutionEnvironment instanceof WorkbenchExecutionEnvironment) {
                // already attached
                return;
            }
        }
        // no workbench exe env, so attach one
        actionManager.attachExecutionEnvironmentForAction(getClassKey(), new WorkbenchExecutionEnvironment(this));
    }

    protected void initInner() {
        // do nothing
    }

    /**
     * Stores a clone, so later changes to the caller's `Dimension` do not alter the wizard size; a
     * null argument throws a `NullPointerException`.
     */
    protected final void setWizardDimension(Dimension dimension) {
        wizardDimension = (Dimension) dimension.clone();
    }

    protected abstract void addToActionGroup();

    /**
     * Called in `execute` for each run, in `getVersionedStepStatesKey` to read the algorithm
     * version, and as the `AlgoCreator` handed to batch execution.
     */
    public abstract Algo createAlgo();

    /**
     * Input used when there is no multi-select step; the default is an empty array.
     */
    protected ClcObject[] getInputObjectsFromAction() {
        return new ClcObject[] {};
    }

    /**
     * Callback through which a restrictor reports warnings raised while objects are added to the
     * selection.
     */
    public static interface WarningReceptor {

        public void showAddingWarning(String warning);
    }

    /**
     * Warnings are dropped until `setAddingWarningReceiver` supplies a receiver. `execute`
     * connects it to the multi-select step only after the wizard model exists.
     */
    public static final class WarningReceptorImpl implements WarningReceptor {

        private Consumer<String> warningReceiver;

        @Override
        public final void showAddingWarning(String warning) {
            if (warningReceiver != null) {
                warningReceiver.accept(warning);
            }
        }

        public void setAddingWarningReceiver(Consumer<String> warningReceiver) {
            this.warningReceiver = warningReceiver;
        }
    }

    /**
     * Decides which objects the multi-select step accepts. Returning null means no multi-select
     * step is created, and input then comes from `getInputObjectsFromAction`.
     */
    public abstract MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor);

    /**
     * Hook for inserting subclass steps in front of `nextStep`. The default returns `nextStep`, so
     * the environment's steps lead straight to the branch step.
     */
    public ClcWizardStepModel getFirstStep(final AlgoParameters parameters, ClcWizardStepModel nextStep) {
        return nextStep;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    // For use in subclasses or internal.
    // Use getHelpID() to set the property id.
    @Deprecated
    protected String getHelpPropertyID() {
        // Default has no help id.
        return null;
    }

    @Override
    public String getHelpID() {
        return getHelpPropertyID();
    }

    @Override
    public String getHelpSetName() {
        return "ZalveVioHelp";
    }

    /**
     * Contract for steps that supply batch input: the step model to show, plus a predicate for the
     * objects it expects to be selected.
     */
    public static interface AlgoBatchStep {

        public static interface ExternalBatchSetSource {

            public PersistenceStructureBatchSet getExternalBatchSet(BatchSetCallback callback)
            throws BatchSetCancelledException;
        }

        public ClcWizardStepModel getStepModel();

        // allows custom AlgoBatchSteps to specify which objects they expect
        // to be selected.
        public Predicate<ClcObject> getClcObjectIncludePredicate();
    }

    /**
     * Same contract as `AlgoBatchStep`, for steps that work on metadata-associated objects.
     */
    public static interface AlgoMetadataAssociatedObjectsStep {

        public ClcWizardStepModel getStepModel();

        // allows custom steps to specify which objects they expect
        // to be selected.
        public Predicate<ClcObject> getClcObjectIncludePredicate();

        public static interface MetadataAssociatedObjectsSource {

            public MetadataAssociatedObjects getMetadataAssociatedObjects();
        }
    }

    // Checks the saved step settings for parameter keys used by more than one step.
    protected void checkUserSettings(HashMap stepMaps) throws CorruptSettingsException {
        // The map is read as step id to step settings, and the keys under "Algo parameters" are
        // recorded together with their step id. If steps A and B both store key "x", the second
        // one met in `HashMap` order causes a `CorruptSettingsException` naming both steps.
        // `RuntimeException`s, such as a `ClassCastException` from values of an unexpected type,
        // are caught and logged only in debug mode, so the method then returns without an
        // exception.
        try {
            Map<String, String> uniqueMap = new HashMap<String, String>(); // parameter key -> step id
            if (stepMaps != null) { // can be null
                Set entrySet = stepMaps.entrySet(); // step id -> map of step settings
                Iterator iter = entrySet.iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String stepId = (String) entry.getKey();
                    Map stepMap = (Map) entry.getValue();
                    if (stepMap != null) {
                        Map algoParamMap = (Map) stepMap.get("Algo parameters");
                        if (algoParamMap != null) {
                            Set keySet = algoParamMap.keySet();
                            for (Object keyObject : keySet) {
                                String key = (String)keyObject;
                                // This key is excluded from the uniqueness rule, so any number of
                                // steps may store it.
                                if ("UKEY_CLCOBJECTMAP_V1".equals(key)) {
                                    continue;
                                }
                                String oldStepId = uniqueMap.get(key);
                                if (oldStepId != null) {
                                    throw new CorruptSettingsException("Step: \"" + stepId
                                            + "\" is trying to use parameter key: \"" + key
                                            + "\". But this key is already used by step: \"" + oldStepId
                                            + "\"");
                                }
                                uniqueMap.put(key, stepId);
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            if (ApplicationContext.DEBUGMODE) {
                LOGGER.debug("programming error in check: ", e);
            }
        }
    }

    /**
     * Checked exception carrying the message that names the conflicting steps and key; both
     * callers in `execute` react to it by resetting `stepStates`.
     */
    protected static final class CorruptSettingsException extends Exception {

        private static final long serialVersionUID = 1L;

        public CorruptSettingsException(String string) {
            super(string);
        }
    }

    @Override
    protected boolean isLicensed() {
        return true;
    }

    private ExeEnvStepModel getExeEnvStepModel() {
        return exeEnvStepModelHolder.get();
    }

    /**
     * Returns null until `execute` has created the environment step for the current execution, or
     * while nothing is selected in it.
     */
    protected AlgoExecutionEnvironment getSelectedAlgoExecutionEnvironment() {
        ExeEnvStepModel exeEnvStepModel = getExeEnvStepModel();
        if (exeEnvStepModel != null) {
            return exeEnvStepModel.getSelectedAlgoExecutionEnvironment();
        }
        return null;
    }

    /**
     * Returns an empty list when no environment step exists in the current execution.
     */
    protected List<AlgoExecutionEnvironment> getAvailableExecutionEnvironments(boolean onlyActive) {
        ExeEnvStepModel exeEnvStepModel = getExeEnvStepModel();
        if (exeEnvStepModel != null) {
            return exeEnvStepModel.getAvailableExecutionEnvironments(onlyActive);
        }
        return Collections.emptyList();
    }

    /**
     * Returns false when there is no environment step or the selected environment is not the
     * workbench one.
     */
    protected final boolean isWorkbenchExecutionEnvironment() {
        ExeEnvStepModel exeEnvStepModel = getExeEnvStepModel();
        if (exeEnvStepModel != null) {
            AlgoExecutionEnvironment selectedAlgoExecutionEnvironment =
                    exeEnvStepModel.getSelectedAlgoExecutionEnvironment();
            return selectedAlgoExecutionEnvironment instanceof WorkbenchExecutionEnvironment;
        }
        return false;
    }

    @Override
    public void beginExecution() {
        super.beginExecution();
    }

    @Override
    public void endExecution() {
        super.endExecution();
    }

    /**
     * Builds and shows the wizard for one run. Everything that varies per run is created anew: the
     * algorithm, its parameters, the step models and the result-handling options. Only
     * `stepStates` and `skipExeEnvStep` carry over between runs.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void execute(ActionEvent e) throws Exception {

        // The license dialog has already been shown by `checkLicenseOrReportMissing`, so this only
        // stops before any wizard is built.
        if (!checkLicenseOrReportMissing()) {
            return;
        }

        // check the saved settings for integrity
        try {
            // Saved settings are validated before use. On a conflict the user sees an error and
            // `stepStates` becomes empty, so the wizard opens with default step states.
            checkUserSettings((HashMap) stepStates.asSerializable());
        } catch (CorruptSettingsException ise) {
            String message =
                    "The saved settings from the last execution of this action could not be loaded."
                            + Platform.getLineSeparator()
                            + "We kindly ask you to submit this error. Your help is much appreciated."
                            + Platform.getLineSeparator()
                            + "The settings for this action will now be restored to factory settings. "
                            + Platform.getLineSeparator() + "Sorry for the inconvenience.";
            ClcMessages.showError(getManager().getCurrentMainFrame(), //
                    "Error", //
                    message, //
                    ise, //
                    BugSubmission.CLC_URL);
            stepStates = new State();
        }

        // A fresh algorithm per run; its default parameter object is shared by every step model
        // built below.
        Algo algo = createAlgo();

        // Opens a global restriction block. The `finally` closes it only when
        // `showAndCleanupWizardDialog` returns true; otherwise `cleanupWizardDialog` is what ends
        // it.
        GlobalRestrictionManager.startBlock();
        try {
            WarningReceptorImpl wr = new WarningReceptorImpl();

            final AlgoParameters parameters = algo.createNewDefaultParameterObject();

            @SuppressWarnings("rawtypes")
            final AlgoSaveWizardStepModel algoSaveWizardStepModel = getAlgoSaveWizardStepModel(parameters);

            // Algorithms that produce grouped output get the separate-folders option in the save
            // step from the start.
            boolean producesGroupedOutput = (Object) algo instanceof GroupedOutputProducer;
            if (algoSaveWizardStepModel != null) {
                if (producesGroupedOutput) {
                    algoSaveWizardStepModel.setUseSeparateFoldersOption(true);
                }
                // The returned view is not used; the call is made only for its effect on the save
                // step model.
                algoSaveWizardStepModel.getView(); 
            }

            final MultiSelectRestrictor multiSelectRestrictor = createRestrictor(wr);

            final String classKey = getClassKey();
            // All environments attached to this action; their count decides below whether the
            // environment step is shown.
            List<AlgoExecutionEnvironment> executionEnvironmentsForAction =
                    manager.getActionManager().getExecutionEnvironmentsForAction(classKey);

            final ExecutableWorkflow executableWorkflow = getExecutableWorkflow();
            // Stored execution-locally so that `getSelectedAlgoExecutionEnvironment` and the other
            // accessors of this class can find it during this run.
            final ExeEnvStepModel exeEnvStepModel =
                    new ExeEnvStepModel(executionEnvironmentsForAction, null, executableWorkflow);
            exeEnvStepModelHolder.put(exeEnvStepModel);
            exeEnvStepModel.setSkipThisStep(skipExeEnvStep);
            if (algoSaveWizardStepModel != null) {
                // Lets the selected environment restrict which save types the save step offers.
                algoSaveWizardStepModel.setTypeRestrictorSupplier(exeEnvStepModel
                        .asSaveTypeRestrictorSupplier());
            }

            // Last step of the chain built here. It has no id and no description; its `next()`
            // chooses between the environment's pre-save step, the save step, or no further step.
            final AlgoWizardStepModel branchStep = new AlgoWizardStepModel(parameters, null) {

                @Override
                public boolean isBranchingStep() {
                    return true;
                }

                @Override
                protected void cleanupNext() {
                    // do nothing to prevent premature cleanup of the decorated AlgoSaveWizardStepModel
                }

                // Recomputed on every call, so the outcome reflects the environment and parameters
                // chosen at that moment.
                @Override
                public ClcWizardStepModel next() {
                    AlgoSaveWizardStepModel saveStep = afterEnvironmentSpecificStep();
                    if (saveStep != null) {
                        // make sure it is a real next in order to get the save step as a back-step
                        saveStep.setSkipSaveInFolderStep(false);
                    }

                    // A pre-save step from the environment takes precedence and is given
                    // `saveStep` as its successor.
                    ClcWizardStepModel prependedStep = getPreSaveStep(parameters, saveStep);
                    if (prependedStep != null) {
                        return prependedStep;
                    }

                    return saveStep;
                }

                // Applies the subclass result-handling options to the save step. Returns null when
                // results are opened directly on the workbench; in that case the save action is
                // set to OPEN and the save step leaves the chain.
                @SuppressWarnings("rawtypes")
                public AlgoSaveWizardStepModel afterEnvironmentSpecificStep() {
                    // A fresh options object for each call, so `configureResultHandling` sees the
                    // current parameter values.
                    AlgoActionResultHandlingOptionsImpl resultHandlingOptions =
                            new AlgoActionResultHandlingOptionsImpl();
                    configureResultHandling(parameters, resultHandlingOptions);
                    if (algoSaveWizardStepModel != null) {
                        boolean makeLog = resultHandlingOptions.getMakeLog();
                        // N.B. do not just copy the value from algoSaveWizardStepModel to
                        // resultHandlingOptions (as then this option will survive from one execution of
                        // the action to the next)
                        if (makeLog != algoSaveWizardStepModel.makeLog()) {
                            algoSaveWizardStepModel.setMakeLog(makeLog);
                        }

                        // Both conditions must hold. For a remote environment the save step stays
                        // in the chain even when the subclass asked for results to be opened.
                        if (resultHandlingOptions.getOpenResultIfWorkbenchExecution()
                                && exeEnvStepModel.getSelectedAlgoExecutionEnvironment() instanceof WorkbenchExecutionEnvironment) {
                            algoSaveWizardStepModel.setSaveOnly(false);
                            algoSaveWizardStepModel.setSaveAction(AlgoSaveWizardStepModel.SaveAction.OPEN);
                            return null;
                        }
                    }
                    return algoSaveWizardStepModel;
                }

                @Override
                public String getUniqueStepID() {
                    return null;
                }

                @Override
                public String getShortDescription() {
                    return null;
                }
            };

            // Either the first subclass step or `branchStep` itself when no subclass step is
            // inserted.
            final ClcWizardStepModel step = getFirstStep(parameters, branchStep);

            // Evaluated lazily because the environment is only known once the user leaves the
            // environment step. Returns null when none is selected; otherwise it returns that
            // environment's first step, which leads on to `step`.
            ClcWizardStepModel.NextStepProvider envNextStepProvider = () -> {
                AlgoExecutionEnvironment selectedAlgoExecutionEnvironment =
                        exeEnvStepModel.getSelectedAlgoExecutionEnvironment();
                if (selectedAlgoExecutionEnvironment == null) {
                    return null;
                }
                return selectedAlgoExecutionEnvironment.getFirstStep(parameters, step, algoSaveWizardStepModel);
            };

            // Creates the multi-select step only when a restrictor exists; that step then
            // continues to `envNextStepProvider` itself.
            initMultiSelectStep(multiSelectRestrictor, envNextStepProvider, exeEnvStepModel,
                    algoSaveWizardStepModel);
            final MultiSelectStep multiSelectStep = getMultiSelectStep();
            if (multiSelectStep == null) {
                // Without multi-select, the environment step continues directly into the
                // environment's steps; with it, the selection comes first.
                exeEnvStepModel.setNextStepProvider(envNextStepProvider);
            } else {
                exeEnvStepModel.setNextStepProvider(() -> multiSelectStep);
            }

            // skip the execution environment step when there is only one usable environment
            ClcWizardStepModel firstStep = exeEnvStepModel;
            // With one environment and no workflow, the first step becomes whatever follows the
            // environment step: the multi-select step or the environment's first step. With a
            // workflow, this happens only if that environment reports itself active for it. With
            // two or more environments, the environment step is shown. The result may be null.
            if (executionEnvironmentsForAction.size() == 1) {
                if (executableWorkflow == null
                        || executionEnvironmentsForAction.get(0).isActive(executableWorkflow).getValue()) {
                    firstStep = exeEnvStepModel.next();
                }
            }

            final ClcWizardStepModel theFirstStep = firstStep;
            AlgoActionResultHandlingOptionsImpl resultHandlingOptions = new AlgoActionResultHandlingOptionsImpl();
            // Configured again here, so the make-log default is on the save step before the wizard
            // restores its states and opens.
            configureResultHandling(parameters, resultHandlingOptions);
            if (algoSaveWizardStepModel != null) {
                algoSaveWizardStepModel.setMakeLog(resultHandlingOptions.getMakeLog());
            }

            // The dialog is skipped only when there is no first step, or when the first step is
            // `branchStep` and results are to be opened directly. Example: one workbench
            // environment, no restrictor, no subclass steps, and `openResultIfWorkbenchExecution`
            // set leads to the `else` branch without a dialog.
            if (theFirstStep != null && (theFirstStep != branchStep //
                    || !resultHandlingOptions.openResultIfWorkbenchExecution)) {
                final ClcWizardModel wizardModel =
                        createWizardModel(firstStep, algo, parameters, multiSelectStep);

                // show the first warning if any after the dialog init
                if (multiSelectStep != null) {
                    wr.setAddingWarningReceiver(multiSelectStep::showAddingWarning);
                }

                // Previous step states are restored before the dialog is created.
                wizardModel.loadStepStates(stepStates);

                final ClcWizardDialog wizardDialog = createWizardDialog(wizardModel);
                // A custom size also re-centres the dialog on the main frame; without one, neither
                // is changed.
                if (wizardDimension != null) {
                    wizardDialog.setSize(wizardDimension);
                    wizardDialog.setLocationRelativeTo(getManager().getCurrentMainFrame());
                }

                wizardModel.addListener(new ClcWizardListenerAdapter() {

                    // Entering any save step refreshes the options for the chosen environment and
                    // batch mode. Leaving the environment step marks the wizard as remote or local
                    // according to the selected environment.
                    @Override
                    public void currentStep(ClcWizardStepModel oldStep, ClcWizardStepModel newStep) {
                        super.currentStep(oldStep, newStep);
                        if (newStep instanceof AlgoSaveWizardStepModel) {
                            AlgoExecutionEnvironment selectedAlgoExecutionEnvironment =
                                    exeEnvStepModel.getSelectedAlgoExecutionEnvironment();
                            if (algoSaveWizardStepModel != null) {
                                boolean inBatchMode = isInBatchModeForSaving();
                                boolean baseSupportSaveInInputFolder = isSupportSaveInInputFolder();
                                updateSaveStepModel(algoSaveWizardStepModel, selectedAlgoExecutionEnvironment,
                                        algo, inBatchMode, baseSupportSaveInInputFolder);
                            }
                        } else if (oldStep instanceof ExeEnvStepModel) {
                            wizardModel.setRemote(exeEnvStepModel.getSelectedAlgoExecutionEnvironment()
                                    .isRemote());
                        }
                    }

                    // Step states are captured when the user finishes and then validated. On a
                    // conflict the run is abandoned and states reset; otherwise the algorithm runs
                    // inside this callback, and a `ClcWizardAbortFinishException` propagates to
                    // the wizard.
                    @Override
                    public void userFinishes() throws ClcWizardAbortFinishException {
                        super.userFinishes();
                        stepStates = wizardModel.saveStepStates();
                        try {
                            checkUserSettings((HashMap) stepStates.asSerializable());
                        } catch (CorruptSettingsException ise) {
                            String message =
                                    "An integrity check of the settings for this tool failed."
                                            + Platform.getLineSeparator()
                                            + "These will now be restored to the default settings. "
                                            + Platform.getLineSeparator()
                                            + "We kindly ask you to submit this error. Your help is much appreciated."
                                            + Platform.getLineSeparator() + "Sorry for the inconvenience.";
                            ClcMessages.showError(getManager().getCurrentMainFrame(), //
                                    "Error", //
                                    message, //
                                    ise, //
                                    BugSubmission.CLC_URL);
                            stepStates = new State();
                            return;
                        }
                        executeWithStepModels(exeEnvStepModel, algoSaveWizardStepModel, parameters, algo);
                    }

                    // On cancel, only the save step's navigators are cleaned here; the remaining
                    // cleanup follows after the dialog.
                    @Override
                    public void userCancels() {
                        super.userCancels();
                        if (algoSaveWizardStepModel != null) {
                            algoSaveWizardStepModel.cleanNavigators();
                        }
                    }
                });

                // Deferred until after the dialog is set up. If the environment step stayed first
                // but should be skipped this time, the wizard advances on its own when allowed;
                // failures are only logged.
                SwingUtilities.invokeLater(() -> {
                    if (theFirstStep == exeEnvStepModel && exeEnvStepModel.shouldSkipThisStepThisTime()) {
                        try {
                            if (wizardModel.canProgressNext()) {
                                wizardModel.nextStep();
                            }
                        } catch (ClcWizardException cwe) {
                            LOGGER.warn("", cwe);
                        }
                    }
                });

                // Keeps a reference to the current dialog in the public field.
                dialog = wizardDialog;
                if (showAndCleanupWizardDialog()) {
                    // Once `setVisible` returns, the remote flag is set from the final environment
                    // (false when none is selected) before the wizard model is cleaned up.
                    wizardDialog.setVisible(true);

                    AlgoExecutionEnvironment environment = exeEnvStepModel.getSelectedAlgoExecutionEnvironment();
                    wizardModel.setRemote(environment == null ? false : environment.isRemote());
                    wizardModel.cleanup();
                }
            } else {
                // Here we end up only if there is no first wizard step, or the first step is
                // the main AlgoWizardStep (branchStep) while results are to be opened directly.
                // Then that step is bypassed, which is only possible on the workbench.
                branchStep.next();
                // The preceding `branchStep.next()` is called only for its effects: it sets
                // make-log and switches the save step to OPEN. Running without any step is
                // permitted only on the workbench, so other environments raise
                // `IllegalStateException`.
                if (!(exeEnvStepModel.getSelectedAlgoExecutionEnvironment() instanceof WorkbenchExecutionEnvironment)) {
                    throw new IllegalStateException(
                            "Can only run without save step on WorkbenchExecutionEnvironment");
                }
                executeWithStepModels(exeEnvStepModel, algoSaveWizardStepModel, parameters, algo);
            }

            // All step models are cleaned up only in the default mode; otherwise
            // `cleanupWizardDialog` is expected to handle cleanup.
            if (showAndCleanupWizardDialog()) {
                exeEnvStepModel.cleanup();
                if (multiSelectStep != null) {
                    multiSelectStep.cleanup();
                }
                if (algoSaveWizardStepModel != null) {
                    algoSaveWizardStepModel.cleanup();
                }
                if (step != null) {
                    step.cleanup();
                }
            }

        } finally {
            if (showAndCleanupWizardDialog()) {
                GlobalRestrictionManager.endBlock();
            }
        }
    }

    /**
     * Turns a `LicenseOperationException` from `checkLicense` into a dialog and a false return;
     * any other exception propagates.
     */
    public boolean checkLicenseOrReportMissing() {
        try {
            checkLicense();
        } catch (LicenseOperationException exception) {
            displayLicenseErrorDialog(exception);
            return false;
        }
        return true;
    }

    /**
     * Without a multi-select step there is no batch mode.
     */
    protected boolean isInBatchModeForSaving() {
        final MultiSelectStep multiSelectStep = getMultiSelectStep();
        if (multiSelectStep == null) {
            return false;
        }
        return multiSelectStep.isInBatchMode();
    }

    // used in updateSaveStepModel for AlgoSaveWizardStepModel#setSaveInInputFolderEnabled
    protected boolean isSupportSaveInInputFolder() {
        return isInBatchModeForSaving();
    }

    /**
     * Public reference to the dialog last created by `execute`; null until then.
     */
    public ClcWizardDialog dialog = null;

    /**
     * Does nothing without a restrictor, which leaves the holder empty. Batch capability is
     * evaluated when the step is created, using the environment selected at that moment.
     */
    private void initMultiSelectStep(MultiSelectRestrictor restrictor, //
            ClcWizardStepModel.NextStepProvider nextStepProvider, //
            ExeEnvStepModel exeEnvStep, //
            AlgoSaveWizardStepModel algoSaveWizardStepModel) {

        if (restrictor == null) {
            return;
        }

        AlgoMultiSelectStep.AlgoMultiSelectSettings algoMultiSelectSettings = AlgoMultiSelectStep.AlgoMultiSelectSettings.begin() //
                .canDoBatch(canDoBatch(exeEnvStep)) //
                .canSelectMetadataWhenNotInBatch(canSelectMetadataWhenNotInBatchMode()) //
                .navigatorUsageContext(getNavigatorUsageContext()) //
                .selectionAdviceProvider(getSelectionAdviceProvider()) //
                .finish();

        AlgoMultiSelectStep.Implementations algoMultiSelectStepImplementations = getAlgoMultiSelectStepImplementations();
        MultiSelectStep multiSelectStep = new AlgoMultiSelectStep(manager, restrictor, nextStepProvider,
                algoMultiSelectSettings, algoMultiSelectStepImplementations);
        multiSelectStepHolder.put(multiSelectStep);
    }

    /**
     * Package-private hook for alternative multi-select implementations; the default returns the
     * shared default instance.
     */
    AlgoMultiSelectStep.Implementations getAlgoMultiSelectStepImplementations() {
        return AlgoMultiSelectStep.Implementations.DEFAULT_INSTANCE;
    }

    protected NavigatorUsageContext getNavigatorUsageContext() {
        return AlgoMultiSelectStep.AlgoMultiSelectSettings.DEFAULT_NAVIGATOR_USAGE_CONTEXT;
    }

    protected SelectionAdviceProvider getSelectionAdviceProvider() {
        return AlgoMultiSelectStep.AlgoMultiSelectSettings.DEFAULT_SELECTION_ADVICE_PROVIDER;
    }

    /**
     * Batch is possible only if `AlgoActionBatchPreviewStepModel` loads through the plugin class
     * loader and the selected environment supports batch. `forName` with initialize true also runs
     * that class's static initialisation.
     */
    boolean canDoBatch(ExeEnvStepModel exeEnvStep) {
        try {
            Class.forName("com.zalvevio.progene.actions.AlgoActionBatchPreviewStepModel", true,
                    ApplicationContext.PLUGIN_CLASS_LOADER);
        } catch (ClassNotFoundException e) {
            // here ProGene is not loaded.
            return false;
        }
        return canDoBatchInCurrentExeEnv(exeEnvStep);
    }

    /**
     * Returns false when no environment is selected yet.
     */
    private static boolean canDoBatchInCurrentExeEnv(ExeEnvStepModel exeEnvStep) {
        AlgoExecutionEnvironment selected = exeEnvStep.getSelectedAlgoExecutionEnvironment();
        if (selected == null) {
            return false;
        }
        return selected.canDoBatchExecution();
    }

    // Disabled by default
    protected boolean canSelectMetadataWhenNotInBatchMode() {
        return false;
    }

    /**
     * The default count of 0 never exceeds `OPEN_OBJECT_COUNT_LIMIT`, so opening results is never
     * blocked unless this is overridden.
     */
    protected int getOutputObjectsCount(final AlgoParameters parameters, final ClcObject[] selectedObjects) {
        return 0;
    }

    /**
     * Subclasses may return null for a wizard without a save step; every use in this class checks
     * for null first.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(final AlgoParameters parameters) {
        // Create AlgoSaveWizardStepModel with default save type.
        AlgoSaveWizardStepModel model = new AlgoSaveWizardStepModel(parameters);
        return model;
    }

    /**
     * Delegates to the selected environment and passes a supplier, so the data URL lists are built
     * only if the environment asks for them. Returns null when no environment is selected.
     */
    protected ClcWizardStepModel getPreSaveStep(AlgoParameters parameters, ClcWizardStepModel saveStep) {
        AlgoExecutionEnvironment environment = getSelectedAlgoExecutionEnvironment();
        if (environment != null) {
            return environment.getPreSaveStep(() -> getAllSelectedDataClcUrls(parameters), saveStep);
        }
        return null;
    }

    // Opens an editor for each object and returns the objects that could not be opened.
    protected Collection<ClcObject> openObjects(Collection<ClcObject> out,
            @SuppressWarnings("rawtypes") AlgoSaveWizardStepModel algoSaveWizardStepModel) {
        // An object counts as failed when no editor is found, when the editor is already cleaned
        // up, or when opening throws a `RuntimeException`. Failures do not stop the remaining
        // objects from opening.
        List<ClcObject> errorObjs = new ArrayList<>();
        for (ClcObject o : out) {
            Editor editor = null;
            try {
                editor = getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { o });
                if (editor == null) {
                    // no meaningful editor found
                    errorObjs.add(o);
                    continue;
                }
                if (editor.isCleanedUp()) {
                    // editor was erroneously instantiated somehow
                    errorObjs.add(o);
                }

            } catch (RuntimeException e) {
                // error on opening an editor
                errorObjs.add(o);
            }
        }
        return errorObjs;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 0;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public boolean isInToolBar() {
        return false;
    }
    
    @SuppressWarnings("static-method")
    public double getVersion() {
        return 1.0d;
    }
    
    /**
     * Example: action version 1.0 and algorithm version 2.0 give "UKEY_STEPSTATES_V5_1.0-2.0".
     * Creates an algorithm only on the first call; a null algorithm is logged and contributes no
     * version.
     */
    private String getVersionedStepStatesKey() {
        if (versionedStepStatesKey == null) {
            Algo algo = createAlgo();
            String algoVersion;
            if (algo == null) {
                LOGGER.error("FATAL: " + getName() + " returns null for getAlgo()");
                algoVersion = "";
            } else {
                algoVersion = Double.toString(algo.getVersion());
            }
            
            versionedStepStatesKey = UKEY_STEPSTATES + "_" + getVersion() + "-" + algoVersion;
        }
        
        return versionedStepStatesKey ;
    }

    /**
     * A missing skip flag keeps the current value. Step states come from the child stored under
     * the versioned key; any `RuntimeException`, including cast failures, is logged and leaves
     * `stepStates` unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setUserState(Serializable s) {
        State state = State.fromSerializable(s);

        skipExeEnvStep = (Boolean) state.get(SKIP_EXEENV_STEP, Boolean.class, Boolean.valueOf(skipExeEnvStep));

        try {
            stepStates = state.getChild(getVersionedStepStatesKey());
        } catch (RuntimeException e) { // also compensates casting errors
            LOGGER.error("Failed to set user state on AlgoAction", e);
        }
    }

    /**
     * Writes the step states and the skip flag; a `RuntimeException` while putting them is logged,
     * and the state collected so far is still returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Serializable getUserState() {
        State map = new State();
        try {
            map.put(getVersionedStepStatesKey(), stepStates);
            map.put(SKIP_EXEENV_STEP, skipExeEnvStep);
        } catch (RuntimeException e) { // e.g. if stepMap contains not Serializable content
            LOGGER.error("Failed to get user state from AlgoAction", e);
        }
        return map.asSerializable();
    }

    /**
     * Hook for the history entry recorded with an algorithm log; the default adds the algorithm's
     * details through `AlgoHistoryTools`.
     */
    protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        return AlgoHistoryTools.createEnrichedEntry(algoLog, algo);
    }

    /**
     * Hook for custom dialogs; the default parents the dialog on the current main frame.
     */
    protected ClcWizardDialog createWizardDialog(ClcWizardModel wizardModel) {
        ClcWizardDialog wizardDialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
        return wizardDialog;
    }

    protected String getAlgoLogNamePrefix(Algo algo) {
        return algo.getName();
    }

    /**
     * Adds a line to the action log, for example Execution Environment: "Name" in Batch Mode.
     */
    private void logEnvironment(AlgoExecutionEnvironment selectedEnv, boolean batch) {
        manager.getActionManager().logAction(
                "Execution Environment: \"" + selectedEnv.getName() + "\""
                        + (batch ? " in Batch Mode" : ""));
    }

    /**
     * Wizard model that also serves as the source of the execution environment and the input
     * objects for the run.
     */
    public abstract static class SelectObjectsWizardModel extends ClcWizardModel implements
    AlgoExecutionEnvironmentProvider, AlgoInputProvider {

        public SelectObjectsWizardModel(WorkbenchManager manager, String string) {
            super(manager, string);
        }

    }

    protected final MultiSelectStep getMultiSelectStep() {
        return multiSelectStepHolder.get();
    }

    /**
     * Reads the multi-select step through an accessor created for an execution, as stored in
     * `AlgoExecutionState`.
     */
    protected MultiSelectStep getMultiSelectStepUsingAccessor(ExecutionLocalAccessor accessor) {
        return multiSelectStepHolder.getUsingAccessor(accessor);
    }

    /**
     * Hook in which subclasses set options; the default leaves make-log off and opening results
     * off. It is called with fresh options on each use.
     */
    protected void configureResultHandling(AlgoParameters parameter, AlgoActionResultHandlingOptions options) {

    }

    /**
     * Both options start false and can only be switched by the subclass hook; `execute` reads them
     * through the private getters.
     */
    private static class AlgoActionResultHandlingOptionsImpl implements AlgoActionResultHandlingOptions {

        private boolean openResultIfWorkbenchExecution = false;

        private boolean makeLog = false;

        @Override
        public void openResultIfWorkbenchExecution() {
            this.openResultIfWorkbenchExecution = true;
        }

        private boolean getOpenResultIfWorkbenchExecution() {
            return openResultIfWorkbenchExecution;
        }

        @Override
        public void setMakeLog(boolean makeLog) {
            this.makeLog = makeLog;
        }

        private boolean getMakeLog() {
            return makeLog;
        }

    }

    /**
     * Only the workbench environment receives the save step model; other environments are ignored.
     */
    public static void setAlgoSaveWizardStepModel(AlgoExecutionEnvironment exeEnv,
            AlgoSaveWizardStepModel algoSaveWizardStepModel) {
        if (exeEnv instanceof WorkbenchExecutionEnvironment) {
            ((WorkbenchExecutionEnvironment) (exeEnv)).setAlgoSaveWizardStepModel(algoSaveWizardStepModel);
        }
    }

    /**
     * Runs the algorithm for the finished wizard. It collects the input, decides the single-run
     * destination, then inside `startExecution` checks permissions, builds the
     * `AlgoExecutionState`, and picks one of four paths: batch or single, each through the
     * workflow or directly through the environment.
     */
    @SuppressWarnings("unchecked")
    private void executeWithStepModels(final ExeEnvStepModel exeEnvStep,
            final AlgoSaveWizardStepModel algoSaveWizardStepModel, //
            final AlgoParameters parameters, final Algo algo) throws ClcWizardAbortFinishException {
        final MultiSelectStep multiSelectStep = getMultiSelectStep();
        final List<ClcObject> selectedObjects;
        if (multiSelectStep != null) {
            // Input is the resolved selection of the multi-select step, or the action's own
            // objects.
            selectedObjects = Arrays.asList(multiSelectStep.getSelectedObjectsResolveMetadata());
        } else {
            selectedObjects = Arrays.asList(getInputObjectsFromAction());
        }

        // Captured here and persisted later by `getUserState`.
        skipExeEnvStep = exeEnvStep.doesUserPreferToSkipThisStep();

        final PersistenceContainer pc;
        // A single destination is used only for a non-batch run that saves to a new location
        // needing one. Batch destinations are assigned per batch in `createBatchSet`.
        if (algoSaveWizardStepModel != null && algoSaveWizardStepModel.saveInNewLocation()
                && algoSaveWizardStepModel.saveLocationNeeded(parameters)
                && (multiSelectStep == null || !(multiSelectStep.isInBatchMode()))) {
            pc = algoSaveWizardStepModel.getDestination();
        } else {
            pc = null;
        }

        final AlgoExecutionEnvironment selectedEnv = exeEnvStep.getSelectedAlgoExecutionEnvironment();

        // Errors inside the runnable become dialogs in `startExecution`; only
        // `ClcWizardAbortFinishException` propagates to the caller.
        startExecution(manager, () -> {
            // the permission check below is for local execution only
            if (selectedEnv instanceof WorkbenchExecutionEnvironment) {
                String errorMessage = null;
                String errorTitle = null;
                if (algo instanceof PermissionController) {
                    PermissionController pmc = (PermissionController) algo;
                    StringBuffer sb = new StringBuffer();
                    if (!PermissionToolsBasic.addPermissionControllerIfAllowed(selectedObjects, pmc, sb)) {
                        errorMessage = "The algorithm is not allowed to proceed. " + sb.toString();
                        errorTitle = "Permission error";
                    }
                    if (errorMessage != null) {
                        final String finalErrorMessage = errorMessage;
                        final String finalErrorTitle = errorTitle;
                        ClcMessages.showError(manager.getCurrentMainFrame(), finalErrorTitle, finalErrorMessage);
                        return;
                    }
                }
            }

            setAlgoSaveWizardStepModel(selectedEnv, algoSaveWizardStepModel);
            final ExecutableWorkflow executableWorkflow = getExecutableWorkflow();
            // The direct batch path receives this creator instead of the algorithm created in
            // `execute`.
            AlgoCreator algoCreator = this::createAlgo;

            AlgoExecutionState.Builder executionStateBuilder = AlgoExecutionState.begin();
            // The accessor in the state lets later code read this execution's holders, for example
            // through `getExecutableWorkflow(accessor)`.
            ExecutionLocalAccessor accessor = executionLocalHandle.createAccessor();
            executionStateBuilder.accessor(accessor);
            if (executableWorkflow != null) {
                executableWorkflow.populateExecutionStateBuilder(executionStateBuilder);
            }
            if (algoSaveWizardStepModel != null) {
                executionStateBuilder.useSeparateFolders(algoSaveWizardStepModel.useSeparateFolders());
            }

            // Batch path: a workflow that fails to start aborts the finish. Only the direct path
            // reports the scheduling to the usage collector.
            if (multiSelectStep != null && multiSelectStep.isInBatchMode()) {
                logEnvironment(selectedEnv, true);

                final PersistenceStructureBatchSet batchSet =
                        createBatchSet(multiSelectStep, algoSaveWizardStepModel, manager);
                final AlgoExecutionState algoExecutionState = executionStateBuilder.finish();
                if (executableWorkflow != null) {
                    try {
                        executableWorkflow.executeBatch(selectedEnv, batchSet, parameters, algoExecutionState);
                    } catch (ExecutableWorkflowStartException e) {
                        throw new ClcWizardAbortFinishException();
                    }
                } else {
                    manager.getUsageInformationCollector().algoScheduled(algo, true, selectedEnv.getName());
                    selectedEnv.executeBatch(manager, algoCreator, batchSet, parameters, algoExecutionState);
                }
            } else {
                // The single-run workflow path neither logs the environment nor sets grouped
                // output; both happen only on the direct path below.
                if (executableWorkflow != null) {
                    final AlgoExecutionState algoExecutionState = executionStateBuilder.finish();
                    try {
                        executableWorkflow.execute(selectedEnv, selectedObjects, parameters, pc,
                                algoExecutionState);
                    } catch (ExecutableWorkflowStartException e) {
                        throw new ClcWizardAbortFinishException();
                    }
                } else {
                    logEnvironment(selectedEnv, false);
                    manager.getUsageInformationCollector().algoScheduled(algo, false, selectedEnv.getName());

                    if (algoSaveWizardStepModel != null) {
                        // Grouped output follows the save step's separate-folders choice, and only
                        // on the direct single run.
                        final boolean useGroupedOutput = algoSaveWizardStepModel.useSeparateFolders();
                        executionStateBuilder.useGroupedOutput(useGroupedOutput);
                    }
                    final AlgoExecutionState algoExecutionState = executionStateBuilder.finish();
                    selectedEnv.execute(manager, algo, selectedObjects, parameters, pc, algoExecutionState);
                    // circumventing the usage count as changed by algos
                    for (ClcObject clcObject1 : selectedObjects) {
                        clcObject1.increaseUsage();
                        clcObject1.decreaseUsage();
                    }
                }
            }
        });

        // Every input object is added to recent items. This is skipped when `startExecution`
        // rethrows a `ClcWizardAbortFinishException`.
        if (selectedObjects != null) {
            for (ClcObject clcObject : selectedObjects) {
                manager.getRecentItemsManager().insertStructure(clcObject, RecentItemsManager.ItemUser.ACTION);
            }
        }
    }

    /**
     * An interruption is ignored silently. Maintenance mode shows a plain error; other exceptions
     * are logged and shown with a bug-report option. The abort exception must be caught before the
     * generic `Exception` so that it is rethrown rather than reported.
     */
    public static void startExecution(WorkbenchManager manager, StartExecutionRunnable runnable) {
        try {
            runnable.startExecution();
        } catch (InterruptedException ie) {
            // nothing here as interrupted should be a silent case.
        } catch (MaintenanceModeException e) {
            ClcMessages.showError(manager.getCurrentMainFrame(), "Error", e.getLocalizedMessage());
        } catch (ClcWizardAbortFinishException e) {
            // passed on to the caller.
            throw e;
        } catch (Exception e) {
            LOGGER.error("", e);
            ClcMessages.showError(manager.getCurrentMainFrame(), //
                    "Error", //
                    e.getLocalizedMessage(), //
                    e, //
                    BugSubmission.CLC_URL);
        }
    }

    /**
     * Create a {@link PersistenceStructureBatchSet} from a multiselect step and an optional save wizard step.
     * 
     * @param multiSelectStep
     * @param algoSaveWizardStepModel optional, may be null.
     * @param manager
     * @return data added to batches
     */
    public static PersistenceStructureBatchSet createBatchSet(MultiSelectStep multiSelectStep,
            //
            @SuppressWarnings("rawtypes") AlgoSaveWizardStepModel algoSaveWizardStepModel,
            //
            WorkbenchManager manager) {

        // With the null callback a cancellation is not expected, so one is wrapped as unexpected.
        // A persistence error shows a dialog and aborts the finish before the algorithm runs.
        final PersistenceStructureBatchSet batchSet;
        try {
            batchSet = multiSelectStep.getBatches(NullBatchSetCallback.NULL_INSTANCE);
        } catch (BatchSetCancelledException e) {
            throw new UnexpectedBatchSetCancelledException(e);
        } catch (PersistenceException e) {
            ClcMessages.showError(manager.getCurrentMainFrame(), //
                    "Error", //
                    "Error when getting selected objects", //
                    e, //
                    BugSubmission.CLC_URL);
            throw new ClcWizardAbortFinishException(); // do not run the algorithm
        }

        // With a save step that saves to a new folder, the log goes to that folder and each batch
        // goes to a per-batch subfolder or to the folder itself. With a save step but no new
        // location, batch containers are left as they are. Without a save step, every batch
        // container is cleared to null.
        if (algoSaveWizardStepModel != null) {
            boolean saveInNewLocation = algoSaveWizardStepModel.saveInNewLocation();
            boolean useSeparateFolders = algoSaveWizardStepModel.useSeparateFolders();
            if (saveInNewLocation) {
                final ClcObject[] selectedObjectsDest =
                        algoSaveWizardStepModel.getSaveInFolderStep().getSelectedObjects();
                // Only the first selected destination object is used; with none selected, no batch
                // destinations are set.
                if (!Null.isEmpty(selectedObjectsDest)) {
                    PersistenceContainer destination = PersistenceUtil.asContainer(selectedObjectsDest[0]);
                    batchSet.setLogDestination(destination);

                    for (PersistenceStructureBatchSet.PersistenceStructureBatch batch : batchSet) {
                        if (useSeparateFolders) {
                            PersistenceContainer batchContainer =
                                    createBatchDestination(destination, batch.getName());
                            batch.setPersistenceContainer(batchContainer);
                        } else {
                            batch.setPersistenceContainer(destination);
                        }
                    }
                }
            }
        } else {
            for (PersistenceStructureBatchSet.PersistenceStructureBatch batch : batchSet) {
                batch.setPersistenceContainer(null);
            }
        }
        return batchSet;
    }

    /**
     * Batch mode forces save-only even if the environment does not. Example: `inBatchMode` true
     * and environment `saveOnly` false still gives save-only with the separate-folders option.
     * Saving into the input folder requires base support and an environment that does not disable
     * it.
     */
    public static void updateSaveStepModel(AlgoSaveWizardStepModel saveStepModel,
            AlgoExecutionEnvironment exeEnv, Algo algo, boolean inBatchMode,
            boolean baseSupportSaveInInputFolder) {
        saveStepModel.setSaveOnly(exeEnv.saveOnly() || inBatchMode);
        boolean supportSaveInInputFolder = baseSupportSaveInInputFolder && !exeEnv.disableSaveInInputFolder();
        saveStepModel.setSaveInInputFolderEnabled(supportSaveInInputFolder);
        boolean producesGroupedOutput = (Object) algo instanceof GroupedOutputProducer;
        saveStepModel.setUseSeparateFoldersOption(inBatchMode || producesGroupedOutput);
        saveStepModel.disableLogOption(exeEnv.disableLogOption());
        saveStepModel.forceSubfolderCreationPerBatch(exeEnv.forceSubfolderCreationPerBatch());
    }

    /**
     * Creates a child container named by `getBatchDestinationName`, so "Sample1" yields "Sample1
     * batch". If creation fails, the warning is logged and the parent destination is used, so the
     * batch still has a place to save.
     */
    public static PersistenceContainer createBatchDestination(PersistenceContainer destination, String name) {
        try {
            final String destinationName = getBatchDestinationName(name);
            PersistenceContainer batchContainer = destination.createContainerBefore(destinationName, null, null);
            return batchContainer;
        } catch (PersistenceException e) {
            LOGGER.warn("Using destination folder instead", e);
            return destination;
        }
    }

    public static String getBatchDestinationName(String name) {
        return name + " batch";
    }

    public boolean isDeprecated() {
        return false;
    }

    /**
     * Requires `manager`, so this is usable only from `init` onwards, for example from
     * `addToActionGroup`.
     */
    protected void addToLegacyGroup() {
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.LEGACY_ACTIONGROUP_KEY).addAction(this);
    }

    // adds the legacy overlay to the icon of deprecated actions
    protected DefaultClcIcon createIcon(String iconName) {
        // Deprecated actions get the legacy overlay on top of the base icon.
        DefaultClcIcon icon = new DefaultClcIcon(iconName);
        if (isDeprecated()) {
            icon.addOverLayIcon(new DefaultClcIcon("actions/legacy_overlay"));
        }
        return icon;
    }

    /**
     * Package-private switch. When false, `execute` neither shows the dialog nor cleans up nor
     * ends the restriction block; `cleanupWizardDialog` then cleans the multi-select step and ends
     * the block.
     */
    boolean showAndCleanupWizardDialog() {
        return true;
    }

    void cleanupWizardDialog() {
        final MultiSelectStep multiSelectStep = getMultiSelectStep();
        if (multiSelectStep != null) {
            multiSelectStep.cleanup();
        }
        GlobalRestrictionManager.endBlock();
    }

    protected AlgoWizardModel createWizardModel(ClcWizardStepModel firstStep, //
            Algo algo, AlgoParameters parameters, //
            MultiSelectStep multiSelectStep) {
        return new AlgoWizardModel(firstStep, algo, parameters, multiSelectStep);
    }

    public static class ExecutableWorkflowStartException extends Exception {

        private static final long serialVersionUID = 1L;
    }

    /**
     * Inner class, so it can reach the action's input, help and environment settings; the step
     * chain and the multi-select step are fixed at construction.
     */
    public class AlgoWizardModel extends SelectObjectsWizardModel {

        private final ClcWizardStepModel firstStep;

        private final Algo algo;

        private final AlgoParameters parameters;

        private final MultiSelectStep multiSelectStep;

        public AlgoWizardModel(ClcWizardStepModel firstStep, //
                Algo algo, AlgoParameters parameters, //
                MultiSelectStep multiSelectStep) {
            super(AlgoAction.this.getManager(), AlgoAction.this.getHelpID());
            this.firstStep = firstStep;
            this.algo = algo;
            this.parameters = parameters;
            this.multiSelectStep = multiSelectStep;
        }

        @Override
        public String getHelpSetName() {
            return AlgoAction.this.getHelpSetName();
        }

        /**
         * Same input choice as in `executeWithStepModels`: the resolved multi-select selection or
         * the action's own objects.
         */
        @Override
        public ClcObject[] getSelectedObjects() {
            if (multiSelectStep != null) {
                return multiSelectStep.getSelectedObjectsResolveMetadata();
            } else {
                return AlgoAction.this.getInputObjectsFromAction();
            }
        }

        @Override
        protected ClcWizardStepModel getFirstStep() {
            return firstStep;
        }

        @Override
        public boolean isInBatchMode() {
            if (multiSelectStep != null) {
                return multiSelectStep.isInBatchMode();
            }
            return false;
        }

        /**
         * Batch prototypes require a multi-select step; without one it throws
         * `IllegalStateException`.
         */
        @Override
        public ClcObject[] getBatchPrototypeObjects() {
            if (multiSelectStep == null) {
                throw new IllegalStateException("Batch prototypes are not supported");
            }
            return AlgoInputProviderTools.getBatchPrototypeObjects(multiSelectStep);
        }

        /**
         * Finishing requires a committable current step. On a save step that opens results, the
         * expected output count is checked against the limit. A `SaveInFolderStep` is always
         * finishable; any other step only when nothing follows it. No current step counts as
         * finishable.
         */
        @Override
        public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) {

            ClcWizardStepModel currentStep = getCurrentStep();
            if (currentStep == null) {
                return true;
            }

            if (!currentStep.isCommitable()) {
                return false;
            }

            if (currentStep instanceof AlgoSaveWizardStepModel) {
                AlgoSaveWizardStepModel algoWizardSaveStepModel = (AlgoSaveWizardStepModel) currentStep;
                boolean openResults = algoWizardSaveStepModel.openResults();
                if (openResults) {
                    final ClcObject[] selectedObjects;
                    if (multiSelectStep == null) {
                        // Unknown, could be batch
                        selectedObjects = new ClcObject[0];
                    } else {
                        selectedObjects = multiSelectStep.getSelectedObjectsResolveMetadata();
                    }
                    // Example: 25 expected outputs exceed 20, so the warning is shown, the step
                    // switches to save-only, and finishing is refused until the user confirms
                    // saving.
                    if (AlgoAction.this.getOutputObjectsCount(parameters, selectedObjects) > OPEN_OBJECT_COUNT_LIMIT) {
                        algoWizardSaveStepModel
                                .showWarning("(This analysis will open too many elements. Choose Save instead.)");
                        algoWizardSaveStepModel.setSaveOnly(true);
                        return false;
                    }
                    // Clears a previous warning once the count is within the limit.
                    algoWizardSaveStepModel.showWarning("");
                }
            }

            if (currentStep instanceof SaveInFolderStep) {
                return true;
            }
            // This is needed to support wizards with no save step
            return next() == null;
        }

        @Override
        public String getDescription() {
            return algo.getName();
        }

        @Override
        public Boolean isRemote() {
            return super.isRemote();
        }

        /**
         * Delegates to the action's environment step for the current execution, so it may return
         * null.
         */
        @Override
        public AlgoExecutionEnvironment getAlgoExecutionEnvironment() {
            return AlgoAction.this.getSelectedAlgoExecutionEnvironment();
        }
    }

    public interface StartExecutionRunnable {

        public void startExecution() throws Exception;
    }

    // Extracts the ClcUrl values of each parameter into a list that can be passed to a
    // RemoteExecutionEnvironment; parameters without any ClcUrl values are skipped.
    public static List<List<ClcUrlParameter>> getAllSelectedDataClcUrls(AlgoParameters parameters) {
        // Example: a parameter holding two `ClcUrlBean` values yields one inner list with two
        // entries, while a parameter with none adds nothing. Other value types are ignored, and
        // the order follows `asMap().values()`.
        List<List<ClcUrlParameter>> dataSelections = new ArrayList<>();
        for (Parameter<?> p : parameters.asMap().values()) {
            List<ClcUrlParameter> dataSelection = new ArrayList<>();
            for (Object parameterBeanValue : p.getValues()) {
                if (parameterBeanValue instanceof ClcUrlBean) {
                    ClcUrlBean clcUrlBean = (ClcUrlBean) parameterBeanValue;
                    dataSelection.add(new ClcUrlParameter(clcUrlBean.getName(), clcUrlBean.getUrl()));
                }
            }
            if (!dataSelection.isEmpty()) {
                dataSelections.add(dataSelection);
            }
        }
        return dataSelections;
    }

}
