package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of SymbolGraphTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SymbolGraphTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public Object graph;
    public Object statsData;
}
