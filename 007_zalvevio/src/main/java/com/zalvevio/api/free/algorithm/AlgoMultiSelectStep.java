/*
 * A wizard step where the user picks algorithm input, and which then routes the wizard to one of
 * three next steps: a batch preview step, a step that finds input from a metadata table, or the
 * ordinary next step. The batch and metadata steps are built on first need through
 * Implementations, which loads their concrete classes by name via reflection. They are then kept
 * in fields for reuse. The include predicates the superclass asks for come from those kept steps,
 * so they stay null until next() has built the matching step. Settings from
 * AlgoMultiSelectSettings are turned into MultiSelectSettings once, inside the constructor.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.gui.components.MetadataInputFacade;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectSettings;
import com.zalvevio.api.free.gui.components.MultiSelectStep;
import com.zalvevio.api.free.gui.components.SelectionAdviceProvider;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.lang.reflect.Constructor;
import java.util.function.Predicate;

public class AlgoMultiSelectStep extends MultiSelectStep {
  private final ClcWizardStepModel.NextStepProvider nextStepProvider;
  private final Implementations implementations;
  private AlgoAction.AlgoBatchStep batchStep;
  private AlgoAction.AlgoMetadataAssociatedObjectsStep metadataAssociatedObjectsStep;


  /**
   * The settings are converted before the super call can run. That conversion calls
   * implementations.getMetadataInputFacade(), so a facade class that cannot be loaded makes this
   * constructor throw IllegalStateException.
   */
  public AlgoMultiSelectStep(WorkbenchManager workbenchManager, MultiSelectRestrictor restrictor, ClcWizardStepModel.NextStepProvider nextStepProvider, AlgoMultiSelectSettings algoMultiSelectSettings, Implementations implementations) {
    super(workbenchManager, createMultiSelectSettings(restrictor, algoMultiSelectSettings, implementations));
    this.nextStepProvider = nextStepProvider;
    this.implementations = implementations;
  }

  /**
   * Uses the defaults from AlgoMultiSelectSettings: batch allowed, metadata selection off outside
   * batch, the ALGO_INPUT navigator context and no selection advice provider. It also uses the
   * shared default Implementations.
   */
  public AlgoMultiSelectStep(WorkbenchManager workbenchManager, MultiSelectRestrictor restrictor, ClcWizardStepModel.NextStepProvider nextStepProvider) {
    this(workbenchManager, restrictor, nextStepProvider, AlgoMultiSelectSettings.begin().finish(), Implementations.DEFAULT_INSTANCE);
  }

  /**
   * Batch mode is checked first, so a batch selection never reaches the metadata step even when
   * metadata input is also set. Only when neither applies is nextStepProvider asked directly, and
   * it is asked again on every call.
   */
  @Override
  public ClcWizardStepModel next() {
    boolean inBatchMode = isInBatchMode();
    if (inBatchMode) {
      return getBatchStep().getStepModel();
    }
    if (isFindInputFromMetadataTable()) {
      return getMetadataAssociatedObjectsStep().getStepModel();
    } else {
      return nextStepProvider.getNextStep();

    }
  }

  /**
   * Built only once. The next step is taken from nextStepProvider at that moment and passed into
   * the batch step, so a different step returned by the provider later is not seen by the kept
   * batch step.
   */
  private AlgoAction.AlgoBatchStep getBatchStep() {
    if (batchStep == null) {
      final ClcWizardStepModel nextStep = nextStepProvider.getNextStep();
      batchStep = implementations.createBatchStep(this, nextStep);
    }
    return batchStep;
  }

  /**
   * Built once on first use, in the same way as getBatchStep, with the next step fixed at
   * creation.
   */
  private AlgoAction.AlgoMetadataAssociatedObjectsStep getMetadataAssociatedObjectsStep() {
    if (metadataAssociatedObjectsStep == null) {
      final ClcWizardStepModel nextStep = nextStepProvider.getNextStep();
      metadataAssociatedObjectsStep = implementations.createMetadataAssociatedObjectsStep(this, nextStep);
    }
    return metadataAssociatedObjectsStep;
  }

  /**
   * Returns null until next() has run in batch mode and created the batch step. After that it
   * delegates to that step's own predicate.
   */
  @Override
  protected Predicate<ClcObject> getBatchClcObjectIncludePredicate() {
    if (batchStep != null) {
      return batchStep.getClcObjectIncludePredicate();
    }
    return null;
  }

  /**
   * Returns null until next() has gone through the metadata branch and created the metadata step.
   */
  @Override
  protected Predicate<ClcObject> getMetadataAssociatedClcObjectIncludePredicate() {
    if (metadataAssociatedObjectsStep != null) {
      return metadataAssociatedObjectsStep.getClcObjectIncludePredicate();
    }
    return null;
  }

  /**
   * Navigator user states are always stored, whatever the settings. The restrictor supplies both
   * the restriction and its description. A null selection advice provider, which is the default,
   * is passed through as it is.
   */
  private static MultiSelectSettings createMultiSelectSettings(final MultiSelectRestrictor restrictor, AlgoMultiSelectSettings algoMultiSelectSettings, Implementations implementations) {
    return MultiSelectSettings.begin(restrictor, restrictor.getRestrictionDescription()).storeNavigatorUserStates(true).canDoBatch(algoMultiSelectSettings.canDoBatch()).metadataInputFacade(implementations.getMetadataInputFacade())
        .canSelectMetadataWhenNotInBatchOrIterate(algoMultiSelectSettings.canSelectMetadataWhenNotInBatch()).navigatorUsageContext(algoMultiSelectSettings.getNavigatorUsageContext()).selectionAdviceProvider(algoMultiSelectSettings.getSelectionAdviceProvider()).done();
  }


  /**
   * Immutable once built. Instances come only from Builder, because the constructor is private.
   */
  public static class AlgoMultiSelectSettings {
    public static final boolean DEFAULT_CAN_DO_BATCH = true;
    public static final boolean DEFAULT_CAN_SELECT_METADATA_WHEN_NOT_IN_BATCH = false;
    public static final NavigatorUsageContext DEFAULT_NAVIGATOR_USAGE_CONTEXT = NavigatorUsageContexts.ALGO_INPUT;
    public static final SelectionAdviceProvider DEFAULT_SELECTION_ADVICE_PROVIDER = null;
    private final boolean canDoBatch;
    private final boolean canSelectMetadataWhenNotInBatch;
    private final NavigatorUsageContext navigatorUsageContext;
    private final SelectionAdviceProvider selectionAdviceProvider;

    private AlgoMultiSelectSettings(boolean canDoBatch, boolean canSelectMetadataWhenNotInBatch, NavigatorUsageContext navigatorUsageContext, SelectionAdviceProvider selectionAdviceProvider) {
      this.canDoBatch = canDoBatch;
      this.canSelectMetadataWhenNotInBatch = canSelectMetadataWhenNotInBatch;
      this.navigatorUsageContext = navigatorUsageContext;
      this.selectionAdviceProvider = selectionAdviceProvider;
    }

    public boolean canDoBatch() {
      return canDoBatch;
    }

    public boolean canSelectMetadataWhenNotInBatch() {
      return canSelectMetadataWhenNotInBatch;
    }

    public NavigatorUsageContext getNavigatorUsageContext() {
      return navigatorUsageContext;
    }

    public SelectionAdviceProvider getSelectionAdviceProvider() {
      return selectionAdviceProvider;
    }

    public static Builder begin() {
      return new Builder();
    }

    /**
     * Each field starts at the matching DEFAULT_ constant, and each setter returns the same
     * builder for chaining. finish() may be called more than once, and each call yields a separate
     * settings object with the values current at that time.
     */
    public static class Builder {
      private boolean canDoBatch = DEFAULT_CAN_DO_BATCH;
      private boolean canSelectMetadataWhenNotInBatch = DEFAULT_CAN_SELECT_METADATA_WHEN_NOT_IN_BATCH;
      private NavigatorUsageContext navigatorUsageContext = DEFAULT_NAVIGATOR_USAGE_CONTEXT;
      private SelectionAdviceProvider selectionAdviceProvider = DEFAULT_SELECTION_ADVICE_PROVIDER;

      public Builder canDoBatch(boolean canDoBatch) {
        this.canDoBatch = canDoBatch;
        return this;
      }

      public Builder canSelectMetadataWhenNotInBatch(boolean canSelectMetadataWhenNotInBatch) {
        this.canSelectMetadataWhenNotInBatch = canSelectMetadataWhenNotInBatch;
        return this;
      }

      public Builder navigatorUsageContext(NavigatorUsageContext navigatorUsageContext) {
        this.navigatorUsageContext = navigatorUsageContext;
        return this;
      }

      public Builder selectionAdviceProvider(SelectionAdviceProvider selectionAdviceProvider) {
        this.selectionAdviceProvider = selectionAdviceProvider;
        return this;
      }

      public AlgoMultiSelectSettings finish() {
        return new AlgoMultiSelectSettings(canDoBatch, canSelectMetadataWhenNotInBatch, navigatorUsageContext, selectionAdviceProvider);
      }
    }
  }

  /**
   * Resolves concrete step and facade classes by name each time one is requested. Its methods are
   * public and not final, so a subclass passed to the main constructor can supply other objects.
   * DEFAULT_INSTANCE is shared by every step built with the short constructor.
   */
  public static class Implementations {
    public static final AlgoMultiSelectStep.Implementations DEFAULT_INSTANCE = new AlgoMultiSelectStep.Implementations();
    public static final String BATCH_STEP_IMPL = "com.zalvevio.progene.actions.AlgoActionBatchPreviewStepModel";
    private static final String METADATA_INPUT_FACADE_IMPL = "com.zalvevio.api.clc.gui.metadata.MetadataInputFacadeImpl";
    private static final String METADATA_ASSOCIATED_OBJECTS_STEP_IMPL = "com.zalvevio.progene.actions.metadata.AlgoActionMetadataAssociatedObjectsPreviewStepModel";

    /**
     * A new facade is created on every call through its public no-argument constructor.
     * Class.forName is called here with the caller's class loader, unlike the two step factories,
     * which use ApplicationContext.PLUGIN_CLASS_LOADER. Any reflective failure, including an
     * exception thrown by the constructor, becomes an IllegalStateException.
     */
    public MetadataInputFacade getMetadataInputFacade() {
      try {
        final Class<?> clazz = Class.forName(METADATA_INPUT_FACADE_IMPL);
        return (MetadataInputFacade) clazz.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Metadata input facade not found", e);
      }
    }

    /**
     * The named class must have a public constructor taking (ExternalBatchSetSource,
     * ClcWizardStepModel). If it is missing, cannot be loaded, or its constructor throws, the
     * caller gets an IllegalStateException.
     */
    public AlgoAction.AlgoBatchStep createBatchStep(MultiSelectStep multiSelectStep, ClcWizardStepModel nextStep) {
      try {
        final Class<?> clazz = Class.forName(BATCH_STEP_IMPL, true, ApplicationContext.PLUGIN_CLASS_LOADER);
        // The lambda asks multiSelectStep for batches only when the batch step calls it, so the
        // batches reflect the selection at that time. A checked PersistenceException is rethrown
        // as PersistenceExceptionUnchecked.
        final AlgoAction.AlgoBatchStep.ExternalBatchSetSource batchesProvider = batchSetCallback -> {
          try {
            return multiSelectStep.getBatches(batchSetCallback);
          } catch (PersistenceException e) {
            throw new PersistenceExceptionUnchecked(e);
          }
        };
        final Constructor<?> constructor = clazz.getConstructor(AlgoAction.AlgoBatchStep.ExternalBatchSetSource.class, ClcWizardStepModel.class);
        return (AlgoAction.AlgoBatchStep) constructor.newInstance(batchesProvider, nextStep);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Batching not supported", e);
      }
    }

    /**
     * Mirrors createBatchStep. It needs a public constructor taking
     * (MetadataAssociatedObjectsSource, ClcWizardStepModel) and wraps reflective failures in
     * IllegalStateException.
     */
    public AlgoAction.AlgoMetadataAssociatedObjectsStep createMetadataAssociatedObjectsStep(MultiSelectStep multiSelectStep, ClcWizardStepModel nextStep) {
      try {
        final Class<?> clazz = Class.forName(METADATA_ASSOCIATED_OBJECTS_STEP_IMPL, true, ApplicationContext.PLUGIN_CLASS_LOADER);
        // Reads the associated objects from the step on each call, not once at creation.
        final AlgoAction.AlgoMetadataAssociatedObjectsStep.MetadataAssociatedObjectsSource associatedObjectsSource = () -> multiSelectStep.getMetadataAssociatedObjects();
        final Constructor<?> constructor = clazz.getConstructor(AlgoAction.AlgoMetadataAssociatedObjectsStep.MetadataAssociatedObjectsSource.class, ClcWizardStepModel.class);
        return (AlgoAction.AlgoMetadataAssociatedObjectsStep) constructor.newInstance(associatedObjectsSource, nextStep);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Inputting by metadata not supported", e);
      }
    }
  }
}
