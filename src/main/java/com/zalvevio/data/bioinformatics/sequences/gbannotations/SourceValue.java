package com.zalvevio.data.bioinformatics.sequences.gbannotations;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Source: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SourceValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String organism;
    public String scientific;
}
