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
 * Utility class for interacting with the persistence.
 */
public class PackedFileUtil {

	/**
	 * Get a clc object from a Packed file. If the objects id already exists in the persistence, return the object from
	 * the persistence if it is located at the same location in the filesystem, else return a copy of the object read
	 * from the file.
	 * 
	 * @param file The Packed file.
	 * @return The object which id is stored in the Packed file. Null if any exception is thrown.
	 */
	public static ClcObject getClcObjectFromPersistenceOrFile(File file) {
		// pf is declared outside the try so the finally block can close it on every path,
		// including each early return and each null return.
		PackedFile pf = null;
		try {
			pf = PackedFileImpl.getPackedFile(file);
			ClcObjectHolder holder = (ClcObjectHolder)pf.readMainObject();

			// return fetched object
			String id = holder.getId();
			// If the id is already known to the persistence, the object read from the file must
			// not be handed out under that same id. Either the persisted instance is returned, or
			// a copy read with replaced ids.
			if (PersistenceModelManager.getInstance().exists(id)) {
				ClcObject persisted = PersistenceModelManager.getInstance().fetch(id).getObject();

				// The increase is matched by the decrease, so the usage count of the persisted
				// object ends where it started.
				persisted.increaseUsage();
				persisted.decreaseUsage();

				// check location
				if (persisted.getParent() instanceof AbstractFileSystemPersistenceContainer) {
					File objFile = ContainerUtils.getFile(((AbstractFileSystemPersistenceContainer)persisted.getParent()).getDir(), persisted.getName(), true);
					// Absolute paths are compared, so relative and absolute forms of the same file
					// match. The persisted instance is returned only when it lives in a file
					// system container at exactly this file.
					if (objFile.getAbsolutePath().equals(file.getAbsolutePath())) {
						return persisted;
					}
				}
				// Ids are replaced while reading, and the returned object is a further
				// createObject copy taken while the read object's usage is raised.
				ClcObject clcObj = getObject(pf, true);
				clcObj.increaseUsage();
				ClcObject copy = clcObj.createObject();
				clcObj.decreaseUsage();
				return copy;
			}
			// The id is not yet in the persistence. Ids are still replaced, and the object is
			// marked dirty so it counts as unsaved.
			ClcObject clcObj = getObject(pf, true);
			clcObj.setDirty(true);

			return clcObj;
		} catch (ClassNotFoundException e) {

			// Per the contract above, every failure yields null rather than an exception.
			return null;
		} catch (IOException e) {

			return null;
		} catch (PersistenceException e) {

			return null;
		} finally {
			if (pf != null) {
				try {
					pf.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * @param packedFile The packed file to read an object from.
	 * @param replaceUniqueIds Whether the ids of the object and any child objects should be replaced.
	 * @return The object stored in this PackedFile.
	 * @throws IOException If an I/O error occurs. Note that a ClcObject instance contained in this PackedFile will be
	 *             returned even if some contained objects could not be created or if it does not implement
	 *             readExternal().
	 * @throws ClassNotFoundException If the class of the serialized object (or one of the serialized objects) can not
	 *             be found.
	 */
	public static ClcObject getObject(PackedFile packedFile, boolean replaceUniqueIds) throws IOException, ClassNotFoundException {
		try {
			return getObject(packedFile, replaceUniqueIds, NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			// This signature cannot throw InterruptedException, so the interrupt flag is restored
			// and callers get null.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * @param packedFile a PackedFile instance containing an object to look in
	 * @param replaceUniqueIds a boolean that indicates if new unique ids should be generated for the object and all its
	 *            children
	 * @param pm The object used to report progress on the retrieval of the object from the file.
	 * @return The object stored in this PackedFile.
	 * @throws IOException IOException If an I/O error occurs. Note that a ClcObject instance contained in this
	 *             PackedFile will be returned even if some contained objects could not be created or if it does not
	 *             implement readExternal().
	 * @throws ClassNotFoundException If the class of the serialized object (or one of the serialized objects) can not
	 *             be found.
	 * @throws InterruptedException if execution has been interrupted.
	 */
	public static ClcObject getObject(PackedFile packedFile, boolean replaceUniqueIds, Activity pm) throws IOException, ClassNotFoundException, InterruptedException {
		return getObject(packedFile, replaceUniqueIds, pm, false);
	}

	/**
	 * @param packedFile a PackedFile instance containing an object to look in
	 * @param replaceUniqueIds a boolean that indicates if new unique ids should be generated for the object and all its
	 *            children
	 * @param pm The object used to report progress on the retrieval of the object from the file.
	 * @param ignoreUsageCache whether to read the object even if its id is currently in the usage cache
	 * @return The object stored in this PackedFile.
	 * @throws IOException IOException If an I/O error occurs. Note that a ClcObject instance contained in this
	 *             PackedFile will be returned even if some contained objects could not be created or if it does not
	 *             implement readExternal().
	 * @throws ClassNotFoundException If the class of the serialized object (or one of the serialized objects) can not
	 *             be found.
	 * @throws InterruptedException if execution has been interrupted.
	 */
	public static ClcObject getObject(PackedFile packedFile, boolean replaceUniqueIds, Activity pm, boolean ignoreUsageCache) throws IOException, ClassNotFoundException, InterruptedException {
		// The holder is read again on each call. An id found in the usage cache aborts the import
		// unless ignoreUsageCache is set.
		ClcObjectHolder holder = (ClcObjectHolder)packedFile.readMainObject();
		if (!ignoreUsageCache && UsageCache.getInstance().isCached(holder.getId())) {
			throw new IOException("Cannot import object. ID is currently in use.");
		}
		// The root reference is expected as the first lazy child of the holder. Any other layout
		// fails the cast or the get(0).
		RootLazyReference root = (RootLazyReference)holder.getLazyChildren().get(0);
		if (replaceUniqueIds) {
			// The id is replaced before the root is linked to the holder and before the main
			// object is read by the root id.
			root.updateUniqueId();
		}
		root.setMainObject(holder);
		ClcObject obj = (ClcObject)packedFile.readObject(root.getId());

		obj.setObjectHolder(holder);

		// The object is cached before its children are walked, so it is already registered while
		// they are inserted.
		UsageCache.getInstance().cache(obj);

		if (obj instanceof LazyReferenceUser) {
			((LazyReferenceUser)obj).setLazyReferenceParent(root);
		}
		// Registered before the walk and again after it, once all children are attached.
		LazyReferenceCache.INSTANCE.setLazyObject(root, obj);
		try {
			// Progress for the whole object tree spans 0 to 1 on pm.
			insertLazyChildrenInCache(packedFile, root, obj, pm, 0, 1, replaceUniqueIds);
			LazyReferenceCache.INSTANCE.setLazyObject(root, obj);
		} catch (InterruptedException e) {
			// On cancel, everything cached under root is discarded, the interrupt flag is
			// restored, and null is returned instead of a partial tree.
			LazyReferenceCache.INSTANCE.discardDirtyWithChildren(root, null);
			Thread.currentThread().interrupt();
			obj = null;
		}
		return obj;
	}

	/**
	 * @param packedFile a PackedFile instance
	 * @param root a LazyReference to insert in the cache.
	 * @param res the object to insert in the cache
	 * @param pm an ProgressMeasurer instance used to report progress to the GUI.
	 * @param pmStart The start value on pm where progress sub operation should be placed
	 * @param pmEnd The end value on pm where progress sub operation should be placed
	 * @throws IOException if an I/O error occurs. See documentation for PackedFile.readObject().
	 * @throws ClassNotFoundException if a ClassNotFoundFound is thrown in a PackedFile.readObject() call.
	 * @throws InterruptedException if execution has been interrupted.
	 * @see PackedFile#readObject
	 */
	private static void insertLazyChildrenInCache(PackedFile packedFile, LazyReference<?> root, Object res, Activity pm, double pmStart, double pmEnd, boolean replaceUniqueIds) throws IOException, ClassNotFoundException, InterruptedException {
		List<LazyReference<Object>> lazyChildren = res instanceof LazyReferenceUser ? (List) ((LazyReferenceUser)res).getLazyChildren() : Collections.<LazyReference<Object>> emptyList();
		List<ClcObject> eagerChildren;
		if (res instanceof LazyReferenceClcObjectContainer) {
			eagerChildren = ((LazyReferenceClcObjectContainer)res).getEagerContainedObjects();
		} else if (res instanceof ClcObjectContainer) {
			eagerChildren = ((ClcObjectContainer)res).getContainedObjects();
		} else {
			eagerChildren = Collections.emptyList();
		}
		double progress = pmStart;
		// Each child gets an equal share of the range. Example: range 0..1 with 3 lazy and 1 eager
		// child gives 0.25, so the third child reports within 0.5..0.75. With no children this
		// divides by zero into Infinity or NaN, but neither loop then runs, so the value is never
		// used.
		double progressIncrement = (pmEnd - pmStart) / (lazyChildren.size() + eagerChildren.size());

		if (res instanceof LazyReferenceUser) {
			LazyReferenceUser lru = (LazyReferenceUser)res;
			lru.setLazyReferenceParent(root);
			for (LazyReference<Object> ref : lazyChildren) {
				ref.setUser(lru);
				int refObjId = ref.getId();
				if (refObjId != 0) { // if id==0 will not insert the reference in the cache, but will be loaded from file when needed
					Object childObj = packedFile.readObject(refObjId);
					if (childObj != null) { // Avoid inserting null objects
						ref.setContextOn(childObj);
						if (replaceUniqueIds) {
							ref.updateUniqueId();
						}
						// The child is checked in before its own children are read, and again
						// after they are attached.
						ref.setAsCheckedIn(childObj);
						insertLazyChildrenInCache(packedFile, ref, childObj, pm, progress, progress + progressIncrement, replaceUniqueIds);
						ref.setAsCheckedIn(childObj);
					}
				}
				progress += progressIncrement;
				if (pm != null) {
					// checkStop is the cancellation point. It is reached once per child, and the
					// InterruptedException it throws unwinds the whole recursion.
					pm.checkStop();
					pm.setProgress(progress);
				}
			}
		}
		for (ClcObject child : eagerChildren) {
			// Eager children have no reference of their own, so they are inserted under their
			// parent's reference.
			insertLazyChildrenInCache(packedFile, root, child, pm, progress, progress + progressIncrement, replaceUniqueIds);
			progress += progressIncrement;
			if (pm != null) {
				pm.checkStop();
				pm.setProgress(progress);
			}

		}
		if (res instanceof LazyReferenceClcObjectContainer) {
			// / if the object is a LazyReferenceClcObjectContainer, we must
			// move contained LazyReferences from containedObjects to _lazyChildren
			// to indicate that the LazyReferences are cached in the repositoryCache
			// and _lazyChildren must contain non-null inserted references.
			// We ensure that all children will be loaded by preloading them into
			// the LazyRefernceCache when effecting eagerToLazyTransition, which
			// will prompt all contained lazy references that are not already in
			// the cache to be read from file and inserted into the cache.
			// After this all lazy references in containedObjects are in the cache,
			// so moving them to _lazyChildren is ok.
			((LazyReferenceClcObjectContainer)res).effectEagerToLazyTransition();
		}
	}

}
