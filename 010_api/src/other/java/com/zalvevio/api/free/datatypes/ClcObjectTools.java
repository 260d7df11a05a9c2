package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Static methods useful for dealing with ClcObjects.
 */
public final class ClcObjectTools {
    private ClcObjectTools() {
    }

    /**
     * Gets the (great-*) parent object with the longest chain up.
     *
     * @param clcObject object for which top most parent should be found
     * @return the top most parent, possibly clcObject
     */
    public static ClcObject getTopMostContainerObject(ClcObject clcObject) {
        ClcObject topMostParentSoFar = clcObject;
        ClcObject parent = clcObject.getContainerObject();
        while (parent != null) {
            topMostParentSoFar = parent;
            parent = parent.getContainerObject();
        }

        return topMostParentSoFar;
    }

    /**
     * Returns the chain of ids to this object (working down).
     *
     * @param object the object
     * @return list of ids, root first, this last
     */
    public List<String> getIdPath(ClcObject object) {
        List<String> idPath = new LinkedList<>();
        idPath.add(object.getId());

        ClcObject containerObject = object.getContainerObject();
        while (containerObject != null) {
            idPath.add(0, containerObject.getId());
            containerObject = containerObject.getContainerObject();
        }

        return idPath;
    }

    /**
     * Fetches an object with an id path as the output from getIdPath.
     * You can start the containment chain using root objects from the
     * persistence manager.
     *
     * @param idPath the id path to start with
     * @return the object pointed to by the id path
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     *          trouble
     */
    public static ClcObject fetchDeep(String[] idPath) throws PersistenceException {
        ClcObject currentObject = null;

        for (String anIdPath : idPath) {
            try {
                if (currentObject == null) {
                    currentObject = PersistenceModelManager.getInstance().fetch(anIdPath).getObject();
                } else {
                    currentObject = currentObject.getContainedObjectById(anIdPath);
                }
            } catch (PersistenceException e) {
                throw e;
            }
        }

        return currentObject;
    }

    /**
     * Fetches an object with an id path as the output from getIdPath.
     * You can start the containment chain using root objects from the
     * persistence manager.
     *
     * @param idPath the id path to start with
     * @param model  the persistence model to use
     * @return the object pointed to by the id path
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     *          trouble
     */
    public static ClcObject fetchDeep(String[] idPath, PersistenceModel model) throws PersistenceException {
        ClcObject currentObject = null;

        for (String anIdPath : idPath) {
            try {
                if (currentObject == null) {
                    currentObject = PersistenceModelManager.getInstance().fetch(anIdPath, model).getObject();
                } else {
                    currentObject = currentObject.getContainedObjectById(anIdPath);
                }
            } catch (PersistenceException e) {
                throw e;
            }
        }

        return currentObject;
    }

    /**
     * Returns the array of ids to this object (working down).
     *
     * @param object the object
     * @return array of ids, root first, this last
     */
    public static String[] getArrayIdPath(ClcObject object) {
        return getArrayIdPath(object, 1);
    }

    /**
     * Returns the array of ids to this object (working down).
     *
     * @param object the object
     * @param pos    the position of the object counted from the end of the array
     * @return array of ids, root first, this last
     */
    private static String[] getArrayIdPath(ClcObject object, int pos) {
        String[] idPath;

        ClcObject containerObject = object.getContainerObject();
        if (containerObject == null) {
            idPath = new String[pos];
        } else {
            containerObject = object.getContainerObject();
            idPath = getArrayIdPath(containerObject, pos + 1);
        }
        idPath[idPath.length - pos] = object.getId();

        return idPath;
    }
}
