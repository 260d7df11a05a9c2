/*
 * Pairs a string cache key id with a lazy reference identifier. Equality and hashing use only the
 * id, so a key rebuilt with a new identifier stays equal to the key it replaces.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

import java.util.Objects;

public final class LazyCacheKey {

    private final String cacheKeyId;
    private final LazyReferenceIdentifier identifier;

    LazyCacheKey(String cacheKeyId, LazyReferenceIdentifier identifier) {
        this.cacheKeyId = Objects.requireNonNull(cacheKeyId);
        this.identifier = identifier;
    }

    /**
     * Keeps the id of the given key but takes a new identifier. The registry uses this to move a
     * key to a new root or object id while lookups by id still find it.
     */
    LazyCacheKey(LazyCacheKey key, LazyReferenceIdentifier identifier) {
        this.cacheKeyId = key.cacheKeyId;
        this.identifier = identifier;
    }

    public LazyReferenceIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Compares by gc root through the identifier's own rule, not by equals.
     */
    public boolean identifierMatches(LazyReferenceIdentifier identifier) {
        return this.identifier.gcRootEquals(identifier);
    }

    public String getId() {
        return cacheKeyId;
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public int hashCode() {
        return cacheKeyId.hashCode();
    }

    /**
     * Two keys with the same id are equal even when their identifiers differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LazyCacheKey)) {
            return false;
        }
        final var other = (LazyCacheKey) obj;
        return cacheKeyId.equals(other.cacheKeyId);
    }
}
