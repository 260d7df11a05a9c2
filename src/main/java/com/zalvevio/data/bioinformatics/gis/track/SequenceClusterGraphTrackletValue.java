package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of SequenceClusterGraphTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceClusterGraphTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public Object graph;
}
