package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A sequence cluster made of BLAST hits against the query as main sequence. Its matches are not
 * extended over their unaligned ends.
 */
public interface BlastSequenceCluster extends SequenceCluster {
}
