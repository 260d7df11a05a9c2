/*
 * Holds an algorithm wizard's result-handling choice: open the results, save them in the input
 * folder or save them to a new location, plus whether a log is made and whether subfolders are
 * created per batch unit. The constructor, restoreToFactory, loadState and setSaveAction all apply
 * the same two rules to the SaveAction: a save-only step does not keep OPEN, and SAVE_INPUT_FOLDER
 * falls back to SAVE_NEW_LOCATION while that option is disabled. loadState and saveState move the
 * values through string keys. next() hands over to the owned SaveInFolderStep only for a new
 * location. The view is built lazily and calls back into the setters.
 */
package com.zalvevio.api.free.algorithm.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Wizard step for selecting location to save output to or to open output. This base class does not restrain what to save.
 */
public class AlgoSaveWizardStepModel extends AlgoWizardStepModel implements FactoryRestorable {
  public enum SaveAction {
    OPEN, SAVE_INPUT_FOLDER, SAVE_NEW_LOCATION
  }
  
  /**
   * Replacement action when OPEN is refused in save-only mode.
   */
  public static final SaveAction DEFAULT_SAVE_ACTION = SaveAction.SAVE_INPUT_FOLDER;
  
  /**
   * loadState reads the same keys that saveState writes, with the current field value as the
   * fallback, so renaming a key makes stored values be ignored.
   */
  private static final String UKEY_SAVE_ACTION = "saveaction";
  private static final String UKEY_MAKE_LOG = "makelog";
  private static final String UKEY_SEPARATE_FOLDERS = "separate folders";
  
  /**
   * The action as read by loadState, captured before normalising, so setSaveInInputFolderEnabled
   * can bring back a stored SAVE_INPUT_FOLDER choice that was downgraded while the option was off.
   */
  private Optional<SaveAction> saveActionState = Optional.empty();
  
  /**
   * Changed by setSaveActionMakeDefault and read back by restoreToFactory through
   * getSaveActionFactorySetting.
   */
  private SaveAction saveActionFactorySetting = SaveAction.OPEN;
  /**
   * Field initialisers run in declaration order, so the factory setting above is already OPEN when
   * this getter runs; a subclass override runs before the subclass's own fields are set.
   */
  private SaveAction saveAction = getSaveActionFactorySetting();
  private boolean makeLog = getMakeLogFactorySetting();
  protected SaveInFolderStep saveInFolderStep;
  private AlgoSaveWizardStepView view;
  
  private boolean saveInInputFolderEnabled = false;
  
  /**
   * When true, OPEN is not kept and openResults returns false.
   */
  private boolean saveOnly = false;
  private boolean useSeparateFolders = false;
  /**
   * Remembers the subfolder choice made under SAVE_NEW_LOCATION, because switching to another
   * action clears useSeparateFolders; when empty, returning to a new location defaults it to true.
   */
  private Optional<Boolean> useSeparateFoldersLastKnown = Optional.empty();
  
  /**
   * Whether the subfolder choice is offered; when false, useSeparateFolders() depends only on the
   * force flag.
   */
  private boolean useSeparateFoldersOption = false;
  
  private boolean skipSaveInFolderStep = false;
 
  private boolean forceSubfolderCreationPerBatch;
  
  /**
   * A subclass returning true makes next() return null and saveLocationNeeded false, and the view
   * disables its controls.
   */
  protected boolean areSaveOptionsDisabled() {
    return false;
  }
  
  public AlgoSaveWizardStepModel(AlgoParameters parameters) {
    super(parameters, null);
    init();
  }
  
