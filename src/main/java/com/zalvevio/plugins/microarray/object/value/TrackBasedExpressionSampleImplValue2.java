package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of TrackBasedExpressionSampleImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TrackBasedExpressionSampleImplValue2 extends AbstractExperimentalSampleValue2 {

    private static final long serialVersionUID = 1L;

    public Object genome;
    public String trackId;
}
