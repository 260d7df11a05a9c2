/*
 * Wizard step that chooses the next step from the execution environment and sets the rules for the
 * shared SaveInFolderStep's target picker. next() reads the execute-on-server flag in the shared
 * ImporterData. On the server it limits the picker to server persistence models and returns the
 * server step. Otherwise it allows every type, clears the remote-files flag and returns the local
 * step. The nested restrictor does the server-side filtering.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.TypeRestrictors;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

class ImporterSaveFolderStepModel extends ImporterStepModel {
    private final ImporterData dataStore;
    private final ImporterStepModel localStep;
    private final ImporterStepModel serverStep;
    private final SaveInFolderStep saveInFolderStep;

    /**
     * The two candidate steps and the folder step are supplied by the caller, so next() only
     * switches between existing objects and builds nothing.
     */
    ImporterSaveFolderStepModel(String uniqueStepId, String shortDescription, String description, ImporterStepModel serverStep, ImporterStepModel localStep, SaveInFolderStep saveInFolderStep, ImporterData dataStore) {
        super(uniqueStepId, shortDescription, description);
        this.saveInFolderStep = saveInFolderStep;
        this.serverStep = serverStep;
        this.localStep = localStep;
        this.dataStore = dataStore;

    }

    @Override
    public ClcWizardStepModel next() {
        // The restrictor is replaced on every call, so going back, changing the environment and
        // moving forward again resets the picker's rules.
        if (dataStore.isExecuteOnServer()) {
            saveInFolderStep.setTypeRestrictor(new ImporterSaveFolderStepModel.ServerContainerRestrictor());
            return serverStep;
        } else {
            saveInFolderStep.setTypeRestrictor(TypeRestrictors.ALL);
            // Clearing the remote flag stops a remote-files choice made for an earlier server run
            // from carrying over to the local step.
            dataStore.setRemoteFiles(false);
            return localStep;
        }
    }
    
    /**
     * Only shows the online model and selects only containers.
     */
    public static class ServerContainerRestrictor implements MultiSelectRestrictor {

        /**
         * Accepts an object only when it belongs to a server persistence model and has a null
         * container object. The already selected objects are ignored.
         */
        public boolean canAddObject(ClcObject[] existingObjects, ClcObject newObject) {
            return (newObject.getPersistenceModel() instanceof ServerPersistenceModel) && 
                    newObject.getContainerObject() == null;
        }

        /**
         * Any selection, including an empty one, passes, because filtering is done per object in
         * canAddObject.
         */
        public boolean verifySelection(ClcObject[] existingSelection) {
            return true;
        }

        @Override
        public boolean persistenceStructureSelected(PersistenceStructure structure) {
            return isStructureSelectable(structure);
        }

        public String getRestrictionDescription() {
            return "";
        }

        public ClcIcon getIcon() {
            return EmptyIcon.getInstance();
        }

        /**
         * Checks run in order. The model manager and server models themselves pass, as does any
         * structure inside a server model that has a parent. Everything else, such as structures
         * of local models, is rejected.
         */
        private boolean isStructureSelectable(PersistenceStructure structure) {
            if (structure instanceof PersistenceModelManager) {
                return true;
            }
            if (structure instanceof ServerPersistenceModel) {
                return true;
            }
            if (structure.getPersistenceModel() instanceof ServerPersistenceModel && structure.getParent() != null) {
                return true;
            }

            return false;
        }

        @Override
        public boolean showContainer(PersistenceContainer container) {
            // The model manager always passes. Any other container is shown only when its
            // persistence model is a server model.
            if (container instanceof PersistenceModelManager) {
                return true;
            }
            return container.getPersistenceModel() instanceof ServerPersistenceModel;
        }
    }

}
