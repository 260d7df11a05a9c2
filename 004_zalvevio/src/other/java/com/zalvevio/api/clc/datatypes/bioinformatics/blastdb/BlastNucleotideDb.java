/*
 * Serializes a nucleotide BLAST database through a BlastNucleotideDbValue. writeReplace stores the
 * base object state plus the database name and path, and restoreState reads them back in the same
 * order. The shown code neither writes nor reads other state.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.data.bioinformatics.blast.BlastNucleotideDbValue;

import java.io.ObjectStreamException;

public class BlastNucleotideDb extends BlastDb {

    public BlastNucleotideDb() {
    }

    public BlastNucleotideDb(String name, String dbName, String path) {
        super(name, dbName, path);

    }
    
    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastNucleotideDb";
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // The cast fails with ClassCastException for any other value type, such as a protein
        // database value.
        BlastNucleotideDbValue value = (BlastNucleotideDbValue)state;
        // Base state is restored first, then the two BLAST-specific fields are applied through the
        // inherited setters.
        super.restoreStateClcObject(value);
        this.setDbName(value.dbName);
        this.setPath(value.path);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        BlastNucleotideDbValue value = new BlastNucleotideDbValue();
        // Base fields go into the value before dbName and path, the same order restoreState reads
        // them.
        super.writeReplaceClcObject(value);
        
        value.dbName = this.getDbName();
        value.path = this.getPath();

        return value;
    }

    
}
