/*
 * Counts users of one shared state per resource so that editors open at the same time reuse it.
 * obtainState looks up an entry through a storage strategy, creates the state with createState
 * when none is stored, and raises the use count. doReturnState lowers the count and, when it
 * reaches zero, calls cleanupState and removes the entry. Storage is either a pool-wide map keyed
 * by object or one slot in a GroupedEditorsContext. The access handed out keeps its strategy so
 * the return reaches the same storage, and each obtain must be matched by exactly one return.
 */
package com.zalvevio.api.clc.editors.sharedstate;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.util.NonNegativeCount;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.GroupedEditorsContext;

import org.slf4j.Logger;

/**
 * Pool of data shared between concurrently opened editors.
 * 
 * This class makes it possible to share state between editors when multiple editors are opened for the same resource.
 * 
 * As soon as no editors are using a particular resource, the state for that resource is cleaned up and removed.
 */
public abstract class EditorSharedStatePool<O extends ClcObject, S extends EditorSharedState> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, EditorSharedStatePool.class);

    /**
     * Used only by the global strategy; ByObjectMap matches objects by id, so different instances
     * of the same resource share one entry.
     */
    private final ByObjectMap<O, EditorSharedStateEntry> objectToEntry = new ByObjectMap<O, EditorSharedStateEntry>();

    /**
     * Hides where an entry is kept, so obtainState and doReturnState work the same for global and
     * grouped storage.
     */
    private abstract class StateStorageStrategy {

        public abstract EditorSharedStateEntry get();

        public abstract void put(EditorSharedStateEntry entry);

        public abstract void remove();
    }

    private class GlobalStateStorageStrategy extends StateStorageStrategy {

        private final O object;

        public GlobalStateStorageStrategy(O object) {
            this.object = object;
        }

        @Override
        public EditorSharedStateEntry get() {
            return objectToEntry.get(object);
        }

        @Override
        public void put(EditorSharedStateEntry entry) {
            objectToEntry.put(object, entry);
            LOGGER.debug("Registering state for " + object + ", " + objectToEntry.size() + " are now cached");
        }

        @Override
        public void remove() {
            objectToEntry.remove(object);
            LOGGER.debug("Cleaned up state for " + object + ", " + objectToEntry.size() + " are now cached");
        }
    }

    private class GroupedEditorsStateStorageStrategy extends StateStorageStrategy {

        /**
         * The runtime class name of the concrete pool, so each pool subclass gets its own slot in
         * a context. The object is not part of the key, so there is one state per pool type per
         * context.
         */
        private final String key = EditorSharedStatePool.this.getClass().getName();
        private final GroupedEditorsContext groupedEditorsContext;

        public GroupedEditorsStateStorageStrategy(GroupedEditorsContext groupedEditorsContext) {
            this.groupedEditorsContext = groupedEditorsContext;
        }

        @Override
        public EditorSharedStateEntry get() {
            return (EditorSharedStateEntry) groupedEditorsContext.getShared(key);
        }

        @Override
        public void put(EditorSharedStateEntry entry) {
            groupedEditorsContext.putShared(key, entry);
            LOGGER.debug("Registering state");
        }

        @Override
        public void remove() {
            groupedEditorsContext.clearShared(key);
            LOGGER.debug("Clearing state");
        }
    }

    private class EditorSharedStateEntry {

        private final S state;
        /**
         * Counts obtains not yet returned; the entry is removed when the count reaches zero.
         */
        private final NonNegativeCount usageCount = new NonNegativeCount();

        public EditorSharedStateEntry(S state) {
            this.state = state;
        }

        public void increaseUse() {
            usageCount.increment();
        }

        public void decreaseUse() {
            usageCount.decrement();
        }

        public boolean isUnused() {
            return usageCount.isZero();
        }

        public S getState() {
            return state;
        }
    }

    protected EditorSharedStateAccess doObtainStateGlobal(O object) {
        StateStorageStrategy stateStorageStrategy = new GlobalStateStorageStrategy(object);
        return obtainState(object, stateStorageStrategy);
    }

    protected EditorSharedStateAccess doObtainStateForGroupedEditors(O object,
            GroupedEditorsContext groupedEditorsContext) {
        StateStorageStrategy stateStorageStrategy = new GroupedEditorsStateStorageStrategy(groupedEditorsContext);
        return obtainState(object, stateStorageStrategy);
    }

    /**
     * Example: the first call finds no entry, creates one with count 1 and reports thisWasFirst
     * true; a second call for the same storage reuses it, raises the count to 2 and reports false.
     */
    private EditorSharedStateAccess obtainState(O object,
            StateStorageStrategy storageStrategy) {
        checkThread();

        EditorSharedStateEntry entry = storageStrategy.get();
        boolean thisWasFirst;
        if (entry == null) {
            S newState = createState(object);
            entry = new EditorSharedStateEntry(newState);
            storageStrategy.put(entry);

            thisWasFirst = true;
        } else {
            thisWasFirst = false;
        }

        // Raised on both paths, so the caller that created the entry is counted too.
        entry.increaseUse();
        S state = entry.getState();

        return new EditorSharedStateAccess(state, thisWasFirst, storageStrategy);
    }

    protected void doReturnState(EditorSharedStateAccess access) {
        checkThread();

        StateStorageStrategy stateStorageStrategy = access.stateStorageStrategy;
        EditorSharedStateEntry entry = stateStorageStrategy.get();
        // An obtain/return mismatch surfaces here, because a removed or never-created entry has
        // nothing to decrement.
        if (entry == null) {
            throw new IllegalStateException("No entry - unbalanced obtain/returns?");
        }

        entry.decreaseUse();
        if (entry.isUnused()) {
            S state = entry.getState();
            // cleanupState gets the state before the entry is dropped; a later obtain then finds
            // no entry and builds a fresh state with thisWasFirst true.
            cleanupState(state);
            stateStorageStrategy.remove();
        }
    }

    private static void checkThread() {
        if (checkOnEdt) {
            // Skipped while suspendEdtCheck is in effect; otherwise both obtaining and returning
            // must run on the EDT.
            Edt.assertOn();
        }
    }

    /**
     * Called only when the chosen storage has no entry, that is, by the first obtain since the
     * last full return.
     */
    protected abstract S createState(O object);

    /**
     * Called once, when the last user returns the state; it does nothing by default.
     */
    protected void cleanupState(S state) {
        
    }

    public class EditorSharedStateAccess {

        private final S state;
        private final boolean thisWasFirst;
        /**
         * Kept so doReturnState reaches the same map entry or context slot the state came from.
         */
        private final StateStorageStrategy stateStorageStrategy;

        public EditorSharedStateAccess(S state, boolean thisWasFirst, StateStorageStrategy stateStorageStrategy) {
            this.state = state;
            this.thisWasFirst = thisWasFirst;
            this.stateStorageStrategy = stateStorageStrategy;
        }

        public S getState() {
            return state;
        }

        public boolean isThisWasFirst() {
            return thisWasFirst;
        }
    }

    /**
     * Static, so suspending the check affects every pool, not just one.
     */
    private static boolean checkOnEdt = true;

    /** Disables the check that the pool is accessed on the EDT. */
    public static void suspendEdtCheck() {
        checkOnEdt = false;
    }

    /** Re-enables the check that the pool is accessed on the EDT. */
    public static void resumeEdtCheck() {
        checkOnEdt = true;
    }
}
