package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.ClcObjectTransientClosureLazyObjectsValue;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**A ClcObject or a closure of ClcObjects encapsulated to be serialized or cloned.
 *
 */
public class ClcObjectTransientClosureLazyObjects implements Replaceable {

    private ClcObjectHolder holder = null;
    private Map<String, Object> lazyObjects;

    /**Used for reflection
     *
     */
    public ClcObjectTransientClosureLazyObjects() {
    }

    /**Creates ClcObjectTransientClosureLazyObjects from the ClcObject closure currently held in the PersistenceModel.
     *
     * The object should already be placed in the Persistence Model, otherwise ClcObjectHolder will be null.
     */
    public ClcObjectTransientClosureLazyObjects(ClcObject clcObject) {
        this(clcObject, false);
    }

    /**Creates ClcObjectTransientClosureLazyObjects from the ClcObject closure currently held in the PersistenceModel.
     *
     * The object should already be placed in the Persistence Model, otherwise ClcObjectHolder will be null.
     *
     * @param allObjects Set to true to collect all lazy objects, not only the dirty ones
     */
    public ClcObjectTransientClosureLazyObjects(ClcObject clcObject, boolean allObjects) {
        lazyObjects = new HashMap<>();
        holder = clcObject.getObjectHolder();
        // A contained object is stored under its holder's root reference id, and collection starts
        // from the object. A top-level object is collected from its holder so the root reference
        // itself is included.
        if (clcObject.getContainerObject() != null) {
            lazyObjects.put(holder.getLazyChildren().get(0).getUniqueId(), clcObject);
            getLazyObjectsFromCache(clcObject, lazyObjects, allObjects);
        } else {
            // The object is top level, so collect starting from its holder.
            getLazyObjectsFromCache(holder, lazyObjects, allObjects);
        }
        // Taken once collection is done, so the holder carries the save count of the captured
        // object.
        holder.synchronizeSaveCount(clcObject);
    }

    /**
     * Restores the collected lazy objects into the cache on first call and returns the held ClcObject.
     */
    public ClcObject getClcObject() {
        ClcObject res = null;
        // The collected objects are put back into the cache only on the first call. lazyObjects is
        // then cleared, so later calls just check out the object.
        if (lazyObjects != null) {
            // The top level root lazy reference should be parsed to lazy.
            RootLazyReference ref = (RootLazyReference) holder.getLazyChildren().iterator().next();
            ref.setMainObject((ClcObjectHolder) holder);

            updateCacheAndLazyReferences(ref, lazyObjects);
            lazyObjects = null;
        }
        res = (ClcObject) holder.getLazyChildren().get(0).checkOut();

        // synchronize save count
        res.synchronizeSaveCount(holder);
        res = holder.getClcObject();

        return res;
    }

    public String getId() {
        return holder.getId();
    }

    public String getName() {
        return holder.getName();
    }

    private static void getLazyObjectsFromCache(Object o, Map<String, Object> lazyObjects, boolean allObjects) {

        if (o instanceof LazyReferenceUser) {
            Iterator<LazyReference<?>> it = ((LazyReferenceUser) o).getLazyChildren().iterator();
            while (it.hasNext()) {
                LazyReference<?> ref = it.next();
                // Unless allObjects is set, only dirty references and root references are
                // captured. Clean ones are left to load from storage.
                if (!allObjects && !(ref.isDirty() || ref instanceof RootLazyReference)) {
                    continue;
                }
                Object object = ref.checkOut();
                // Entries are keyed by unique id, so an object reached twice is stored once.
                lazyObjects.put(ref.getUniqueId(), object);
                getLazyObjectsFromCache(object, lazyObjects, allObjects);
            }
        }

        if (o instanceof ClcObject) {
            ClcObject clcObject = (ClcObject) o;
            List<ClcObject> children = clcObject.getContainedObjects();
            Iterator<ClcObject> it = children.iterator();
            while (it.hasNext()) {
                ClcObject child = it.next();
                getLazyObjectsFromCache(child, lazyObjects, allObjects);
            }
        }

    }

