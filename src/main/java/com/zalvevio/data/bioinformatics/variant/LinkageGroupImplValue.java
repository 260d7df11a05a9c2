package com.zalvevio.data.bioinformatics.variant;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of LinkageGroupImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LinkageGroupImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String id;
}
