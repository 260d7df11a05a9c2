/*
 * Builds and copies identifiers, choosing the concrete type from the input. Root lazy references
 * get a RootLazyReferenceIdentifier keyed by holder id and object id. All other references get a
 * WeakLazyReferenceIdentifier that hashes the gc root by identity. The copy methods dispatch on
 * the old identifier's class, so a copy is always the same kind as its source.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;

public final class LazyReferenceIdentifierFactory {

    private LazyReferenceIdentifierFactory() {
    }

    public static LazyReferenceIdentifier createIdentifier(LazyReference<?> lazyRef) {
        if (lazyRef instanceof RootLazyReference) {
            return new RootLazyReferenceIdentifier((RootLazyReference) lazyRef);
        } else {
            return new WeakLazyReferenceIdentifier(lazyRef, WeakLazyReferenceIdentifier.SYSTEM_HASH);
        }
    }

    /**
     * Keeps the root and replaces only the object id. Any identifier that is not a root one is
     * cast to the weak type.
     */
    static LazyReferenceIdentifier copyIdentifierWithNewId(LazyReferenceIdentifier oldReferenceId,
                                                           int newId) {
        if (oldReferenceId instanceof RootLazyReferenceIdentifier) {
            return 
                    new RootLazyReferenceIdentifier((RootLazyReferenceIdentifier) oldReferenceId, newId);
        } else {
            return new WeakLazyReferenceIdentifier((WeakLazyReferenceIdentifier) oldReferenceId, newId);
        }
    }

    /**
     * For a root identifier, newGcRoot must be a ClcObjectHolder or the cast throws
     * ClassCastException. The weak branch accepts any object and hashes it by identity.
     */
    static LazyReferenceIdentifier copyIdentifierWithNewRoot(LazyReferenceIdentifier oldReferenceId,
                                                             Object newGcRoot) {
        if (oldReferenceId instanceof RootLazyReferenceIdentifier) {
            return new RootLazyReferenceIdentifier((RootLazyReferenceIdentifier) oldReferenceId,
                    (ClcObjectHolder) newGcRoot);
        } else {
            return new WeakLazyReferenceIdentifier((WeakLazyReferenceIdentifier) oldReferenceId,
                    newGcRoot, WeakLazyReferenceIdentifier.SYSTEM_HASH);
        }
    }

    /**
     * Builds a root identifier from ids alone, with no object holder attached.
     */
    static LazyReferenceIdentifier createRootIdentifier(String objectId, int id) {
        return new RootLazyReferenceIdentifier(objectId, id);
    }
}
