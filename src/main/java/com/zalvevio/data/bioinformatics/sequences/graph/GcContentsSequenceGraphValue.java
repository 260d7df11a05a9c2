package com.zalvevio.data.bioinformatics.sequences.graph;

/**
 * Saved state of GcContentsSequenceGraph: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GcContentsSequenceGraphValue extends AbstractSequenceGraphValue {

    private static final long serialVersionUID = 1L;

    public int windowLength;
}
