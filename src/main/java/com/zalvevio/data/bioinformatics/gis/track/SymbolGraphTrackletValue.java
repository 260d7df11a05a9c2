package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.datatypes.bioinformatics.gis.track.DoubleStatsData;

/**
 * Saved state of SymbolGraphTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SymbolGraphTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public SequenceGraph graph;
    public DoubleStatsData statsData;
}
