/*
 * Keeps the object of a ClcObjectHolder, either directly for file, folder and location objects or
 * through the lazy-reference cache for everything else. Cache check-ins and check-outs only happen
 * while the holder has no container object. When the holder is nested, the main object and the GC
 * root come from the outermost container, found by walking getContainerObject up the chain. The
 * object is given at construction or restored by the uniqueId/id constructor and is never created,
 * so createObject always throws.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;

/**
 * <p>
 * Holds a {@link ClcObject} on behalf of a {@link ClcObjectHolder}.
 * </p>
 *
 * <p>
 * A root lazy reference does not start out depending on another lazy reference.
 * </p>
 *
 */
public class RootLazyReference extends LazyReference<ClcObject> {

    private static final long serialVersionUID = 4623791436548263322L;

    /**
     * Left out of default serialization, like nonCacheableObject; setMainObject replaces it.
     */
    private transient ClcObjectHolder objectHolder;

    private transient ClcObject nonCacheableObject = null;

    public RootLazyReference(ClcObjectHolder objectHolder, final ClcObject object) throws PersistenceExceptionUnchecked {
        super(null, getNewUniqueId());
        // Assigned before checkIn runs because the overridden checkIn reads
        // objectHolder.getContainerObject().
        this.objectHolder = objectHolder;

        if (object == null) {
            throw new IllegalArgumentException("An object holder cannot hold a null object");
        }
        // file, folder and location objects are kept directly instead of being
        // checked into the cache
        if (isNonCacheableObject(object)) {
            this.nonCacheableObject = object;
        } else {
            // Goes through the overridden checkIn, so if the holder already has a container, the
            // object is not stored in the cache at all.
            this.checkIn(object);
        }
    }

    private boolean isNonCacheableObject(ClcObject obj) {
        return obj instanceof FileObject || obj instanceof FolderObject || obj instanceof LocationObject;
    }

    /**
     * Rebuilds a reference for an existing uniqueId and id without an object; checkOut then gets
     * the object from super.checkOut.
     */
    public RootLazyReference(final ClcObjectHolder objectHolder, String uniqueId, int id) {
        super(null, uniqueId);
        this.objectHolder = objectHolder;
        this.id = id;
    }

    @Override
    public synchronized void checkIn(ClcObject object) throws PersistenceExceptionUnchecked {
        if (objectHolder.getContainerObject() == null) {
            super.checkIn(object);
        }
    }

    @Override
    public synchronized ClcObject checkOut() throws PersistenceExceptionUnchecked {
        if (nonCacheableObject != null) {
            return nonCacheableObject;
        }
        // Cache check-out is refused for a holder inside a container, which matches the condition
        // in checkIn.
        if (objectHolder.getContainerObject() != null) {
            throw new IllegalStateException();
        }
        ClcObject object = super.checkOut();
        // Holdable objects are attached to this reference's current holder on every check-out.
        if (object instanceof Holdable) {
            object.setObjectHolder(objectHolder);
        }
        return object;
    }

    @Override
    protected final ClcObject createObject() {
        throw new IllegalStateException("createObject() should never be called since the object should be set in the constructor");
    }

    @Override
    public PersistenceElement getMainObject() {
        ClcObject container = objectHolder.getContainerObject();
        // Walks up to the outermost container: for holder → A → B, where B has no container, the
        // result is B's holder.
        while (container != null && container.getContainerObject() != null) {
            container = container.getContainerObject();
        }
        if (container != null) {
            return container.getObjectHolder();
        }
        return objectHolder;
    }

    public ClcObjectHolder getObjectHolder() {
        return objectHolder;
    }

    @Override
    public Object getGcRoot(Object referencedObject) {
        // Same walk as getMainObject, but returns the outermost container itself, or the
        // referenced object when the holder is not nested.
        ClcObject container = objectHolder.getContainerObject();
        while (container != null && container.getContainerObject() != null) {
            container = container.getContainerObject();
        }
        if (container != null) {
            return container;
        }
        return referencedObject;
    }

    public void setMainObject(ClcObjectHolder mainObject) {
        this.objectHolder = mainObject;
    }

    @Override
    public void discard() {
        getCache().discardDirty(this);
    }
}
