/*
 * Indexes LazyCacheKey objects by identifier in two steps. Keys whose identifiers are equal under
 * hashCode and equals share one LazyCacheKeyList bucket, and gcRootEquals then picks among them.
 * This matters for weak identifiers, whose equals compares only the root's hash and the object id.
 * Two distinct roots with colliding identity hashes therefore land in the same bucket and are told
 * apart inside it. A counter tracks the keys stored across all buckets and changes only on a
 * successful add or remove.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LazyReferenceIdentifierMap {

    /** Main hash map. */
    private final Map<LazyReferenceIdentifier, LazyCacheKeyList> map = new HashMap<>();

    /** Cached size of collection. */
    private int size;

    synchronized int size() {
        return size;
    }

    synchronized LazyCacheKey get(LazyReferenceIdentifier identifier) {
        // Shortcut to return singleton items, and also to handle the case when equals() return true for
        // objects with different identifier.
        final var keyList = map.get(identifier);
        if (keyList == null) {
            return null;
        }

        // Returns the first key in the bucket whose identifier matches by gc root. It returns null
        // when none matches, even though the bucket exists.
        return keyList.getMatching(identifier);
    }

    synchronized void put(LazyCacheKey key) {
        // A key already in the bucket (equal by cache key id) is not added again and leaves the
        // size unchanged. A key with another id but an equal identifier is added as a further
        // entry.
        final var keyList = map.computeIfAbsent(key.getIdentifier(), e -> new LazyCacheKeyList());
        if (keyList.add(key)) {
            size++;
        }
    }

    synchronized boolean remove(LazyCacheKey key) {
        return remove(key.getIdentifier());
    }

    /**
     * Removes the first key in the bucket that matches by gc root, which need not be the key
     * passed to remove(LazyCacheKey) itself.
     */
    synchronized boolean remove(LazyReferenceIdentifier identifier) {
        final var keyList = map.get(identifier);
        if (keyList == null) {
            return false;
        }

        final var key = keyList.getMatching(identifier);
        if (key != null) {
            keyList.remove(key);
            // Empty buckets are dropped, so the map never keeps an empty list.
            if (keyList.isEmpty()) {
                map.remove(identifier);
            }
            size--;
            return true;
        }

        return false;
    }

    synchronized boolean contains(LazyCacheKey key) {
        return contains(key.getIdentifier());
    }

    synchronized boolean contains(LazyReferenceIdentifier identifier) {
        final var list = map.get(identifier);
        if (list == null) {
            return false;
        }

        final var key = list.getMatching(identifier);
        return key != null;
    }

    synchronized void clear() {
        map.clear();
        size = 0;
    }

    @Override
    public String toString() {
        return "LazyReferenceIdentifierMap" + map;
    }

    /** Optimized container of LazyCacheKey objects held in the main map. Optimized for singletons. */
    static final class LazyCacheKeyList {

        /**
         * Holds the only key while keyList is null. When a second distinct key arrives, both move
         * into keyList and singleton is cleared, so only one of the two fields is in use at a
         * time.
         */
        private LazyCacheKey singleton;
        private List<LazyCacheKey> keyList;

        /**
         * Returns false when the key is already present by id equality; put relies on this to keep
         * its size count correct.
         */
        boolean add(LazyCacheKey lazyCacheKey) {
            if (keyList == null) {
                if (singleton == null) {
                    singleton = lazyCacheKey;
                    return true;
                } else if (!singleton.equals(lazyCacheKey)) {
                    keyList = new ArrayList<>(2);
                    keyList.add(singleton);
                    keyList.add(lazyCacheKey);
                    singleton = null;
                    return true;
                }
            } else if (!keyList.contains(lazyCacheKey)) {
                keyList.add(lazyCacheKey);
                return true;
            }

            return false;
        }

        boolean isEmpty() {
            if (keyList == null) {
                return (singleton == null);
            } else {
                return false;
            }
        }

        int size() {
            if (keyList == null) {
                return (singleton == null) ? 0 : 1;
            } else {
                return keyList.size();
            }
        }

        /**
         * Scans in insertion order and returns the first gc root match, or null.
         */
        LazyCacheKey getMatching(LazyReferenceIdentifier identifier) {
            if (keyList == null) {
                if (singleton == null) {
                    return null;
                } else if (singleton.identifierMatches(identifier)) {
                    return singleton;
                }
            } else {
                for (final var key : keyList) {
                    if (key.identifierMatches(identifier)) {
                        return key;
                    }
                }
            }
            return null;
        }

        /**
         * Shrinking the list to one entry switches back to singleton form. For example, [a, b]
         * minus a leaves [b], so singleton becomes b and keyList becomes null.
         */
        void remove(LazyCacheKey key) {
            if (keyList == null) {
                if (key.equals(singleton)) {
                    singleton = null;
                }
            } else {
                keyList.remove(key);
                if (keyList.size() == 1) {
                    singleton = keyList.get(0);
                    keyList = null;
                }
            }
        }

        @Override
        public String toString() {
            if (keyList == null) {
                return (singleton == null) ? "[]" : ("[" + singleton + "]");
            } else {
                return keyList.toString();
            }
        }
    }
}