  /**
   * Example: saveResults false gives OPEN; saveResults true gives SAVE_NEW_LOCATION, because
   * saveInInputFolderEnabled is still false right after construction.
   */
  public AlgoSaveWizardStepModel(AlgoParameters parameters, boolean saveResults, boolean createLog) {
    this(parameters);
    saveOnly = saveResults;
    if (!saveResults) {
      saveAction = SaveAction.OPEN;
    } else if (!saveInInputFolderEnabled() && DEFAULT_SAVE_ACTION == SaveAction.SAVE_INPUT_FOLDER) {
      saveAction = SaveAction.SAVE_NEW_LOCATION;
    } else {
      saveAction = DEFAULT_SAVE_ACTION;
    }
    this.makeLog = createLog;
  }
  
  @Override
  public AlgoParameters getParameters() {
    return parameters;
  }
  
  @Deprecated
  public void setTypeRestrictor(TypeRestrictor typeRestrictor) {
    // Wraps the fixed restrictor in a supplier that returns the same instance on every call.
    setTypeRestrictorSupplier(() -> typeRestrictor);
  }
  
  public void setTypeRestrictorSupplier(Supplier<TypeRestrictor> typeRestrictorSupplier) {
    // saveInFolderStep is created by init in every constructor, so it is set here.
    this.saveInFolderStep.setTypeRestrictorSupplier(typeRestrictorSupplier);
  }
  
  public boolean isCommitable() {
    return true;
  }
  
  /**
   * Applies the factory setting, then the save-only rule, then the input-folder rule. For example,
   * factory OPEN with save-only on and the input folder disabled goes OPEN, then
   * SAVE_INPUT_FOLDER, then SAVE_NEW_LOCATION. Unlike setSaveAction, this does not touch the
   * subfolder flag.
   */
  public void restoreToFactory() {
    saveAction = getSaveActionFactorySetting();
    if (saveOnly && saveAction == SaveAction.OPEN) {
      saveAction = DEFAULT_SAVE_ACTION;
    }
    if (!saveInInputFolderEnabled() && saveAction == SaveAction.SAVE_INPUT_FOLDER) {
      saveAction = SaveAction.SAVE_NEW_LOCATION;
    }
    makeLog = getMakeLogFactorySetting();
    super.restoreToFactory();
  }
  
  protected SaveAction getSaveActionFactorySetting() {
    return saveActionFactorySetting;
  }
  
  protected boolean getMakeLogFactorySetting() {
    return false;
  }
  
  @Override
  public void cleanup() {
    super.cleanup();
    if (saveInFolderStep != null) {
      saveInFolderStep.cleanup();
    }
  }
  
  /**
   * Cleans the navigators of the save location step.
   */
  public void cleanNavigators() {
    if (saveInFolderStep != null) {
      saveInFolderStep.cleanNavigators();
    }
  }
  
  private void init() {
    // The anonymous subclass changes only the step description.
    saveInFolderStep = new SaveInFolderStep() {
      @Override
      public String getDescription() {
        return "Save location for new elements";
      }
    };
    setDescription(ParameterGroup.RESULT_HANDLING.getTitle());
  }
  
  @Override
  public void loadState(State state) {
    super.loadState(state);
    saveAction = getValue(UKEY_SAVE_ACTION, SaveAction.class, saveAction);
    useSeparateFolders = getValue(UKEY_SEPARATE_FOLDERS, Boolean.class, useSeparateFolders);
    // A stored subfolder flag is remembered only when it belongs to the new-location action.
    if (saveAction == SaveAction.SAVE_NEW_LOCATION) {
      this.useSeparateFoldersLastKnown = Optional.of(useSeparateFolders);
    }
    // Captured before the two corrections below, so the stored choice survives them.
    this.saveActionState = Optional.of(saveAction);
    if (saveOnly && saveAction == SaveAction.OPEN) {
      // if opening results are selected in a stored state, this is disregarded in a
      // 'save' enabled wizard
      saveAction = DEFAULT_SAVE_ACTION;
    }
    if (!saveInInputFolderEnabled() && saveAction == SaveAction.SAVE_INPUT_FOLDER) {
      // if it is selected in a stored state, this is disregarded in a wizard without input folder setting
      saveAction = SaveAction.SAVE_NEW_LOCATION;
    }
    makeLog = getValue(UKEY_MAKE_LOG, Boolean.class, makeLog);
  }
  
