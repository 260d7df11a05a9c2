package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

/**
 * An abstract class providing common methods for various types of lazy
 * reference identifiers, used to make unique cache keys.
 */
public abstract class LazyReferenceIdentifier {
    /**
     * Returns the root GC node of this identifier.
     */
    public abstract Object getGcRoot();

    /**
     * Tests if the GC roots of this and the given identifier are equal.
     */
    public abstract boolean gcRootEquals(LazyReferenceIdentifier other);

}