    private void updateCacheAndLazyReferences(LazyReference<?> lazyReference, Map<String, Object> lazyObjects) {
        Object o = lazyObjects.get(lazyReference.getUniqueId());
        // A reference with no captured object was clean when collected and is left as it is.
        if (o == null) {
            return;
        }
        if (o instanceof LazyReferenceUser) {
            ((LazyReferenceUser) o).setLazyReferenceParent(lazyReference);
        }
        if (lazyReference instanceof RootLazyReference) {
            ((ClcObject) o).setObjectHolder((ClcObjectHolder) holder);
        }
        // The lazy reference must belong to this holder
        if (holder != lazyReference.getMainObject()) {
            throw new IllegalStateException();
        }
        // live cache case:
        @SuppressWarnings("unchecked")
        LazyReference<Object> typedLazyReference = (LazyReference<Object>) lazyReference;
        LazyReferenceCache.INSTANCE.setLazyObject(typedLazyReference, o);

        // now handle replacing in the root objects of lazy references
        if (o instanceof LazyReferenceUser) {
            List<LazyReference<?>> lazyChildren = ((LazyReferenceUser) o).getLazyChildren();
            Iterator<LazyReference<?>> it = lazyChildren.iterator();
            while (it.hasNext()) {
                LazyReference<?> ref = it.next();
                ref.setUser((LazyReferenceUser) o);
                updateCacheAndLazyReferences(ref, lazyObjects);
            }
        }
        // Eager children are rewired first; the container switches to lazy only after all of them
        // point at their references again.
        if (o instanceof LazyReferenceClcObjectContainer) {
            List<ClcObject> contained = ((LazyReferenceClcObjectContainer) o).getEagerContainedObjects();
            for (ClcObject child : contained) {
                if (child instanceof LazyReferenceUser) {
                    ((LazyReferenceUser) child).setLazyReferenceParent(lazyReference);
                    Iterator<LazyReference<?>> it = ((LazyReferenceUser) child).getLazyChildren().iterator();
                    while (it.hasNext()) {
                        LazyReference<?> ref = it.next();
                        ref.setUser((LazyReferenceUser) child);
                        updateCacheAndLazyReferences(ref, lazyObjects);
                    }
                }
            }
            ((LazyReferenceClcObjectContainer) o).effectEagerToLazyTransition();
        } else if (o instanceof ClcObjectContainer) {
            List<ClcObject> contained = ((ClcObjectContainer) o).getContainedObjects();
            for (ClcObject child : contained) {
                if (child instanceof LazyReferenceUser) {
                    ((LazyReferenceUser) child).setLazyReferenceParent(lazyReference);
                    Iterator<LazyReference<?>> it = ((LazyReferenceUser) child).getLazyChildren().iterator();
                    while (it.hasNext()) {
                        final LazyReference<?> ref = it.next();
                        ref.setUser((LazyReferenceUser) child);
                        updateCacheAndLazyReferences(ref, lazyObjects);
                    }
                }
            }
        }
    }

    /**
     * Counterpart of writeReplace: both carry only the holder and the captured lazy objects.
     */
    public void restoreState(Object arg0) throws ObjectStreamException {
        ClcObjectTransientClosureLazyObjectsValue value = (ClcObjectTransientClosureLazyObjectsValue) arg0;
        lazyObjects = (Map<String, Object>) value.lazyObjects;
        holder = (ClcObjectHolder) value.holder;

    }

    @Override
    public Object writeReplace() throws ObjectStreamException {

        ClcObjectTransientClosureLazyObjectsValue value = new ClcObjectTransientClosureLazyObjectsValue();
        value.holder = holder;
        value.lazyObjects = lazyObjects;
        return value;

    }
}
