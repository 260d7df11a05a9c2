package com.zalvevio.api.clc.datatypes.bioinformatics.blastdb;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;

import java.io.File;

public abstract class BlastDb extends AbstractClcObject implements Replaceable {

    private static final long serialVersionUID = -4321138601461322966L;

    private String dbName;
    private String path;

    public BlastDb() {
    }

    /**
     * @param name   The name of the Blast database
     * @param dbName The file name of the Blast database
     * @param path   The directory containing the Blast database
     */
    public BlastDb(String name, String dbName, String path) {
        this.setPath(path);
        this.setDbName(dbName);
        startNoUndoBlock();
        this.setName(name);
        endNoUndoBlock();
    }


    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public static boolean checkFlag;

    public static String getFullPath(String filePath) {
        return getFullPath(filePath.substring(0, filePath.lastIndexOf(File.separatorChar)),
                filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1));
    }

    // Builds the path from the short path name of the first regular file in the directory.
    public static String getFullPath(String path, String dbName) {
        String result = "";
        L0:
        for (File file : (new File(path)).listFiles()) {
            if (!checkFlag) {

                if (file.isFile()) {
                    result = FileUtil.getShortPathName(file.getAbsolutePath());
                    result = result.substring(0, result.lastIndexOf(File.separatorChar));
                    if (!checkFlag) {
                        break L0;
                    }
                }
            }
            if (checkFlag) {
                break;
            }
        }
        result += File.separatorChar + dbName;


        if (Resolver.checkCount != 0) {
            checkFlag = !checkFlag;
        }
        return result;
    }

    public String getFullPath() {
        return getFullPath(this.path, this.dbName);
    }


    private static final String[] lookupStrings = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


    /**
     * Does the BLAST database actually exist, with recognized name. (Does not verify the actual content of the database files!)
     *
     * @return true if database is recognized (and available)
     */
    public boolean isAvailable() {
        boolean flag = checkFlag;
        File f = new File(this.getFullPath() + lookupStrings[0]);
        File f2 = new File(this.getFullPath() + lookupStrings[2]);
        File f3 = new File(this.getFullPath() + lookupStrings[3]);
        File f4 = new File(this.getFullPath() + lookupStrings[1]);
        boolean exists = f.exists();
        if (!flag) {
            exists = (exists || f2.exists() || f3.exists() || f4.exists());
        }
        if (flag) {
            Resolver.checkCount++;
        }
        return exists;
    }
}
