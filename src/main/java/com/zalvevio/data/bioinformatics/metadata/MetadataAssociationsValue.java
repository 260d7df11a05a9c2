package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of MetadataAssociations: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataAssociationsValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<MetadataTableReference, MetadataAssociation> associations;
}
