package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of the annotation arrays: AbstractAnnotationArray fills these fields and reads them back.
 */
public class AbstractAnnotationArrayValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String columnsUniqueId;
    public int columnsId;
    public int rowCount;
}
