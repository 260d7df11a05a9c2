package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GapTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * Utility functions for casting SequenceClusterGraph-data to other data-types
 */
public final class SequenceClusterGraphTools {

    private SequenceClusterGraphTools() {
    }

    /**
     * Uses the cluster's own global alignment and main sequence as the reference.
     */
    public static DoubleSource asDoubleSource(SequenceCluster cluster, SequenceClusterGraph graph, boolean ignoreGaps) {
        return asDoubleSource(cluster, cluster.getGlobalAlignment(), cluster.getMainSequence(), graph, ignoreGaps);
    }

    public static DoubleSource asDoubleSource(final MatchList matchList, final GlobalAlignment ga, final SymbolSource reference, final SequenceClusterGraph graph, final boolean ignoreGaps) {
        return new DoubleSource() {

            // is this ga having gaps, and are we removing them?
            final int[] gaps = ignoreGaps ? ga.getGaps() : new int[0];

            public int length() {
                // One position per gap is removed from the alignment length.
                return ga.getLength(true) - gaps.length;
            }

            // pos is in sequence space when gaps are removed and is mapped into alignment space
            // before lookup.
            public double get(final int pos) {
                // graph is in alignment-space, so positions of graph must be transformed
                final int alignPos;
                if (gaps.length == 0) {
                    alignPos = pos;
                } else {
                    alignPos = ga.getAlignmentPositionMain(true, pos, true);
                }

                // now get value
                return graph.getValue(alignPos, matchList, ga, reference);
            }

            // srcOffset and count are in sequence space. dst receives exactly count values.
            public void arrayCopy(final int srcOffset, final double[] dst, final int dstOffset, final int count) {
                // no gaps to remove: fill the destination directly
                if (gaps.length == 0) {
                    graph.fillValues(srcOffset, matchList, ga, reference, dst, dstOffset, count);
                } else {
                    // for removing gaps, we need the coordinates in alignment-space
                    final int alignStart = ga.getAlignmentPositionMain(true, srcOffset, true);
                    final int alignEnd = ga.getAlignmentPositionMain(true, srcOffset + count, false);

                    // might be faster if no gaps intersect with alignment-space, then the data is not having
                    // gaps
                    if (alignEnd - alignStart == count) {
                        graph.fillValues(alignStart, matchList, ga, reference, dst, dstOffset, count);
                    } else { 
                        // have to remove gaps

                        // first copy to double array all data
                        final double[] alignBuffer = new double[alignEnd - alignStart];
                        graph.fillValues(alignStart, matchList, ga, reference, alignBuffer, 0, alignBuffer.length);

                        // then remove gaps
                        // here we pass alignStart for correctly removing the gaps (and not to copy where the data
                        // is)
                        final double[] seqBuffer = GapTools.removeDataAtGaps(gaps, alignStart, alignBuffer);

                        // copy to dst
                        System.arraycopy(seqBuffer, 0, dst, dstOffset, count);
                    }
                }
            }
        };
    }

}
