/*
 * Exposes a global alignment, a list of scattered local alignments and a symbol source from one
 * object; the interface holds no state and requires no call order.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

public interface AlignmentSource {

    public GlobalAlignment getGlobalAlignment();

    public List<ScatteredLocalAlignment> getScatteredAlignments();

    public SymbolSource getSymbolSource();
}
