package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.clc.base.transfer.cloud.RemoteFileAccountRestrictor;
import com.zalvevio.api.free.algorithm.internal.AlgoExecutionState;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.DefaultMultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * Different ways of
 * starting algos
 * <p>
 * A default way is to run the algorithm. You can specify your own run algorithm and you can specify that
 * temporaryObjectSource to your parameter retrival.
 */
@SuppressWarnings("unused")
public abstract class AlgoExecutionEnvironment {
  /**
   * If you return this from {@link #isActive(Source)} you communicate that this execution environment should be
   * performed
   */
  public static final ExplainedBoolean trueExplainedBoolean = ExplainedBoolean.TRUE;
  /**
   * If selected input is not suitable for an ExecutionMode you may want to return this value and show this information
   * to the user
   */
  public static final ExplainedBoolean falseExplainedBoolean = new ExplainedBoolean(false, null);
  /**
   * Null when built through the one-argument constructor. In that case getFirstStep leaves the
   * wizard flow unchanged.
   */
  private final AlgoExecutionEnvironment.StepProvider stepProvider;
  private final String actionKey;

  @SuppressWarnings("unused")
  public AlgoExecutionEnvironment(String actionKey) {
    // No step provider, so the wizard goes straight to the step it would show anyway.
    this(actionKey, null);
  }

  public AlgoExecutionEnvironment(String actionKey, AlgoExecutionEnvironment.StepProvider stepProvider) {
    this.actionKey = actionKey;
    this.stepProvider = stepProvider;
  }

  public final String getActionKey() {
    return actionKey;
  }

  public abstract String getName();

  /*
  Allows to override the flow of the algorithm by
  rendering custom wizard steps in the action's dialog.
   */
  public final ClcWizardStepModel getFirstStep(AlgoParameters defaultAlgoParameters, ClcWizardStepModel nextStep, ClcWizardStepModel nextNextStep) {
    // Without a provider the given next step is returned as is. With one, the provider decides and
    // receives this environment as its source.
    if (stepProvider == null) {
      return nextStep;
    } else {
      return stepProvider.getNextStep(this, defaultAlgoParameters, nextStep, nextNextStep);
    }
  }

  /**
   * Use this method if the AlgoExecutionEnvironment is to operate on the final selection (includes algo parameter input selected in batch)
   *
   * @param allSelectedDataClcUrlsRetriever Supplier that gets urls of all selected data user selected i step before
   * @param saveStep The default save step
   * @return The step to show before the save step, or <code>null</code> for none
   */
  public ClcWizardStepModel getPreSaveStep(Supplier<List<List<ClcUrlParameter>>> allSelectedDataClcUrlsRetriever, ClcWizardStepModel saveStep) {
    // By default there is no extra step before the save step.
    return null;
  }

  /**
   * You may want to create your own <br>
   * map concept dependent <br>
   * remote execution dependent <br>
   * database execution dependent <br>
   * override this to create your own UI for this step
   *
   * @return an UI for your customized runner, if you return <code>null</code> the runner will use it's own UI
   */
  public JComponent getCustomEnvironmentUI() {
    return null;
  }


  /**
   * You may choose to show a error dependent on what kind of input the user has selected
   *
   * @return <code>trueExplainedBoolean</code> if the validation checks out, otherwise information to the user
   *
   * @see #isActive
   */
  public ExplainedBoolean validateCustomUI() {
    return trueExplainedBoolean;
  }

  /**
   * Return <code>true</code> if you can perform batch executions
   */
  public boolean canDoBatchExecution() {
    return false;
  }

  /**
   * Return <code>true</code> to disable the log option in the wizard
   */
  public boolean disableLogOption() {
    // Defaults to true, so the log option stays disabled unless a subclass overrides this.
    return true;
  }

  /**
   * @return wether this execution environment is a remote execution
   */
  public boolean isRemote() {
    return false;
  }

  /**
   * @return <code>true</code> if this environment only allows saving the results
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean saveOnly() {
    // By default the environment only allows saving the results.
    return true;
  }

  /**
   * @return <code>true</code> if this environment disables saving in the input folder
   */
  public boolean disableSaveInInputFolder() {
    return false;
  }

