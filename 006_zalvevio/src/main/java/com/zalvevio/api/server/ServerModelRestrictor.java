/*
 * Restricts a multi-selection so that only root-level objects of a server persistence model can be
 * added, while the navigation tree can still show and select the model manager and server-model
 * structures. canAddObject checks each candidate object. persistenceStructureSelected and
 * showContainer decide which tree nodes are accepted or shown. The other methods accept any final
 * selection and supply an empty description and an empty icon.
 */
package com.zalvevio.api.server;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

/**
 * Only enables selecting elements in server model. Only allow root level elements to be selected. 
 */
public class ServerModelRestrictor implements MultiSelectRestrictor {

    /**
     * Shared instance; the class keeps no fields, so one object can serve all callers.
     */
    public static final MultiSelectRestrictor SERVER_INSTANCE = new ServerModelRestrictor();

    @Override
    public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // Both conditions are required: an object in a server model that sits inside a container
        // is rejected, and so is a top-level object in a non-server model.
        if (candidateObject.getPersistenceModel() instanceof ServerPersistenceModel && candidateObject.getContainerObject() == null)
            return true;
        return false;
    }

    @Override
    public boolean verifySelection(ClcObject[] selectedObjects) {
        return true;
    }

    @Override
    public boolean persistenceStructureSelected(PersistenceStructure persistenceStructure) {
        return isInServerModel(persistenceStructure);
    }

    @Override
    public String getRestrictionDescription() {
        return "";
    }

    @Override
    public ClcIcon getIcon() {
        return EmptyIcon.getInstance();
    }

    private boolean isInServerModel(PersistenceStructure struct) {
        if (struct instanceof PersistenceModelManager)
            return true;
        if (struct instanceof ServerPersistenceModel)
            return true;
        // A server-model structure with a null parent is rejected unless it matched one of the two
        // checks above.
        if (struct.getPersistenceModel() instanceof ServerPersistenceModel && struct.getParent() != null) {
            return true;
        }
        return false;
    }
    

    @Override
    public boolean showContainer(PersistenceContainer container) {
        // The manager is shown so the user can navigate down to the server models; containers of
        // any other model are hidden.
        if (container instanceof PersistenceModelManager)
            return true;
        return (container.getPersistenceModel() instanceof ServerPersistenceModel);
    }

}
