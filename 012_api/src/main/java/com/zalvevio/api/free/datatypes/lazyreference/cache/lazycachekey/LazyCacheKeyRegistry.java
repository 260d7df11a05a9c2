package com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.IdGenerator2;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Keeps two maps in step: identifier to key, and key id to key. Every method that reads or changes
 * them synchronizes on the registry.
 */
public final class LazyCacheKeyRegistry {

    private static final IdGenerator2 ID_GENERATOR = new IdGenerator2(9);

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "LazyReferenceCache");

    //
    // Maps lazy reference identifiers to the registered LazyCacheKey instances.
    //
    private final LazyReferenceIdentifierMap lazyCacheKeyMap = new LazyReferenceIdentifierMap();

    //
    // Maps cache key ids to the registered LazyCacheKey instances (the reverse of lazyCacheKeyMap).
    //
    private final Map<String, LazyCacheKey> reverseLazyCacheKeyMap = new HashMap<>();


    //
    // Returns the registered LazyCacheKey for the given LazyReference, or a new, unregistered
    // LazyCacheKey if none is registered.
    //
    public LazyCacheKey getKey(LazyReference<?> lazyReference) {
        final LazyReferenceIdentifier identifier = LazyReferenceIdentifierFactory.createIdentifier(lazyReference);
        return getKey(identifier);
    }

    /**
     * The reference's gc root is replaced by alternativeGcRoot before lookup. For a
     * RootLazyReference this root must be a ClcObjectHolder, or the factory's cast fails.
     */
    public LazyCacheKey getKey(LazyReference<?> lazyReference, Object alternativeGcRoot) {
        final LazyReferenceIdentifier identifier = LazyReferenceIdentifierFactory.createIdentifier(lazyReference);
        final LazyReferenceIdentifier identifierWithAlternativeRoot = LazyReferenceIdentifierFactory.copyIdentifierWithNewRoot(
                identifier, alternativeGcRoot);
        return getKey(identifierWithAlternativeRoot);
    }

    public LazyCacheKey getKey(String rootId, int id) {
        final LazyReferenceIdentifier key = LazyReferenceIdentifierFactory.createRootIdentifier(rootId, id);
        return getKey(key);
    }

    public synchronized LazyCacheKey getKey(LazyReferenceIdentifier identifier) {
        LOGGER.trace("getKey({})", identifier);
        var key = lazyCacheKeyMap.get(identifier);
        if (key == null) {
            LOGGER.debug("No such key, {}, creating a new one", identifier);
            // The new key is not registered, so two calls for the same unregistered identifier
            // return keys with different ids. Only putKey makes a key findable.
            key = new LazyCacheKey(ID_GENERATOR.getNextId(), identifier);
        }
        return key;
    }

    /** Returns the LazyCacheKey for the given key id that was previously registered with {@link #putKey}. */
    public synchronized LazyCacheKey getKeyById(String cacheKeyId) {
        final var key = reverseLazyCacheKeyMap.get(cacheKeyId);
        if (key == null) {
            LOGGER.trace("getKeyById({}): non-existing cacheKeyId", cacheKeyId);
        }
        return key;
    }

    /**
     * Add a new key to the registry.
     * <p>
     * The method is also used when updating existing objects with a new object id.
     *
     * @param key Key to store in the registry.
     */
    public synchronized void putKey(LazyCacheKey key) {
        LOGGER.trace("putKey({}), identifier = {}", key, key.getIdentifier());
        // Putting a key whose id is already present replaces the reverse entry. It does not remove
        // the entry stored under the old identifier, so callers that change identifiers must
        // remove that one themselves.
        lazyCacheKeyMap.put(key);
        reverseLazyCacheKeyMap.put(key.getId(), key);
    }

    /**
     * Removes the key from the registry. Logs a debug message in case the
     * key was present in only one of the two maps.
     * 
     * @param key Key to remove from registry.
     */
    public synchronized void removeCacheKey(LazyCacheKey key) {
        LOGGER.trace("removeCacheKey({}), identifier = {}", key, key.getIdentifier());
        //
        // We should find the key in both maps. Log if they are out of sync.
        //
        final boolean foundInReverseMap = (reverseLazyCacheKeyMap.remove(key.getId()) != null);
        // Removal goes by the key's identifier and gc root match, so it may drop a different key
        // instance than the one passed in.
        final boolean foundInKeyMap = lazyCacheKeyMap.remove(key);

        if (foundInReverseMap && !foundInKeyMap) {
            LOGGER.debug("Key not found in lazyCacheKeyMap: {}", key);
        } else if (!foundInReverseMap && foundInKeyMap) {
            LOGGER.debug("Key not found in reverseLazyCacheKeyMap: {}", key);
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown id. For root identifiers newGcRoot is
     * ignored, and the new root comes from the object holder's current id.
     */
    public synchronized void changeGcRoot(String cacheKeyId, Object newGcRoot) {
        final var cacheKey = reverseLazyCacheKeyMap.get(cacheKeyId);
        if (cacheKey == null) {
            throw new IllegalArgumentException("No cache key present with ID " + cacheKeyId);
        }

        final LazyReferenceIdentifier oldReferenceIdentifier = cacheKey.getIdentifier();

        LazyReferenceIdentifier newReferenceIdentifier;
        if (oldReferenceIdentifier instanceof RootLazyReferenceIdentifier) {
            final var rootReferenceIdentifier = (RootLazyReferenceIdentifier) oldReferenceIdentifier;

            // For RootLazyReference items the gc root is the object holder's id;
            // nothing to do if that id is unchanged.
            final var oldVirtualGcRoot = rootReferenceIdentifier.getGcRoot();
            // The identifier must carry an object holder. Identifiers built from a root id and
            // object id have none.
            final var newVirtualGcRoot = rootReferenceIdentifier.getObjectHolder().getId();
            if (oldVirtualGcRoot.equals(newVirtualGcRoot)) {
                return;
            }

            LOGGER.debug("Changing RootLazyReference GcRoot {} => {}", oldVirtualGcRoot, newVirtualGcRoot);

            newReferenceIdentifier = LazyReferenceIdentifierFactory.copyIdentifierWithNewRoot(
                    rootReferenceIdentifier, rootReferenceIdentifier.getObjectHolder());

        } else {
            newReferenceIdentifier = LazyReferenceIdentifierFactory.copyIdentifierWithNewRoot(oldReferenceIdentifier,
                    newGcRoot);
        }

        LazyCacheKey newCacheKey = new LazyCacheKey(cacheKey, newReferenceIdentifier);

        // putKey first replaces the reverse entry with the new key. The old entry is then removed
        // by identifier only, so the reverse map keeps the new key under the unchanged id.
        putKey(newCacheKey);
        lazyCacheKeyMap.remove(oldReferenceIdentifier);
    }

    /**
     * Method called when intrinsic ID for reference is changed. The method will replace the
     * old LazyCacheKey with a new one and update the cache key registry.
     * <p>
     * Only the id part of the identifier is updated.
     * 
     * @param lazyReference Lazy reference in question
     * @param newId new internal object ID
     */
    public synchronized void updateObjectId(LazyReference<?> lazyReference, int newId) {

        final LazyReferenceIdentifier oldReferenceIdentifier = LazyReferenceIdentifierFactory
                .createIdentifier(lazyReference);

        // The cache key id is carried over, and only the object id part of the identifier changes.
        LazyCacheKey cacheKey = lazyCacheKeyMap.get(oldReferenceIdentifier);
        if (cacheKey == null) {
            // Not registered: obtain a key to carry over to the new identifier.
            cacheKey = getKey(lazyReference);
        } else {
            // Removing from both maps first keeps the old identifier from staying behind next to
            // the new one.
            removeCacheKey(cacheKey);
        }

        final LazyReferenceIdentifier newReferenceIdentifier = LazyReferenceIdentifierFactory
                .copyIdentifierWithNewId(oldReferenceIdentifier, newId);

        cacheKey = new LazyCacheKey(cacheKey, newReferenceIdentifier);
        putKey(cacheKey);

        LOGGER.debug("updateLazyReferenceKey {} => {}", oldReferenceIdentifier, newReferenceIdentifier);
    }

    public synchronized boolean contains(LazyReference<?> lazyReference) {
        final LazyReferenceIdentifier identifier = LazyReferenceIdentifierFactory.createIdentifier(lazyReference);
        return lazyCacheKeyMap.contains(identifier);
    }

    /**
     * Returns the number of elements held in map.
     * 
     * @return the number of elements held in the map
     */
    public synchronized int getSize() {
        // Counts ids. checkConsistency compares this count with the identifier map.
        return reverseLazyCacheKeyMap.size();
    }

    public synchronized void clear() {
        lazyCacheKeyMap.clear();
        reverseLazyCacheKeyMap.clear();
    }

    /**
     * Only the counts are compared. Maps with equal sizes but different contents pass.
     */
    public synchronized void checkConsistency() throws RuntimeException {

        //
        // Check that the two maps hold the same number of entries.
        //
        if (lazyCacheKeyMap.size() != reverseLazyCacheKeyMap.size()) {

            throw new RuntimeException("Inconsistent key store: " + lazyCacheKeyMap.size() + " != " + 
                    reverseLazyCacheKeyMap.size());

        }
    }

    public synchronized void printContent() {
        System.out.println("LazyCacheKeyRegistry:");
        for (var entry : reverseLazyCacheKeyMap.entrySet()) {
            System.out.println(entry.getKey() + " -> " + entry.getValue().getIdentifier());
        }
    }

    @Override
    public String toString() {
        int size = getSize();
        // Below 10 entries every identifier is listed; from 10 up only the count is shown.
        if (size < 10) {
            return "LazyCacheKeyRegistry[" + lazyCacheKeyMap + "]";
        } else {
            return "LazyCacheKeyRegistry[" + size + "]";
        }
    }
}