  @Override
  public State saveState() {
    // The values are put before calling super.saveState(), whose result is returned.
    putValue(UKEY_SAVE_ACTION, saveAction);
    putValue(UKEY_MAKE_LOG, makeLog);
    putValue(UKEY_SEPARATE_FOLDERS, useSeparateFolders);
    // Keeps the last-known subfolder choice current, so a later setSaveAction back to a new
    // location restores it.
    if (saveAction == SaveAction.SAVE_NEW_LOCATION) {
      useSeparateFoldersLastKnown = Optional.of(useSeparateFolders);
    }
    return super.saveState();
  }
  
  @Override
  public String getUniqueStepID() {
    return ParameterGroup.RESULT_HANDLING.getId();
  }
  
  @Override
  public final ClcWizardStepView getView() {
    if (view == null) {
      view = createView();
    }
    return view;
  }
  
  protected AlgoSaveWizardStepView createView() {
    return new AlgoSaveWizardStepView(this);
  }
  
  public final boolean openResults() {
    // OPEN counts only while the step is not save-only.
    return !saveOnly && saveAction == SaveAction.OPEN;
  }
  
  public final boolean saveInInputFolder() {
    return saveAction == SaveAction.SAVE_INPUT_FOLDER;
  }
  
  public final boolean saveInNewLocation() {
    return saveAction == SaveAction.SAVE_NEW_LOCATION;
  }
  
  public final SaveAction getSaveAction() {
    return saveAction;
  }
  
  /**
   * Does nothing and fires no event when the request equals the current action. The input-folder
   * rule and the clearing of the subfolder flag test the requested value, but the restore tests
   * the stored one. Example: requesting SAVE_INPUT_FOLDER while it is disabled stores
   * SAVE_NEW_LOCATION, clears the flag, then resets it to the last-known value or to true.
   */
  public final void setSaveAction(SaveAction saveAction) {
    if (saveAction != this.saveAction) {
      if (saveOnly && saveAction == SaveAction.OPEN) {
        this.saveAction = DEFAULT_SAVE_ACTION;
      } else {
        this.saveAction = saveAction;
      }
      if (!saveInInputFolderEnabled() && saveAction == SaveAction.SAVE_INPUT_FOLDER) {
        this.saveAction = SaveAction.SAVE_NEW_LOCATION;
      }
      if (saveAction != SaveAction.SAVE_NEW_LOCATION) {
        useSeparateFolders = false;
      }
      if (this.saveAction == SaveAction.SAVE_NEW_LOCATION) {
        useSeparateFolders = useSeparateFoldersLastKnown.orElse(true);
      }
      fireModelChanged();
    }
  }
  
  public void setSaveActionMakeDefault(SaveAction saveAction) {
    // Recorded first, so a later restoreToFactory returns to this action.
    saveActionFactorySetting = saveAction;
    setSaveAction(saveAction);
  }
  
  public boolean makeLog() {
    return makeLog;
  }
  
  public void setMakeLog(boolean makeLog) {
    this.makeLog = makeLog;
    // A change event is fired only when getModel() is non-null.
    if (getModel() != null){
      fireModelChanged();
    }
  }
  
  @Override
  public ClcWizardStepModel next() {
    if (areSaveOptionsDisabled() || skipSaveInFolderStep) {
      return null;
    }
    if (saveAction == SaveAction.SAVE_NEW_LOCATION) {
      return saveInFolderStep;
    }
    return null;
  }
  
  public SaveInFolderStep getSaveInFolderStep() {
    return saveInFolderStep;
  }
  
  public void showWarning(String message) {
    ((AlgoSaveWizardStepView) getView()).showWarning(message);
  }
  
