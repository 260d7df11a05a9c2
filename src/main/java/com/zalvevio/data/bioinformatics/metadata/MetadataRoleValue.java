package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of MetadataRole: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataRoleValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String role;
}
