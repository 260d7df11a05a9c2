package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.LazyReferenceMapValue;

/**
 * Saved state of the sample columns map of an experimental sample: the keys are written as the names of the column enums.
 */
public class ExperimentalSampleColumnsMapValue extends LazyReferenceMapValue {

    private static final long serialVersionUID = 1L;
}
