package com.zalvevio.data.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.data.AbstractValue;
import java.util.Set;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractVariantValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object[] annotations;
    public Set<String> dbXrefs;
    public LinkageGroup linkageGroup;
    public SequenceAlteration sequenceAlteration;
    public String zygosity;
}
