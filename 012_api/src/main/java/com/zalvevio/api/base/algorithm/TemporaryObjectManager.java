package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Keeps track of temporary objects. The TemporaryObjectManager can dispose of objects that are no longer used. A temporary
 * ClcObject is disposed of by incrementing and decrementing its usage count counter.
 *
 */
public class TemporaryObjectManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, TemporaryObjectManager.class);

    /**
     * Identity maps so that registration is by reference: two equal but distinct objects are
     * tracked separately, and equals/hashCode play no part. Each value is the key itself, so the
     * map acts as an identity set.
     */
    private final Map<ClcObject, ClcObject> clcObjects = new IdentityHashMap<ClcObject, ClcObject>();
    private final Map<Cleanupable, Cleanupable> cleanupables = new IdentityHashMap<Cleanupable, Cleanupable>();

    /**
     * Register a ClcObject. Throws an IllegalArgumentException if the ClcObject is already registered.
     *
     * @param o the object to be registered
     */
    public synchronized void registerClcObject(ClcObject o) {
        // A null argument is ignored rather than rejected; every register, deregister and dispose
        // method here does the same.
        if (o == null) {
            return;
        }
        if (clcObjects.containsKey(o)) {
            throw new IllegalArgumentException("ClcObject " + o + " is already registered");
        }
        clcObjects.put(o, o);
    }

    /**
     * Register a list of ClcObjects. Throws an IllegalArgumentException if any of the ClcObjects are already registered.
     *
     * @param objects the objects to register
     */
    public synchronized void registerClcObjects(ClcObject... objects) {
        if (objects == null) {
            return;
        }
        registerClcObjects(collect(objects));
    }

    /**
     * Register a list of ClcObjects. Throws an IllegalArgumentException if any of the ClcObjects are already registered.
     *
     * @param collection the ClcObjects to register
     */
    public synchronized void registerClcObjects(Collection<? extends ClcObject> collection) {
        if (collection == null) {
            return;
        }
        // Every entry is checked before any is added, so one already registered entry throws and
        // leaves the manager unchanged. A repeat inside the collection itself is not caught; the
        // second put just replaces the first.
        for (ClcObject o : collection) {
            if (clcObjects.containsKey(o)) {
                throw new IllegalArgumentException("ClcObject " + o + " is already registered");
            }
        }
        for (ClcObject o : collection) {
            clcObjects.put(o, o);
        }
    }

    /**
     * Deregister a ClcObject. Throws an IllegalArgumentException if the ClcObject is not registered.
     */
    public synchronized void deregisterClcObject(ClcObject o) {
        if (o == null) {
            return;
        }
        // remove returns the stored value, which is the key itself, so any result other than o
        // means o was not registered.
        if (clcObjects.remove(o) != o) {
            throw new IllegalArgumentException("Unknown ClcObject " + o);
        }
    }

    /**
     * Deregister a list of ClcObjects. Throws an IllegalArgumentException if any of the ClcObjects are not registered.
     */
    public synchronized void deregisterClcObjects(ClcObject... objects) {
        if (objects == null) {
            return;
        }
        deregisterClcObjects(collect(objects));
    }

    /**
     * Deregister a list of ClcObjects. Throws an IllegalArgumentException if any of the ClcObjects are not registered.
     */
    public synchronized void deregisterClcObjects(Collection<? extends ClcObject> collection) {
        if (collection == null) {
            return;
        }
        // Checked before anything is removed, so an unknown entry throws with the map unchanged.
        // Null entries count as unknown here; only the varargs overloads strip them first.
        if (!clcObjects.keySet().containsAll(collection)) {
            throw new IllegalArgumentException("Collection " + collection + " contains unknown ClcObjects");
        }
        for (ClcObject o : collection) {
            clcObjects.remove(o);
        }
    }

    /**
     * Triggers disposal of the specified ClcObject. The ClcObject is disposed of regardless of whether or not other parts
     * of the application might make use of the object. To be more specific, usage count of the object is incremented and
     * decremented again. In addition, the object is <em>deregistered</em>.
     *
     * @param o the ClcObject to be disposed of. Does nothing if <code>null</code>.
     *
     * @throws IllegalArgumentException if the object is an unknown object.
     */
    public synchronized void disposeClcObject(ClcObject o) {
        if (o == null) {
            return;
        }
        // Removed before disposal, so the object is no longer tracked even if triggerDispose
        // throws.
        if (clcObjects.remove(o) != o) {
            throw new IllegalArgumentException("Unknown ClcObject " + o);
        }
        triggerDispose(o);
    }

    /**
     * Triggers disposal of a collection of ClcObjects. Each ClcObject is disposed of regardless of whether or not other parts
     * of the application might make use of the object. To be more specific, usage count of the objects is incremented and
     * decremented again. In addition, the objects are <em>deregistered</em>. <code>null</code> entries are skipped.
     *
     * @param objects the ClcObjects to be disposed of.
     *
     * @throws IllegalArgumentException if any of the objects is an unknown object.
     */
    public synchronized void disposeClcObjects(ClcObject... objects) {
        if (objects == null) {
            return;
        }
        disposeClcObjects(collect(objects));
    }

    /**
     * Triggers disposal of a collection of ClcObjects. Each ClcObject is disposed of regardless of whether or not other parts
     * of the application might make use of the object. To be more specific, usage count of the objects is incremented and
     * decremented again. In addition, the objects are <em>deregistered</em>.
     *
     * @param collection the ClcObjects to be disposed of.
     *
     * @throws IllegalArgumentException if any of the objects is an unknown object.
     */
    public synchronized void disposeClcObjects(Collection<? extends ClcObject> collection) {
        if (collection == null) {
            return;
        }
        if (!clcObjects.keySet().containsAll(collection)) {
            throw new IllegalArgumentException("Collection " + collection + " contains unknown ClcObjects");
        }
        // All objects are deregistered before any is disposed; if one triggerDispose throws, the
        // rest stay undisposed but are no longer registered.
        for (ClcObject o : collection) {
            clcObjects.remove(o);
        }
        for (ClcObject o : collection) {
            triggerDispose(o);
        }
    }

    /**
     * Register an arbitrary Cleanupable. Throws an IllegalArgumentException if the Cleanupable is already registered.
     *
     * @param o the object to be registered
     */
    public synchronized void registerCleanupable(Cleanupable o) {
        if (o == null) {
            return;
        }
        if (cleanupables.containsKey(o)) {
            throw new IllegalArgumentException("Cleanupable " + o + " is already registered");
        }
        cleanupables.put(o, o);
    }

    /**
     * Register a list of Cleanupables. Throws an IllegalArgumentException if any of the Cleanupables are already registered.
     *
     * @param cleanupables the objects to register
     */
    public synchronized void registerCleanupables(Cleanupable... cleanupables) {
        if (cleanupables == null) {
            return;
        }
        registerCleanupables(collect(cleanupables));
    }

    /**
     * Register a list of Cleanupables. Throws an IllegalArgumentException if any of the Cleanupables are already registered.
     *
     * @param collection the Cleanupables to register
     */
    public synchronized void registerCleanupables(Collection<? extends Cleanupable> collection) {
        if (collection == null) {
            return;
        }
        for (Cleanupable o : collection) {
            if (cleanupables.containsKey(o)) {
                throw new IllegalArgumentException("Cleanupable " + o + " is already registered");
            }
        }
        for (Cleanupable o : collection) {
            cleanupables.put(o, o);
        }

    }

    /**
     * Deregister an arbitrary Cleanupable. Throws an IllegalArgumentException if the Cleanupable is not registered.
     */
    public synchronized void deregisterCleanupable(Cleanupable o) {
        if (o == null) {
            return;
        }
        if (cleanupables.remove(o) != o) {
            throw new IllegalArgumentException("Unknown Cleanupable " + o);
        }
    }

    /**
     * Deregister a list of Cleanupables. Throws an IllegalArgumentException if any of the Cleanupables are not registered.
     */
    public synchronized void deregisterCleanupables(Cleanupable... cleanupables) {
        if (cleanupables == null) {
            return;
        }
        deregisterCleanupables(collect(cleanupables));
    }

    /**
     * Deregister a list of Cleanupables. Throws an IllegalArgumentException if any of the Cleanupables are not registered.
     */
    public synchronized void deregisterCleanupables(Collection<? extends Cleanupable> collection) {
        if (collection == null) {
            return;
        }
        if (!cleanupables.keySet().containsAll(collection)) {
            throw new IllegalArgumentException("Collection " + collection + " contains unknown Cleanupables");
        }
        cleanupables.keySet().removeAll(collection);
    }

    /**
     * Triggers disposal of the specified Cleanupable. The Cleanupable is cleaned up regardless of whether or not other parts
     * of the application might make use of the object. In addition, the object is <em>deregistered</em>.
     *
     * @param o the Cleanupable to be disposed of. Does nothing if <code>null</code>.
     *
     * @throws IllegalArgumentException if the object is an unknown object.
     */
    public synchronized void disposeCleanupable(Cleanupable o) {
        if (o == null) {
            return;
        }
        if (cleanupables.remove(o) != o) {
            throw new IllegalArgumentException("Unknown Cleanupable " + o);
        }
        o.cleanup();
    }

    /**
     * Triggers disposal of a collection of Cleanupables. Each Cleanupable is cleaned up regardless of whether or not other parts
     * of the application might make use of the object. In addition, the objects are <em>deregistered</em>.
     * <code>null</code> entries are skipped.
     *
     * @param cleanupables the Cleanupables to be disposed of.
     *
     * @throws IllegalArgumentException if any of the objects is an unknown object.
     */
    public synchronized void disposeCleanupables(Cleanupable... cleanupables) {
        if (cleanupables == null) {
            return;
        }
        disposeCleanupables(collect(cleanupables));
    }

    /**
     * Triggers disposal of a collection of Cleanupables. Each Cleanupable is cleaned up regardless of whether or not other parts
     * of the application might make use of the object. In addition, the objects are <em>deregistered</em>.
     *
     * @param collection the Cleanupables to be disposed of.
     *
     * @throws IllegalArgumentException if any of the objects is an unknown object.
     */
    public synchronized void disposeCleanupables(Collection<? extends Cleanupable> collection) {
        if (collection == null) {
            return;
        }
        if (!cleanupables.keySet().containsAll(collection)) {
            throw new IllegalArgumentException("Collection " + collection + " contains unknown Cleanupables");
        }
        // Deregistered before cleanup; if one cleanup() throws, the remaining entries are neither
        // cleaned nor tracked.
        cleanupables.keySet().removeAll(collection);
        for (Cleanupable o : collection) {
            o.cleanup();
        }
    }

    /**
     * Disposes all ClcObject and Cleanupable objects registered that implement {@code type} either directly or indirectly.
     */
    public synchronized void disposeAll(Class<?> type) {

        // Matches are gathered first because disposeClcObjects removes from clcObjects, and
        // removing while iterating its key set would throw ConcurrentModificationException.
        List<ClcObject> toDispose = new ArrayList<ClcObject>();
        for (ClcObject o : clcObjects.keySet()) {
            // isInstance also matches subclasses and implementors of an interface type.
            if (type.isInstance(o)) {
                toDispose.add(o);
            }
        }
        disposeClcObjects(toDispose);

        List<Cleanupable> toDisposeCleanupables = new ArrayList<Cleanupable>();
        for (Cleanupable o : cleanupables.keySet()) {
            if (type.isInstance(o)) {
                toDisposeCleanupables.add(o);
            }
        }
        disposeCleanupables(toDisposeCleanupables);
    }

    /**
     * Disposes all registered ClcObjects and Cleanupables. Calling this method is still not a guarantee that a ClcObject
     * has been disposed of. It is still possible to have another reference from the outside to the ClcObject and so say
     * increasing and decreasing the usage count manually.
     */
    public synchronized void disposeAll() {

        // Anything still registered at this point is listed in the log before it is disposed.
        if (!clcObjects.isEmpty() || !cleanupables.isEmpty()) {
            LOGGER.info("Disposing temporary object manager prematurely. Contents:");
            LOGGER.info("  clcObjects:   " + clcObjects.keySet());
            LOGGER.info("  cleanupables: " + cleanupables.keySet());
        }
        // Errors and runtime exceptions are logged, not rethrown. If one fails, the objects after
        // it are skipped and the maps are not cleared, so they stay registered.
        try {
            // triggerDispose does not modify clcObjects, so the key set can be iterated directly;
            // the map is cleared only after the loop.
            for (ClcObject o : clcObjects.keySet()) {
                triggerDispose(o);
            }
            clcObjects.clear();
            for (Cleanupable o : cleanupables.keySet()) {
                o.cleanup();
            }
            cleanupables.clear();
        } catch (Error e) {
            LOGGER.error("Could not clean up temporary objects", e);
        } catch (RuntimeException e) {
            LOGGER.error("Could not clean up temporary objects", e);
        }
    }

    /**
     * Returns true if this object managers manages no objects.
     *
     * @return true if no objects are managed
     */
    public synchronized boolean isEmpty() {
        return clcObjects.isEmpty() && cleanupables.isEmpty();
    }

    /**
     * Triggers disposal of the specified ClcObject. The ClcObject is disposed of regardless of whether or not other parts
     * of the application might make use of the object. To be more specific, usage count of the object is incremented and
     * decremented again.
     *
     * @param o the ClcObject to be disposed of
     */
    public static void triggerDispose(ClcObject o) {
        // The pair leaves the usage count where it started; any disposal comes from the object's
        // own handling of the decrease. The maps are not touched, so this also works on
        // unregistered objects. A null argument throws NullPointerException.
        o.increaseUsage();
        o.decreaseUsage();
    }

    /**
     * Get an unmodifiable collection of registered Cleanupables
     * @return a non-null collection
     */
    public Collection<? extends Cleanupable> getCleanupables() {
        // The view is backed by the live map and is read without taking the lock.
        return Collections.unmodifiableCollection(cleanupables.keySet());
    }

    /**
     * Null elements are dropped, which is why the varargs overloads skip nulls while the
     * Collection overloads treat them as unknown.
     */
    private static final <T> Collection<T> collect(T[] items) {
        List<T> result = new ArrayList<T>(items.length);
        for (T item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
