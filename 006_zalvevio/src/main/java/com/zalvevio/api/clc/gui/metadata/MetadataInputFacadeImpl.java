/*
 * Lets selection dialogs accept a metadata table in place of ordinary elements.
 * isMetadataSelection recognises a lone table that the original restrictor would not select by
 * itself. allowMetadataRestrictor wraps a restrictor so that tables become selectable, but only on
 * their own. findObjectsFromMetadata hands the chosen table to MetadataAssociatedObjectsCreator to
 * gather its associated objects. The wrapper remembers why its last canAddObject call refused, for
 * getRestrictionDescription.
 */
package com.zalvevio.api.clc.gui.metadata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MetadataInputFacade;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjects;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCallback;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjectsCancelledException;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.util.List;

public class MetadataInputFacadeImpl implements MetadataInputFacade {

    private static final Class<?> METADATA_CLASS = MetadataTableObject.class;
    /**
     * Shown as the restriction description when a table would be mixed with other elements.
     */
    static final String METADATA_ALONE_MESSAGE = "Metadata can not be selected together with other elements";

    @Override
    public boolean isMetadataSelection(MultiSelectRestrictor originalRestrictor, ClcObject[] selection) {
        // True only for a selection of exactly one table that the original restrictor does not
        // already accept; for example [table] with a restrictor rejecting tables gives true, while
        // two objects give false.
        return selection.length == 1 && METADATA_CLASS.isInstance(selection[0]) && !originalRestrictor.persistenceStructureSelected(selection[0]);
    }

    @Override
    public MultiSelectRestrictor allowMetadataRestrictor(MultiSelectRestrictor delegateRestrictor, String defaultRestrictionDescription) {
        return new AllowMetadataRestrictor(delegateRestrictor, defaultRestrictionDescription);
    }

    @Override
    public MetadataAssociatedObjects findObjectsFromMetadata(List<ClcObject> folderOrElements, MultiSelectRestrictor restrictor, MetadataAssociatedObjectsCallback callback) throws PersistenceException, MetadataAssociatedObjectsCancelledException {
        return MetadataAssociatedObjectsCreator.findObjects(folderOrElements, restrictor, callback);
    }

    /**
     * restrictionDescription is mutable state reset on every canAddObject call, so
     * getRestrictionDescription reflects only the most recent call.
     */
    private final class AllowMetadataRestrictor implements MultiSelectRestrictor {
        private final MultiSelectRestrictor wrapped;
        private final String defaultRestrictionDescription;

        private String restrictionDescription;

        private AllowMetadataRestrictor(MultiSelectRestrictor wrapped, String defaultRestrictionDescription) {
            this.wrapped = wrapped;
            this.defaultRestrictionDescription = defaultRestrictionDescription;
            restrictionDescription = defaultRestrictionDescription;
        }

        @Override
        public boolean persistenceStructureSelected(PersistenceStructure persistenceStructure) {
            // Any structure whose type is the metadata table class or a subclass is selectable,
            // whatever the wrapped restrictor says.
            if (METADATA_CLASS.isAssignableFrom(persistenceStructure.getType())) {
                return true;
            }
            return wrapped.persistenceStructureSelected(persistenceStructure);
        }

        @Override
        public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
            // Reset first so a refusal message from an earlier call does not linger.
            restrictionDescription = defaultRestrictionDescription;
            // Nothing may join a selection that is already a lone metadata table.
            if (isMetadataSelection(wrapped, currentSelectedObjects)) {
                restrictionDescription = METADATA_ALONE_MESSAGE;
                return false;
            } else if (METADATA_CLASS.isInstance(candidateObject)) {
                // A table may always start an empty selection.
                if (currentSelectedObjects.length == 0) {
                    return true;
                }
                // With other objects selected, a table passes only if the wrapped restrictor
                // selects tables itself; for example with [sequence] selected and tables rejected
                // by the wrapped restrictor, this returns false with the alone message.
                if (!wrapped.persistenceStructureSelected(candidateObject)) {
                    restrictionDescription = METADATA_ALONE_MESSAGE;
                    return false;
                }
            }
            // Non-table candidates, and tables the wrapped restrictor accepts, are judged by the
            // wrapped restrictor, whose own description is copied on refusal.
            if (wrapped.canAddObject(currentSelectedObjects, candidateObject)) {
                return true;
            } else {
                restrictionDescription = wrapped.getRestrictionDescription();
                return false;
            }
        }

        @Override
        public boolean verifySelection(ClcObject[] selectedObjects) {
            // A lone table is valid without consulting the wrapped verification.
            if (isMetadataSelection(wrapped, selectedObjects)) {
                return true;
            }
            return wrapped.verifySelection(selectedObjects);
        }

        @Override
        public String getRestrictionDescription() {
            return restrictionDescription;
        }

        /**
         * Icon and container visibility pass straight through to the wrapped restrictor.
         */
        @Override
        public ClcIcon getIcon() {
            return wrapped.getIcon();
        }

        @Override
        public boolean showContainer(PersistenceContainer container) {
            return wrapped.showContainer(container);
        }
    }

}
