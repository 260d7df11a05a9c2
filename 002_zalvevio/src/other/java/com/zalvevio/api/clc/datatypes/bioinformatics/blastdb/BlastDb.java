/*
 * Holds a BLAST database as a named object with a file directory and a base database name. It
 * resolves the two into a full path and checks whether the database files exist on disk.
 * Subclasses supply the class key and the serialization round trip for each database type.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;

import java.io.File;

public abstract class BlastDb extends AbstractClcObject implements Replaceable {

    private static final long serialVersionUID = -4321138601461322966L;
    private String dbName;
    private String path;

    public BlastDb() {
    }

    /**
     * Path and dbName are set first, and only setName runs between startNoUndoBlock and
     * endNoUndoBlock.
     */
    public BlastDb(String name, String dbname, String path) {
        setPath(path);
        setDbName(dbname);

        startNoUndoBlock();
        setName(name);
        endNoUndoBlock();
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String name) {
        this.dbName = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Splits at the last separator. Example: "/data/db/nt" becomes directory "/data/db" and name
     * "nt". If there is no separator, lastIndexOf returns -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String getFullPath(String fullPathName) {
        return getFullPath(fullPathName.substring(0, fullPathName.lastIndexOf(File.separatorChar)), fullPathName
                .substring(fullPathName.lastIndexOf(File.separatorChar) + 1));
    }

    /**
     * Takes the parent directory of the first regular file listed, passed through
     * FileUtil.getShortPathName, and appends the name to it. If there are no files, the result is
     * just the separator plus the name. If listFiles returns null, the loop throws
     * NullPointerException.
     */
    public static String getFullPath(String path, String name) {
        String fullPath = "";
        for (File f : new File(path).listFiles()) {
            if (f.isFile()) {
                String p = FileUtil.getShortPathName(f.getAbsolutePath());
                fullPath = p.substring(0, p.lastIndexOf(File.separatorChar));
                break;
            }
        }
        return fullPath + File.separatorChar + name;
    }

    public String getFullPath() {
        return (getFullPath(path, dbName));
    }

    /**
     * Checks for the header and alias files of both the nucleotide and protein kinds, so either
     * kind counts as available.
     */
    public boolean isAvailable() {
        File nucl = new File(getFullPath() + ".nhr");
        File prot = new File(getFullPath() + ".phr");
        File protAlias = new File(getFullPath() + ".pal");
        File nuclAlias = new File(getFullPath() + ".nal");
        return nucl.exists() || prot.exists() || protAlias.exists() || nuclAlias.exists();
    }
}
