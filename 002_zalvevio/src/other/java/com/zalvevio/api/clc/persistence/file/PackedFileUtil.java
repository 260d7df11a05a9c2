/*
 * Reads the object tree stored in a packed file into memory and registers it in the usage cache
 * and the lazy reference cache. getClcObjectFromPersistenceOrFile reads only the main object's ID
 * first. It then returns one of three things: the object already in persistence, a copy made with
 * createObject, or the freshly read object marked dirty. The getObject overloads all end in the
 * four-argument version, which reads the root object and then calls insertLazyChildrenInCache.
 * That method walks lazy children and eager contained objects depth first and splits the progress
 * range among them. An interrupted walk discards the partly loaded tree and yields null with the
 * thread's interrupt flag set again.
 */
package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.persistence.filemodel.AbstractFileSystemPersistenceContainer;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 *
 * Utility class to persistence and packed files.
 *
 */
public class PackedFileUtil {

    /** Reads the ClcObject from the packed file. If an object with the same
    ID exists in persistence and is stored in this file, that object is returned;
    if it is stored elsewhere, a copy of the file's object is returned.
    Returns null if the file cannot be read.
     */
    public static ClcObject getClcObjectFromPersistenceOrFile(File file) {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file throws, and then nothing is closed.
        PackedFile pFile = null;
        try {
            pFile = PackedFileImpl.getPackedFile(file);
            // The main object is read here only to learn its ID; the cast assumes the main object
            // is always a ClcObjectHolder.
            String id = ((ClcObjectHolder) pFile.readMainObject()).getId();
            if (PersistenceModelManager.getInstance().exists(id)) {
                ClcObject o = PersistenceModelManager.getInstance().fetch(id).getObject();
                o.increaseUsage();
                o.decreaseUsage();
                Object parentContainer = o.getParent();
                // The persisted object is returned only if its parent is a file-system container
                // and the file that container resolves for the object's name has the same absolute
                // path as the given file.
                if (parentContainer instanceof AbstractFileSystemPersistenceContainer
                        && ContainerUtils.getFile(((AbstractFileSystemPersistenceContainer) parentContainer).getDir(), o.getName(), true)
                                .getAbsolutePath().equals(file.getAbsolutePath())) {
                    return o;
                } else {
                    // The same ID lives in another file, so the file's tree is loaded with fresh
                    // unique IDs and a new object is created from it; usage is raised around
                    // createObject.
                    ClcObject o2 = getObject(pFile, true);
                    o2.increaseUsage();
                    ClcObject o3 = o2.createObject();
                    o2.decreaseUsage();
                    return o3;
                }
            } else {
                // The ID is unknown to persistence, so the loaded object itself is returned,
                // flagged dirty.
                ClcObject clcobj = getObject(pFile, true);
                clcobj.setDirty(true);
                return clcobj;
            }
        } catch (ClassNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        } catch (PersistenceException ex) {
            return null;
        } finally {
            if (pFile != null) {
                try {
                    // A failure while closing is swallowed so it cannot replace the value already
                    // being returned with an exception.
                    pFile.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Read whole ClcObject sub tree from PackedFile
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws InterruptedException
     */
    public static ClcObject getObject(PackedFile pFile, boolean replaceUniqueIds, Activity act) throws IOException, ClassNotFoundException, InterruptedException {
        // noIdCheck is false here, so an ID already in the usage cache makes the read fail.
        return getObject(pFile, replaceUniqueIds, act, false);
    }

    /**
     *
     * Reads the main object of a packed file together with its lazy children.
     *
     * @param pFile
     * @param replaceUniqueIds
     * @param act
     * @param noIdCheck
     * @return the main object, or null if reading the children was interrupted
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws InterruptedException
     */
    public static ClcObject getObject(PackedFile pFile, boolean replaceUniqueIds, Activity act, boolean noIdCheck) throws IOException, ClassNotFoundException, InterruptedException {

        ClcObjectHolder mainObjectHolder = (ClcObjectHolder) pFile.readMainObject();

        //check unique ID of the main object in memory
        if (!noIdCheck && UsageCache.getInstance().isCached(mainObjectHolder.getId())) {
            throw new IOException("Cannot import object. ID is currently in use.");
        }

        // The root reference must be the first entry of the holder's lazy children.
        RootLazyReference rootReference = (RootLazyReference) mainObjectHolder.getLazyChildren().get(0);
        if (replaceUniqueIds) {
            // With replaceUniqueIds the root takes a new unique ID before the holder is attached
            // and the root object is read.
            rootReference.updateUniqueId();
        }
        rootReference.setMainObject(mainObjectHolder);
        // The root object is read by the reference's numeric ID, not by the holder's string ID.
        ClcObject clcobj = (ClcObject) pFile.readObject(rootReference.getId());
        clcobj.setObjectHolder(mainObjectHolder);
        UsageCache.getInstance().cache(clcobj);
        if (clcobj instanceof LazyReferenceUser) {
            ((LazyReferenceUser) clcobj).setLazyReferenceParent((LazyReference) rootReference);
        }
        // The root is registered before the walk and again after it succeeds.
        LazyReferenceCache.INSTANCE.setLazyObject((LazyReference) rootReference, clcobj);
        try {
            // The whole tree shares the progress range 0.0 to 1.0.
            insertLazyChildrenInCache(pFile, (LazyReference) rootReference, clcobj, act, 0.0, 1.0, replaceUniqueIds);
            LazyReferenceCache.INSTANCE.setLazyObject((LazyReference) rootReference, clcobj);
            return clcobj;
        } catch (InterruptedException e) {
            // drop the partially loaded tree again
            LazyReferenceCache.INSTANCE.discardDirtyWithChildren((LazyReference) rootReference, null);
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Read whole ClcObject sub tree from PackedFile without progress reporting.
     * Returns null if interrupted.
     */
    public static ClcObject getObject(PackedFile pFile, boolean replaceUniqueIds) throws IOException, ClassNotFoundException {
        try {
            // InterruptedException is turned into a null result with the interrupt flag set again,
            // so this overload does not declare it.
            return getObject(pFile, replaceUniqueIds, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Recursively reads the lazy children and eagerly contained objects of the given object
     * and registers them in the lazy reference cache, reporting progress between start and end.
     */
    private static void insertLazyChildrenInCache(PackedFile pFile, LazyReference<?> parentReference, Object o,
            Activity act, double start, double end, boolean replaceUniqueIds) throws IOException,
            ClassNotFoundException, InterruptedException {
        List lazyChildren;
        if (o instanceof LazyReferenceUser) {
            lazyChildren = ((LazyReferenceUser) o).getLazyChildren();
        } else {
            lazyChildren = Collections.emptyList();
        }
        List eagerContainedObjects;
        // The LazyReferenceClcObjectContainer test comes first, so an object of that type uses its
        // eager list rather than getContainedObjects.
        if (o instanceof LazyReferenceClcObjectContainer) {
            eagerContainedObjects = ((LazyReferenceClcObjectContainer) o).getEagerContainedObjects();
        } else if (o instanceof ClcObjectContainer) {
            eagerContainedObjects = ((ClcObjectContainer) o).getContainedObjects();
        } else {
            eagerContainedObjects = Collections.emptyList();
        }
        double progress = start;
        // Each child gets an equal share: with start 0.0, end 1.0, three lazy children and one
        // eager object, step is 0.25. With no children the double division gives Infinity or NaN,
        // but no loop then uses step.
        double step = (end - start) / (lazyChildren.size() + eagerContainedObjects.size());
        if (o instanceof LazyReferenceUser) {
            LazyReferenceUser user = (LazyReferenceUser) o;
            user.setLazyReferenceParent(parentReference);
            for (LazyReference child : (List<LazyReference>) lazyChildren) {
                child.setUser(user);
                int childId = child.getId();
                // A child with ID 0 is not read, and a child whose read returns null is skipped;
                // both still advance progress.
                if (childId != 0) {
                    Object childObject = pFile.readObject(childId);
                    if (childObject != null) {
                        child.setContextOn(childObject);
                        if (replaceUniqueIds) {
                            child.updateUniqueId();
                        }
                        child.setAsCheckedIn(childObject);
                        // The child's subtree reports progress only inside its own slice, from
                        // progress to progress plus step.
                        insertLazyChildrenInCache(pFile, child, childObject, act, progress, progress + step, replaceUniqueIds);
                        child.setAsCheckedIn(childObject);
                    }
                }
                // Progress is advanced even for skipped children, so the loops together reach end.
                progress += step;
                if (act != null) {
                    // checkStop is where a running walk can be stopped between children.
                    act.checkStop();
                    act.setProgress(progress);
                }
            }
        }
        for (ClcObject contained : (List<ClcObject>) eagerContainedObjects) {
            // Eager contained objects have no reference of their own, so they are walked with the
            // parent's reference.
            insertLazyChildrenInCache(pFile, parentReference, contained, act, progress, progress + step, replaceUniqueIds);
            progress += step;
            if (act != null) {
                act.checkStop();
                act.setProgress(progress);
            }
        }
        // The eager-to-lazy transition runs only after every child and contained object below this
        // object has been loaded.
        if (o instanceof LazyReferenceClcObjectContainer) {
            ((LazyReferenceClcObjectContainer) o).effectEagerToLazyTransition();
        }
    }
}
