package com.zalvevio.cloud.s3.browser;

import com.zalvevio.api.base.util.Null;

import java.util.LinkedHashMap;

/**
 * Used to keep track of already known content types for a given S3 etag
 *
 */
public final class S3ContentCache {

    /**
     * Single shared cache, so content types learned by one browser are reused by every other.
     */
    private static final S3ContentCache INSTANCE = new S3ContentCache();
    private static final int MAX_CACHED_CONTENT_TYPES = 100000;
    private final LinkedHashMap<String, String> knownContentTypes = new LinkedHashMap<>();

    private S3ContentCache() {}

    /**
     * @return The instance of the singleton
     */
    public static S3ContentCache getInstance() {
        return INSTANCE;
    }

    /**
     * Associates the given S3 eTag with a content type. Empty eTags are ignored. When the cache is full, the oldest
     * entry is evicted.
     * 
     * @param eTag
     * @param contentType
     */
    public void addContentType(String eTag, String contentType) {
        if (Null.isEmpty(eTag)) {
            return;
        }
        synchronized (knownContentTypes) {
            // Interning makes all entries with the same content type share one String instance. A
            // null contentType throws here.
            knownContentTypes.put(eTag, contentType.intern());
            // The map keeps insertion order, so the first key is the oldest insert. Re-putting an
            // existing eTag does not move it, so eviction is by first insertion, not by last use.
            // The size never stays above the limit.
            if (knownContentTypes.size() > MAX_CACHED_CONTENT_TYPES) {
                var firstKey = knownContentTypes.keySet().iterator().next();
                knownContentTypes.remove(firstKey);
            }
        }

    }

    /**
     * @param eTag
     * @return The content type if the eTag has been associated with the content type before.
     */
    public String getContentType(String eTag) {
        synchronized (knownContentTypes) {
            return knownContentTypes.get(eTag);
        }
    }

}
