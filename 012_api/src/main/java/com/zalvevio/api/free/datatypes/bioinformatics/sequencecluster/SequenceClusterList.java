/*
 * A list of sequence clusters, viewable as a table, with a mapper that gets the main sequence of
 * each entry.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public interface SequenceClusterList extends ClusterBasedReadMappingObject, Tabular {

    /**
     * A Sequence entry maps to itself and any other entry is cast to SequenceCluster, so an object
     * that is neither fails with ClassCastException.
     */
    public static final Mapper<ClcObject,Sequence> TO_MAIN_SEQUENCE = new Mapper<ClcObject,Sequence>() {
        public Sequence getMappingOf(final ClcObject source) {
            return source instanceof Sequence ? (Sequence)source : ((SequenceCluster)source).getMainSequence();
        }
    };

    public int size();

    public TypedClcTableModel getTableModel();
}
