package com.zalvevio.api.base.persistence;

import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.persistence.model.LocallyIdentified;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.IdStrategy;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.ConcurrentInitializer;
import org.apache.commons.lang3.concurrent.LazyInitializer;

/**
 * A cache for ClcObject instances contained in PersistenceModel instances. The purpose of this cache is to ensure that only
 * one instance of a ClcObject is in use for a given data element in a PersistenceModel at a time, so that different
 * instances of the same data element do not get out of sync, and to free up memory when a data element is no longer in use.
 * Hence, the cache only holds weak references to the cached objects, and all cached data is purged from the cache when the
 * object is garbage collected.
 */
public class UsageCache {

	/**
	 * Static initializers run in textual order, so this field is set before the cleanup thread
	 * below starts. If it were declared after the static block, the thread would read null.
	 */
	private static UsageCache instance = new UsageCache();

	/**
	 * Maps IDs to ConcurrentInitializer objects with ClcObject as the result type, for objects that are being cached but not
	 * yet put into the cache.
	 */
	private final ConcurrentHashMap<String, ConcurrentInitializer<ClcObject>> beingCached = new ConcurrentHashMap<>();

	/**
	 * Every key of containerIds and childLocalIds is also a key here, as checkInvariant checks.
	 * containerIds maps a child ID to its container's ID. childLocalIds maps a container ID to the
	 * local IDs of its cached children.
	 */
	private final Map<String, UsageCacheReference> cache = new HashMap<>();
	private final Map<String, String> containerIds = new HashMap<>();
	private final MapOfSets<String, String> childLocalIds = MapOfSets.createEmpty();
	private final ReferenceQueue<ClcObject> queue = new ReferenceQueue<>();
	/**
	 * The maps above are plain HashMaps, and every access to them in this class goes through this
	 * lock.
	 */
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

