package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MetadataRowReference: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataRowReferenceValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long rowId;
    public MetadataTableReference tableReference;
}
