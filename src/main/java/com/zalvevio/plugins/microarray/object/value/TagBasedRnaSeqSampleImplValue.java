package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of TagBasedRnaSeqSampleImpl in the older form; its restoreState still reads it.
 */
public class TagBasedRnaSeqSampleImplValue extends AbstractExperimentalSampleValue {

    private static final long serialVersionUID = 1L;
}