  public final void setSaveOnly(boolean isSaveOnly) {
    // Moves away from OPEN before saveOnly changes, so setSaveAction still sees the old flag and
    // stores DEFAULT_SAVE_ACTION, which the input-folder rule may turn into SAVE_NEW_LOCATION.
    if (isSaveOnly && this.saveAction == SaveAction.OPEN) {
      setSaveAction(DEFAULT_SAVE_ACTION);
    }
    saveOnly = isSaveOnly;
    ((AlgoSaveWizardStepView) getView()).setSaveOnly(isSaveOnly);
  }
  
  public void disableLogOption(boolean disable) {
    // Disabling the option forces makeLog on, and the view checks the box to match.
    if (disable) {
      setMakeLog(true);
    }
    ((AlgoSaveWizardStepView) getView()).disableLogOption(disable);
  }
  
  public boolean saveLocationNeeded(AlgoParameters parameters) {
    // The result depends only on the disabled and skip flags.
    return !areSaveOptionsDisabled() && !skipSaveInFolderStep;
  }
  
  @Override
  public String getShortDescription() {
    return getDescription();
  }

  public final void setSaveInInputFolderEnabled(boolean saveInInputFolderEnabled) {
    // Assigned first, because setSaveAction reads this flag. Enabling restores SAVE_INPUT_FOLDER
    // only if loadState read that action; disabling moves a current SAVE_INPUT_FOLDER to
    // SAVE_NEW_LOCATION.
    this.saveInInputFolderEnabled = saveInInputFolderEnabled;
    if (saveInInputFolderEnabled && this.saveActionState.isPresent() && this.saveActionState.get() == SaveAction.SAVE_INPUT_FOLDER){
      setSaveAction(SaveAction.SAVE_INPUT_FOLDER);
    }
    if (!saveInInputFolderEnabled && this.saveAction == SaveAction.SAVE_INPUT_FOLDER){
      setSaveAction(SaveAction.SAVE_NEW_LOCATION);
    }
  }

  public final boolean saveInInputFolderEnabled() {
    return saveInInputFolderEnabled;
  }

  public void setUseSeparateFolders(boolean selected) {
    // Ignored unless a new location is selected, which keeps the remembered choice tied to that
    // action.
    if (saveAction == SaveAction.SAVE_NEW_LOCATION){
      useSeparateFolders = selected;
      fireModelChanged();
    }
  }

  public boolean useSeparateFolders() {
    // && binds tighter than ||, so the force flag alone yields true. Example: option off, action
    // OPEN, force on gives true.
    return useSeparateFoldersOption && saveAction == SaveAction.SAVE_NEW_LOCATION && useSeparateFolders || forceSubfolderCreationPerBatch;
  }

  public void setUseSeparateFoldersOption(boolean selected) {
    useSeparateFoldersOption = selected;
  }

  public boolean useSeparateFoldersOption() {
    return useSeparateFoldersOption;
  }

  public PersistenceContainer getDestination() {
    // Only the first structure is used, so at least one must be present.
    PersistenceStructure[] pss = saveInFolderStep.getCurrentPersistenceStructures();
    return PersistenceUtil.asContainer(pss[0]); 
  }

  public boolean isSkipSaveInFolderStep() {
    return skipSaveInFolderStep;
  }

  /**
   * True makes next() return null and saveLocationNeeded() return false.
   */
  public void setSkipSaveInFolderStep(boolean saveLocationNeeded) {
    this.skipSaveInFolderStep  = saveLocationNeeded;
  }
  
  public void forceSubfolderCreationPerBatch(boolean forceDecision) {
    // When true, useSeparateFolders() returns true, and the view disables the subfolder checkbox.
    this.forceSubfolderCreationPerBatch = forceDecision;
    
  }

  public boolean isForceSubfolderCreationPerBatch() {
    return this.forceSubfolderCreationPerBatch;
  }
  
}
