/*
 * Wraps a PersistenceContainer so that the inherited API is read-only, while dedicated methods
 * still change the wrapped container. wrapAsReadOnly rewraps everything handed out: containers
 * become ReferencePersistenceContainers with wrapped parent chains, recycle bins become read-only,
 * and any persistence model maps to this container's model. removeReference removes from the
 * wrapped container, then walks the parents up to a ReferencePersistenceModel and empties that
 * model's recycle bin.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.persistence.readonly.ReadOnlyPersistenceContainer;
import com.zalvevio.api.clc.persistence.readonly.ReadOnlyPersistenceModel;
import com.zalvevio.api.clc.persistence.readonly.ReadOnlyRecycleBin;

/**
 * A read-only persistence container for reference data that still allows
 * containers and references to be created, inserted, updated and removed
 * through its own dedicated methods.
 */
public class ReferencePersistenceContainer extends ReadOnlyPersistenceContainer {
    
    /**
     * Package-private; the parent is itself a wrapper, so a chain of parents stays within this
     * type.
     */
    ReferencePersistenceContainer(final PersistenceContainer wrapped, ReferencePersistenceContainer parent) {
        super(wrapped, parent);
    }

    /**
     * Exposes the wrapped container; removeReference uses it to unwrap containers passed back in.
     */
    public final PersistenceContainer getInner() {
        return wrapped;
    }

    @Override
    protected final PersistenceStructure wrapAsReadOnly(PersistenceStructure s) {
        // Containers are wrapped as ReferencePersistenceContainer instead of a plain read-only container
        if (s == null) {
            return null;
        }
        if (s instanceof PersistenceModel) {
            return getPersistenceModel();
        }
        if (s instanceof RecycleBin) {
            return new ReadOnlyRecycleBin((RecycleBin) s, new ReadOnlyPersistenceModel(getPersistenceModel()));
        }
        if (s instanceof PersistenceContainer) {
            // Recursion wraps the whole parent chain until a null parent or the model is reached;
            // for container A in B in the model, the result is wrapper A with parent wrapper B,
            // whose parent is this container's model.
            ReferencePersistenceContainer parent = (ReferencePersistenceContainer) wrapAsReadOnly(s.getParent());
            return new ReferencePersistenceContainer((PersistenceContainer) s, parent);
        }
        // Other structures are not wrapped: the same object is returned after its parent is
        // replaced in place by the wrapped parent.
        s.setParent((ReferencePersistenceContainer) wrapAsReadOnly(s.getParent()));
        return s;
    }
    
    @Override
    public void sort(PersistenceTransaction t) throws PersistenceException {
        // Sorting is delegated to the wrapped container
        wrapped.sort(t);
    }

    @Override
    public void sort(VoidResultHandler handler, PersistenceTransaction t) {
        // Sorting is delegated to the wrapped container
        wrapped.sort(handler, t);
    }

    public final ReferencePersistenceContainer createReferenceContainer(String name, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
        // The cast holds because a container result is always rewrapped as this type, and null
        // passes through unchanged.
        return (ReferencePersistenceContainer) wrapAsReadOnly(wrapped.createContainerBefore(name, t, reference));
    }

    public final PersistenceStructure insertReferenceBefore(PersistenceStructure struct, PersistenceTransaction t, PersistenceStructure reference, Activity progressMeasurer) throws PersistenceException, InterruptedException {
        return wrapAsReadOnly(wrapped.insertBefore(struct, t, reference, progressMeasurer));
    }

    public final void updateReference(PersistenceElement object, PersistenceTransaction t, Activity progressMonitor) throws PersistenceException, InterruptedException {
        wrapped.update(object, t, progressMonitor);
    }

    /**
     * The wrapped container itself is passed to the model manager for removal, together with the
     * handler.
     */
    public final void removeReferenceLocation(VoidResultHandler handler, PersistenceStructure object, PersistenceTransaction t) throws PersistenceException {
        PersistenceModelManager.getInstance().remove(handler, wrapped, t);
    }

    public void removeReference(PersistenceStructure object, PersistenceTransaction t) throws PersistenceException {
        PersistenceStructure toRemove;
        // Wrappers are unwrapped directly; any other structure is looked up by its name as a
        // direct child of the wrapped container.
        if (object instanceof ReferencePersistenceContainer) {
            toRemove = ((ReferencePersistenceContainer)object).getInner();
        } else {
            toRemove = wrapped.getObjectFromPath(new String[] { object.getName() });
        }
        wrapped.remove(toRemove, t);
        // Empty the recycle bin so the removed reference does not linger there
        emptyRecycleBin();
    }

    /**
     * If no ReferencePersistenceModel is found before the parent chain ends, nothing is emptied.
     */
    private void emptyRecycleBin() {
        PersistenceContainer current = this;
        while (current != null) {
            if (current instanceof ReferencePersistenceModel) {
                ReferencePersistenceModel rpm = (ReferencePersistenceModel)current;
                PersistenceModel pm = (PersistenceModel)rpm.getInner();
                pm.getRecycleBin().empty();
                return;
            }
            current = current.getParent();
        }
    }
}
