/*
 * Represents a protein BLAST database. It mirrors the nucleotide variant but serializes through
 * BlastProteinDbValue and uses its own class key.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.data.bioinformatics.blast.BlastProteinDbValue;

import java.io.ObjectStreamException;

public class BlastProteinDb extends BlastDb {

    public BlastProteinDb() {
    }

    public BlastProteinDb(String name, String dbname, String path) {
        super(name, dbname, path);
    }

    @Override
    public String getClassKey() {
        // This class key is returned for every protein database, so stored data refers to this
        // exact string.
        return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastProteinDb";
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // The cast requires a BlastProteinDbValue; any other value throws ClassCastException.
        BlastProteinDbValue val = (BlastProteinDbValue) o;
        super.restoreStateClcObject(val);
        setDbName(val.dbName);
        setPath(val.path);
    }

    /**
     * Fills the common object state through the superclass and then adds dbName and path.
     */
    public Object writeReplace() throws ObjectStreamException {
        BlastProteinDbValue val = new BlastProteinDbValue();
        super.writeReplaceClcObject(val);
        val.dbName = getDbName();
        val.path = getPath();
        return val;
    }
}
