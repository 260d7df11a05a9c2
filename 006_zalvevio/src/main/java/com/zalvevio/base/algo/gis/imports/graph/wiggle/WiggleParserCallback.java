/*
 * Receives WiggleParser output: skipLine for each rejected line, and handleSectionData once per
 * header section with its values and position bounds.
 */
package com.zalvevio.base.algo.gis.imports.graph.wiggle;

import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;

import java.util.List;

public interface WiggleParserCallback {
	public void skipLine(FormatReaderSkippedEntry entry);
	
	public void handleSectionData(String chromosomeName, List<WigglePositionValue> values, int lowestPosition, int highestPosition) throws ChromosomeRangeViolationException;
}
