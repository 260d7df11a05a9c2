package com.zalvevio.data.bioinformatics.pfam;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of PfamDatabaseImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PfamDatabaseValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String dbName;
    public double dbVersion;
    public String[] filenames;
    public int[] ids;
    public int[] lengths;
    public String[] uniqueIds;
}
