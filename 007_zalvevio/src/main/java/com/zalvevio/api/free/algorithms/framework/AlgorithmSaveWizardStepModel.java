/*
 * Holds the user's choices for handling an algorithm's results: whether to open them, a numeric
 * save mode, and a log flag that is stored on the algorithm itself. The first two are written to
 * and read from a State under two keys. next() uses the save mode together with what the algorithm
 * creates or leaves unparented to decide whether a folder selection step follows. The view is
 * created on first request and reused.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

/**
         * A step in an algorithm wizard which may be used to determine
         * how the user wishes to handle the results of the algorithm.
         */
public class AlgorithmSaveWizardStepModel extends ClcWizardStepModel implements FactoryRestorable {
      
    /**
     * These keys name the two values in both saveState and loadState, so the strings must match in
     * both places.
     */
    private static final String 
                UKEY_OPEN_RESULTS="openresults",
                UKEY_SAVE_MODE="savemode_1";

    private boolean openResults;
    
    /**
     * 0 makes openResults() true whatever the flag says; 2 always leads to the folder step; 1
     * leads there only when objects are created or some input object has no parent.
     */
    private int saveMode=0;
    
    protected SaveInFolderStep saveInFolderStep;
    protected Algorithm algorithm;
    private AlgorithmSaveWizardStepView view;
    
    public AlgorithmSaveWizardStepModel(Algorithm algorithm) {
        this.algorithm=algorithm;
        // init runs from the constructor, so an override in a subclass runs before that subclass's
        // field initializers.
        init();        
    }
    
    public boolean isCommitable() {
        return true;
    }
    
    public void restoreToFactory() {
        restoreToFactoryInternal();
        fireModelChanged();
    }
    
    protected void restoreToFactoryInternal() {
        openResults=false;
        saveMode=0;
        // Has an effect only when the algorithm implements MakeLogAlgorithm.
        setMakeLog(false);
    }
    
    public void cleanup() {
        super.cleanup();
        if (saveInFolderStep!=null) saveInFolderStep.cleanup();
    }
    
    public void cleanNavigators() {
        if (saveInFolderStep!=null) saveInFolderStep.cleanNavigators();
    }
    
    protected void init() {
        saveInFolderStep=new SaveInFolderStep();
        setDescription("Result handling");
    }
    
    public void loadState(State state) {
        super.loadState(state);
        // The current field values are passed as the fallback argument.
        openResults=state.get(UKEY_OPEN_RESULTS, Boolean.class, openResults);
        saveMode=state.get(UKEY_SAVE_MODE, Integer.class, saveMode);    
        fireModelChanged();
    }
    
    public State saveState() {
        State state=super.saveState();
        state.put(UKEY_OPEN_RESULTS, openResults);
        state.put(UKEY_SAVE_MODE, saveMode);
        return state;
    }
    
    public String getUniqueStepID() {
        return "abekat";
    }    
    
    public final ClcWizardStepView getView() {
        // Subclasses supply their own view through createView; once a view exists, it is reused.
        if (view==null) view=createView();
        return view;
    }
    
    protected AlgorithmSaveWizardStepView createView() {
        return new AlgorithmSaveWizardStepView(this);        
    }

    public boolean makeLog() {
        // The && short-circuits, so the cast is only reached when canMakeLog() is true.
        return canMakeLog() && ((MakeLogAlgorithm)algorithm).makeLog();
    }
    
    public void setMakeLog(boolean makeLog) {
        if (this.canMakeLog()) {
            ((MakeLogAlgorithm)algorithm).setMakeLog(makeLog);
            fireModelChanged();
        }
    }    
    
    public boolean openResults() {
        // With saveMode 0 and openResults false, this still returns true.
        return openResults || saveMode==0;
    }
    
    public void setOpenResults(boolean b) {
        openResults=b;
        fireModelChanged(); 
    }
    
    public int getSaveMode() {
        return saveMode;
    }    
    
    public void setSaveMode(int mode) {
        saveMode=mode;
        fireModelChanged();
    }
    
    public boolean createsObjects() {
        // A creating algorithm with per-object choices creates something only if a flag is set;
        // without such choices, creation is assumed. For a modifying algorithm, an input object
        // whose getParent() is null counts as creating.
        if (algorithm instanceof CreateObjectsAlgorithm) {
            if (algorithm instanceof MayCreateObjectsGuiAlgorithm) {
                boolean[] wilCreate=((MayCreateObjectsGuiAlgorithm)algorithm).getWillCreateObjects();
                for (int i=0; i<wilCreate.length; i++) {
                    if (wilCreate[i]) return true;
                }
                return false;
            } else {
                return true;
            }
        } else if (algorithm instanceof ModifyObjectsAlgorithm) {
            ClcObject[] objects=((ModifyObjectsAlgorithm)algorithm).getInputObjects();
            if (objects!=null) {
                for (int i=0; i<objects.length; i++) {
                    if (objects[i].getParent()==null) return true;
                }
            }
        }
        return false;
    }
    
    public boolean modifiesObjects() {
        return algorithm instanceof ModifyObjectsAlgorithm;
    }
    
    public boolean canMakeLog() {
        return algorithm instanceof MakeLogAlgorithm;
    }
    
    /**
     * Same parent test as in createsObjects, applied to any InputObjectsAlgorithm; here
     * getInputObjects must return a non-null array.
     */
    private boolean someObjectsNotPersisted() { 
        if (algorithm instanceof InputObjectsAlgorithm) {
            InputObjectsAlgorithm inputObjectsAlgorithm =(InputObjectsAlgorithm) algorithm;
            ClcObject[] objects=inputObjectsAlgorithm.getInputObjects();
            for (int i=0; i<objects.length; i++) {
                if (objects[i].getParent()==null) return true;
            }
        }
        return false;
    }
    
    public ClcWizardStepModel next() {        
        // Example: with saveMode 1, no created objects and every input having a parent, null is
        // returned and no folder step follows.
        if (saveMode==2 || (saveMode==1 && (createsObjects() || someObjectsNotPersisted()))) {
            return saveInFolderStep;
        } else {
            return null;
        }
    }
    
    public SaveInFolderStep getSaveInFolderStep() {
        return saveInFolderStep;
    }    
    
    /**
    This method presents a warning message to the user, as part of this
    wizard step.
    */
    public void showWarning(String message) {
        ((AlgorithmSaveWizardStepView)getView()).showWarning(message);
    }
}
