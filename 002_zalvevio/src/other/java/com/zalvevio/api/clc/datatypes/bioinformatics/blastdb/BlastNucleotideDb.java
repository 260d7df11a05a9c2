/*
 * Represents a nucleotide BLAST database. Serialization swaps it for a BlastNucleotideDbValue that
 * carries the common object state plus dbName and path.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.data.bioinformatics.blast.BlastNucleotideDbValue;

import java.io.ObjectStreamException;

public class BlastNucleotideDb extends BlastDb {

    public BlastNucleotideDb() {
    }

    public BlastNucleotideDb(String name, String dbname, String path) {
        super(name, dbname, path);
    }

    @Override
    public String getClassKey() {
        // This key names a package different from the class's own, so any stored data that uses
        // the key must stay in step with it.
        return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastNucleotideDb";
    }

    /**
     * Restores the common object state first and then the two BLAST fields, in the same order that
     * writeReplace fills them.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        BlastNucleotideDbValue val = (BlastNucleotideDbValue) o;
        super.restoreStateClcObject(val);
        setDbName(val.dbName);
        setPath(val.path);
    }

    /**
     * Reads the fields through the getters, so the value object carries exactly what restoreState
     * will set back.
     */
    public Object writeReplace() throws ObjectStreamException {
        BlastNucleotideDbValue val = new BlastNucleotideDbValue();
        super.writeReplaceClcObject(val);
        val.dbName = getDbName();
        val.path = getPath();
        return val;
    }
}
