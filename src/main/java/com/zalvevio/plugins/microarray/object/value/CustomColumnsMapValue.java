package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.LazyReferenceMapValue;

/**
 * Saved state of CustomColumnsMap: the keys are written as the names of the column enums.
 */
public class CustomColumnsMapValue extends LazyReferenceMapValue {

    private static final long serialVersionUID = 1L;
}
