package com.zalvevio.data.bioinformatics.metadata;

import com.zalvevio.data.AbstractValue;
import java.util.Map;

/**
 * Saved state of MetadataRow: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataRowValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<String, Object> values;
}
