package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.data.bioinformatics.blast.BlastNucleotideDbValue;

import java.io.ObjectStreamException;

/** Implementation of {@link BlastDb} for nucleotides. */
@SuppressWarnings("serial")
public class BlastNucleotideDb extends BlastDb {

	/** Instantiates a new blast nucleotide db. */
	public BlastNucleotideDb() {
	}

	/**
	 * Instantiates a new blast nucleotide db.
	 * 
	 * @param dbNavigatorName
	 *            the db navigator name
	 * @param dbName
	 *            the db name
	 * @param path
	 *            the path
	 */
	public BlastNucleotideDb(String dbNavigatorName, String dbName, String path) {
		super(dbNavigatorName, dbName, path);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.AbstractClcObject#getClassKey()
	 */
	@Override
	public String getClassKey() {
		// A fixed string, not derived from this class's name or package, so moving or renaming the
		// class leaves the key unchanged.
		return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastNucleotideDb";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.AbstractClcObject#restoreState(java.lang.Object)
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Throws ClassCastException unless the state is a BlastNucleotideDbValue. Base state is
		// restored first, then the two fields.
		BlastNucleotideDbValue bdbov = (BlastNucleotideDbValue) value;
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
		BlastNucleotideDbValue bdbov = new BlastNucleotideDbValue();
		super.writeReplaceClcObject(bdbov);
		bdbov.dbName = getDbName();
		bdbov.path = getPath();
		return bdbov;
	}

}
