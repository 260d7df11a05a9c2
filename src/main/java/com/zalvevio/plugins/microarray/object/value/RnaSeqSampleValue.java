package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of RnaSeqSampleImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RnaSeqSampleValue extends AbstractClcObjectExperimentalSampleValue {

    private static final long serialVersionUID = 1L;

    public Object transcriptLevelSample;
}
