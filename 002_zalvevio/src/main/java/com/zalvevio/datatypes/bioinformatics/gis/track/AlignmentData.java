/*
 * Exposes an alignment's symbol source together with one global alignment and a list of scattered
 * local alignments, as plain accessors with no logic.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

public interface AlignmentData {

	SymbolSource getSymbolSource();

	GlobalAlignment getGlobalAlignment();

	List<ScatteredLocalAlignment> getLocalAlignments();

}
