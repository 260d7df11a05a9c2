package com.zalvevio.api.free.datatypes.lazyreference.deprecated;

import java.util.concurrent.Future;

/**
 * A common interface for the different CacheFileManagers DirectCacheFileManager and DeferredOverlappedCacheFileManager. This makes it possible to use the different implementations according to what is relevant at runtime.
 *
 * @deprecated package superseded by new implementation. See other classes in this package for documentation
 */
@Deprecated
interface DeprecatedCacheFileManager {
    int fileCount();
    int objectsInFiles();
    int objectsInMemory();
    long bytesInFiles();
    long bytesInMemory();
    int serializationCount();
    int deserializationCount();

    int writeCount();
    int readCount();

    void flushBuffer();

    void delete(DeprecatedLazyReferenceCache.LazyCacheKey k);

    void writeToTempFile(DeprecatedLazyReferenceCache.LazyCacheKey k, Object o, int size);

    /**
     * The Future lets an implementation finish the read later; get() blocks until the object is
     * available.
     */
    Future<Object> getTempFileReadHandle(DeprecatedLazyReferenceCache.LazyCacheKey k);

    void clear();

}
