package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;

import java.io.File;

/**
 * The Class BlastDb.
 */
public abstract class BlastDb extends AbstractClcObject implements Replaceable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -4321138601461322966L;
	
	/** The db name. */
	private String dbName;
	
	/** The path. */
	private String path;

	/**
	 * Instantiates a new blast db.
	 */
	public BlastDb() {
	}

	/**
	 * Instantiates a new blast db.
	 * 
	 * @param dbNavigatorName
	 *            the db navigator name
	 * @param dbName
	 *            the db name
	 * @param path
	 *            the path
	 */
	public BlastDb(String dbNavigatorName, String dbName, String path) {
		setPath(path);
		setDbName(dbName);
		// Only the name change is bracketed by the no-undo block; the path and the db name are set
		// as plain fields before it.
		startNoUndoBlock();
		setName(dbNavigatorName);
		endNoUndoBlock();
	}

	/**
	 * Gets the db name.
	 * 
	 * @return the db name
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * Sets the db name.
	 * 
	 * @param dbName
	 *            the new db name
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * Gets the path.
	 * 
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path.
	 * 
	 * @param path
	 *            the new path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Gets the full path.
	 * 
	 * @param path
	 *            the path
	 * @param dbName
	 *            the db name
	 * @return the full path
	 */
	public static String getFullPath(String path, String dbName) {
		// No separator handling beyond the one added: path "/data/db" and dbName "nt" give
		// "/data/db/nt" on Unix, and a path already ending in a separator gives a doubled one.
		return path + File.separatorChar + dbName;
	}

	/**
	 * Gets the full path.
	 * 
	 * @return the full path
	 */
	public String getFullPath() {
		return getFullPath(path, dbName);
	}

	/**
	 * Checks if is available.
	 * 
	 * @return true, if is available
	 */
	public boolean isAvailable() {
		File nucleotideDbFile = new File(getFullPath() + ".nhr");
		File proteinDbFile = new File(getFullPath() + ".phr");
		File proteinDbAlias = new File(getFullPath() + ".pal");
		File nucleotideDbAlias = new File(getFullPath() + ".nal");
		// True if any one of the four files exists, for either sequence type, whichever subclass
		// this is.
		return (nucleotideDbFile.exists() || proteinDbFile.exists()
				|| proteinDbAlias.exists() || nucleotideDbAlias.exists());
	}
}
