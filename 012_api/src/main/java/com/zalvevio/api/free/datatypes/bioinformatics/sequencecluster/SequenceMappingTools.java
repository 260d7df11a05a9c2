/*
 * Adapts a single sequence or a single cluster to the SequenceMapping interface as a one-entry
 * mapping. Each indexed getter checks n against a size of 1 before answering, so only entry 0 is
 * reachable.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public class SequenceMappingTools {

    /**
     * A bare sequence has no matches or owning mapping object, so getMatchList and getObject()
     * return null while the sequence serves as both main sequence and entry object.
     */
    public static final SequenceMapping asSequenceMapping(final Sequence sequence) {
        return new SequenceMapping() {
            public int size() {
                return 1;
            }

            public MatchList getMatchList(int n) {
                IndexOutOfBoundsExceptions.checkIndex(n, 1);
                return null;
            }

            public SymbolSource getMainSequence(int n) {
                IndexOutOfBoundsExceptions.checkIndex(n, 1);
                return sequence;
            }

            public ClcObject getObject(int n) {
                IndexOutOfBoundsExceptions.checkIndex(n, 1);
                return sequence;
            }

            public SequenceMappingObject getObject() {
                return null;
            }
        };
    }

    /**
     * Returns the cluster itself as entry object, match list and mapping object. The main sequence
     * is read from the cluster on each call, so it follows any later setMainSequence.
     */
    public static SequenceMapping asSequenceMapping(final AbstractSequenceCluster cluster) {
        return new SequenceMapping() {
            public int size() {
                return 1;
            }

            public ClcObject getObject(int n) {
                IndexOutOfBoundsExceptions.checkIndex(n, 1);
                return cluster;
            }

            public MatchList getMatchList(int n) {
                IndexOutOfBoundsExceptions.checkIndex(n, 1);
                return cluster;
            }

            public SymbolSource getMainSequence(int n) {
                IndexOutOfBoundsExceptions.checkIndex(n, 1);
                return cluster.getMainSequence();
            }

            public SequenceMappingObject getObject() {
                return cluster;
            }
        };
    }
}
