/*
 * Holds a tree of persistence structures in memory: each container keeps its children in a TreeMap
 * keyed by id, and sub-containers are themselves instances of this class sharing one model. Insert
 * and remove adjust usage counts on the held objects, while moves and direct inserts leave them
 * unchanged. Plain files and packed CLC files are copied or moved into a temp directory that is
 * created on demand and deleted by removeAll. Every reading and mutating step takes one reentrant
 * lock, so nested calls such as insert into baseInsert can take it again. Position references are
 * ignored, and transactional, search, listener and permission operations throw an
 * unsupported-operation exception.
 */
package com.zalvevio.api.clc.persistence.memory;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.filemodel.AbstractFileSystemPersistenceContainer;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.framework.searching.SearchExpression;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * Memory persistence model gives access to data that is available in memory only.
 *
 * Each container can contain elements or sub-containers.
 */
public class MemoryPersistenceContainer implements PersistenceContainer {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MemoryPersistenceContainer.class);

	/**
	 * Shared by all instances; supplies the random prefix of each container id.
	 */
	private static final java.util.Random RANDOM = new java.util.Random();

	/**
	 * Counter for the whole process, so ids stay unique within a run even when the random prefix
	 * repeats.
	 */
	private static final AtomicInteger NEXT_ID_HOLDER = new AtomicInteger(0);

	protected String name;

	protected PersistenceContainer parent;

	protected MemoryPersistenceModel model;

	/**
	 * Children keyed by their id; because it is a TreeMap, list() and export visit them in id
	 * string order, not in insertion or name order.
	 */
	protected final TreeMap<String, PersistenceStructure> content = new TreeMap<>();

	protected final String id;

	/**
	 * For each main element id, the last object id handed out by allocateObjectId; numbering
	 * starts again at 1 for each main element.
	 */
	private final Map<String, Integer> mainIdToCurrentId = new HashMap<>();

	/**
	 * Maps the id of each main object read by insertClcFile to its packed file in the temp
	 * directory, which fetchLazyObject reads lazy children from.
	 */
	private final Map<String, File> insertedClcFiles = new HashMap<>();

	private final Lock lock = new ReentrantLock();

	/**
	 * Read and write locks are the same ReentrantLock, so readers exclude each other as well as
	 * writers; reentrancy lets a locked method call baseInsert, baseRemove or getTempLocation.
	 */
	private final Lock writeLock = lock;

	private final Lock readLock = lock;

	/**
	 * Temp directory created on first need by getTempLocation and deleted by removeAll; holds
	 * files copied in by insertFileBefore and packed files from insertClcFile.
	 */
	private File tempLocation;

	public MemoryPersistenceContainer(final String name, PersistenceContainer parent, MemoryPersistenceModel model) {
		// Random prefix, counter and suffix; for example, nextInt returning 482913 with the
		// counter reaching 7 gives "482913-7-mem".
		id = RANDOM.nextInt(1000000) + "-" + NEXT_ID_HOLDER.incrementAndGet() + "-mem";
		this.parent = parent;
		this.model = model;
		this.name = name;
		setParent(parent);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public MemoryPersistenceModel getPersistenceModel() {
		return model;
	}

	/**
	 * Removes every child through remove, which recurses into sub-containers, then deletes the
	 * temp directory and clears the field so a later insert creates a new one.
	 */
	public void removeAll() {
		lockForWrite();
		try {
			// Values are copied first because remove changes content, and removing while iterating
			// the live map view would throw ConcurrentModificationException.
			ArrayList<PersistenceStructure> remove = new ArrayList<>();
			remove.addAll(content.values());
			for (PersistenceStructure ps : remove) {
				remove(ps);
			}
			if (tempLocation != null) {
				FileUtil.deleteDirectory(tempLocation);
				tempLocation = null;
			}
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * Three paths: a sub-container is emptied recursively and dropped; a file object has its
	 * backing file deleted and is dropped even if deletion fails, with only a warning; any other
	 * structure is dropped only if present, and then the cached object with the same id has its
	 * usage decreased.
	 */
	public void remove(PersistenceStructure object) {
		lockForWrite();
		try {
			// Both early returns skip the usage-cache step, so removing a container or file object
			// changes no usage count.
			if (object instanceof MemoryPersistenceContainer mpc) {
				mpc.removeAll();
				content.remove(mpc.getId());
				return;
			} else if (object instanceof FileObject fo) {
				if (!fo.getFile().delete()) {
					LOGGER.warn("Failed deleting '{}'", fo.getFile());
				}
				content.remove(fo.getId());
				return;
			}
			String objectId = object.getId();
			if (content.containsKey(objectId)) {
				baseRemove(object);
				// The count is looked up in the global UsageCache by id, not taken from the
				// removed structure; if nothing is cached under that id, no count changes.
				final ClcObject o = UsageCache.getInstance().getCached(objectId);
				if (o != null) {
					o.decreaseUsage();
					final int usage = o.getUsage();
					if (usage == 0) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Usage of " + o + " decreased to zero, disposing");
						}
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Usage of " + o + " decreased to " + usage);
						}
					}
				}
			}
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * Drops the entry by id without touching usage counts; moveBefore uses this on the old parent
	 * because the object only changes container.
	 */
	void baseRemove(PersistenceStructure object) {
		lockForWrite();
		try {
			content.remove(object.getId());
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * An id that is already present is left alone and the argument is returned, so a duplicate
	 * insert never raises the usage count twice; otherwise usage goes up by one before the
	 * structure is stored and re-parented.
	 */
	public PersistenceStructure insert(PersistenceStructure struct) {
		lockForWrite();
		try {
			if (!content.containsKey(struct.getId())) {
				final ClcObject o = struct.getObject();
				o.increaseUsage();
				final int usage = o.getUsage();
				if (1 == usage) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Setting usage of " + o + " to one");
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Increasing usage of " + o + " to " + usage);
					}
				}
				baseInsert(struct);
			}
			return struct;
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * Stores and re-parents without changing usage; an existing entry with the same id is
	 * replaced. insertFileBefore and moveBefore call it directly.
	 */
	void baseInsert(PersistenceStructure struct) {
		lockForWrite();
		try {
			content.put(struct.getId(), struct);
			struct.setParent(this);
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * Transaction and handler arguments are ignored; removal happens immediately.
	 */
	@Override
	public void remove(PersistenceStructure object, PersistenceTransaction t) {
		remove(object);
	}

	@Override
	public void remove(VoidResultHandler handler, PersistenceStructure object, PersistenceTransaction t) {
		remove(object);
	}

	@Override
	public void removeDirect(PersistenceStructure ps) {
		remove(ps);
	}

	@Override
	public Authenticator getAuthenticator() {
		return null; // Don't support authentication
	}

	/**
	 * The reference position is ignored, since children are ordered by id in the map.
	 */
	@Override
	public PersistenceStructure insertBefore(PersistenceStructure struct, PersistenceTransaction t,
			PersistenceStructure reference) {
		return insert(struct);
	}

	@Override
	public PersistenceStructure insertBefore(PersistenceStructure struct, PersistenceTransaction t,
			PersistenceStructure reference, Activity progressMeasurer) {
		return insert(struct);
	}

	@Override
	public void insertBefore(PersistenceStructureResultHandler handler, PersistenceStructure object,
			PersistenceTransaction t, PersistenceStructure reference, Activity progressMeasurer) {
		insert(object);
	}

	@Override
	public Icon getOpenIcon() {
		return IconLoader.loadIcon("actions/cancer/add_from_databases_open_16_n_p.png");
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("actions/cancer/add_from_databases_closed_16_n_p.png");
	}

	@Override
	public void update(PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) {
		update(object);
	}

	public void update(VoidResultHandler handler, PersistenceElement object, PersistenceTransaction t) {
		update(object);
	}

	public void update(VoidResultHandler handler, PersistenceElement object, PersistenceTransaction t,
			Activity progressMeasurer) {
		update(object);
	}

	@Override
	public void update(PersistenceElement object, PersistenceTransaction t) {
		update(object);
	}

	private void update(PersistenceElement object) {
	}

	@Override
	public Iterator<PersistenceStructure> list() {
		lockForRead();
		Collection<PersistenceStructure> snapshot;
		try {
			snapshot = new ArrayList<>(content.values());
		} finally {
			unlockForRead();
		}
		return snapshot.iterator();
	}

	/**
	 * The new child shares this model and has this container as parent; it is put straight into
	 * the map, so no usage count changes, and duplicate names are allowed.
	 */
	@Override
	public MemoryPersistenceContainer createContainerBefore(String name, PersistenceTransaction t,
			PersistenceStructure reference) {
		lockForWrite();
		try {
			MemoryPersistenceContainer res = new MemoryPersistenceContainer(name, this, model);
			content.put(res.getId(), res);
			return res;
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * Returns the first child container, in id order, whose name matches, or else creates one; the
	 * nested createContainerBefore call takes the reentrant lock again. Only children of this
	 * class are checked, and name must not be null since equals is called on it.
	 */
	@Override
	public MemoryPersistenceContainer createContainerBeforeIfNotExist(String name, PersistenceTransaction t,
			PersistenceStructure reference) {
		lockForWrite();
		try {
			for (PersistenceStructure ps : content.values()) {
				if (!(ps instanceof MemoryPersistenceContainer container) || !name.equals(container.getName())) {
					continue;
				}
				return container;
			}
			return createContainerBefore(name, t, reference);
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * Only moves between memory containers: the object leaves the old parent through baseRemove,
	 * which takes that parent's lock, and joins this one through baseInsert, so usage counts stay
	 * unchanged.
	 */
	@Override
	public void moveBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference) {
		lockForWrite();
		try {
			PersistenceContainer oldParent = object.getParent();
			if (!(oldParent instanceof MemoryPersistenceContainer)) {
				throw new UnsupportedMemoryPersistenceModelOperationException(
						"It is currently not supported to move from another persistence model into memory");
			}
			((MemoryPersistenceContainer) oldParent).baseRemove(object);
			baseInsert(object);
		} finally {
			unlockForWrite();
		}
	}

	public void export(VoidResultHandler handler, PersistenceElement structure, File destinationDir,
			PersistenceTransaction t) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("export");
	}

	/**
	 * Creates the destination directories if needed; a FolderObject is exported as the container
	 * it wraps, so it becomes a subdirectory.
	 */
	@Override
	public File export(PersistenceStructure struct, File destination, PersistenceTransaction t, Activity activity)
			throws PersistenceException, InterruptedException {
		if (!destination.exists()) {
			destination.mkdirs();
		}
		if (struct instanceof FolderObject) {
			return export(((FolderObject) struct).getPersistenceContainer(), destination, activity);
		} else {
			return export(struct, destination, activity);
		}
	}

	/**
	 * Recursive: a container becomes a subdirectory named after it with each child exported into
	 * it, and an element becomes a packed file. Each child gets 1/count of the parent's progress,
	 * so with 4 children each gets 0.25; an empty container uses 1 to avoid dividing by zero.
	 */
	private File export(PersistenceStructure struct, File destination, Activity activity)
			throws PersistenceException, InterruptedException {
		if (struct instanceof PersistenceContainer) {
			PersistenceContainer cont = (PersistenceContainer) struct;
			File dir = new File(destination, struct.getName());
			dir.mkdir();
			Iterator<PersistenceStructure> iter = cont.list();
			int srcCount = cont.count();
			srcCount = srcCount == 0 ? 1 : srcCount;
			while (iter.hasNext()) {
				PersistenceStructure element = iter.next();
				Activity childActivity = activity.getChildActivity(1.0d / srcCount);
				// Checking before each child lets a stop request take effect between children.
				childActivity.checkStop();
				export(element, dir, childActivity);
			}
			activity.setProgress(1.0d);
			return dir;
		} else {
			// When the destination is a directory, the file name is built from the element's name
			// via getLegalName, adding an extension except for file and folder types; otherwise
			// the destination itself is the target file.
			if (destination.isDirectory()) {
				boolean addExtension = !FileObject.class.isAssignableFrom(struct.getType())
						&& !FolderObject.class.isAssignableFrom(struct.getType());
				File tmp = new File(destination, ContainerUtils.getLegalName(struct.getName(), addExtension));
				return exportLocal((PersistenceElement) struct, tmp, null, activity);
			} else {
				return exportLocal((PersistenceElement) struct, destination, null, activity);
			}
		}
	}

	private File exportLocal(PersistenceElement struct, File destination, PersistenceTransaction transaction,
			Activity activity) throws PersistenceException {
		try {
			// IOException from writing is wrapped as PersistenceException.
			ContainerUtils.writeToPackedFile(true, struct.getObject(), destination, activity, false);
			return destination;
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void checkReadPermission() {
	}

	@Override
	public void checkWritePermission() {
	}

	/**
	 * The first call for a main id returns 1, the next 2, and so on; the second argument is not
	 * used, and numbers are not reused after removal.
	 */
	@Override
	public int allocateObjectId(PersistenceElement main, Object o) {
		lockForWrite();
		try {
			final String mainId = main.getId();
			final Integer lastObject = mainIdToCurrentId.get(mainId);
			final int objectId = lastObject == null ? 1 : lastObject + 1;
			mainIdToCurrentId.put(mainId, objectId);
			return objectId;
		} finally {
			unlockForWrite();
		}
	}

	/**
	 * A fetch that throws is treated the same as not found.
	 */
	protected boolean persistenceModelContains(final String id) {
		try {
			return model.fetch(id) != null;
		} catch (PersistenceException e) {
			return false;
		}
	}

	@Override
	public PersistenceContainer getParent() {
		return parent;
	}

	/**
	 * Reports the runtime class of the folder object from getObject; the increase and decrease
	 * cancel out, so the usage count ends unchanged.
	 */
	@Override
	public Class<?> getType() {
		ClcObject o = getObject();
		Class<?> c = o.getClass();
		o.increaseUsage();
		o.decreaseUsage();
		return c;
	}

	@Override
	public void setParent(PersistenceContainer parent) {
		this.parent = parent;
	}

	/**
	 * Created on the first getObject call and reused afterwards.
	 */
	protected FolderObject folderObject = null;

	@Override
	public ClcObject getObject() {
		if (folderObject == null) {
			folderObject = new FolderObject(this);
		}
		// The parent is set again on every call so the folder object follows the container's
		// current parent, for example after setParent.
		folderObject.setParent(getParent());
		return folderObject;
	}

	public int getUsage() {
		return getObject().getUsage();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int rebuildIndex(Activity progress, RebuildIndexProcess process) {
		return 0;
	}

	@Override
	public int count() {
		return content.size();
	}

	@Override
	public PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException {
		return PersistenceUtil.getObjectFromPath(path, this);
	}

	@Override
	public void list(IteratorResultHandler handler) {
		handler.callHandler(list());
	}

	private void lockForWrite() {
		writeLock.lock();
	}

	private void unlockForWrite() {
		writeLock.unlock();
	}

	protected void lockForRead() {
		readLock.lock();
	}

	protected void unlockForRead() {
		readLock.unlock();
	}

	/**
	 * Looks up the packed file that insertClcFile recorded for the reference's main object; a main
	 * object without such an entry raises an unchecked exception, and read failures are wrapped
	 * with the file path.
	 */
	@Override
	public Object fetchLazyObject(LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked {
		PersistenceElement main = lazyReference.getMainObject();
		File mainFile = null;
		lockForRead();
		try {
			mainFile = insertedClcFiles.get(main.getId());
			if (mainFile == null) {
				throw new PersistenceExceptionUnchecked("Error location object with ID " + main.getId());
			}
			return AbstractFileSystemPersistenceContainer.fetchLazyObject(mainFile, lazyReference);
		} catch (IOException e) {
			throw new PersistenceExceptionUnchecked(
					"Error reading from the file " + mainFile.getAbsolutePath(), e);
		} finally {
			unlockForRead();
		}

	}

	/**
	 * Renaming to the current name does nothing; any real rename throws.
	 */
	@Override
	public void renameChild(PersistenceStructure child, String newName) {
		String oldName = child.getName();
		if (oldName.equals(newName)) {
			return;
		} else {
			throw UnsupportedMemoryPersistenceModelOperationException.operation("renameChild");
		}
	}

	public void commitUpdate(final String id, final LuceneDocument document, final int elementCount)
			throws PersistenceException {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("commitUpdate");
	}

	public void commitInsert(final String id, final LuceneDocument document, final int elementCount)
			throws PersistenceException {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("commitInsert");
	}

	public boolean startInsertBefore(final ClcObjectHolder holder, final PersistenceStructure reference)
			throws PersistenceException {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("startInsertBefore");
	}

	public void startUpdate(final ClcObjectHolder holder) throws PersistenceException {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("startUpdate");
	}

	@Override
	public void setPermission(final String groupId, final boolean canRead, final boolean canWrite,
			final boolean recurse) throws PersistenceException {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("setPermission");
	}

	public List<PersistencePermissions> getPermissions() {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("getPermissions");
	}

	@Override
	public void sort(PersistenceTransaction t) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("sort");
	}

	/**
	 * Only file objects are supported: the backing file is copied into destination, treated as a
	 * directory, under its file name; any other structure throws.
	 */
	@Override
	public File export(PersistenceStructure struct, File destination, PersistenceTransaction t)
			throws PersistenceException {
		if (struct instanceof FileObject fo) {
			lockForRead();
			try {
				File destinationFile = new File(destination, fo.getFileName());
				FileUtil.copyFile(fo.getFile(), destinationFile, NullActivity.INSTANCE);
				return destinationFile;
			} catch (IOException | InterruptedException e) {
				throw new PersistenceException(e.getMessage(), e);
			} finally {
				unlockForRead();
			}
		}

		throw UnsupportedMemoryPersistenceModelOperationException.operation("export");

	}

	/**
	 * Copies the file into the temp directory under its own name, raises usage on the new file
	 * object and stores it with baseInsert, so the duplicate-id check in insert is not applied.
	 */
	@Override
	public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference,
			Activity activity) throws PersistenceException {
		lockForWrite();
		try {
			File destination = new File(getTempLocation(), f.getName());
			FileObject fileObject = new FileObject(destination);
			FileUtil.copyFile(f, destination, activity);
			fileObject.increaseUsage();
			baseInsert(fileObject);
			return fileObject;
		} catch (IOException | InterruptedException e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			unlockForWrite();
		}
	}

	@Override
	public void addListener(PersistenceListener listener) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("addListener");
	}

	@Override
	public void removeListener(PersistenceListener listener) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("removeListener");
	}

	public byte[] fetchLazyByteArray(final String mainId, final int objId) throws PersistenceExceptionUnchecked {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("fetchLazyByteArray");
	}

	public void addLazyObject(byte[] lazyObject, final String mainId, final int objId) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("addLazyObject");
	}

	public boolean permissionsSupport() {
		return false;
	}

	public void insertBefore(PersistenceStructureResultHandler handler, PersistenceStructure object,
			PersistenceTransaction t, PersistenceStructure reference) {
		insert(object);
	}

	@Override
	public void createContainerBefore(PersistenceContainerResultHandler handler, String name, PersistenceTransaction t,
			PersistenceStructure reference) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("createContainerBefore");
	}

	public void insertFileBefore(PersistenceStructureResultHandler handler, File f, PersistenceTransaction t,
			PersistenceStructure reference) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("insertFileBefore");
	}

	public void insertFileBefore(PersistenceStructureResultHandler handler, File f, PersistenceTransaction t,
			PersistenceStructure reference, Activity activity) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("insertFileBefore");
	}

	/**
	 * Same as the overload above, with no progress reporting.
	 */
	public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference)
			throws PersistenceException {
		return insertFileBefore(f, t, reference, NullActivity.INSTANCE);
	}

	@Override
	public void sort(VoidResultHandler handler, PersistenceTransaction t) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("sort");
	}

	@Override
	public void moveBefore(VoidResultHandler handler, PersistenceStructure object, PersistenceTransaction t,
			PersistenceStructure reference) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("moveBefore");
	}

	public void refresh(VoidResultHandler handler) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("refresh");
	}

	public void search(IteratorResultHandler handler, SearchExpression expr, int start, int max) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("search");
	}

	public Iterator<PersistenceStructure> search(SearchExpression expr, int start, int max) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("search");
	}

	@Override
	public void search(IteratorResultHandler handler, String query, int start, int max) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("search");
	}

	@Override
	public Iterator<PersistenceStructure> search(String query, int start, int max) {
		throw UnsupportedMemoryPersistenceModelOperationException.operation("search");
	}

	@Override
	public String toString() {
		return getName() + " in " + model.getName();
	}

	/**
	 * Brings a packed CLC file into this container: it is copied when keepFile is true, otherwise
	 * moved, to a UUID-named file in the temp directory; then its main object is read, re-parented
	 * here, linked to its lazy children, recorded for lazy reads, and inserted with usage
	 * counting.
	 */
	public PersistenceStructure insertClcFile(File source, boolean keepFile) throws PersistenceException {
		File target = new File(getTempLocation(), UUID.randomUUID().toString());
		if (keepFile) {
			try {
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				String errMsg = String.format("Unable to move '%s' to '%s': %s", source.toString(), target.toString(),
						e.getMessage());
				throw new PersistenceException(errMsg, e);
			}
		} else {
			try {
				// An atomic move is tried first; if it fails, for example across file systems, a
				// plain move replacing any existing target is tried, and only that second failure
				// is reported.
				Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				try {
					Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e1) {
					String errMsg = String.format("Unable to move '%s' to '%s': %s", source.toString(),
							target.toString(), e1.getMessage());
					throw new PersistenceException(errMsg, e1);
				}
			}
		}

		try (PackedFile pf = PackedFileImpl.getPackedFile(target);) {
			final ClcObjectHolder holder = (ClcObjectHolder) pf.readMainObject();
			holder.setParent(this);
			// Every lazy child must be a RootLazyReference, or the cast throws ClassCastException;
			// each is pointed at the holder so lazy fetches resolve through it.
			for (LazyReference<?> ref : holder.getLazyChildren()) {
				((RootLazyReference) ref).setMainObject(holder);
			}
			// The file is recorded before insert puts the holder into content, so fetchLazyObject
			// can find it once the holder appears in list().
			lockForWrite();
			try {
				insertedClcFiles.put(holder.getId(), target);
			} finally {
				unlockForWrite();
			}
			insert(holder);
			return holder;
		} catch (ClassNotFoundException | IOException e) {
			throw new PersistenceException(String.format("Unable to read '%s': %s", target.toString(), e.toString()),
					e);
		}
	}

	/**
	 * Creates the directory at most once under the lock, so concurrent callers share the same
	 * directory; IOException from creating it is wrapped as PersistenceException.
	 */
	File getTempLocation() throws PersistenceException {
		lockForWrite();
		try {
			if (tempLocation == null) {
				tempLocation = FileUtil.getTempDir(null, "mempers");
			}
			return tempLocation;
		} catch (IOException e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			unlockForWrite();
		}
	}
}
