/*
 * Manages a recycle bin kept as a directory in a file-system persistence, and remembers for each
 * recycled structure its former parent id, removal time and user. moveBefore records that
 * information in a map keyed by structure id, stored as entry origMapId of the ".clcinfo" packed
 * file in the bin directory. readOrigMap and writeOrigMap share a cached copy of that map, which
 * is reused only while the file's modification time is unchanged. The lookups for original
 * container, removal time and user answer only for structures still inside the bin. remove deletes
 * single structures for good, and empty clears everything except the .acl file. Read and write
 * access both require the current user's own bin or admin permission.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.clc.persistence.file.NoSuchPackedFileEntryException;
import com.zalvevio.api.clc.persistence.file.PackedFile;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.RecycleBinObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * Recycle bin of a file system persistence, remembering where each removed structure came from.
 */
public class FileSystemRecycleBin extends AbstractFileSystemPersistenceContainer implements RecycleBinRestoreSupport {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence,"FileSystemRecycleBin");

	/**
	 * Holder class, so the two icons are loaded only when getIcon first touches it, not when the
	 * recycle bin class loads.
	 */
	private static final class LazyInitialized {
		private static final Icon EMPTY_BIN_ICON = IconLoader.loadIcon("actions/trash_16_n_p.png");
		private static final Icon NON_EMPTY_BIN_ICON = IconLoader.loadIcon("actions/fulltrash_16_n_p.png");
	}

	/** the user who owns the recycle bin, if any */
	private String recycleBinUserId;

	/**
	 * The recycleBinUserId argument may be null, since the bin need not belong to a user.
	 */
	public FileSystemRecycleBin(AbstractFileSystemPersistenceContainer parent, File dir, String name, String recycleBinUserId) {
		super(parent, dir);
		this.name = name;
		this.recycleBinUserId = recycleBinUserId;
	}

	@Override
	public long size() {
		// The .acl file's length is subtracted so that access-control data does not count as bin
		// content; if .acl is absent, File.length gives 0 and nothing is subtracted.
		File aclFile = new File(getDir(), ".acl");
		return FileUtil.size(getDir()) - aclFile.length();
	}

	/**
	 * Deletes all files under the given directory recursively. Does not delete the directory itself.
	 * 
	 * @param dir directory to delete contents of
	 * @param filter filter selecting the top level files to delete, or null for all
	 * @return true if all files and folders were deleted, false if the directory could not be listed or any deletion
	 *         failed.
	 */
	private static boolean deleteContents(File dir, FileFilter filter) {
		boolean res = true;
		// listFiles returns null when dir is not a directory or cannot be read, and that is
		// reported as false.
		File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
		if (files == null) {
			return false;
		}
		for (File currentFile : files) {
			if (currentFile.isDirectory()) {
				// A subdirectory is emptied first because File.delete fails on a non-empty
				// directory; the recursive call sits left of && so it still runs after an earlier
				// failure.
				res = deleteContents(currentFile, null) && res;
			}
			// A failed deletion is logged and folded into the result, but the loop goes on, so one
			// stuck file does not block the rest.
			boolean success = currentFile.delete();
			if (!success) {
				LOGGER.error("could not delete " + currentFile.getAbsolutePath());
			}
			res = success && res;
		}
		return res;
	}

	@Override
	public void empty() {
		// The index is updated before any file is removed, and the bin's own id is added again for
		// its directory.
		getPersistenceModel().removeRecycledFromIndex(this);
		getPersistenceModel().addToIdIndex(this, getDir());
		// The filter spares .acl only at the top level; recursion passes a null filter, so .acl
		// files inside subdirectories are deleted too.
		deleteContents(getDir(), pathname -> !".acl".equals(pathname.getName()));
		notifyListenersContent();
		// The info file is recreated holding only a fresh ClcFileInfo with the bin's id, so the
		// recycle-info map is gone and the changed file time makes readOrigMap reload.
		File infoFile = new File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
		infoFile.delete();
		ClcFileInfo fi = new ClcFileInfo();
		fi.setId(getId());
		// A write failure is only logged; count is still reset to zero afterwards.
		try (PackedFile pf = PackedFileImpl.getPackedFile(infoFile)) {
			pf.writeMainObject(fi);
		} catch (Exception e) {
			LOGGER.error("",e);
		}

		count = 0;
	}

	@Override
	public void remove(VoidResultHandler handler, PersistenceStructure object, PersistenceTransaction t) {
		// Handler form of remove: the handler gets null on success, and any non-persistence
		// exception is wrapped, so it always receives either null or a PersistenceException.
		try {
			remove(object, t);
			handler.callHandler(null);
		} catch (Exception e) {
			if (e instanceof PersistenceException) {
				handler.callHandler((PersistenceException)e);
			} else {
				handler.callHandler(new PersistenceException(e));
			}
		}
	}

	@Override
	public void update(VoidResultHandler handler, PersistenceElement object, PersistenceTransaction t) {
		// Saving into the bin is always refused through the handler rather than thrown.
		handler.callHandler(new OperationNotAllowedException("Cannot save to recycle bin."));
	}

	@Override
	public Icon getIcon() {
		// The icon is chosen again from count() on each call, so it follows removals and empty().
		if (count() == 0) {
			return LazyInitialized.EMPTY_BIN_ICON;
		}
		return LazyInitialized.NON_EMPTY_BIN_ICON;
	}

	@Override
	public Icon getOpenIcon() {
		return getIcon();
	}

	@Override
	public void remove(PersistenceStructure object, PersistenceTransaction t) throws PersistenceException {
		// Only structures currently in the bin may be deleted permanently; others are rejected
		// before the index is touched.
		if (!PersistenceUtil.isRecycled(object)) {
			throw new PersistenceException("Cannot permanently remove " + object.getName() + ". It is not in the recycle bin.");
		}
		getPersistenceModel().removeRecycledFromIndex(object);
		boolean success = true;
		File f = null;
		// For a container, its contents are deleted first so the directory itself can then be
		// deleted.
		if (object instanceof PersistenceContainer) {
			// object == container
			f = ((AbstractFileSystemPersistenceContainer)object).getDir();
			success = success && FileUtil.deleteContents(f);
		} else {
			// object == file
			if (FileObject.class.isAssignableFrom(object.getType())) {
				// File objects delete the file they point to; other structures delete the packed
				// file found from the parent directory and the structure name.
				f = ((FileObject)object.getObject()).getFile();
			} else {
				f = ContainerUtils.getFile(((AbstractFileSystemPersistenceContainer)object.getParent()).getDir(), object.getName(), true);
			}
		}
		// Short-circuit: if emptying a container's contents failed, the directory delete is not
		// tried and the exception reports that directory.
		success = success && f.delete();
		if (!success) {
			throw new PersistenceException("Could not delete: " + f.getAbsolutePath());
		}
		// Without a transaction, listeners hear of the removal at once; with one, the removal is
		// recorded in the transaction instead.
		if (t == null) {
			PersistenceStructure removed = object;
			notifyListenersRemoved(new PersistenceStructure[] {removed});
		} else {
			((PersistenceTransactionImpl)t).removed(this, object);
		}
		// count drops only after the deletion succeeded; any failure above throws first.
		count--;
	}

	@Override
	public void moveBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {

		// The old parent and the time are taken before super.moveBefore, because the move changes
		// the structure's parent.
		PersistenceContainer oldParent = object.getParent();
		long now = System.currentTimeMillis();
		super.moveBefore(object, t, reference);
		Map<String, RecycleInfo> origMap = readOrigMap();
		String username = null;
		// The user id comes from the authenticator's session when present; if there is none or it
		// is null, the OS "user.name" property is used.
		if (getAuthenticator() != null) {
			username = getAuthenticator().getSession().getUserId();
		}
		if (username == null) {
			username = System.getProperty("user.name");
		}
		// Keyed by structure id, so recycling the same id again replaces its earlier record.
		origMap.put(object.getId(), new RecycleInfo(oldParent.getId(), now, username));
		writeOrigMap(origMap);
	}

	@Override
	protected List<PersistenceStructure> getList() throws PersistenceException {
		if (!existsDir()) {
			// must handle that not existing listFiles() returns null.
			// and that listFiles() will return null if not an directory.
			return new ArrayList<>();
		}
		return super.getList();
	}

	/**
	 * Map last read or written, valid only while the info file's modification time equals
	 * cachedOrigMapLastModified.
	 */
	private Map<String, RecycleInfo> cachedOrigMap = null;
	private long cachedOrigMapLastModified;

	/**
	 * Entry number of the map inside the info file; readOrigMap treats 0 as having no map.
	 */
	private int origMapId = 1;

	/** Writes the map of recycle info to the info file and updates the cached copy. */
	private synchronized void writeOrigMap(Map<String, RecycleInfo> origMapToBeWritten) {
		try {
			File infoFile = new File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
			try (PackedFile pf = PackedFileImpl.getPackedFile(infoFile)) {
				ClcFileInfo fi = (ClcFileInfo)pf.readMainObject();
				if (fi == null) {
					fi = new ClcFileInfo();
					fi.setId(getId());
				}
				// The cache and timestamp are refreshed only after a successful overwrite, so the
				// next readOrigMap uses the cache instead of rereading; on failure the error is
				// only logged and the old cache stays.
				pf.overWriteObject(origMapId, origMapToBeWritten);
				cachedOrigMap = origMapToBeWritten;
				cachedOrigMapLastModified = infoFile.lastModified();
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	/** Reads the map of recycle info, using the cached copy if the info file is unchanged. */
	private Map<String, RecycleInfo> readOrigMap() {

		File infoFile = new File(getDir().getAbsolutePath() + Platform.getFileSeparator() + ".clcinfo");
		long lastModified = infoFile.lastModified();
		// A copy is returned so callers such as moveBefore can change the map without touching the
		// cache until writeOrigMap.
		if (cachedOrigMapLastModified == lastModified && cachedOrigMap != null) {
			// no changes from disk or outside
			return new HashMap<>(cachedOrigMap);
		}

		Map<String, RecycleInfo> origMap = null;
		if (infoFile.exists()) {
			Map<String, RecycleInfo> map;
			try (PackedFile pf = PackedFileImpl.getPackedFile(infoFile)) {
				ClcFileInfo fi = (ClcFileInfo)pf.readMainObject();
				if (fi != null) {
					int id = origMapId;
					if (id == 0) {
						map = null;
					} else {
						map = (Map<String, RecycleInfo>)pf.readObject(id);
					}
					origMap = map;
				}
			} catch (NoSuchPackedFileEntryException nspfee) {
				writeNewInfoFile();
			} catch (Exception e) {
				LOGGER.error("readOrigMap(): ", e);
				writeNewInfoFile();
			}
		}
		if (origMap == null) {
			origMap = new HashMap<>();
		}

		// The time stored is the one read before loading, so a change to the file after that point
		// makes the next call reload.
		cachedOrigMap = origMap;
		cachedOrigMapLastModified = lastModified;

		return new HashMap<>(cachedOrigMap);
	}

	private RecycleInfo getRecycleInfo(PersistenceStructure struct) {
		Map<String, RecycleInfo> origMap = readOrigMap();

		// Info is given only while the structure's parent is this bin; once restored elsewhere the
		// answer is null, even if an old record remains.
		if (struct.getParent().getId().equals(getId())) {
			// not yet restored
			RecycleInfo rInfo = origMap.get(struct.getId());
			return rInfo;
		}
		// already restored
		return null;
	}

	@Override
	public PersistenceContainer getOriginalContainer(PersistenceStructure struct) throws PersistenceException {
		RecycleInfo rInfo = getRecycleInfo(struct);
		PersistenceContainer res = null;
		if (rInfo != null) {
			String contId = rInfo.origContainer;
			// When the original container was the persistence model itself, the model is returned
			// directly.
			if (getPersistenceModel().getId().equals(contId)) {

				return getPersistenceModel();
			}
			if (getPersistenceModel().exists(contId)) {
				res = (PersistenceContainer)getPersistenceModel().fetch(contId);
			}
		}

		// Both a missing record and a container that no longer exists end in the same user-facing
		// refusal.
		if (rInfo == null || res == null) {
			throw new OperationNotAllowedException("Original folder can no longer be found in " + getPersistenceModel().getName() + ". Just drag " + struct.getName() + " to where you want it instead.");
		}

		return res;
	}

	@Override
	public Date getRemoveTime(PersistenceStructure struct) {
		RecycleInfo rInfo = getRecycleInfo(struct);
		if (rInfo != null) {
			// deleteTime holds milliseconds since the epoch, as taken from
			// System.currentTimeMillis in moveBefore.
			long time = rInfo.deleteTime;
			return new Date(time);
		}
		return null;
	}

	@Override
	public String getUser(PersistenceStructure struct) {
		RecycleInfo rInfo = getRecycleInfo(struct);
		if (rInfo != null) {
			return rInfo.user;
		}
		return null;
	}

	@Override
	public synchronized void reName(String name, PersistenceTransaction t) throws PersistenceExceptionUnchecked {
		// Renaming is always refused.
		throw new PersistenceExceptionUnchecked("Cannot rename recycle bin");
	}

	@Override
	public ClcObject getObject() {
		// One RecycleBinObject is created and reused; its parent is set on every call so it
		// follows the bin's current parent.
		if (folderObject == null) {
			folderObject = new RecycleBinObject(this);
		}
		folderObject.setParent(getParent());
		return folderObject;
	}

	public boolean isRecycleBinRestoreSupportEnabled() {
		return true;
	}

	public void emptyStructuresOlderThan(long milliseconds) throws PersistenceException {
		// Example: milliseconds = 86,400,000 makes the cutoff one day ago, so only structures
		// recycled more than a day ago are removed. Records with a deleteTime of 0 and structures
		// without a record are kept.
		long deleteBefore = System.currentTimeMillis() - milliseconds;
		Map<String, RecycleInfo> readOrigMap = readOrigMap();
		Iterator<PersistenceStructure> list = list();
		while (list.hasNext()) {
			PersistenceStructure structure = list.next();
			RecycleInfo recycleInfo = readOrigMap.get(structure.getId());
			if (recycleInfo != null && recycleInfo.deleteTime != 0 && recycleInfo.deleteTime < deleteBefore) {
				// Each removal passes no transaction, so listeners are notified one by one; an
				// exception from remove ends the sweep.
				remove(structure, null);
			}
		}
	}

	/**
	 * Checks access to bin.
	 * 
	 * @throws PersistenceException
	 */
	private void checkBinAccess() throws PersistenceException {
		// The checks run in order: the model must be set, the model must be active, and the bin
		// must have an id, before any ownership test.
		if (getPersistenceModel() == null) {
			throw new PersistenceException("Unable to check recycle bin access: Recycle bin has no persistence model set.");
		}
		if (!getPersistenceModel().isActive()) {
			LOGGER.warn("Unable to check recycle bin access: Persistence model is not active. Name: {}, location: {}",
					getPersistenceModel().getName(), getPersistenceModel().getDir());
			throw new PersistenceException("Unable to check recycle bin access: The persistence (named: " + getPersistenceModel().getName() + ") is not active.\n\nIt may have been moved or deleted, or read access may be denied.");
		}
		if (getId() == null) {
			throw new PersistenceException("Unable to check recycle bin access: Recycle bin has no ID");
		}
		// users can always access their own recycle bin
		if (getId().equals(getPersistenceModel().getRecycleBin().getId())) {
			return;
		}
		// if the recycle bin belongs to another user, access is only allowed if current user is administrator
		if (getAuthenticator() != null) {
			try {
				// checkAdminPermission signals a non-admin by throwing, which is caught so control
				// reaches the final refusal. With no authenticator, another user's bin is always
				// denied.
				getAuthenticator().checkAdminPermission();
				// if current user is administrator, access is allowed
				return;
			} catch (PersistenceException e) {
				// user is not administrator -> not allowed
			}
		}
		throw new PersistenceException("Only user who owns the recycle bin or administrators can access it.");
	}

	@Override
	public void checkReadPermission() throws PersistenceException {
		// Reading and writing share the same access rule.
		checkBinAccess();
	}

	@Override
	public void checkWritePermission() throws PersistenceException {
		checkBinAccess();
	}

	@Override
	public String getRecycleBinUserId() {
		return recycleBinUserId;
	}

}
