package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.LazyReferenceMapValue;

/**
 * Saved state of the group columns map of an experimental group: the keys are written as the indexes of the column enums.
 */
public class ExperimentalGroupColumnsMapValue extends LazyReferenceMapValue {

    private static final long serialVersionUID = 1L;
}
