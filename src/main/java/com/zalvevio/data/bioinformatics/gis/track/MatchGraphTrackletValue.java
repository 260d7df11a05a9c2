package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;

/**
 * Saved state of MatchGraphTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MatchGraphTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public SequenceClusterGraph graph;
}
