package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRole;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MetadataAssociation: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataAssociationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public MetadataRole role;
    public MetadataRowReference rowReference;
}
