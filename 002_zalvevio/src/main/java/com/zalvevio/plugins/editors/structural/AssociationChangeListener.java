/*
 * Reloads a MetadataAssociationsModel when its object reports an association change. Events that
 * arrive while the model is applying its own edits are ignored.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

/**
 * Listens for change to this object's associations.
 */
class AssociationChangeListener implements ObjectListener {

    final MetadataAssociationsModel model;

    AssociationChangeListener(final MetadataAssociationsModel model) {
        this.model = model;
    }

    @Override
    public void eventOccurred(ObjectEvent oe) {
        // The model sets updating around its dissociate and role edits, so events from those
        // writes do not set off a full reload.
        if (model.updating) {
            return;
        }
        if (MetadataBridge.instance().isAssociationChangeEvent(oe)) {
            model.refresh();
        }
    }

}
