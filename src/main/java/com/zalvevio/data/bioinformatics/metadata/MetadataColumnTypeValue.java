package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MetadataColumnType: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataColumnTypeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String id;
}
