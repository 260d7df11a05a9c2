package com.zalvevio.data.bioinformatics.sequences.gbannotations;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Version: its writeReplace fills these fields and its restoreState reads them back.
 */
public class VersionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String version;
}
