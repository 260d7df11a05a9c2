package com.zalvevio.data.bioinformatics.sequencecluster.graph;

/**
 * Saved state of CounterSequenceClusterGraph: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CounterSequenceClusterGraphValue extends AbstractSequenceClusterGraphValue {

    private static final long serialVersionUID = 1L;

    public String counter;
}
