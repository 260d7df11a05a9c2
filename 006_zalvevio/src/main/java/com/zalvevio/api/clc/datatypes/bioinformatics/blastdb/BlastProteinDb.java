package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.data.bioinformatics.blast.BlastProteinDbValue;

import java.io.ObjectStreamException;

/** Implementation of {@link BlastDb} for proteins. */
@SuppressWarnings("serial")
public class BlastProteinDb extends BlastDb {

	/** Instantiates a new blast protein db. */
	public BlastProteinDb() {
	}

	/**
	 * Instantiates a new blast protein db.
	 * 
	 * @param dbNavigatorName
	 *            the db navigator name
	 * @param dbName
	 *            the db name
	 * @param path
	 *            the path
	 */
	public BlastProteinDb(String dbNavigatorName, String dbName, String path) {
		super(dbNavigatorName, dbName, path);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.AbstractClcObject#getClassKey()
	 */
	@Override
	public String getClassKey() {
		// A fixed string, not derived from this class's name or package, so moving or renaming the
		// class leaves the key unchanged.
		return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastProteinDb";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.AbstractClcObject#restoreState(java.lang.Object)
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Throws ClassCastException unless the state is a BlastProteinDbValue. Base state is
		// restored first, then the two fields.
		BlastProteinDbValue bdbov = (BlastProteinDbValue) value;
		super.restoreStateClcObject(bdbov);
		setDbName(bdbov.dbName);
		setPath(bdbov.path);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.AbstractClcObject#writeReplace()
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Must stay in step with restoreState: the same two fields are written here and read back
		// there.
		BlastProteinDbValue bdbov = new BlastProteinDbValue();
		super.writeReplaceClcObject(bdbov);
		bdbov.dbName = getDbName();
		bdbov.path = getPath();
		return bdbov;
	}

}
