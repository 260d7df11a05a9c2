/*
 * Maps a directory on disk to the root of a persistence model. An id map under .idmapdir2 records
 * each structure id with its path relative to that directory, and a Lucene front under .indexdir2
 * holds the full-text index. Lookups such as fetch, exists, the lazy-object readers and
 * removeDirect resolve an id through the id map to a file, then rebuild the parent container chain
 * from the path. Recycle bins are directories named .recycle_bin (no owner) or
 * .recycle_bin-<userId>; they are created on first use and cached. Many operations first check
 * isActive, which updateActive recomputes from the directory's existence, type and readability.
 * rebuildIndex clears and refills both indices and leaves marker files in the index directory,
 * which getIndexStatus reads back.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.PersistenceIntegrityException;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.PermissionContainer;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;
import com.zalvevio.api.base.persistence.model.CompressionEnabledPersistenceModel;
import com.zalvevio.api.base.persistence.model.HasUserRecycleBins;
import com.zalvevio.api.base.persistence.model.IndexStatus;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceContainerResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceStructureResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceStructureScore;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinOptimized;
import com.zalvevio.api.base.persistence.model.SearchResult;
import com.zalvevio.api.base.persistence.model.SearchResultMetadataAssociation;
import com.zalvevio.api.base.persistence.model.ServerOptimizedPersistenceModel;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataClcObjectUtils;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.NoSuchPackedFileEntryException;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.LocalLuceneEnabled;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFront;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontException;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontLocal;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneIndexerTools;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;
import com.zalvevio.api.clc.persistence.fulltextsearch.SearchException;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.project.CorruptClcFileObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;
import com.zalvevio.client.thin.model.persistence.TransportMetadataAssociation;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * This class represents a "file based" persistence model
 */
