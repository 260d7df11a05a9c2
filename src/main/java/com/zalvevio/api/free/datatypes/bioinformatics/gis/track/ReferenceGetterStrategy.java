package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * How a tracklet gets at its reference sequence, which is kept elsewhere. Strategies are equal
 * when they give the same reference.
 */
public interface ReferenceGetterStrategy {

    /**
     * The reference sequence.
     */
    SymbolSource get();
}
