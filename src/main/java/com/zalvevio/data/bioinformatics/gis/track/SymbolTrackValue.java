package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of SymbolTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SymbolTrackValue extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;

    public String alphabet;
}
