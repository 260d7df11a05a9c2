package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of ExpressionArrayImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ExpressionArrayImplValue2 extends AbstractExperimentalSampleValue2 {

    private static final long serialVersionUID = 1L;
}
