package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of BlastProteinDb: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastProteinDbValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String dbName;
    public String path;
}
