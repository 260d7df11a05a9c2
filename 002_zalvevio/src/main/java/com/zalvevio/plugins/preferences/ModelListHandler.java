/*
 * Takes the result of listing persistence models on behalf of a DefaultLocationPref. Each listed
 * structure is cast to PersistenceModel and refreshed with updateActive, and it is added to the
 * preference's combo box model only if it is active. The manager's current default model then
 * becomes the selection. A listing failure is shown as an error dialog over the window of the
 * preference's view.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.util.Iterator;

import javax.swing.SwingUtilities;

class ModelListHandler extends IteratorResultHandler {

    final DefaultLocationPref pref;

    ModelListHandler(DefaultLocationPref pref) {
        this.pref = pref;
    }

    @Override
    protected void handleResult(Iterator<PersistenceStructure> structureIterator) {

        while (structureIterator.hasNext()) {

            PersistenceModel next = (PersistenceModel) structureIterator.next();

            // isActive is read only after updateActive, so the filter uses whatever state
            // updateActive leaves.
            next.updateActive();

            if (next.isActive()) {
                pref.models.addElement(next);
            }
        }

        pref.models.setSelectedItem(PersistenceModelManager.getInstance().getDefaultPersistenceModel());
    }

    @Override
    protected void handleException(PersistenceException e) {
        ClcMessages.showError(SwingUtilities.windowForComponent(pref.view), "Error", "Could not list Persistence Models", e, BugSubmission.CLC_URL);
    }
}
