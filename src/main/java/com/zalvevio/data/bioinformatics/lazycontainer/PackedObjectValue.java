package com.zalvevio.data.bioinformatics.lazycontainer;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of PackedObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PackedObjectValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object packedData;
    public String packingMethod;
}
