package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * Utility methods for clc objects and their container hierarchies.
 */
public final class ClcObjectTools {

    /**
     * The class key under which the object info is kept among an object's attributes.
     */
    private static final String OBJECT_INFO_KEY = "object_info";

    private ClcObjectTools() {
    }

    /**
     * Keeps a short text describing where the object's data comes from (e.g. "Illumina
     * single-read") with the object. It is kept as a hidden attribute, so it can be read from the
     * object's holder without loading the object, and replaces any earlier object info.
     */
    public static void addObjectInfo(String objectInfo, ClcObject object) {
        object.insertAttributeInfo(new AttributeInfo(OBJECT_INFO_KEY, "Object info", objectInfo, true));
    }

    /**
     * The object info kept with the held object, if any (see addObjectInfo).
     */
    public static Optional<String> getObjectInfo(ClcObjectHolder holder) {
        AttributeInfo info = holder.getAttributeInfo(OBJECT_INFO_KEY);
        return info == null ? Optional.empty() : Optional.ofNullable((String) info.getValue());
    }

    /**
     * Returns the top-most container object for the object, or the object itself if it has no container.
     */
    public static ClcObject getTopMostContainerObject(ClcObject object) {
        // The object must be non-null. The container chain must end, or this loop never stops.
        ClcObject result = object;
        ClcObject container = object.getContainerObject();
        while (container != null) {
            result = container;
            container = container.getContainerObject();
        }
        return result;
    }

    // DEEP FETCH

    /**
     * Returns the Ids of the object and its container objects, the top-most container first.
     */
    public List<String> getIdPath(ClcObject object) {
        // A linked list, because each container is prepended at index 0. Example: C inside B
        // inside A gives [A, B, C].
        List<String> list = new LinkedList<>();

        list.add(object.getId());

        ClcObject container = object.getContainerObject();
        while (container != null) {
            list.add(0, container.getId());
            container = container.getContainerObject();
        }

        return list;
    }

    /**
     * Fetches an object deeply by using its a path of Identifiers. The Ids must appear in a strict order.
     */
    public static ClcObject fetchDeep(String[] idPath) throws PersistenceException {
        // The first id is fetched from the persistence model. Each later id is looked up among the
        // contained objects of the previous result. An empty path returns null.
        ClcObject result = null;
        for (String id : idPath) {
            if (result == null) {
                result = PersistenceModelManager.getInstance().fetch(id).getObject();
            } else {
                result = result.getContainedObjectById(id);
            }
        }
        return result;
    }

    /**
     * Fetches an object deeply by using its a path of Identifiers. The Ids must appear in a strict order. The top-most
     * object is fetched from the given persistence model.
     */
    public static ClcObject fetchDeep(String[] idPath, PersistenceModel model)
            throws PersistenceException {

        // Same walk as the method above, except that the first id is fetched from the given model.
        ClcObject result = null;
        for (String id : idPath) {
            if (result == null) {
                result = PersistenceModelManager.getInstance().fetch(id, model).getObject();
            } else {
                result = result.getContainedObjectById(id);
            }
        }
        return result;
    }

    /**
     * Returns the Ids of the object and its container objects, the top-most container first.
     */
    public static String[] getArrayIdPath(ClcObject object) {
        return getArrayIdPath(object, 1);
    }

    // usedSize is the number of entries, counted from the end of the array, that belong to this object and the
    // objects below it
    private static String[] getArrayIdPath(ClcObject object, int usedSize) {
        // Recursion reaches the top-most container first and sizes the array there. Each level
        // fills its own slot on return. Example: C in B in A gives a length of 3, with A at index
        // 0 and C at index 2.
        String[] result;
        if (object.getContainerObject() == null) {
            result = new String[usedSize];
        } else {
            result = getArrayIdPath(object.getContainerObject(), usedSize + 1);
        }
        result[result.length - usedSize] = object.getId();
        return result;
    }

}
