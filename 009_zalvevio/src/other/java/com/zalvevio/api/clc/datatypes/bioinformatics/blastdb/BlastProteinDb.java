/*
 * Represents a protein BLAST database as a BlastDb that is saved through a BlastProteinDbValue.
 * writeReplace fills a new value object with the base object state, then dbName and path.
 * restoreState casts the incoming state to that type and copies the same items back, so a field
 * added on one side must also be added on the other.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.data.bioinformatics.blast.BlastProteinDbValue;

import java.io.ObjectStreamException;

public class BlastProteinDb extends BlastDb {

    private static final String classKeyString = decode("");

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public BlastProteinDb() {
    }

    public BlastProteinDb(String name, String dbName, String path) {
        super(name, dbName, path);
    }

    public String getClassKey() {
        return classKeyString;
    }

    /**
     * The cast throws ClassCastException unless the state is a BlastProteinDbValue.
     */
    public void restoreState(Object state) throws ObjectStreamException {

        BlastProteinDbValue v = (BlastProteinDbValue) state;
        super.restoreStateClcObject(v);
        this.setDbName(v.dbName);
        this.setPath(v.path);
    }

    public Object writeReplace() throws ObjectStreamException {

        BlastProteinDbValue v = new BlastProteinDbValue();
        super.writeReplaceClcObject(v);
        v.dbName = this.getDbName();
        v.path = this.getPath();
        return v;
    }
}