  /**
   * @return <code>true</code> if a subfolder should be created for each batch
   */
  public boolean forceSubfolderCreationPerBatch() {
    return false;
  }

  /**
   * @return <code>true</code> if this environment sees this source active and thus useful
   */
  public abstract ExplainedBoolean isActive(Source<?> temporaryObjectSource);

  /**
   * Executes the algorithm in this environment.
   */
  public abstract void execute(ApplicationContext applicationContext,
                               Algo algo,
                               List<? extends ClcObject> inputObjects,
                               AlgoParameters defaultAlgoParameters,
                               PersistenceContainer destination,
                               AlgoExecutionState algoExecutionState)
      throws InterruptedException, Exception;

  public RemoteFileAccountRestrictor getRemoteFileAccountRestrictor() {
    // A new default restrictor is returned on every call, so callers must not rely on getting the
    // same instance back.
    return new RemoteFileAccountRestrictor();
  }

  /**
   * Override this to be able to provide a custom method for launching batch runs the "right way".
   */
  public void executeBatch(ApplicationContext applicationContext, AlgoCreator algoCreator,
                           PersistenceStructureBatchSet persistenceStructureBatchSet,
                           AlgoParameters algoParameters, AlgoExecutionState algoExecutionState)
      throws InterruptedException, Exception {
  }

  /**
   * Override this to be able to provide a custom method for launching batch runs the "right way".
   * This will only hit if the user is trying to batch an action of a parameterised algorithm.
   */
  public void executeWorkflowInBatch(ApplicationContext applicationContext,
                                     AlgoExecutionEnvironment.WorkflowBatchSet batchSet,
                                     AlgoExecutionState algoExecutionState) throws InterruptedException, Exception {
  }

  /**
   * Opportunity to override execution within a parameterised workflow.
   */
  public void executeWorkflow(ApplicationContext applicationContext, com.zalvevio.api.base.workflow.ParameterisedWorkflow workflow, AlgoCreator algoCreator, List<? extends ClcObject> inputObjects, AlgoParameters algoParameters, PersistenceContainer destination, AlgoExecutionState executionState) throws InterruptedException, Exception {
  }

  /**
   * Override this method to set the restrictions of objects this execution environment works on.
   */
  public void setObjectRestriction() {
  }

  /**
   * If execution environment implementors wrap objects into some other object type(s), override this method to restrict saving to those types.
   *
   * @return restrictor
   */
  public TypeRestrictor getSaveTypeRestrictor() {
    // A new restrictor is returned on every call.
    return new DefaultMultiSelectRestrictor();
  }

  /**
   * Provide the overlay icon that should be used for the action.
   * @return The icon to show on top of the regular action large icon. {@code null} indicates no custom icon.
   */
  public DefaultClcIcon getActionOverLayIcon() {
    return null;
  }

  public boolean isExecutingInCloud() {
    return false;
  }

  public boolean canUseServerResources() {
    return false;
  }

  public boolean isSupportCreateResultMetadataSelection() {
    return false;
  }

  /**
   * There is no default, so every environment has to decide this.
   */
  public abstract boolean isBinaryUploadAllowed();

  /**
   * One batch of a parameterised workflow run. It is its own AlgoCreator and carries its own
   * destination and inputs.
   */
  public interface WorkflowBatch extends Named, AlgoCreator {
    ParameterisedWorkflow getParameterisedWorkflow();

    PersistenceContainer getDestination();

    Collection<PersistenceStructure> getInputs();
  }

  public interface WorkflowBatchSet extends Named {
    Collection<? extends WorkflowBatch> getBatches();

    PersistenceContainer getBatchSetDestination();

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void finished() {
    }

    /**
     * By default the set reports no produced objects. The empty set returned is immutable, so
     * callers must not add to it.
     */
    default Collection<? extends Identified> getObjectsProducedByBatchSet() {
      return Collections.emptySet();
    }
  }

  /**
   * Only consulted by getFirstStep, and only when one was passed to the constructor.
   */
  public interface StepProvider {
    ClcWizardStepModel getNextStep(AlgoExecutionEnvironment source,
                                   AlgoParameters defaultAlgoParameters,
                                   ClcWizardStepModel nextStep,
                                   ClcWizardStepModel nextNextStep);
  }
}
