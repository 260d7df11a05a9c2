package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MetadataColumn: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataColumnValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String constraint;
    public String description;
    public String id;
    public String name;
    public Object type;
}
