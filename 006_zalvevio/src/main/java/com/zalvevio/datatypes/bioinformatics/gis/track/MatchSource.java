/*
 * Supplies a match track session with a global alignment, the matches and the reference symbols;
 * here an anonymous adapter over a match list implements it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

public interface MatchSource {
    GlobalAlignment getGlobalAlignment();

    List<ScatteredLocalAlignment> getMatches();

    SymbolSource getReferenceSequence();
}
