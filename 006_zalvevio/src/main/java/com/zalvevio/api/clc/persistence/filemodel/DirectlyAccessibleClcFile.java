package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.nio.file.Path;

/**
 * Class responsible maintaining a clc file in the file system.
 * 
 */
public class DirectlyAccessibleClcFile implements Cleanupable, AutoCloseable {
	/** The object given to the constructor */
	ClcObject originalObject;
	/**
	 * Null until setup runs. Afterwards it is set by direct access, by the file system aware
	 * model, or by the local copy.
	 */
	Path filepath = null;
	/** temporary folder holding the persistence used for a local copy */
	private File persistenceFolder = null;

	private FileSystemPersistenceModel persistenceModel = null;
	/** used only if making a temporary copy of object */
	private PersistenceStructure tempObject = null;

	public DirectlyAccessibleClcFile(ClcObject clcObject) throws PersistenceException {
		this.originalObject = clcObject;
		setup();
	}

	protected void initTemporaryPersistenceModel() throws PersistenceException {
		if (persistenceModel != null) {
			return; // already initiated
		}
		try {
			// The folder name is fixed. Leftovers from an earlier run are deleted and a new empty
			// folder is created.
			persistenceFolder = new File(FileUtil.getTempDir(), "direct_access");
			if (persistenceFolder.exists()) { // clear the file system if the folder should already exist
				FileUtil.deleteDirectory(persistenceFolder);
			}
			persistenceFolder.mkdir(); // create a new folder for the new (empty) persistence
			persistenceModel = new FileSystemPersistenceModel(persistenceFolder) {
				@Override
				// always passes pmContainsId as true
				protected PersistenceStructure insertCopyBefore(
						ClcObject oldObject, PersistenceTransaction t,
						PersistenceStructure reference,
						boolean pmContainsId, Activity progressMeasurer)
						throws PersistenceException, InterruptedException {
							return super.insertCopyBefore(oldObject, t, reference, true, progressMeasurer);
				}
			};
		} catch (Exception e) {
			throw new PersistenceException("Failed creating temporary persistence", e);
		}
	}

	/**
	 * Inserts a copy of the object into a temporary directory on the disk.
	 * 
	 * @throws PersistenceException
	 */
	protected void makeLocalCopy() throws PersistenceException {
		initTemporaryPersistenceModel();
		// An object without a persistence model is inserted as a createObject copy. Otherwise the
		// object itself is inserted into the temporary persistence.
		if (originalObject.getPersistenceModel() == null) {
			tempObject = persistenceModel.insertBefore(originalObject.createObject(), null, null);
		} else {
			tempObject = persistenceModel.insertBefore(originalObject, null, null);
		}
		filepath = persistenceModel.acquireDirectAccess(tempObject.getId());
	}

	private void setup() throws PersistenceException {

		PersistenceModel model = originalObject.getPersistenceModel();
		// Order of preference: direct access in a file system model, then the file of a file
		// system aware model. Only otherwise is a temporary local copy made.
		if (model instanceof FileSystemPersistenceModel) {
			FileSystemPersistenceModel fsModel = (FileSystemPersistenceModel)model;
			filepath = fsModel.acquireDirectAccess(originalObject.getId());
		} else if (model instanceof FileSystemAwarePersistenceModel && ((FileSystemAwarePersistenceModel)model).isFileSystemPersistenceModel()) {
			FileSystemAwarePersistenceModel fsAwareModel = (FileSystemAwarePersistenceModel)model;
			filepath = fsAwareModel.getFile(originalObject).toPath();
		} else {
			makeLocalCopy();
		}
	}

	@Override
	public void close() {
		try {
			if (tempObject != null) {
				// The object is removed and then the recycle bin is emptied, so its file is
				// deleted instead of being kept in the temporary bin.
				persistenceModel.remove(tempObject, null);
				persistenceModel.getRecycleBin().empty();
				tempObject = null;

			}
			// Fields are nulled, so a repeated close does nothing further. The folder is only
			// scheduled for deletion at JVM exit.
			if (persistenceModel != null) {

				persistenceModel = null;
				FileUtil.deleteDirectoryOnExit(persistenceFolder);
			}
		} catch (Exception e) {
			// Even if removal fails, the temporary folder is still scheduled for deletion.
			FileUtil.deleteDirectoryOnExit(persistenceFolder);
		}
	}

	@Override
	public void cleanup() {
		close();
	}

	/**
	 * Gets the actual ClcObject located on the disk. Note that this may not be the same as the object provided in the
	 * constructor, since an object previously not located in the file system will be located elsewhere.
	 * 
	 * @return the actual object.
	 */
	public ClcObject getLocalClcObject() {
		// Only a local copy yields a different object than the one given to the constructor.
		if (tempObject != null) {
			return tempObject.getObject();
		} else {
			return this.originalObject;
		}
	}

	/**
	 * Gets the path to the actual object located on the hard disc.
	 * 
	 * @return the path to the actual object.
	 */
	public Path getLocalClcFilename() {
		return filepath;
	}
}
