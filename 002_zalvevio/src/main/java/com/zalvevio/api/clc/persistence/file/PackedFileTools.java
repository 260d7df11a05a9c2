package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A class implementing tools for the packed file.
 */
public class PackedFileTools {

    /**
     * A method implementing one iteration step in the dependencies of a given object id.
     *
     * @param setOfObjectIds the set of object ids, when the method is initiated, this list contains
     *                       all ids in the file
     *                       when the method returns (after the top iteration step), this list
     *                       only contains the ids of
     *                       leaked objects.
     * @param file           the file we are working with
     * @param id0            the id of the object to start from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static void removeObjectIds(Set setOfObjectIds, PackedFile file, int id0)
            throws IOException, ClassNotFoundException {
        Integer objectId0 = new Integer(id0);
        // Removing the id before reading the object marks it visited, so cycles and shared
        // children are walked only once and the recursion ends. Ids that are not in the set are
        // never read.
        boolean removed = setOfObjectIds.remove(objectId0);
        //if this object doesn't exist in the list, it has already been
        //visited so we quit. If
        //it was in the list it has now been removed and we process
        //its possible children.
        if (!removed) {
            return;
        }

        // read rootObject
        Object rootObject = null;
        rootObject = file.readObject(id0);

        // get all children
        List children = null;
        if (rootObject instanceof LazyReferenceUser) {
            children = ((LazyReferenceUser) rootObject).getLazyChildren();
        } else {
            // only LazyReferenceUsers have children to process
            return;
        }

        // process all children
        for (Iterator i = children.iterator(); i.hasNext();) {
            LazyReference next = (LazyReference) i.next();
            if (!next.exists()) {
                //if we find a null pointer we ignore it and proceed right away.
                continue;
            }
            removeObjectIds(setOfObjectIds, file, next.getId());
        }
    }

    //returns a set of all leaked objects' ids.
    private static Set getLeakedIds(PackedFileImpl file) throws IOException,
            ClassNotFoundException {
        Set allObjectIds = file.getAllIds();

        // process tree, starting from the root object
        removeObjectIds(allObjectIds, file, 0);
        // Whatever the walk from object 0 did not remove is unreachable. For example, with ids
        // {0,1,2,3}, where 0 refers to 1 and 1 refers to 2, the result is {3}.
        return allObjectIds;
    }

    //returns a set of all leaked objects without actually removing them.
    public static Set readLeakedObjects(PackedFileImpl file) {
        try {
            Set leakedObjectIds = getLeakedIds(file);
            Set leakedObjects = new HashSet();
            for (Iterator i = leakedObjectIds.iterator(); i.hasNext();) {
                leakedObjects.add(file.readObject(((Integer) i.next()).intValue()));
            }
            return leakedObjects;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Null means the scan failed. An empty set means no leaks.
        return null;
    }

    //removes leaked objects.
    public static void removeLeakedObjects(PackedFileImpl file) {
        try {
            Set leakedObjectIds = getLeakedIds(file);
            for (Iterator i = leakedObjectIds.iterator(); i.hasNext();) {
                // If an exception is thrown partway, objects deleted so far stay deleted and
                // rearrange is skipped.
                file.deleteObject(((Integer) i.next()).intValue());
            }
            // Called once, after all deletions, rather than per object.
            file.rearrange();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

}