public class FileSystemPersistenceModel extends AbstractFileSystemPersistenceContainer implements PersistenceModel, LocalLuceneEnabled,
		RecycleBinOptimized, HasUserRecycleBins, ServerOptimizedPersistenceModel,
		CompressionEnabledPersistenceModel, FileSystemAwarePersistenceModel {

	/**
	 * listeners of persistence model
	 */
	private final Map<String, List<PersistenceListener>> listeners;

	/**
	 * if persistence model is active or not
	 */
	private boolean isActive = true;

	/**
	 * File separator used on current system
	 */
	private static final String FILESEPARATOR = System.getProperty("file.separator");

	/**
	 * Map, between ID and directory location
	 */
	private IdMap idMap;

	/**
	 * Recycle bin for persistence objects without user owner
	 */
	private volatile FileSystemRecycleBin noUserRecycleBin = null;

	/**
	 * Lock for the double-checked creation in initNoUserRecycleBin; noUserRecycleBin is volatile,
	 * so the unlocked first read sees either null or a fully built bin.
	 */
	private final Object noUserRecycleBinLock = new Object();

	/**
	 * Map, between user ids and recycle bins
	 */
	private final Map<String, FileSystemRecycleBin> user2RecycleBin = new ConcurrentHashMap<>();

	/** long description */
	private final String longDescription;

	/** Directory for indexing */
	private final File indexDir;

	/** lucene front */
	private LuceneFront luceneFront;

	/** A file indicating that an index rebuild has started */
	private final File startRebuild;

	/** A file indicating that an index rebuild has finished */
	private final File endRebuild;

	/** A file indicating what time an index rebuild was run */
	private final File timeRebuild;

	/**
	 * Normalized root of the user home folders, read from the .userhome file. It stays null when
	 * the file is absent, has no dir key or names something that is not a directory, and null
	 * makes checkPermissionUserHomeFolder return false at once.
	 */
	private java.nio.file.Path userHomeDir = null;

	/**
	 * When true, checkPermissionUserHomeFolder lets any user read other users' home folders; it is
	 * only set when userHomeDir is a directory.
	 */
	private boolean userHomeReadGlobal = false;

	/**
	 * When true, getList creates the calling user's home folder before listing, so the new folder
	 * shows up in that same listing.
	 */
	private boolean userHomeAutoCreate = false;

	/** True if this persistence model uses the new permission system */
	private final boolean permissionSupport;

	/** Prefix used for unsaved files */
	static final String TMP_SAVE_FILE_PREFIX = ".tmp-";

	/**
	 * Only use this is you have read the source and understood all the
	 * implications.
	 */
	static boolean preserveIdsOnInsert = false;

	/**
	 * Matches only per-user bins: the trailing dash excludes the no-user bin named .recycle_bin.
	 */
	private static FilenameFilter recyclebinFilter = (dir, name) -> name.startsWith(".recycle_bin-");

	/**
	 * May be null. Then admin checks always pass, permissionSupport is false and every caller
	 * shares the no-user recycle bin.
	 */
	private final Authenticator authenticator;

	public final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "File");

	/**
	 * Stop lucene index thread
	 */
	public void stopIndexThread() {
		// Only a local front has an indexing thread to stop. Clearing the field makes index,
		// recursiveIndex and searches skip Lucene until setLuceneFront or createIndex supplies a
		// front again.
		if (luceneFront instanceof LuceneFrontLocal) {
			((LuceneFrontLocal) luceneFront).stopIndexing();
			luceneFront = null;
		}
	}

	@Override
	public void waitForIndexThreadsToFinish() {
		// Blocks until the front's queued work is done; front failures are logged rather than
		// rethrown, and without a front it returns at once.
		if (luceneFront != null) {
			try {
				luceneFront.waitInQueue();
			} catch (LuceneFrontException e) {
				LOGGER.error("", e);
			}
		}
	}

	@Override
	public PersistenceModelDescriptionBean getPersistenceModelDescriptionBean() {
		return new PersistenceModelDescriptionBean(this);
	}

	@Override
	public void setLuceneFront(LuceneFront luceneFront) {
		this.luceneFront = luceneFront;
	}

	@Override
	public LuceneFront getLuceneFront() {
		return luceneFront;
	}

	/**
	 * Set up the directory map
	 */
	private void setUpIdMap() {
		// The map object is built before its directory is ensured, and a failed mkdir is only
		// logged. rebuildIndex calls this again, replacing the current map object with a new one
		// on the same directory.
		final File idMapDir = new File(getDir(), ".idmapdir2");
		idMap = new IdMapFileSynchronized(idMapDir);
		if (!idMapDir.exists()) {
			idMapDir.mkdir();
			if (!idMapDir.exists()) {
				LOGGER.error("Could not create " + idMapDir);
			}
		}
	}

	/**
	 * A persistence model representing a directory. (Similar to a root folder on
	 * a disk)
	 *
	 * @param persDir the directory
	 * @param authenticator authenticator for accessing password
	 * @param permissionSupport true if this persistence model supports
	 * permissions
	 */
	public FileSystemPersistenceModel(File persDir, Authenticator authenticator, boolean permissionSupport) {
		// No parent is passed to the superclass; getParent is overridden to return the
		// PersistenceModelManager instead.
		super(null, persDir);
		this.authenticator = authenticator;
		setUpIdMap();
		if (authenticator != null) {
			final File acl = new File(getDir(), ".acl");
			// With an authenticator, an existing directory that has no .acl file yet gets local
			// permissions for the admin group. A failure here is logged and construction
			// continues.
			if (getDir().exists() && (!acl.exists())) {
				try {
					setPermissionLocal(authenticator.getAdminGroupID(), true, true, false);
				} catch (PersistenceException e) {
					LOGGER.error("", e);
				}
			}
			// permissionSupport can only be true when an authenticator is present, whatever the
			// argument says.
			this.permissionSupport = permissionSupport;
		} else {
			this.permissionSupport = false;
		}
		// The index directory and marker files are only named here; createIndex and rebuildIndex
		// create them on disk.
		indexDir = new File(dir, ".indexdir2");

		startRebuild = new File(indexDir, "startrebuild");
		endRebuild = new File(indexDir, "endrebuild");
		timeRebuild = new File(indexDir, "timerebuild");

		// Must run before initNoUserRecycleBin below, which refuses to work on an inactive model.
		// It also reads the stored id once the directory is readable.
		updateActive();
		name = dir.getName();
		// A file system root has an empty name, so its absolute path becomes the name; a directory
		// named data keeps "data".
		if ("".equals(name)) {
			name = dir.getAbsolutePath();
		}

		longDescription = name + " [" + persDir.getAbsolutePath() + "]";

		listeners = new HashMap<>();

		// An inactive model throws here. The bin is then left null and created later by the first
		// getRecycleBin call on an active model.
		try {
			initNoUserRecycleBin();
		} catch (PersistenceException e) {
			LOGGER.info("Unable to initiate no-user-recycle-bin, most likely the persistence model is not active.", e);
		}

		initUserHomeDirSupport();
	}

	/**
	 * A persistence model representing a directory. (Similar to a root folder on
	 * a disk)
	 *
	 * @param persDir the directory
	 * @param authenticator authenticator for accessing password
	 */
	public FileSystemPersistenceModel(File persDir, Authenticator authenticator) {
		this(persDir, authenticator, true);
	}

	/**
	 * A persistence model representing a directory. (Similar to a root folder on
	 * a disk)
	 *
	 * @param persDir the directory
	 */
	public FileSystemPersistenceModel(File persDir) {
		this(persDir, null);
	}

	/**
	 * Reads the .userhome properties file in the model directory. A missing or unreadable file is
	 * silently ignored and leaves user homes off. The dir value is resolved against the model
	 * directory and normalized, so homes/../users becomes <dir>/users.
	 */
	void initUserHomeDirSupport() {
		Properties userHomeDirProperties = new Properties();
		try (FileInputStream fis = new FileInputStream(new File(getDir(), ".userhome"))) {
			userHomeDirProperties.load(fis);
			String dirProperty = userHomeDirProperties.getProperty(UserHomeProperty.DIR.propertyKey);
			if (dirProperty != null) {
				userHomeDir = new File(getDir(), dirProperty).toPath().normalize();
				if (!Files.isDirectory(userHomeDir)) {
					userHomeDir = null;
				} else {
					// Each flag is on only when its value, or the default when the key is missing,
					// equals that property's on-value exactly.
					userHomeReadGlobal = userHomeDirProperties.getProperty(UserHomeProperty.READ_GLOBAL.propertyKey,
							UserHomeProperty.READ_GLOBAL.propertyValueDefault).equals(UserHomeProperty.READ_GLOBAL.propertyValueOn);
					userHomeAutoCreate = userHomeDirProperties.getProperty(UserHomeProperty.AUTO_CREATE.propertyKey,
							UserHomeProperty.AUTO_CREATE.propertyValueDefault).equals(UserHomeProperty.AUTO_CREATE.propertyValueOn);
					LOGGER.info("User homes enabled on location {}, global read = {}, auto create = {}", userHomeDir, userHomeReadGlobal, userHomeAutoCreate);
				}
			}
		} catch (IllegalArgumentException e) {
			// Properties.load throws IllegalArgumentException on a malformed Unicode escape; the
			// file is then treated as absent, apart from the warning.
			LOGGER.warn("Malformed .userhome file: {}", e.getMessage());
		} catch (IOException ignored) {
		}
	}

	/**
	 * Returns true only when this call created the index directory, which
	 * createAndRebuildIndexIfNecessary takes as the cue for a first full rebuild. An inactive
	 * model returns false and does nothing. A failure to create the directory becomes
	 * OperationNotAllowedException with a disk-space aware message. A failure to open
	 * LuceneFrontLocal is only logged and leaves luceneFront null.
	 */
	private boolean createIndex() throws PersistenceException {
		if (!isActive()) {
			return false;
		}

		boolean newIndexDirCreated = false;
		if (!indexDir.exists()) {
			try {
				Files.createDirectory(indexDir.toPath());
				newIndexDirCreated = true;
			} catch (IOException e) {
				throw new OperationNotAllowedException(DiskSpaceTools.getWriteFailedMessage(e, indexDir), e);
			}
		}

		if (luceneFront == null) {
			try {
				luceneFront = new LuceneFrontLocal(indexDir, getName());
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}

		return newIndexDirCreated;
	}

	/**
	 * The rebuild is deferred to the context's launch observer. The model's active state is
	 * checked again when that observer runs, and nothing starts if the context has no process
	 * manager.
	 */
	private void startFirstIndexBuildProcess(final ApplicationContext manager) {
		manager.addLaunchObserver(() -> {
                    if (!isActive()) {
                        return;
                    }
                    Activity progressMeasurer = new ProgressMeasurer();
                    if (manager.getProcessManager() != null) {
                        RebuildIndexProcess process = new RebuildIndexProcess(manager, FileSystemPersistenceModel.this, progressMeasurer);
                        manager.getProcessManager().addProcess(process);
                        process.start();
                    }
                });
	}

	/**
	 * Get long description
	 *
	 * @return long description
	 */
	@Override
	public String getLongDescription() {
		// Only an inactive model gets a suffix. The three checks follow updateActive's conditions
		// in the same order, so the first failing condition is the one reported.
		String additionalInfo = "";
		if (!isActive()) {
			if (!dir.exists()) {
				additionalInfo = " - directory does not exist";
			} else if (!dir.isDirectory()) {
				additionalInfo = " - location is not a directory";
			} else if (!dir.canRead()) {
				additionalInfo = " - does not have permissions to read this directory";
			}
		}
		return longDescription + additionalInfo;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void updateActive() {
		// All three conditions must hold. The id is read only the first time the model is seen
		// active while id is still null, and getId falls back to the name until then.
		isActive = dir.exists() && dir.isDirectory() && dir.canRead();

		if (isActive && id == null) {
			readId();
		}
	}

	@Override
	public List<PersistenceListener> getListeners(PersistenceStructure struct) {
		// Returns a copy taken under the list's own lock, so callers can notify listeners without
		// holding it and without seeing concurrent adds or removes. An unknown structure id yields
		// an empty list.
		List<PersistenceListener> res = new ArrayList<>();
		List<PersistenceListener> l = listeners.get(struct.getId());
		if (l != null) {
			synchronized (l) {
				res.addAll(l);
			}
		}
		return res;

	}

	@Override
	public void addListener(PersistenceStructure struct, PersistenceListener listener) {
		// Lists are keyed by structure id and created on first add. Each list also serves as its
		// own lock for add, remove and copy.
		List<PersistenceListener> structListeners = listeners.get(struct.getId());
		if (structListeners == null) {
			structListeners = new ArrayList<>();
			listeners.put(struct.getId(), structListeners);
		}
		synchronized (structListeners) {
			structListeners.add(listener);
		}
	}

	@Override
	public void removeListener(PersistenceStructure struct, PersistenceListener listener) {
		List<PersistenceListener> structListeners = listeners.get(struct.getId());
		if (structListeners != null) {
			synchronized (structListeners) {
				structListeners.remove(listener);
			}
		}
	}

	/**
	 * Detaches the whole list for the structure id and returns it. When nothing was registered, a
	 * new empty list is returned, so callers never get null.
	 */
	public List<PersistenceListener> removeAllListeners(PersistenceStructure struct) {
		List<PersistenceListener> structListeners = listeners.remove(struct.getId());
		if (structListeners == null) {
			structListeners = new ArrayList<>();
		}
		return structListeners;
	}

	/**
	 * Writes the container and everything below it into the id map with paths under its new
	 * location. It returns false as soon as any container has more than maxCount children or a
	 * listing fails, and entries already written stay in place; containerMoved then falls back to
	 * the map's own path rewrite. FileObjects are mapped by plain file name, and other elements
	 * are mapped through ContainerUtils.getFile with the element flag set.
	 */
	private boolean recursivelyAddToIdMap(AbstractFileSystemPersistenceContainer container, int maxCount) {
		if (container.count() > maxCount) {
			return false;
		}
		// The container's own path is computed from its parent's directory and its name, the same
		// way the parent resolves its children.
		final File parentDir = ((AbstractFileSystemPersistenceContainer) container.getParent()).getDir();

		idMap.put(container.getId(), getRelativePath(ContainerUtils.getFile(parentDir, container.getName(), false)));
		try {
			final Iterator<PersistenceStructure> it = container.list();
			while (it.hasNext()) {
				final PersistenceStructure next = it.next();
				if (next instanceof PersistenceContainer) {
					boolean containerAdded = recursivelyAddToIdMap((AbstractFileSystemPersistenceContainer) next, maxCount);
					if (!containerAdded) {
						return false;
					}
				} else {
					final PersistenceElement pElm = (PersistenceElement) next;
					if (pElm instanceof FileObject && !(pElm instanceof CorruptClcFileObject) && !(pElm instanceof UnknownClcFileObject)) {
						idMap.put(pElm.getId(), getRelativePath(new File(container.getDir(), pElm.getName())));
					} else {
						idMap.put(pElm.getId(), getRelativePath(ContainerUtils.getFile(container.getDir(), pElm.getName(), true)));
					}
				}
			}
		} catch (PersistenceException e) {
			LOGGER.error("", e);
			return false;
		}
		return true;
	}

	/**
	 * Updates the ID index after a container has been moved
	 *
	 * @param cont the container being moved
	 * @param oldDir the old path of the container
	 */
	void containerMoved(PersistenceContainer cont, File oldDir) {
		// Only an IdMapFileSynchronized with a capacity above 264 tries the walk, and its limit is
		// raised to that capacity: with capacity 1000, containers of up to 1000 children are
		// walked. Otherwise, or when the walk gives up, the map's containerMoved receives the old
		// and new relative paths.
		int maxCapacityThreshold = 264;
		if (idMap instanceof IdMapFileSynchronized && ((IdMapFileSynchronized) idMap).getCapacity() > maxCapacityThreshold) {
			int capacity = ((IdMapFileSynchronized) idMap).getCapacity();
			boolean addedOK = recursivelyAddToIdMap((AbstractFileSystemPersistenceContainer) cont, Math.max(maxCapacityThreshold, capacity));
			if (addedOK) {
				return;
			}
		}
		idMap.containerMoved(getRelativePath(oldDir), getRelativePath(((AbstractFileSystemPersistenceContainer) cont).getDir()));
	}

	/**
	 * Indexes a PersistenceStructure
	 *
	 * @param struct the PersistenceStructure
	 * @param deleteOld is it okay to delete the old index information?
	 */
	void index(PersistenceStructure struct, boolean deleteOld) {
		// Builds the Lucene document from the structure first, so the document-level index method
		// below does the actual work.
		LuceneDocument doc = indexToDocument(struct);

		index(doc, deleteOld);
	}

	LuceneDocument indexToDocument(PersistenceStructure struct) {
		return LuceneIndexerTools.indexToDocument(struct);
	}

	LuceneDocument indexToDocument(PersistenceStructure struct, PersistenceContainer container) {
		return LuceneIndexerTools.indexToDocument(struct, container);
	}

	/**
	 * deleteOld selects update over add on the front. With no front set nothing happens, and front
	 * failures are logged rather than thrown, so indexing never aborts the caller.
	 */
	void index(LuceneDocument doc, boolean deleteOld) {
		try {
			if (luceneFront != null) {
				if (deleteOld) {
					luceneFront.update(doc);
				} else {
					luceneFront.add(doc);
				}
			}
		} catch (LuceneFrontException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Removes a container and it's content from index and idMap
	 *
	 * @param struct the container
	 */
	public void removeRecycledFromIndex(PersistenceStructure struct) {
		// For a container, the id map drops every entry under its relative directory and returns
		// their ids, and each of those ids is deleted from Lucene. For a single element, only its
		// own id is removed from both indices.
		if (struct instanceof AbstractFileSystemPersistenceContainer) {
			File containerDir = ((AbstractFileSystemPersistenceContainer) struct).getDir();
			List<String> toBeRemoved = idMap.removeContainer(getRelativePath(containerDir));
			if (luceneFront != null) {
				for (final String id : toBeRemoved) {
					try {
						luceneFront.delete(id);
					} catch (LuceneFrontException e) {
						LOGGER.error("", e);
					}
				}
			}
		} else {
			if (luceneFront != null) {
				try {
					luceneFront.delete(struct.getId());
				} catch (LuceneFrontException e) {
					LOGGER.error("", e);
				}
			}
			idMap.remove(struct.getId());
		}
	}

	/**
	 * Get the relative path of a file or directory with respect to this
	 * persistence model
	 *
	 * @param location the file or directory
	 * @return the relative path
	 */
	String getRelativePath(File location) {
		return getRelativePath(location, getDir());
	}

	/**
	 * Get the relative path of a file or directory with respect to some
	 * directory
	 *
	 * @param location the file or directory
	 * @param root the root directory
	 * @return the relative path
	 */
	static String getRelativePath(File location, File root) {
		// Cuts the root's absolute path plus one separator and turns backslashes into forward
		// slashes. On Windows, root C:\data (7 characters, so cut 8) and location C:\data\a\b.clc
		// give a/b.clc. A root ending in a backslash, such as C:\, already includes its separator,
		// so nothing extra is cut. The root itself maps to the empty string. The location must lie
		// under root, which is checked only when assertions are on.
		final String absLoc = location.getAbsolutePath();
		final String absRoot = root.getAbsolutePath();
		assert absLoc.startsWith(absRoot);
		if (absLoc.equals(absRoot)) {
			return "";
		}
		final int rootDirLength = absRoot.length() + (absRoot.endsWith("\\") ? 0 : 1);
		return absLoc.substring(rootDirLength).replaceAll("\\\\", "/");
	}

	/**
	 * Remove an entry from the ID index
	 *
	 * @param struct the structure
	 */
	void removeFromIdIndex(PersistenceStructure struct) {
		// Only the structure's own id is removed; entries for a container's contents stay in the
		// map.
		String key = struct.getId();
		idMap.remove(key);
	}

	/**
	 * Add an entry to the ID index
	 *
	 * @param struct the structure
	 * @param location the file or directory
	 */
	IndexChangeType addToIdIndex(PersistenceStructure struct, File location) {
		// figure out the correct key to lookup
		// If the object is an unknown file object, look up the id of its original holder instead
		String key = struct.getId();
		// For an unknown file object wrapping another holder, the mapping is kept under the
		// holder's id. This is why fetch accepts an UnknownClcFileObject whose own id differs from
		// the requested one.
		if ((struct instanceof UnknownClcFileObject) && (((UnknownClcFileObject) struct).getOriginalHolder() != null)) {
			key = ((UnknownClcFileObject) struct).getOriginalHolder().getId();
		}

		File lookedUpFile;
		String lookedUpRelPath;
		// The result is ADDED when the key was unmapped, and UPDATED when it was mapped to a path
		// that no longer exists when compared case-sensitively. It is UNCHANGED when the mapping
		// already points at location, or when a FileObject is mapped elsewhere to a file that
		// exists.
		lookedUpRelPath = idMap.get(key);
		lookedUpFile = lookedUpRelPath == null ? null : new File(getDir(), lookedUpRelPath);

		String locationRelPath = getRelativePath(location);

		if (lookedUpFile == null || !fileExistsCaseSensitive(lookedUpFile)) {
			idMap.put(key, locationRelPath);
			return lookedUpFile == null ? IndexChangeType.ADDED : IndexChangeType.UPDATED;
		} else if (getRelativePath(lookedUpFile).equals(locationRelPath)) { // already in IndexMap
			return IndexChangeType.UNCHANGED;
		} else if (struct instanceof FileObject) {
			return IndexChangeType.UNCHANGED;
		} else {
			// collision in ID index
			String newKey = PersistenceUtil.getIdPrependedWithLocation(getPersistenceModel(), PersistenceUtil.getNextId());
			// A live mapping to a different path means another structure owns this id. Only these
			// three types can take the fresh location-prefixed id. The new key is mapped to
			// location either way, and ADDED is reported because location enters the map under a
			// key it did not have.
			if (struct instanceof ClcObjectHolder) {
				((ClcObjectHolder) struct).setId(newKey);
			} else if (struct instanceof ClcObject) {
				((ClcObject) struct).setId(newKey);
			} else if (struct instanceof AbstractFileSystemPersistenceContainer) {
				((AbstractFileSystemPersistenceContainer) struct).setId(newKey);
			}
			idMap.put(newKey, getRelativePath(location));
			return IndexChangeType.ADDED;
		}
	}

	/**
	 * Construct the parent PersistenceContainer for this file or directory
	 * location
	 *
	 * @param f the location
	 * @return the corresponding PersistenceContainer
	 */
	private PersistenceContainer constructParentContainer(File f) {
		// Walks up from f's parent until it reaches the current user's recycle bin, a directory
		// whose name contains .recycle_bin-, or this model's directory. It then builds each
		// container back down with createContainer. A path outside the model eventually reaches a
		// file with no parent and ends in PersistenceExceptionUnchecked, which fetch turns into
		// advice to rebuild the index.
		File dir = f.getParentFile();
		if (dir == null) {
			throw new PersistenceExceptionUnchecked(f.getAbsolutePath());
		}
		RecycleBin rb = getRecycleBin();
		if (dir.getAbsolutePath().equals(((AbstractFileSystemPersistenceContainer) rb).getDir().getAbsolutePath())) {
			return rb;
		}
		if (dir.getName().contains(".recycle_bin-")) {
			return getRecycleBinFromDir(dir);
		}
		if (this.getDir().getAbsolutePath().equals(dir.getAbsolutePath())) {
			return this;
		}
		PersistenceContainer parent = constructParentContainer(dir);
		return ((AbstractFileSystemPersistenceContainer) parent).createContainer(dir);
	}

	/**
	 * Return a recycle bin corresponding to some location
	 *
	 * @param dir the directory location
	 * @return the recycle bin
	 */
	protected PersistenceContainer getRecycleBinFromDir(File dir) {
		// The user id is everything after the first dash, so .recycle_bin-u1-x yields u1-x. Bins
		// found this way are cached in user2RecycleBin, and the exact name .recycle_bin maps to
		// the no-user bin.
		if (dir.getName().contains(".recycle_bin-")) {
			final String userId = dir.getName().split("-", 2)[1];
			FileSystemRecycleBin recycleBin = user2RecycleBin.get(userId);
			if (recycleBin == null) {
				recycleBin = new FileSystemRecycleBin(this, dir, "Recycle bin (" + userId + ")", userId);//$NON-NLS-1$ //$NON-NLS-2$
				user2RecycleBin.put(userId, recycleBin);
			}
			return recycleBin;
		} else if (dir.getName().equals(".recycle_bin")) {
			try {
				return getNoUserRecycleBin();
			} catch (PersistenceException e) {
				LOGGER.warn("The persistence model is not active, unable to get no-user-recycle-bin.", e);
				throw new PersistenceExceptionUnchecked(e);
			}
		}
		throw new PersistenceExceptionUnchecked("Cannot create recycle bin for " + dir.getAbsolutePath()); //$NON-NLS-1$

	}

	@Override
	public void reName(String name, PersistenceTransaction t) throws PersistenceExceptionUnchecked {
		// Always throws: a model is named after its directory, so it cannot be renamed.
		throw new PersistenceExceptionUnchecked("It is not legal to rename a persistence model");
	}

	@Override
	public PersistenceStructure fetch(String id) throws PersistenceException {
		return fetch(id, false);
	}

	/**
	 * Ids are resolved in this order: the model's own id, then the current user's recycle bin id,
	 * then the id map. A mapped path that is itself a recycle bin needs admin rights. A path
	 * inside a bin is refused unless canBeInRecycleBin is set, and even then a non-admin may only
	 * reach items under their own current bin.
	 */
	private PersistenceStructure fetch(String id, boolean canBeInRecycleBin) throws PersistenceException {
		if (!isActive()) {
			throw new PersistenceException(name + " is not active");
		}
		checkReadPermission();
		if (id == null) {
			throw new PersistenceException("fetch() called on null argument");
		}

		if (id.equals(getId())) {
			return this;
		}

		if (Null.equals(getRecycleBin().getId(), id)) {
			return getRecycleBin();
		}
		String relPath = idMap.get(id);

		if (relPath == null) {
			throw new PersistenceException("Not found: " + id);
		}
		File f = new File(getDir(), relPath);

		PersistenceStructure res = null;
		if (isRecycleBin(f)) {
			if (!hasAdminPermissions()) {
				throw new PersistenceException("Only administrators has access to users recycle bins");
			}
		} else if (isInARecycleBin(f)) {
			if (!canBeInRecycleBin) {
				throw new PersistenceException("Not found: \"" + f.getAbsolutePath() + "\" is in a recycle bin. (Id: " //$NON-NLS-1$ //$NON-NLS-2$
						+ id + ")"); //$NON-NLS-1$
			} else if (!hasAdminPermissions() && (!f.getAbsolutePath().startsWith(((AbstractFileSystemPersistenceContainer) getRecycleBin()).getDir().getAbsolutePath()))) {
				throw new PersistenceException("Not found: \"" + f.getAbsolutePath() + "\" is in a recycle bin. (Id: " //$NON-NLS-1$ //$NON-NLS-2$
						+ id + ")"); //$NON-NLS-1$
			}
		}

		PersistenceContainer parent = null;
		try {
			parent = constructParentContainer(f);
		} catch (PersistenceExceptionUnchecked e) {
			throw new PersistenceException(f.getAbsolutePath() + " is not part of the location. " //$NON-NLS-1$
					+ "You should probably delete the file \".idmap\" in " + getDir() + " and then rebuild index."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Directories become containers directly; files are read through the rebuilt parent
		// container.
		if (f.isDirectory()) {
			res = createContainer(f);
		} else {
			res = ((AbstractFileSystemPersistenceContainer) parent).read(f, null, null);
		}
		if (res == null) {
			throw new PersistenceException("Not found: " + id);
		}
		// The file at the mapped path must carry the requested id, because a stale map entry can
		// point at a file that now holds another structure. An unknown file object is exempt
		// because addToIdIndex maps it under its original holder's id.
		if (!res.getId().equals(id) && !(res instanceof UnknownClcFileObject)) {
			LOGGER.info("looked up: " + id + " File " + f.getName() + " contained: " + res.getId() + ", name: " + res.getName());
			throw new PersistenceException("Not found: " + id);
		}
		// The read check runs on the parent after the parent is attached, so reading a result
		// needs read rights on its containing folder.
		res.setParent(parent);
		res.getParent().checkReadPermission(); // Test that we are allowed to
		// read the result
		return res;
	}

	@Override
	public boolean exists(String id) {
		// Unlike fetch, this method does no read-permission check and never throws. Non-admins are
		// told that a recycle bin directory does not exist.
		if (id == null || !isActive()) {
			return false;
		}
		if (getId().equals(id)) {
			return true;
		}
		if (getRecycleBin().getId().equals(id)) {
			return true;
		}
		final String relPath = idMap.get(id);
		if (relPath == null) {
			return false;
		}
		final File f = new File(getDir(), relPath);
		if (!hasAdminPermissions() && isRecycleBin(f)) {
			return false;
		}

		// When File.exists says no, opening the file for reading is a second check. Only
		// FileNotFoundException counts as absence; any other IOException is logged and the file is
		// treated as present.
		if (!(f.exists())) {
			try {
				RandomAccessFile file = new RandomAccessFile(f, "r");
				file.close();
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) { // NOSONAR
				LOGGER.warn("Checking file existence failed", e);
			}
		}
		// Items inside a recycle bin count as absent, while a bin directory itself counts as
		// present for admins.
		return !isInARecycleBin(f);
	}

	/**
	 * True when a separator follows the last separator-plus-.recycle_bin segment, that is, when
	 * the path lies below a bin rather than naming one. With / as separator,
	 * /m/.recycle_bin-u1/x.clc has the marker at index 2 and its last separator at 18, and 18 > 3,
	 * so it is in a bin. /m/.recycle_bin-u1 has its last separator at 2, which is not above 3, so
	 * it is not.
	 */
	private static boolean isInARecycleBin(File file) {
		String absolutePath = file.getAbsolutePath();
		int lastIndexOfRecycleBinName = absolutePath.lastIndexOf(FILESEPARATOR + ".recycle_bin"); //$NON-NLS-1$
		int lastIndexOfFileseperator = absolutePath.lastIndexOf(FILESEPARATOR);
		if (lastIndexOfFileseperator == -1 || lastIndexOfRecycleBinName == -1) {
			return false;
		}
		return lastIndexOfFileseperator > lastIndexOfRecycleBinName + 1;

	}

	/**
	 * The prefix matches both the no-user bin and per-user bins.
	 */
	private static boolean isRecycleBin(File file) {
		return file.getName().startsWith(".recycle_bin");

	}

	@Override
	public PersistenceContainer getParent() {
		// The model root hangs under the global manager rather than a container in this model.
		return PersistenceModelManager.getInstance();
	}

	/**
	 * Admin only. The list always starts with the no-user bin, then holds every .recycle_bin-*
	 * subdirectory. A cached bin object is used where one exists; bin objects made here for
	 * uncached users are not added to the cache.
	 */
	public Iterator<RecycleBin> listRecycleBins() throws PersistenceException {
		checkAdminPermission();

		List<RecycleBin> res = new ArrayList<>();
		res.add(getNoUserRecycleBin()); // We are an administrator. The user
		// recycle bin also counts as one of
		// these.
		File[] files = getDir().listFiles(recyclebinFilter);
		if (files != null) {
			for (final File rBin : files) {
				if (rBin.isDirectory()) {
					String[] splitted = rBin.getName().split("-", 2);
					if (splitted.length == 2) {
						final String userId = splitted[1];
						FileSystemRecycleBin recycleBin = user2RecycleBin.get(userId);
						if (recycleBin == null) {
							final String binName = "Recycle bin (" + userId + ")"; // NOI18N
							recycleBin =  new FileSystemRecycleBin(this, rBin, binName, userId);
						}
						res.add(recycleBin);
					}
				}
			}
		}
		return res.iterator();
	}

	/**
	 * Double-checked creation under noUserRecycleBinLock. An inactive model throws and leaves the
	 * field null, so a later call can try again. A failure to create the directory is only logged
	 * and the bin object is still stored, but the bin enters the id map only if its directory
	 * exists.
	 */
	private void initNoUserRecycleBin() throws PersistenceException {
		//lazy and synchronized intialization of no user recycle bin
		if (noUserRecycleBin == null) {
			synchronized (noUserRecycleBinLock) {
				if (noUserRecycleBin == null) {
					if (!isActive()) {
						LOGGER.warn("Persistence model (name: {}, dir: {}) is not active, did not create no-user recycle bin", getName(), getDir());
						throw new PersistenceException("Could not create no-user recycle bin: The persistence model "
							+ "named \"" + getName() + "\" is not active, maybe the directory has been deleted or moved.");
					}
					FileSystemRecycleBin recycleBin = new FileSystemRecycleBin(this, new File(getDir(), ".recycle_bin"), "Recycle bin", null); //$NON-NLS-1$ //$NON-NLS-2$
					if (!recycleBin.existsDir()) {
						try {
							recycleBin.createDir();
						} catch (PersistenceException e) {
							LOGGER.error("", e);
						} catch (FileAlreadyExistsException e) {
							LOGGER.warn(recycleBin.getDir() + " already exists");
						}
					}
					if (recycleBin.existsDir()) {
						addToIdIndex(recycleBin, recycleBin.getDir());
					}
					noUserRecycleBin = recycleBin;
				}
			}
		}
	}

	private RecycleBin getNoUserRecycleBin() throws PersistenceException {
		initNoUserRecycleBin();
		return noUserRecycleBin;
	}

	@Override
	public RecycleBin getRecycleBin() {
		// An inactive model returns null. Without an authenticator every caller shares the no-user
		// bin. With one, each user id gets its own .recycle_bin-<id> bin, created on first request
		// inside a lock on the map with a second lookup, so two threads cannot build two bins for
		// one user.
		if (!isActive()) {
			//This might be a detached location that has been removed from CLC
			return null;
		}
		try {
			initNoUserRecycleBin(); //the no user recycle bin is initialized once per location (recycle bin is part of idmap)
			if (getAuthenticator() == null) {
				return getNoUserRecycleBin();
			}
		} catch (PersistenceException e) {
			LOGGER.warn("Got unexpected PersistenceException from initNoUserRecycleBin or getNoUserRecycleBin", e);
		}

		final String userId = getUserId();
		FileSystemRecycleBin userBin = user2RecycleBin.get(userId); //user recycle bins are lazily initialized
		if (userBin == null) {
			synchronized (user2RecycleBin) {
				userBin = user2RecycleBin.get(userId);
				if (userBin == null) {
					userBin = new FileSystemRecycleBin(this, new File(getDir(), ".recycle_bin-"
							+ userId), "Recycle bin (" + userId + ")", userId);
					if (!userBin.existsDir()) {
						try {
							userBin.createDir();
						} catch (FileAlreadyExistsException e) {
							LOGGER.warn(userBin.getDir() + " already exists");
						} catch (PersistenceException e) {
							LOGGER.error("", e);
						}
					}
					if (userBin.existsDir()) {
						addToIdIndex(userBin, userBin.getDir());
					} else {
						LOGGER.warn("New user recycle bin was not added to index");
					}
					user2RecycleBin.put(userId, userBin);
				}
			}
		}
		return userBin;
	}

	@Override
	public PersistenceTransaction beginTransaction() {
		// An inactive model hands out a transaction whose commit and rollback do nothing, so
		// callers need no special case.
		if (!isActive()) {
			return new PersistenceTransaction() {

				@Override
				public void commit() throws PersistenceExceptionUnchecked {
				}

				@Override
				public void rollback() throws PersistenceExceptionUnchecked {
				}
			};
		}
		return new PersistenceTransactionImpl(this);
	}

	@Override
	public FileSystemPersistenceModel getPersistenceModel() {
		return this;
	}

	/**
	 * Holder class for lazy initialization pattern
	 */
	private static final class LazyInitialized {

		/**
		 * These icons load the first time getIcon or getOpenIcon touches the holder class, not
		 * when the model class itself loads.
		 */
		private static final Icon CLOSED_ICON = IconLoader.loadIcon("navigator/location_closed_16_n_p.png");
		private static final Icon OPEN_ICON = IconLoader.loadIcon("navigator/location_open_16_n_p.png");

		private LazyInitialized() {
			// static constants only
		}
	}

	@Override
	protected List<PersistenceStructure> getList(boolean forceIdMapLookUp) throws PersistenceException {
		// Runs before the superclass reads the directory, so an auto-created home appears in this
		// listing. The current user's recycle bin is appended after the directory entries.
		if (userHomeAutoCreate) {
			createUserHome();
		}
		List<PersistenceStructure> list = super.getList(forceIdMapLookUp);
		list.add(getRecycleBin());
		return list;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public Icon getIcon() {
		return LazyInitialized.CLOSED_ICON;
	}

	@Override
	public Icon getOpenIcon() {
		return LazyInitialized.OPEN_ICON;
	}

	@Override
	public void insertBefore(PersistenceStructureResultHandler handler,
			PersistenceStructure object, PersistenceTransaction t,
			PersistenceStructure reference, Activity activity) {
		if (!isActive()) {
			// Inactive models report OperationNotAllowedException through the handler instead of
			// throwing, so asynchronous callers still get a result; createContainerBefore,
			// insertFileBefore, remove and moveBefore do the same.
			handler.callHandler(new com.zalvevio.api.base.persistence.OperationNotAllowedException("You cannot insert into an inactive location."));

		} else {
			super.insertBefore(handler, object, t, reference, activity);
		}

	}

	@Override
	public void createContainerBefore(PersistenceContainerResultHandler handler, String name, PersistenceTransaction t, PersistenceStructure reference) {
		if (!isActive()) {
			handler.callHandler(new com.zalvevio.api.base.persistence.OperationNotAllowedException("You cannot insert into an inactive location."));
		} else {
			super.createContainerBefore(handler, name, t, reference);
		}
	}

	@Override
	public void insertFileBefore(PersistenceStructureResultHandler handler, File f, PersistenceTransaction t, PersistenceStructure reference, Activity activity) {
		if (!isActive()) {
			handler.callHandler(new com.zalvevio.api.base.persistence.OperationNotAllowedException("You cannot insert into an inactive location."));
		} else {
			super.insertFileBefore(handler, f, t, reference, activity);
		}

	}

	@Override
	public void sort(VoidResultHandler handler, PersistenceTransaction t) {
		// sort, refresh, update and export are plain no-ops when the model is inactive, so their
		// handlers are not called at all.
		if (isActive()) {
			super.sort(handler, t);
		} else {
			// NO OP
		}
	}

	@Override
	public void remove(VoidResultHandler handler,
			PersistenceStructure object, PersistenceTransaction t) {
		if (!isActive()) {
			handler.callHandler(new com.zalvevio.api.base.persistence.OperationNotAllowedException("You cannot remove from an inactive location."));

		} else {
			super.remove(handler, object, t);
		}
	}

	@Override
	public void list(IteratorResultHandler handler) {
		if (!isActive()) {
			// An inactive model lists as empty rather than failing.
			handler.callHandler(IteratorTools.<PersistenceStructure>getEmptyIterator());

		} else {
			super.list(handler);
		}
	}

	@Override
	public void moveBefore(VoidResultHandler handler,
			PersistenceStructure object, PersistenceTransaction t,
			PersistenceStructure reference) {
		if (!isActive()) {
			handler.callHandler(new com.zalvevio.api.base.persistence.OperationNotAllowedException("You cannot move to an inactive location."));

		} else {
			super.moveBefore(handler, object, t, reference);
		}
	}

	@Override
	public void refresh(VoidResultHandler handler) {
		if (isActive()) {
			super.refresh(handler);
		}
	}

	@Override
	public byte[] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
		// The three lazy readers differ only in what they read from the packed file; locating the
		// file, including the fallback to a save in progress, is shared in fetchLazyHelper.
		return fetchLazyHelper(mainId, objId, FileSystemPersistenceModel::fetchLazyByteArray);
	}

	private static byte[] fetchLazyByteArray(File f, int objId) throws IOException {
		// Each call opens the packed file read-only, and try-with-resources closes it even when
		// the read fails.
		try (PackedFile pf = PackedFileImpl.getPackedFileForReading(f)) {
			return pf.readByteArray(objId);
		}
	}

	public TransportObjectByteArray fetchLazyObjectByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
		return fetchLazyHelper(mainId, objId, FileSystemPersistenceModel::fetchLazyObjectByteArray);
	}

	private static TransportObjectByteArray fetchLazyObjectByteArray(File f, int objId) throws IOException {
		try (PackedFile pf = PackedFileImpl.getPackedFileForReading(f)) {
			return pf.readObjectByteArray(objId);
		}
	}

	public Map<Integer, TransportObjectByteArray> fetchLazyByteArrayNeighborhood(String mainId, int objId, long maxSize) throws PersistenceExceptionUnchecked {
		// maxSize is captured by the lambda, so the neighbourhood reader fits the two-argument
		// FetchMethod shape.
		return fetchLazyHelper(mainId, objId, (file, id) -> fetchLazyByteArrayNeighborhood(file, id, maxSize));
	}

	private static Map<Integer, TransportObjectByteArray> fetchLazyByteArrayNeighborhood(File f, int objId, long maxSize) throws IOException {
		try (PackedFile pf = PackedFileImpl.getPackedFileForReading(f)) {
			return ((PackedFileImpl) pf).readNeighborhood(objId, maxSize);
		}
	}

	/**
	 * Resolves mainId through the id map and reads from its main file. An existing file without
	 * the requested entry becomes PersistenceIntegrityException. If the file is absent, the lookup
	 * is retried when getDir now differs from dir; otherwise the .tmp- save file is read while it
	 * is locked, since a save may be under way.
	 */
	public <R> R fetchLazyHelper(String mainId, int objId, FetchMethod<R> fetchMethodMainFile) throws PersistenceExceptionUnchecked {
		String relPath = idMap.get(mainId);
		if (relPath == null) {
			throw new PersistenceExceptionUnchecked("No element with id " + mainId + " exists");
		}
		File mainFile = new File(dir, relPath);
		try {
			return fetchMethodMainFile.fetch(mainFile, objId);
		} catch (NoSuchPackedFileEntryException e) {
			throw new PersistenceIntegrityException("Data not present in file. mainId:" + mainId + " - objId: " + objId, e);
		} catch (IOException e) {
			if (!mainFile.exists()) {
				File assumedDir = dir;
				File correctDir = getDir();
				if (!correctDir.equals(assumedDir)) {
					return fetchLazyHelper(mainId, objId, fetchMethodMainFile); // directory changed meanwhile, retry
				}
				try {
					File tmpSaveFile = getTmpSaveFile(mainFile);
					lockTmpSaveFile(tmpSaveFile);
					try {
						return fetchMethodMainFile.fetch(tmpSaveFile, objId);
					} finally {
						unlockTmpSaveFile(tmpSaveFile);
					}
				} catch (IOException e1) {
					// If reading the save file fails but the main file now exists, the save has
					// finished in the meantime, so the whole lookup starts over.
					if (mainFile.exists()) { //The main file was created during the current reading.
						return fetchLazyHelper(mainId, objId, fetchMethodMainFile);
					} else {
						throw new PersistenceExceptionUnchecked("File not found: " + mainFile.getAbsolutePath(), e);
					}
				}

			} else {
				throw new PersistenceExceptionUnchecked("Error reading from the file " + mainFile.getAbsolutePath(), e);
			}
		}
	}

	@Override
	public Object fetchLazyObject(LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked {
		// An inactive model yields null instead of throwing.
		if (!isActive()) {
			return null;
		}
		return super.fetchLazyObject(lazyReference);
	}

	@Override
	public int allocateObjectId(PersistenceElement main, Object o) throws IOException {
		// Object ids can only be allocated while the directory is reachable.
		if (!isActive()) {
			throw new IOException("Persistence model is not active");
		}
		return super.allocateObjectId(main, o);
	}

	@Override
	public void update(VoidResultHandler handler, PersistenceElement object, PersistenceTransaction t) {
		if (isActive()) {
			super.update(handler, object, t);
		}

	}

	@Override
	public void renameChild(PersistenceStructure child, String newName) {
		if (isActive()) {
			super.renameChild(child, newName);
		}
	}

	@Override
	public void export(VoidResultHandler handler, PersistenceElement structure, File destination, PersistenceTransaction t) {
		if (isActive()) {
			super.export(handler, structure, destination, t);
		}
	}

	@Override
	public int getUsage() {
		if (isActive()) {
			return super.getUsage();
		}
		// An inactive model reports zero usage.
		return 0;
	}

	@Override
	public ClcObject getObject() {
		// The LocationObject is created once and cached in folderObject. Its parent is reset to
		// the manager on every call.
		if (folderObject == null) {
			folderObject = new LocationObject(this);
		}
		folderObject.setParent(getParent());
		return folderObject;
	}

	@Override
	protected boolean persistenceModelContains(String id) {
		String relPath = idMap.get(id);
		if (relPath == null) {
			return false;
		}
		return new File(getDir(), relPath).exists();
	}

	@Override
	public Iterator<PersistenceStructureScore> searchWithScore(String query, int start, int max) throws PersistenceException {
		// Searches the name field. Hits that fetchOrGetRecycled cannot return, for example for
		// lack of read permission, are dropped rather than failing the search.
		return searchWithMapping(new LuceneQuery("name", query), start, max, this::getPersistenceStructureScore);
	}

	private Optional<PersistenceStructureScore> getPersistenceStructureScore(FullTextSearchResult searchResult) {
		try {
			return Optional.of(new PersistenceStructureScore(fetchOrGetRecycled(searchResult.getId()),
					searchResult.getSearchScore()));
		} catch (PersistenceException e) {
			return Optional.empty();
		}
	}

	@Override
	public Iterator<SearchResult> searchForProperties(String query, int start, int max) throws PersistenceException {
		return searchWithMapping(new LuceneQuery("name", query), start, max, this::convertSearchResult);
	}

	/**
	 * Hits whose structure no longer exists are dropped; the rest keep their score, name, path and
	 * metadata associations.
	 */
	private Optional<SearchResult> convertSearchResult(FullTextSearchResult entry) {
		if (entry.getExists()) {
			return Optional.of(new SearchResult(entry.getId(), entry.getSearchScore(), entry.getName(), entry.getPath(),
					convertAssociations(entry.getMetadataAssociations())));
		}

		return Optional.empty();
	}

	/**
	 * Pages through Lucene in batches of max hits until start+max kept results exist or Lucene
	 * runs dry, because dropped hits can make a raw page yield fewer results than asked for.
	 * Example: start 10 and max 5 need 15 kept results; if each raw batch of 5 keeps 3, five
	 * batches give 15, and items 10 to 14 are returned. A start past the kept results gives an
	 * empty iterator.
	 */
	private <T> Iterator<T> searchWithMapping(LuceneQuery query, int start, int max,
			Function<? super FullTextSearchResult, ? extends Optional<T>> mapper) throws PersistenceException {
		// start 0 is allowed; max must be at least 1.
		if (start < 0 || max < 1) {
			throw new IllegalArgumentException("start must be positive, max must be larger than 0. start=" + start + ", max=" + max);
		}

		List<T> returnValues = new ArrayList<>();

		int totalToFind = start + max;
		int searchStart = 0;
		while (returnValues.size() < totalToFind) {
			FullTextSearchResult[] lowLevelSearchResults = searchLucene(query, searchStart, max);
			if (lowLevelSearchResults.length == 0) {
				// no more hits
				break;
			}
			// The raw offset advances by hits received, not hits kept, so no hit is read twice.
			searchStart += lowLevelSearchResults.length; // prepare next Lucene search

			Stream.of(lowLevelSearchResults)
					.map(mapper)
					.flatMap(Optional::stream)
					.limit(totalToFind - returnValues.size())
					.forEach(returnValues::add);
		}

		if (start >= returnValues.size()) {
			return Collections.emptyIterator();
		} else {
			return returnValues.subList(start, Math.min(totalToFind, returnValues.size())).iterator();
		}
	}

	/**
	 * Without a front, or when the model is inactive, an empty array is returned, which ends the
	 * paging loop at once. Index and query failures become SearchException; other front failures
	 * become a plain PersistenceException.
	 */
	private FullTextSearchResult[] searchLucene(LuceneQuery query, int start, int max) throws PersistenceException {
		if (isActive() && luceneFront != null) {
			try {
				return luceneFront.search(query, start, max);
			} catch (IndexException e) {
				throw new SearchException(e.getMessage(), e);
			} catch (QueryException e) {
				throw new SearchException(e.getMessage(), e);
			} catch (LuceneFrontException e) {
				throw new PersistenceException(e);
			}
		} else {
			return new FullTextSearchResult[0];
		}
	}

	private static List<SearchResultMetadataAssociation> convertAssociations(List<TransportMetadataAssociation> metadataAssociations) {
		return metadataAssociations.stream()
				.map(a -> new SearchResultMetadataAssociation(a.getRowReferenceString(), a.getRoleString()))
				.collect(Collectors.toList());
	}

	@Override
	public Iterator<PersistenceStructure> search(String query, int start, int max) throws PersistenceException {
		// Same paging as searchWithScore, with the scores stripped off.
		return IteratorTools.getMappedIterator(searchWithScore(query, start, max),
		(PersistenceStructureScore given) -> given.s);
	}

	@SuppressWarnings("empty-statement")
	@Override
	public IndexStatus getIndexStatus() {
		// An inactive model reports FINISHED. The endrebuild marker means FINISHED, and no marker
		// at all means ABORTED. With only startrebuild present, the modification time of a freshly
		// created file is compared with timerebuild's, which recursiveIndex touches after every
		// item, so both times come from the same file system. A gap over 15 000 ms means the
		// rebuild stalled: temp at 100 000 and timerebuild at 80 000 differ by 20 000, giving
		// ABORTED.
		if (!isActive) {
			return IndexStatus.FINISHED;
		}
		if (!(endRebuild.exists())) {
			if (!(startRebuild.exists())) {
				return IndexStatus.ABORTED;
			}

			final File temp = new File(indexDir, "temptesttime");
			if (temp.exists()) {
				temp.delete();
			}

			try {
				temp.createNewFile();
				final long timeOut = 15 * 1000;
				final long tempLastModified = temp.lastModified();
				final long timeRebuildLastModifed = timeRebuild.lastModified();
				// A zero modification time, which File.lastModified returns for a missing file,
				// counts as RUNNING, as does an IOException while creating the temp file.
				if (tempLastModified == 0 || timeRebuildLastModifed == 0 || tempLastModified - timeRebuildLastModifed <= timeOut) {
					return IndexStatus.RUNNING;
				} else {
					return IndexStatus.ABORTED;
				}
			} catch (IOException e) {
				; // NO-OP
			} finally {
				temp.delete();
			}
			return IndexStatus.RUNNING;

		} else {
			return IndexStatus.FINISHED;
		}
	}

	/**
	 * Admin-only full rebuild. It opens a new id map object and ensures a front, replaces the
	 * markers so getIndexStatus sees RUNNING, and clears Lucene. It then counts files in the model
	 * and every bin for the progress total, prunes stale id map entries, and indexes the model
	 * tree and then each bin. Finally it writes endrebuild. The result counts the structures
	 * indexed without error.
	 */
	@Override
	public int rebuildIndex(Activity progress, RebuildIndexProcess process)
			throws PersistenceException, InterruptedException {

		checkAdminPermission();

		if (!isActive()) {
			return 0;
		}
		setUpIdMap();

		if (luceneFront == null) {
			createIndex();
		}
		// Both markers are removed before startrebuild is recreated, so an interrupted run leaves
		// only startrebuild behind and reads as RUNNING or ABORTED.
		if (endRebuild.exists()) {
			endRebuild.delete();
		}
		if (startRebuild.exists()) {
			startRebuild.delete();
		}

		final File tmp = startRebuild.getParentFile();
		// createIndex is skipped when a front already exists, so the index directory is created
		// here if it is missing.
		tmp.mkdir();
		try {
			startRebuild.createNewFile(); // NOSONAR
		} catch (IOException e) {
			LOGGER.error("", e);
		}

		if (progress != null) {
			progress.setCurrentActivity("clearing index");
		}

		try {
			luceneFront.clearIndex();
		} catch (LuceneFrontException e) {
			LOGGER.error("", e);
		}

		if (progress != null) {
			progress.setCurrentActivity("counting");
		}

		// Dot-named entries such as .idmapdir2, .indexdir2 and the recycle bins are left out of
		// the main count; the bins are counted separately below.
		final FilenameFilter filter = (dir, name) -> !name.startsWith(".");

		int totalFiles = FileUtil.countFiles(getDir(), filter);

		// Prepare for counting recycle bin files
		Iterator<RecycleBin> listRecycleBins = listRecycleBins();
		final Map<FileSystemRecycleBin, Integer> recycleBins = new HashMap<>();
		while (listRecycleBins.hasNext()) {
			FileSystemRecycleBin recycleBin = (FileSystemRecycleBin) listRecycleBins.next();

			int count = FileUtil.countFiles(recycleBin.getDir(), filter);
			recycleBins.put(recycleBin, count);
			totalFiles += count;

		}

		Activity pruneProgress = null;
		Activity indexingProgress = null;
		if (progress != null) {
			progress.setCurrentActivity("indexing");
			// One eighth of the progress goes to pruning and seven eighths to indexing.
			double pruneFraction = 0.125;
			pruneProgress = progress.getChildActivity(pruneFraction);
			indexingProgress = progress.getChildActivity(1.0 - pruneFraction);
		}
		pruneIdMap(pruneProgress);

		AtomicInteger errorsEncountered = new AtomicInteger(0);
		AtomicInteger indexedFiles = new AtomicInteger(0);

		int res = recursiveIndex(indexingProgress, process, this, indexedFiles, errorsEncountered, totalFiles);

		// recursiveIndex skips RecycleBin entries, so the walk over the model never reaches them.
		// Each bin is therefore put back into the id map, indexed itself, and walked here.
		for (FileSystemRecycleBin recycleBin : recycleBins.keySet()) {
			addToIdIndex(recycleBin, recycleBin.getDir());
			index(recycleBin, true);
			res += recursiveIndex(indexingProgress, process, recycleBin, indexedFiles, errorsEncountered, totalFiles);
		}

		if (progress != null) {
			progress.setCurrentActivity(indexedFiles + " files were indexed");
			progress.setProgress(1);
		}
		// The single byte written makes endrebuild a non-empty file; its mere existence is what
		// getIndexStatus reads as FINISHED.
		FileOutputStream fos = null;
		try {
			endRebuild.createNewFile();
			fos = new FileOutputStream(endRebuild);
			fos.write(1);
		} catch (IOException e) {
			LOGGER.error("", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOGGER.error("", e);
				}
			}
		}
		return res;
	}

	/**
	 * Only IdMapFileSynchronized supports pruning. Entries whose path has neither the file nor its
	 * temporary save file are dropped. The progress is set to complete either way.
	 */
	private void pruneIdMap(Activity pruneProgress) {
		if (idMap instanceof IdMapFileSynchronized) {
			((IdMapFileSynchronized) idMap).pruneDeletedElements(pruneProgress, this::isValidIdMapValue);
		}
		if (pruneProgress != null) {
			pruneProgress.setProgress(1.0);
		}
	}

	private boolean isValidIdMapValue(String value) {
		File file = new File(getDir(), value);
		// An entry for an element whose save is still under way counts as valid, so pruning does
		// not lose it.
		return file.exists() || getTmpSaveFile(file).exists();
	}

	/**
	 * Index an element and its content recursively without deleting old index information
	 *
	 * @param s the structure to index
	 * @throws PersistenceException
	 */
	public void recursiveIndex(PersistenceStructure s) throws PersistenceException {
		recursiveIndex(s, false);
	}

	/**
	 * Without a front nothing is indexed, not even s. Containers are expanded through getList, so
	 * walking the model root also reaches its current recycle bin.
	 */
	public void recursiveIndex(PersistenceStructure s, boolean deleteOld) throws PersistenceException {
		if (luceneFront == null) {
			return;
		}
		index(s, deleteOld);
		if (s instanceof AbstractFileSystemPersistenceContainer) {
			final List<PersistenceStructure> list = ((AbstractFileSystemPersistenceContainer) s).getList();
			for (PersistenceStructure ps : list) {
				recursiveIndex(ps, deleteOld);
			}
		}
	}

	/**
	 * Indexes the content of a container recursively
	 *
	 * @param progress progress bar (may be null)
	 * @param process the process object
	 * @param cont the container whose content is indexed
	 * @param indexedFiles
	 * @param errorsEncountered
	 * @param totalFiles
	 * @return number of indexed entries
	 *
	 * @throws PersistenceException
	 * @throws InterruptedException if the thread was interrupted
	 */
	private int recursiveIndex(Activity progress, RebuildIndexProcess process, AbstractFileSystemPersistenceContainer cont, AtomicInteger indexedFiles, AtomicInteger errorsEncountered, int totalFiles) throws PersistenceException, InterruptedException {
		// A container that cannot be listed adds 0, and its subtree is skipped. Each structure's
		// usage is raised while it is indexed and always lowered afterwards. timerebuild is
		// recreated after each item as the heartbeat for getIndexStatus. Failures are logged and
		// the walk goes on, and only throwables that are not Exceptions increase
		// errorsEncountered.
		int total = 0;
		List<PersistenceStructure> list = null;
		try {
			list = cont.getList(true);
		} catch (PersistenceException e) {
			return total;
		}
		for (final PersistenceStructure s : list) {
			if (progress != null) {
				progress.checkStop();
			}
			if (s instanceof RecycleBin) {
				continue;
			}

			try {
				final ClcObject cobj = s.getObject();
				cobj.increaseUsage();
				try {
					index(s, true);
					timeRebuild.delete();
					timeRebuild.createNewFile(); //NOSONAR
				} finally {
					cobj.decreaseUsage();
				}
				total++;
			} catch (Exception e) {
				LOGGER.error(s.getName() + " could not be indexed", e);
			} catch (Throwable e) {
				errorsEncountered.incrementAndGet();
				LOGGER.error(s.getName() + " could not be indexed", e);
			}

			// indexedFiles counts every visited entry, failed or not, while total counts only
			// successes. Progress is shown only for non-containers: 30 of 120 files gives 0.25.
			indexedFiles.incrementAndGet();
			if (progress != null && !(s instanceof PersistenceContainer)) {
				progress.setProgress((0.0 + indexedFiles.intValue()) / totalFiles);
				progress.setCurrentActivity(indexedFiles + " of " + totalFiles + " files");
			}

			if (s instanceof PersistenceContainer) {
				total += recursiveIndex(progress, process, (AbstractFileSystemPersistenceContainer) s, indexedFiles, errorsEncountered, totalFiles);
			}
		}

		return total;
	}

	/**
	 * Create a persistence model
	 *
	 * @param args first argument should be a path (as a String) to an existing
	 * directory
	 * @return a persistence model corresponding to this directory
	 */
	public static PersistenceModel create(Object[] args) {
		// Only args[0] is read, as a path string. The model is built without an authenticator, so
		// permission checks are off.
		File f = new File((String) args[0]);
		FileSystemPersistenceModel result = new FileSystemPersistenceModel(f);
		return result;
	}

	/**
	 * Create a persistence model
	 *
	 * @param args first argument should be a path (as a String) to an existing
	 * directory
	 * @param auth
	 * @return a persistence model corresponding to this directory
	 */
	public static PersistenceModel create(Object[] args, Authenticator auth) {
		File f = new File((String) args[0]);
		FileSystemPersistenceModel result = new FileSystemPersistenceModel(f);
		return result;
	}

	/**
	 *
	 * @param applicationContext The application ApplicationContext. If null, the rebuild index process
	 * will not run automatically
	 */
	public void createAndRebuildIndexIfNecessary(final ApplicationContext applicationContext) {
		// The flag starts as true, so a failing createIndex still schedules a rebuild. No rebuild
		// is scheduled when the index directory already existed or when the context is null.
		boolean newIndexDir = true;
		try {
			newIndexDir = createIndex();
		} catch (PersistenceException e) {
			LOGGER.error("", e);
		}

		if (newIndexDir && applicationContext != null) {
			startFirstIndexBuildProcess(applicationContext);
		}

	}

	/**
	 * Counterpart of create(Object[]): create reads this absolute path back as args[0].
	 */
	public Object[] getArgumentsToStaticCreate() {
		return new Object[]{dir.getAbsolutePath()};
	}

	@Override
	public String getId() {
		// Falls back to the name until updateActive has read the stored id.
		return id == null ? getName() : id;
	}
	private static final String CUSTOM_ATTRIBUTES_FILENAME = ".customattributes";

	/**
	 * reads attributes as a HashMap from a serialized file
	 *
	 * @return map of customAttributes.
	 * @throws PersistenceException
	 */
	@SuppressWarnings("unchecked")
	private Map<String, CustomAttribute> readAttributes() throws PersistenceException {
		// All attributes are stored as one Java-serialized map in .customattributes. A missing
		// file yields an empty, modifiable map, which insertAttribute relies on. Errors while
		// closing the stream are ignored.
		File attributeMap = new File(getDir(), CUSTOM_ATTRIBUTES_FILENAME);
		if (!attributeMap.exists()) {
			return new HashMap<>();
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(attributeMap));
			return (Map<String, CustomAttribute>) ois.readObject();
		} catch (IOException e) {
			throw new PersistenceException(e);
		} catch (ClassNotFoundException e) {
			throw new PersistenceException(e);
		} finally {
			try { // NOSONAR
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes a map of the attributes to disk
	 *
	 * @param customAttributes the HashMap of attributes
	 * @throws PersistenceException
	 */
	private void persistAttributes(Map<String, CustomAttribute> customAttributes) throws PersistenceException {
		// Overwrites the whole file with the given map. insertAttribute and removeAttribute are
		// read-modify-write cycles keyed by each attribute's class key.
		File attributeMap = new File(getDir(), CUSTOM_ATTRIBUTES_FILENAME);
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(attributeMap));
			oos.writeObject(customAttributes);
		} catch (IOException e) {
			throw new PersistenceException(e);
		} finally {
			try { // NOSONAR
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
			}
		}

	}

	@Override
	public CustomAttribute getAttribute(String attributeId) throws PersistenceException {
		return readAttributes().get(attributeId);
	}

	@Override
	public CustomAttribute[] getAllAttributes() throws PersistenceException {
		Map<String, CustomAttribute> customAttributes = readAttributes();
		final CustomAttribute[] array = customAttributes.values().toArray(new CustomAttribute[customAttributes.size()]);
		// Arrays.sort uses CustomAttribute's natural ordering, so the result order is the same
		// between calls.
		Arrays.sort(array);
		return array;
	}

	protected void checkAdminPermission() throws PersistenceException {
		// Without an authenticator every caller passes.
		Authenticator auth = getAuthenticator();
		if (auth != null) {
			auth.checkAdminPermission();
		}
	}

	/**
	 * Turns the throwing check into a boolean for the recycle-bin access rules in fetch and
	 * exists.
	 */
	private boolean hasAdminPermissions() {
		try {
			checkAdminPermission();
			return true;
		} catch (PersistenceException e) {
			return false;
		}
	}

	public void insertAttribute(CustomAttribute attribute) throws PersistenceException {
		checkAdminPermission();

		Map<String, CustomAttribute> customAttributes = readAttributes();
		customAttributes.put(attribute.getClassKey(), attribute);
		persistAttributes(customAttributes);
	}

	public void removeAttribute(CustomAttribute attribute) throws PersistenceException {
		checkAdminPermission();

		Map<String, CustomAttribute> customAttributes = readAttributes();
		customAttributes.remove(attribute.getClassKey());
		persistAttributes(customAttributes);
	}

	@Override
	public void addLazyObject(byte[] lazyObject, String mainId, int objId) throws PersistenceException {
		// Writes into the main packed file, or into the .tmp- save file beside it when the main
		// file does not exist yet. During a save of a/b.clc, the data goes to a/.tmp-b.clc. Close
		// errors are ignored.
		String lookedUpRelPath = idMap.get(mainId);
		if (lookedUpRelPath == null) {
			throw new PersistenceException("No file corresponding to id " + mainId + " found");
		}
		File f = new File(getDir(), lookedUpRelPath);
		if (!(f.exists())) {
			f = new File(f.getParentFile(), TMP_SAVE_FILE_PREFIX + f.getName());
		}
		if (!(f.exists())) {
			throw new PersistenceException(f.getName() + " could not be found");
		}
		PackedFile pf = null;
		try {
			pf = PackedFileImpl.getPackedFile(f);
			pf.overWriteByteArray(objId, lazyObject);
		} catch (IOException e) {
			throw new PersistenceException(e);
		} finally {
			if (pf != null) {
				try {
					pf.close();
				} catch (IOException e) {
				}
			}
		}

	}

	@Override
	public boolean permissionsSupport() {
		return permissionSupport;
	}

	public void checkModelIntegrity() throws PersistenceException {
		// The id map must be writable for ids to be added or moved.
		if (!idMap.canWrite()) {
			throw new PersistenceException("No write permission to ID map. The system was probably started by the wrong user.");
		}
	}

	@Override
	public Authenticator getAuthenticator() {
		return authenticator;
	}

	/**
	 * Result of addToIdIndex, telling callers whether the id map gained, changed or kept an entry.
	 */
	enum IndexChangeType {

		UNCHANGED,
		UPDATED,
		ADDED
	}

	/**
	 * Checks if a persistence structure exists in this persistence model
	 */
	public boolean existsOrRecycled(String id) {
		// Unlike exists, there is no active check, no admin check and no recycle-bin exclusion, so
		// recycled items count.
		return persistenceModelContains(id);
	}

	/**
	 * Fetches a persistence structure if it exists in this persistence model
	 */
	public PersistenceStructure fetchOrGetRecycled(String id) throws PersistenceException {
		// Same lookup as fetch, but items inside recycle bins may be returned, subject to the
		// admin and own-bin rules there.
		return fetch(id, true);
	}

	@Override
	public void emptyAllRecycleBins() throws PersistenceException {
		// The admin check runs here and again inside listRecycleBins. Bins are emptied one after
		// another, so if one throws, the later bins are left as they are.
		checkAdminPermission();
		Iterator<RecycleBin> bins = listRecycleBins();
		while (bins.hasNext()) {
			RecycleBin bin = bins.next();
			bin.empty();
		}

	}

	@Override
	public void listRecycleBins(final IteratorResultHandler handler) {
		// Runs on a new thread. Every outcome reaches the handler, and unexpected exceptions are
		// wrapped in PersistenceException first.
		Runnable r
				= () -> {
					try {
						Iterator<RecycleBin> res = listRecycleBins();
						handler.callHandler(res);
					} catch (PersistenceException pe) {
						handler.callHandler(pe);
					} catch (Exception e) { // wrap any other exception
						// in a PersistenceException
						handler.callHandler(new PersistenceException(e));
					}
				};
		startNewThread(r);
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public File getDir() {
		return dir;
	}

	/**
	 * Quickly removes ps and all it's content by deleting the files directly
	 * and updating the indices, the order list and the parent's listeners.
	 *
	 * @param ps
	 * @throws PersistenceException
	 */
	public void removeDirect(PersistenceStructure ps) throws PersistenceException {
		// Bypasses the recycle bin. An item already recycled goes through its parent's normal
		// remove. Otherwise write permission is checked, the usage cache entry is evicted, the ids
		// are dropped from Lucene and the id map, and the packed file cache is cleared before any
		// file is deleted.
		PersistenceModel psPm = ps.getPersistenceModel();
		if (psPm == null || !getId().equals(psPm.getId())) {
			throw new PersistenceException("Could not delete '" + ps.getName() + "' "
					+ "because it does not reside in this persistence model");
		}

		if (PersistenceUtil.isRecycled(ps)) {
			ps.getParent().remove(ps, null);
		} else {

			AbstractFileSystemPersistenceContainer psParent = (AbstractFileSystemPersistenceContainer) ps.getParent();
			if (psParent == null) {
				throw new PersistenceException("Could not delete '" + ps.getName() + "' because it has not parent");
			}
			psParent.checkWritePermission();
			if (ps instanceof PermissionContainer) {
				((PermissionContainer) ps).checkWritePermission();
			}

			UsageCache.getInstance().evict(ps.getId());

			removeFromIndexAndLucene(ps);

			PackedFileImpl.clearCache();

			boolean success = true;
			// Delete actual file
			File f = null;
			// A container's contents are deleted first, and the emptied directory is then removed
			// by f.delete below. An element's backing file is found through its FileObject or
			// through ContainerUtils.
			if (ps instanceof PersistenceContainer) {
				f = ((AbstractFileSystemPersistenceContainer) ps).getDir();
				success = success && FileUtil.deleteContents(f);
			} else {
				if (FileObject.class.isAssignableFrom(ps.getType())) {
					f = ((FileObject) ps.getObject()).getFile();
				} else {
					f = ContainerUtils.getFile(psParent.getDir(), ps.getName(), true);
				}
			}

			// Remove entry from order file
			AbstractFileSystemPersistenceContainer.OrderList orderList = psParent.readOrderList2();
			String psId = getId(ps);
			orderList.id2name.remove(psId);
			orderList.idOrder.remove(psId);
			psParent.writeOrderList2(orderList);

			// The && short-circuits, so a failed deleteContents skips deleting the directory
			// itself.
			success = success && f.delete();

			if (success) {
				// Linked-data objects also have a linked folder derived from their file path, and
				// a failure to delete it is reported as an error.
				if (AbstractLinkedDataClcObject.class.isAssignableFrom(ps.getType())) {
					Path linkedFolder = LinkedDataClcObjectUtils.getLinkedFolder(f.toPath());
					if (!FileUtil.deleteDirectory(linkedFolder.toFile())) {
						throw new PersistenceException("Could not delete linked folder: " + linkedFolder.toFile().getAbsolutePath());
					}
				}
				// The parent's child count and listeners are updated only after every deletion has
				// succeeded.
				psParent.decrementChildCount();
				psParent.notifyListenersRemoved(new PersistenceStructure[]{ps});
			} else {
				throw new PersistenceException("Could not delete: " + f.getAbsolutePath());
			}
		}
	}

	/**
	 * Recursively removes ps and it's children from all indices (Lucene index
	 * and idMap)
	 * <p/>
	 * This method does not care about the actual file system etc. It is
	 * used by removeDirect(PersistenceStructure)
	 *
	 * @param ps
	 */
	private void removeFromIndexAndLucene(PersistenceStructure ps) {
		// remove the childs if we're a folder.
		if (ps instanceof PersistenceContainer) {
			// Children are removed first, depth first, while the container can still be listed. A
			// listing failure is logged, and the container's own entries are still removed.
			try {
				Iterator<PersistenceStructure> content = ((PersistenceContainer) ps).list();
				while (content.hasNext()) {
					removeFromIndexAndLucene(content.next());
				}
			} catch (PersistenceException e) {
				LOGGER.warn("Failed to remove " + ps.getName(), e);
			}
		}

		if (luceneFront != null) {
			try {
				luceneFront.delete(ps.getId());
			} catch (LuceneFrontException e) {
				LOGGER.warn("Failed to remove entry from lucene " + ps.getName(), e);
			}
		}
		idMap.remove(ps.getId());
	}

	public void convertToCompressedPackedFile(String persistenceStructureId, Activity activity) throws InterruptedException, IOException, PersistenceException {
		// Both conversions locate the file through getFileForId, which throws
		// IllegalArgumentException for an unmapped id.
		convertPackedFile(persistenceStructureId, activity, PackedFileImpl::compressFile);
	}

	public void convertToUncompressedPackedFile(String persistenceStructureId, Activity activity) throws InterruptedException, IOException, PersistenceException {
		convertPackedFile(persistenceStructureId, activity, PackedFileImpl::decompressFile);
	}

	private void convertPackedFile(String persistenceStructureId, Activity activity, ConversionMethod conversionMethod) throws IOException, PersistenceException, InterruptedException {
		File file = getFileForId(persistenceStructureId);
		try {
			// A ClassNotFoundException while reading the contents becomes a PersistenceException.
			conversionMethod.convert(file, activity);
		} catch (ClassNotFoundException e) {
			throw new PersistenceException("Failed reading file contents correctly", e);
		}
	}

	/**
	 * Unlike acquireDirectAccess, this does not check that the file exists.
	 */
	private File getFileForId(String persistenceStructureId) {
		String relPath = idMap.get(persistenceStructureId);
		if (relPath != null) {
			return new File(getDir(), relPath);
		} else {
			throw new IllegalArgumentException("Given element not found in idMap. ID: " + persistenceStructureId);
		}
	}

	/**
	 * Returns the path of the existing file backing the given id.
	 *
	 * @param id the persistence structure to access directly
	 * @return the path
	 * @throws PersistenceException
	 */
	public Path acquireDirectAccess(String id) throws PersistenceException {
		// The id must be mapped and its main file must exist; a save still under way as a .tmp-
		// file counts as not found.
		String relPath = idMap.get(id);
		if (relPath == null) {
			throw new PersistenceException("Not found: " + id);
		}
		File f = new File(getDir(), relPath);
		if (!(f.exists())) {
			throw new PersistenceException("Not found: " + id + "(" + f.getAbsolutePath() + ")");
		}

		return f.toPath();
	}

	@Override
	public boolean isFileSystemPersistenceModel() {
		return true;
	}

	@Override
	public File getFile(PersistenceStructure object) {
		// Elements that are neither containers nor FileObjects are located through their parent's
		// directory, so their parent must be a file-system container.
		if (object instanceof AbstractFileSystemPersistenceContainer) {
			return ((AbstractFileSystemPersistenceContainer) object).getDir();
		} else if (object instanceof FileObject) {
			return ((FileObject) object).getFile();
		} else {
			return ContainerUtils.getFile(((AbstractFileSystemPersistenceContainer) object.getParent()).getDir(), object.getName(), true);
		}
	}

	/**
	 * Returns true when the home rules grant access, false when they do not apply and for a write
	 * to the home root, and throws for a foreign home without global read. With root /m/homes and
	 * user u1: /m/homes/u1/x gives true, a write to /m/homes gives false, and a write to
	 * /m/homes/u2 throws. Path.startsWith compares whole name elements, so /m/homesX is outside
	 * the root.
	 */
	boolean checkPermissionUserHomeFolder(File dir, String userId, boolean writeAccess) throws OperationNotAllowedException {
		if (userHomeDir == null) {
			return false;
		}
		java.nio.file.Path dirPath = dir.toPath();
		if (!dirPath.startsWith(userHomeDir)) {
			return false;
		}
		if (dirPath.equals(userHomeDir)) {
			return !writeAccess;
		}
		if (dirPath.startsWith(userHomeDir.resolve(userId))) {
			return true;
		}
		if (userHomeReadGlobal && !writeAccess) {
			return true;
		}
		// No access to other users' home folders
		throw new OperationNotAllowedException("User " + userId + " does not have access to folder " + getName() +".");
	}

	/**
	 * Skips the root user and a missing home root. An existing folder is fine, and other failures
	 * are logged. When getUserId throws its unchecked exception, nothing is created.
	 */
	private void createUserHome() {
		try {
			String userId = getUserId();
			if (!"root".equals(userId) && Files.isDirectory(userHomeDir)) {
				try {
					Files.createDirectory(userHomeDir.resolve(userId));
				} catch (FileAlreadyExistsException ignored) {
				} catch (IOException | InvalidPathException e) {
					LOGGER.info("Failed to create user home for {}: {}", userId, e.getMessage());
				}
			}
		} catch (PersistenceExceptionUnchecked ignored) {
		}
	}

	/**
	 * If set to true, container and and children that has been inserted with a pre-specified ID (which is
	 * the case in an insert operation that was the result of a move operation), will keep its
	 * id if it does not already exist in the model. If the ID exists, the ID will be updated to a new
	 * (unique) ID to prevent having duplicates in the model.
	 * <p>
	 * USE WITH CAUTION!!
	 *
	 * @param preserve if true this model will preserve all ID's of containers and childs from and overwrite
	 */
	public static void setPreserveIdsOnInsert(boolean preserve) {
		// The flag is static, so it affects every model in the JVM at once.
		preserveIdsOnInsert = preserve;
	}

	/**
	 * Converts the packed file of an element in place.
	 */
	@FunctionalInterface
	interface ConversionMethod {
		/**
		 * Matched by PackedFileImpl::compressFile and PackedFileImpl::decompressFile, which
		 * convert the file in place.
		 */
		void convert(File file, Activity activity) throws IOException, InterruptedException, ClassNotFoundException;
	}

	@FunctionalInterface
	interface FetchMethod<R> {
		/**
		 * fetchLazyHelper calls this with the main file or with the temporary save file, plus the
		 * object id within that packed file.
		 */
		R fetch(File mainFile, int objectId) throws IOException;
	}
}
