package com.zalvevio.api.free.datatypes.lazyreference;

/**
 * Marks an object held by a lazy reference that can always be read again from where it is
 * stored, so the cache may drop it whenever memory is needed.
 */
public interface PerishableReferencedObject {
}
