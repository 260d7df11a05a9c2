package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of SymbolContainerTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SymbolContainerTrackletValue extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public String alphabet;
}
