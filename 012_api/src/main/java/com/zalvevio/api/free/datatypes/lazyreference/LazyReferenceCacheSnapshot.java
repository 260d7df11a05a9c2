/*
 * Counts dirty cache objects, and those absent from an earlier snapshot.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

public interface LazyReferenceCacheSnapshot {

    public int getDirtyObjectCount();

    public int getNumberOfDirtyObjectsNotIn(LazyReferenceCacheSnapshot previous);
}
