/*
 * Identifies a root lazy reference by its holder's id string and an integer object id, and these
 * two alone define equality and hashing. The ClcObjectHolder is kept only so the registry can read
 * the holder's current id later. The gc root reported is the root id captured at construction. If
 * the holder's id changes, that value goes stale, and the registry's changeGcRoot compares it with
 * the holder's current id to detect the change.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;

final class RootLazyReferenceIdentifier extends LazyReferenceIdentifier {

    private final int objectId;
    private final String rootId;
    private final ClcObjectHolder objectHolder;

    /**
     * Reads the holder id once here; later changes to that id are not reflected in this
     * identifier.
     */
    public RootLazyReferenceIdentifier(RootLazyReference lazyRef) {
        final RootLazyReference rootLazyRef = lazyRef;
        this.objectHolder = rootLazyRef.getObjectHolder();
        this.rootId = rootLazyRef.getObjectHolder().getId();
        this.objectId = lazyRef.getId();
    }

    /**
     * No holder is attached, so getObjectHolder returns null for identifiers built this way.
     */
    public RootLazyReferenceIdentifier(String rootId, int objectId) {
        this.rootId = rootId;
        this.objectHolder = null;
        this.objectId = objectId;
    }

    /**
     * Takes the root id from the new holder and keeps the old object id.
     */
    public RootLazyReferenceIdentifier(RootLazyReferenceIdentifier oldReferenceKey, ClcObjectHolder holder) {
        this.objectHolder = holder;
        this.rootId = objectHolder.getId();
        this.objectId = oldReferenceKey.objectId;
    }

    public RootLazyReferenceIdentifier(RootLazyReferenceIdentifier oldReferenceKey, int newObjectId) {
        this.rootId = oldReferenceKey.rootId;
        this.objectHolder = oldReferenceKey.objectHolder;
        this.objectId = newObjectId;
    }

    /**
     * With objectId 5 and a root id whose hash is h, the result is (31 + 5) * 31 + h = 1116 + h.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + objectId;
        result = prime * result + (rootId == null ? 0 : rootId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RootLazyReferenceIdentifier[rootId=" + rootId + ", objectId=" + objectId + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final var other = (RootLazyReferenceIdentifier) obj;
        if (objectId != other.objectId) {
            return false;
        }
        // A null root id equals only another null root id.
        if (rootId == null) {
            if (other.rootId != null) {
                return false;
            }
        } else {
            if (!rootId.equals(other.rootId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as equals for root identifiers; the holder reference plays no part.
     */
    @Override
    public boolean gcRootEquals(LazyReferenceIdentifier key) {
        if (!(key instanceof RootLazyReferenceIdentifier)) {
            return false;
        }

        final var other = (RootLazyReferenceIdentifier) key;
        return equals(other);
    }

    @Override
    public String getGcRoot() {
        return rootId;
    }

    public ClcObjectHolder getObjectHolder() {
        return objectHolder;
    }
}