	static {

		// start clean up thread that checks the reference queue with references
		// to objects that have been gc'ed and then evict them from the cache

		Thread cleanupThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						// The thread blocks until a referent has been collected, then drains the
						// rest of the queue under one write-lock acquisition.
						UsageCacheReference r = (UsageCacheReference) instance.queue.remove();
						instance.rwLock.writeLock().lock();
						try {
							// The identity check matters because the ID may since have been
							// re-cached with a new reference, or cleared by evictAll. Evicting by
							// ID alone would then drop a live entry.
							if (instance.cache.get(r.getId()) == r)
								instance.evictImpl(r.getId());
							while ((r = (UsageCacheReference) instance.queue.poll()) != null) {
								if (instance.cache.get(r.getId()) == r)
									instance.evictImpl(r.getId());
							}
						} finally {
							instance.rwLock.writeLock().unlock();
						}
					} catch (@SuppressWarnings("unused") InterruptedException e) {}
				}
			}
		});

		cleanupThread.setName("UsageCache cleanup");
		// As a daemon, this never-ending loop does not keep the JVM alive, and interrupts are
		// swallowed so the loop cannot exit.
		cleanupThread.setPriority(Thread.MAX_PRIORITY);
		cleanupThread.setDaemon(true);
		cleanupThread.start();
	}

	public static UsageCache getInstance() {
		return instance;
	}

	/**
	 * Returns the number of objects currently stored in the cache.
	 *
	 * @return the number of objects currently stored in the cache
	 */
	public int size() {
		acquireReadLock();
		try {
			return cache.size();
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Prints the contents of the usage cache in readable form to the console.
	 */
	public void printContents() {
		acquireReadLock();
		try {
			System.out.println("Usage cache:");
			for (Entry<String, UsageCacheReference> entry : cache.entrySet())
				System.out.println("  " + entry.getKey() + " -> " + entry.getValue().get());
			System.out.println("Container ID map:");
			for (Entry<String, String> entry : containerIds.entrySet()) {
				System.out.println("  " + entry.getKey() + " -> " + entry.getValue());
			}
			System.out.println("Child local ID map:");
			for (Entry<String, Set<String>> entry : childLocalIds.asMap().entrySet()) {
				System.out.println("  " + entry.getKey() + " -> " + entry.getValue());
			}
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Puts the given object in the cache. If an object with the same ID is already contained in the cache, then it is replaced
	 * with the new object. If the object has a container that is not cached, the container is cached as well. The object may
	 * not be null.
	 *
	 * @param object a ClcObject
	 */
	public void cache(ClcObject object) {
		// Workflow elements are never cached
		if (object instanceof WorkflowElement)
			return;

		acquireWriteLock();
		try {
			cacheImpl(object, object.getId());
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * The write lock must be held. The ID is passed separately because updateIdImpl caches an
	 * object under an ID other than object.getId().
	 */
	private void cacheImpl(ClcObject object, String id) {

		UsageCacheReference wr = cache.get(id);

		// Re-caching the same instance does nothing. A different instance replaces the entry, and
		// the replaced reference later fails the identity check in the cleanup thread.
		if (wr == null || wr.get() != object) {
			cache.put(id, new UsageCacheReference(object, id, queue));
			ClcObject container = object.getContainerObject();
			if (container != null) {
				String containerId = container.getId();
				// The container is cached first, recursively, so a cached child's container is
				// always cached too. A container whose referent was collected but not yet evicted
				// counts as not cached and is re-cached.
				if (!isCachedImpl(containerId))
					cacheImpl(container, containerId);
				containerIds.put(id, containerId);
				childLocalIds.add(containerId, object.getLocalId());
			}
		}
	}

	/**
	 * Removes the object having same ID as the given object from the cache (does nothing if no such object is contained in the
	 * cache).
	 *
	 * @param object a ClcObject
	 */
	public void evict(ClcObject object) {
		evict(object.getId());
	}

	/**
	 * Removes the object having the same ID as the given identified element from the cache.
	 *
	 * @param identified an identified element
	 */
	public void evictSimple(Identified identified) {
		evict(identified.getId());
	}

	/**
	 * Removes the object with the given ID from the cache (does nothing if the object does not exist).
	 *
	 * @param id an ID
	 */
	public void evict(String id) {
		acquireWriteLock();
		try {
			evictImpl(id);
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Callers in this class hold the write lock, and so does the cleanup thread. Evicting an ID
	 * also evicts, recursively, every cached child recorded under it.
	 */
	public void evictImpl(String id) {
		cache.remove(id);
		String containerId = containerIds.remove(id);
		// This unlinks the object from its container's child set so the container no longer lists
		// it.
		if (containerId != null)
			childLocalIds.remove(containerId, IdStrategy.getLocalId(id));
		Set<String> localIds = childLocalIds.remove(id);
		if (!localIds.isEmpty())
			for (String localId : localIds)
				evictImpl(IdStrategy.getId(id, localId));
	}

	/**
	 * Removes all objects from the cache.
	 */
	public void evictAll() {
		acquireWriteLock();
		try {
			// References still pending on the queue are skipped later, because their IDs are no
			// longer in the cache.
			cache.clear();
			containerIds.clear();
			childLocalIds.clear();
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Removes all objects from the cache that are not currently in use (i.e., for which {@link ClcObject#getRootUsage()}
	 * returns 0).
	 */
	public void evictUnused() {
		acquireWriteLock();
		try {
			// IDs are collected first because evictImpl removes entries and would break this
			// iteration. Collected referents are left to the cleanup thread.
			List<String> idsToRemove = new ArrayList<>();
			Iterator<Entry<String, UsageCacheReference>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, UsageCacheReference> entry = it.next();
				UsageCacheReference wr = entry.getValue();
				ClcObject object = wr.get();
				if (object != null && object.getRootUsage() == 0)
					idsToRemove.add(entry.getKey());
			}
			for (String id : idsToRemove)
				evictImpl(id);
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Retrieves the cached object with the given ID from the cache if such an object exists, null otherwise.
	 * 
	 * @param identified this argument is used as a key to look for the cached object in the cache.
	 * @return the cached object with the given ID from the cache if such an object exists, null otherwise.
	 */
	public ClcObject getCached(Identified identified) {
		return getCached(identified.getId());
	}

	/**
	 * Retrieves the cached object with the given ID from the cache if such an object exists, null otherwise.
	 *
	 * @param id an ID
	 * @return the cached object with the given ID from the cache if such an object exists, null otherwise
	 */
	public ClcObject getCached(String id) {
		acquireReadLock();
		try {
			return getCachedImpl(id);
		} finally {
			releaseReadLock();
		}
	}

	/**
	 *
	 * Checks if the object for the given ID is in the cache and, if it is, returns the cached object. If not, it attempts to
	 * check out the object using the given lazy reference and, if the check out succeeeds, the checked out object is put in the
	 * cache and returned. If the check out fails, an exception is thrown.
	 * <p>
	 * The entire operation is atomic, i.e., for a given ID the call to the lazy reference will never be made more than once
	 * concurrently across all uses of the usage cache, even if the calls originate from different threads.
	 * <p>
	 * Additionally, calls with different lazy references but having the same ID will always give the same result (but note that
	 * the lazy reference may be called more than once in alternating sequence).
	 * <p>
	 * Note that the given lazy reference may get called by multiple threads even if this method is invoked with only the same
	 * ID, because there may be multiple instances of such a lazy reference.
	 *
	 * @param id the ID of the object
	 * @param lazyReference a lazy reference that will check out the object for the given ID (if not cached)
	 * @return the object for the given ID
	 */
	public ClcObject getCached(String id, RootLazyReference lazyReference) {
		ClcObject cached = getCached(id);
		if (cached != null)
			return cached;

		try {
			// The check-out runs inside get(), after computeIfAbsent has returned, so the map is
			// not being computed when initialize removes its own entry. LazyInitializer runs
			// initialize at most once per instance.
			Function<String, ConcurrentInitializer<ClcObject>> initializer = (theId) -> {
				return new LazyInitializer<ClcObject>() {
					@Override
					protected ClcObject initialize() throws ConcurrentException {
						try {
							// This repeats the check because another initializer may have
							// finished, and removed itself, between the miss above and
							// computeIfAbsent.
							ClcObject obj = getCached(id);
							if (obj == null) {
								obj = lazyReference.checkOut();
								// cache() ignores WorkflowElement objects, so such an object is
								// returned without being cached and is checked out again on the
								// next call.
								cache(obj);
							}
							return obj;
						} finally {
							// the initializer is only run once, after which it is no longer needed
							beingCached.remove(id);
						}
					}
				};
			};
			// only one initializer is registered per ID at a time, so concurrent callers share a single check out

			return (ClcObject) beingCached.computeIfAbsent(id, initializer).get();

		} catch (ConcurrentException e) {
			// Runtime causes are rethrown unchanged, and any other cause is wrapped in
			// PersistenceExceptionUnchecked.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			else
				throw new PersistenceExceptionUnchecked(cause);
		}
	}

	private ClcObject getCachedImpl(String id) {
		UsageCacheReference wr = cache.get(id);
		return wr == null ? null : wr.get();
	}

	/**
	 * Checks if an object having the same ID as the given one is in the cache.
	 *
	 * @param identified an identified element
	 * @return true if an object having the same ID as the given one is in the cache
	 */
	public boolean isCached(Identified identified) {
		return isCached(identified.getId());
	}

	/**
	 * Checks if an object with the specified ID is in the cache.
	 *
	 * @param id an ID
	 * @return true if an object with the specified ID is in the cache
	 */
	public boolean isCached(String id) {
		acquireReadLock();
		try {
			return isCachedImpl(id);
		} finally {
			releaseReadLock();
		}
	}

	private boolean isCachedImpl(String id) {
		UsageCacheReference wr = cache.get(id);
		return wr != null && wr.get() != null;
	}

	/**
	 * Checks whether any of the given children of the container is recorded in the cache.
	 * 
	 * @param children the children to check
	 * @param containerObject the container
	 * @return true if any of the objects in the collection is in the cache, false if none of the objects in the collection is
	 *         in the cache
	 */
	public boolean isAnyCached(Collection<?> children, ClcObject containerObject) {
		acquireReadLock();
		try {
			Set<String> localIds = childLocalIds.get(containerObject.getId());
			// Only LocallyIdentified children can match; other elements of the collection are
			// ignored.
			if (localIds.isEmpty())
				return false;
			for (Object o : children)
				if (o instanceof LocallyIdentified && localIds.contains(((LocallyIdentified) o).getLocalId()))
					return true;
			return false;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Replaces the given object in the cache with the corresponding object if a corresponding object is contained in the cache.
	 * If no corresponding object exists, the given object is added to the cache. Corresponding objects are objects with the same
	 * local ID and with containers that also correspond.
	 *
	 * @param object the object to resolve
	 * @param container the container of the object
	 * @return a corresponding object, or the given object if none exists
	 */
	public ClcObject resolve(ClcObject object, ClcObject container) {
		acquireWriteLock();
		try {
			String localId = object.getLocalId();
			// The lookup uses the ID derived from the given container, but a miss caches the
			// object under its own ID. Both steps happen under one write lock, so no other thread
			// can cache in between.
			String id = IdStrategy.getId(container, localId);
			ClcObject resolved = getCachedImpl(id);
			if (resolved != null)
				return resolved;
			cacheImpl(object, object.getId());
			return object;
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Updates the cached ID to reference the new ID. Please note that in many cases, this will cause ID conflicts to occur if an
	 * object with the new ID already exists. It is the caller's responsibility to make sure that this does not happen if this is
	 * undesired.
	 *
	 * @param oldId an ID that is in the cache
	 * @param newId the new ID
	 * @param holder the object holder the cached object must have; otherwise nothing is updated
	 */
	public void updateId(String oldId, String newId, ClcObjectHolder holder) {
		acquireWriteLock();
		try {
			ClcObject o = getCachedImpl(oldId);
			// Nothing changes if the object was collected or belongs to another holder.
			if (o == null || o.getObjectHolder() != holder)
				return;
			updateIdImpl(oldId, newId);
		} finally {
			releaseWriteLock();
		}
	}

	private void updateIdImpl(String oldId, String newId) {
		// The old bookkeeping is detached first. The object is then re-cached under newId, which
		// re-links it to its container, and then its children set moves with it. Each child ID is
		// renamed recursively, for example getId(oldId, L) becomes getId(newId, L).
		UsageCacheReference wr = cache.remove(oldId);
		if (wr == null)
			return;
		ClcObject object = wr.get();
		if (object == null)
			return;
		String containerId = containerIds.remove(oldId);
		if (containerId != null)
			childLocalIds.remove(containerId, IdStrategy.getLocalId(oldId));
		Set<String> localIds = childLocalIds.remove(oldId);
		cacheImpl(object, newId);
		if (!localIds.isEmpty()) {
			childLocalIds.put(newId, localIds);
			for (String localId : localIds) {
				String oldGlobalId = IdStrategy.getId(oldId, localId);
				String newGlobalId = IdStrategy.getId(newId, localId);
				updateIdImpl(oldGlobalId, newGlobalId);
			}
		}
	}

	/**
	 * Returns the set of ClcObject instances that are in the cache and are top objects (i.e., they do not have a container
	 * object), and that are currently in use (i.e., an object for which {@link ClcObject#getUsage()} returns a number greater
	 * than 0). The order of the objects is arbitrary and no assumptions can be made about it.
	 *
	 * @return the set of ClcObject instances that are in the cache and are top objects, that are currently in use
	 */
	public Set<ClcObject> getTopObjectsInUse() {
		acquireReadLock();
		try {
			Set<ClcObject> result = new HashSet<>();
			Iterator<Entry<String, UsageCacheReference>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, UsageCacheReference> entry = it.next();
				UsageCacheReference wr = entry.getValue();
				ClcObject object = wr.get();
				if (object != null && object.getContainerObject() == null && 0 < object.getUsage())
					result.add(object);
			}
			return result;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Returns the cached objects contained in the given container object that are currently in use. If the container itself is
	 * not in use, the empty list is returned.
	 *
	 * @param container the given container object
	 * @return the list of currently used cached objects contained in the given container object
	 */
	public List<ClcObject> getContainedObjectsInUse(ClcObject container) {
		// The usage check comes before the lock. If the container is unused, the result is empty
		// even when children are in use.
		if (container.getUsage() == 0)
			return Collections.emptyList();
		acquireReadLock();
		try {
			List<ClcObject> result = new ArrayList<>();
			for (String childLocalId : childLocalIds.get(container.getId())) {
				// getCached takes the read lock again while it is already held, which the
				// reentrant lock allows.
				ClcObject child = getCached(IdStrategy.getId(container, childLocalId));
				if (child != null && 0 < child.getUsage())
					result.add(child);
			}
			return result;
		} finally {
			releaseReadLock();
		}
	}

	/**
	 * Returns true if any object from the given persistence model is in the cache and is in use (i.e., an object for which
	 * {@link ClcObject#getUsage()} returns a number greater than 0), false otherwise.
	 *
	 * @param pm a PersistenceModel
	 * @return true if any object from the given persistence model is in the cache and is in use, false otherwise
	 */
	public boolean objectsInUse(PersistenceModel pm) {
		acquireReadLock();
		try {
			Iterator<Entry<String, UsageCacheReference>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, UsageCacheReference> entry = it.next();
				UsageCacheReference wr = entry.getValue();
				ClcObject object = wr.get();
				// Only objects with a parent are counted.
				if (object != null && object.getParent() != null && 0 < object.getUsage() && object.getPersistenceModel() == pm)
					return true;
			}
			return false;
		} finally {
			releaseReadLock();
		}
	}

	private void acquireReadLock() {
		rwLock.readLock().lock();
	}

	private void releaseReadLock() {
		rwLock.readLock().unlock();
	}

	/**
	 * Acquires a write lock. While the write lock is held, no other threads can hold the read lock or the write lock. The same
	 * thread must also release the write lock.
	 */
	public void acquireWriteLock() {
		// A write-lock holder may also call this class's read-lock and write-lock methods, since
		// the lock is reentrant and allows a writer to take the read lock. This lets callers group
		// several operations atomically.
		rwLock.writeLock().lock();
	}

	/**
	 * Releases the write lock. The same thread that previously held the write lock must invoke this method, otherwise an
	 * {@link IllegalMonitorStateException} is thrown (raised by the ReadWriteLock implementation).
	 */
	public void releaseWriteLock() {
		rwLock.writeLock().unlock();
	}

	// for assertions

	void checkInvariant() {
		for (Map.Entry<String, UsageCacheReference> entry : cache.entrySet()) {
			String id = entry.getKey();
			ClcObject o = entry.getValue().get();
			if (o == null)
				continue;
			ClcObject c = o.getContainerObject();
			if (c == null) {
				continue;
			}
			if (!cache.containsKey(c.getId())) {
				reportError("Invariant broken in UsageCache: container of cached object " + o + " is not cached");
				return;
			}
			if (!c.getId().equals(containerIds.get(id))) {
				reportError("Invariant broken in UsageCache: container ID on " + o + " is not correctly recorded");
				return;
			}
			if (!childLocalIds.contains(c.getId(), o.getLocalId())) {
				reportError("Invariant broken in UsageCache: child local ID for " + o + " is not correctly recorded");
				return;
			}
		}
		for (Map.Entry<String, String> entry : containerIds.entrySet()) {
			if (!cache.containsKey(entry.getKey())) {
				reportError("Invariant broken in UsageCache: container ID entry " + entry + " with key not cached");
				return;
			}
		}
		for (Map.Entry<String, Set<String>> entry : childLocalIds.asMap().entrySet()) {
			if (!cache.containsKey(entry.getKey())) {
				reportError("Invariant broken in UsageCache: local local IDs entry " + entry + " with key not cached");
				return;
			}
			for (String localId : entry.getValue()) {
				String globalId;
				// A value that is itself a recorded child ID is used as a full ID. Otherwise it is
				// combined with the container ID.
				if (containerIds.containsKey(localId))
					globalId = localId;
				else
					globalId = IdStrategy.getId(entry.getKey(), localId);
				if (!cache.containsKey(globalId) || !containerIds.containsKey(globalId)) {
					reportError("Invariant broken in UsageCache: local local IDs entry " + entry + " with value " + localId
							+ " not cached");
					return;
				}
			}
		}
	}

	private void reportError(String msg) {
		// The contents are printed before the assertion is thrown, so the broken state shows on
		// the console.
		printContents();
		throw new AssertionError(msg);
	}

	/**
	 * Private class for holding a reference to a cached object.
	 */
	private static final class UsageCacheReference extends WeakReference<ClcObject> {

		/**
		 * The ID of the object that the cache refers to. This is also the ID under which the object is recorded in the cache as
		 * long as the object is in the cache.
		 */
		private final String id;

		public UsageCacheReference(ClcObject referent, String id, ReferenceQueue<ClcObject> q) {
			super(referent, q);
			this.id = id;
		}

		/**
		 * @return the ID of the cached object
		 */
		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return "UsageCacheReference[" + id + "]";
		}

	}

}
