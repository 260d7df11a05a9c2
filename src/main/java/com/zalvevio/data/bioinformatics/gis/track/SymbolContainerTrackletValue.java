package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SymbolContainerTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SymbolContainerTrackletValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String alphabet;
}
