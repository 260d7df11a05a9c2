package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of ExpressionArrayImpl in the older form; its restoreState still reads it.
 */
public class ExpressionArrayImplValue extends AbstractExperimentalSampleValue {

    private static final long serialVersionUID = 1L;
}
