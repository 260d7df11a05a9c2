/*
 * Identifies a non-root lazy reference by its gc root, held only weakly so the root can be
 * collected, plus an integer object id. Hashing and equals use a hash of the root recorded at
 * construction rather than the root itself. This keeps the identifier usable as a map key after
 * the root is collected. gcRootEquals then compares the live roots by reference to separate
 * different roots whose hashes collide. Both factory paths pass SYSTEM_HASH.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.lang.ref.WeakReference;
import java.util.Objects;

final class WeakLazyReferenceIdentifier extends LazyReferenceIdentifier {

    interface HashStrategy {
        public int hash(Object o);
    }

    static final HashStrategy SYSTEM_HASH = new HashStrategy() {
        @Override
        public int hash(Object o) {
            return System.identityHashCode(o);
        }
    };

    /**
     * Uses the object's own hashCode, or 0 for null.
     */
    static final HashStrategy INTRINSIC_HASH = new HashStrategy() {
        @Override
        public int hash(Object o) {
            return Objects.hashCode(o);
        }
    };

    /** The gc root held weakly, allowing it to be gc'ed. */
    private final WeakReference<Object> gcRoot;

    /** The hash code of the gc root (to avoid dereferencing the weak reference). */
    private final int gcRootHash;

    /** Intrinsic base ID of the lazy reference. */
    private final int objectId;

    WeakLazyReferenceIdentifier(LazyReference<?> lazyRef, HashStrategy hashStrategy) {
        // Asks the reference for its gc root with a null argument. The hash is taken here, while
        // the root is still strongly reachable.
        final var gcRoot = lazyRef.getGcRoot(null);
        this.gcRoot = new WeakReference<>(gcRoot);
        gcRootHash = hashStrategy.hash(gcRoot);
        this.objectId = lazyRef.getId();
    }

    WeakLazyReferenceIdentifier(WeakLazyReferenceIdentifier other, Object newGcRoot, HashStrategy hashStrategy) {
        this.gcRoot = new WeakReference<>(newGcRoot);
        this.gcRootHash = hashStrategy.hash(newGcRoot);
        this.objectId = other.objectId;
    }

    /**
     * Shares the same WeakReference instance, so the copy loses the root at the same moment as the
     * original.
     */
    public WeakLazyReferenceIdentifier(WeakLazyReferenceIdentifier other, int newId) {
        this.gcRoot = other.gcRoot;
        this.gcRootHash = other.gcRootHash;
        this.objectId = newId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + gcRootHash;
        result = prime * result + objectId;
        return result;
    }

    @Override
    public String toString() {
        return "WeakLazyReferenceIdentifier[gcRootHash=" + gcRootHash + ", objectId=" + objectId + "]";
    }

    /**
     * Two identifiers with equal root hash and id are equal even if their roots are different
     * objects.
     */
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
        final var other = (WeakLazyReferenceIdentifier) obj;
        if (gcRootHash != other.gcRootHash) {
            return false;
        }
        if (objectId != other.objectId) {
            return false;
        }
        return true;
    }

    /**
     * If both roots have been collected, both gets return null and the identifiers match. If only
     * one has been collected, they do not match.
     */
    @Override
    public boolean gcRootEquals(LazyReferenceIdentifier identifier) {
        if (!(identifier instanceof WeakLazyReferenceIdentifier)) {
            return false;
        }

        final var other = (WeakLazyReferenceIdentifier) identifier;
        final var thisGcRoot = this.gcRoot.get();
        final var otherGcRoot = other.gcRoot.get();

        return (thisGcRoot == otherGcRoot);
    }

    /**
     * Returns null once the root has been collected.
     */
    @Override
    public Object getGcRoot() {
        return gcRoot.get();
    }
}
