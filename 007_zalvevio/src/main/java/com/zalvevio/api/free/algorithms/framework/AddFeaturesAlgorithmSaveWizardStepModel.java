/*
 * Provides a wizard step model that, on top of the inherited result handling, lets the user choose
 * object by object whether the algorithm modifies its inputs or creates new objects. Each getter
 * forwards to the algorithm when it implements MayModifyObjectsGuiAlgorithm or
 * MayCreateObjectsGuiAlgorithm, and otherwise returns a shared empty array, so the view builds no
 * checkboxes for that kind. Setters change one flag in the algorithm's array, hand the array back
 * and fire a model change. isCommitable decides whether finishing the step would produce any
 * output at all.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.actions.framework.FactoryRestorable;

final class AddFeaturesAlgorithmSaveWizardStepModel extends AlgorithmSaveWizardStepModel implements FactoryRestorable {

    public AddFeaturesAlgorithmSaveWizardStepModel(Algorithm algorithm) {
        super(algorithm);
    }
    
    protected void restoreToFactoryInternal() {
        super.restoreToFactoryInternal();
        // The base fields (open results, save mode, log) are reset first, then the choices each
        // interface holds on the algorithm; an algorithm implementing both interfaces gets both
        // reset.
        if (algorithm instanceof MayCreateObjectsGuiAlgorithm) {
            ((MayCreateObjectsGuiAlgorithm)algorithm).setWillCreateObjectsToDefault();
        }
        if (algorithm instanceof MayModifyObjectsGuiAlgorithm) {
            ((MayModifyObjectsGuiAlgorithm)algorithm).setWillModifyObjectsToDefault();
        }
    }
    
    /**
     * A zero-length array has no elements to change, so one shared instance serves every call.
     */
    private static final String[] EMPTY_STRING_ARRAY
         =new String[0];
    
    public String[] getModificationDescriptions() {
        if (algorithm instanceof MayModifyObjectsGuiAlgorithm) return 
                ((MayModifyObjectsGuiAlgorithm)algorithm).getModificationDescriptions();
        else return EMPTY_STRING_ARRAY;
    }
    
    public String[] getCreationDescriptions() {
        if (algorithm instanceof MayCreateObjectsGuiAlgorithm) return 
                ((MayCreateObjectsGuiAlgorithm)algorithm).getCreationDescriptions();
        else return EMPTY_STRING_ARRAY;
    }
    
    private static final boolean[] EMPTY_BOOLEAN_ARRAY
        =new boolean[0];
    
    public boolean[] getWillModifyObjects() {
        if (algorithm instanceof MayModifyObjectsGuiAlgorithm) return 
                ((MayModifyObjectsGuiAlgorithm)algorithm).getWillModifyObjects();
        else return EMPTY_BOOLEAN_ARRAY;
    }
    
    public boolean[] getWillCreateObjects() {
        if (algorithm instanceof MayCreateObjectsGuiAlgorithm) return 
                ((MayCreateObjectsGuiAlgorithm)algorithm).getWillCreateObjects();
        else return EMPTY_BOOLEAN_ARRAY;
    }
    
    /**
     * Precondition: the algorithm implements MayCreateObjectsGuiAlgorithm and objectNumber indexes
     * the array from getWillCreateObjects. The view only passes indices of the checkboxes it built
     * from the creation descriptions.
     */
    public void setWillCreateObject(int objectNumber, boolean willCreate) {
        boolean[] wco=((MayCreateObjectsGuiAlgorithm)algorithm).getWillCreateObjects();
        wco[objectNumber]=willCreate;
        ((MayCreateObjectsGuiAlgorithm)algorithm).setWillCreateObjects(wco);
        fireModelChanged();
    }
    
    /**
     * Same read, change one entry, write back and notify sequence as setWillCreateObject, for the
     * modification flags.
     */
    public void setWillModifyObject(int objectNumber, boolean willModify) {
        boolean[] wmo=((MayModifyObjectsGuiAlgorithm)algorithm).getWillModifyObjects();
        wmo[objectNumber]=willModify;
        ((MayModifyObjectsGuiAlgorithm)algorithm).setWillModifyObjects(wmo);
        fireModelChanged();
    }
    
    protected AlgorithmSaveWizardStepView createView() {
        return new AddFeaturesAlgorithmSaveWizardStepView(this);
    }
    
    public boolean isCommitable() {
        // For this subclass the step is commitable when any one output is enabled. For example, no
        // table, no features and no log, but additional objects enabled, gives true.
        if (algorithm instanceof AbstractAddFeaturesAndCreateTableAlgorithm) {
            AbstractAddFeaturesAndCreateTableAlgorithm alg=
                (AbstractAddFeaturesAndCreateTableAlgorithm)algorithm;
            return alg.willCreateTable() || 
                alg.willAddFeatures() || 
                alg.willCreateAdditionalObjects() || 
                alg.makeLog();
        } else {
            /* For algorithms that don't
             * subclass AbstractAddFeaturesAndCreateTableAlgorithm */
            if (algorithm instanceof MayModifyObjectsGuiAlgorithm) {
                MayModifyObjectsGuiAlgorithm mayModifyObjectsGuiAlgorithm = (MayModifyObjectsGuiAlgorithm) algorithm;
                // This flag makes the step commitable whatever the per-object choices are.
                if (mayModifyObjectsGuiAlgorithm.getWillModifyObjectsAnyway()) {
                    return true;
                }
                // One set flag is enough: for {false, true}, true is returned at index 1.
                boolean[] mo=mayModifyObjectsGuiAlgorithm.getWillModifyObjects();
                for (int i=0; i<mo.length; i++) {
                    if (mo[i]) return true;
                }
            }
            if (algorithm instanceof MayCreateObjectsGuiAlgorithm) {
                MayCreateObjectsGuiAlgorithm alg=(MayCreateObjectsGuiAlgorithm)algorithm;
                boolean[] wo=alg.getWillCreateObjects();
                for (int i=0; i<wo.length; i++) {
                    if (wo[i]) return true;
                }
            }
            // Reached when no flag is set, or when the algorithm implements neither interface.
            // Empty or all-false arrays both end here.
            return false;
        }
    }
    
    public String[] getCreationDescriptionsToolTipText() {
        if (algorithm instanceof MayCreateObjectsGuiAlgorithm) return 
                ((MayCreateObjectsGuiAlgorithm)algorithm).getCreationDescriptionsToolTipText();
        else return EMPTY_STRING_ARRAY;
    }
    
    public String[] getModificationDescriptionsToolTipText() {
        if (algorithm instanceof MayModifyObjectsGuiAlgorithm) return 
                ((MayModifyObjectsGuiAlgorithm)algorithm).getModificationDescriptionsToolTipText();
        else return EMPTY_STRING_ARRAY;
    }
    
}
