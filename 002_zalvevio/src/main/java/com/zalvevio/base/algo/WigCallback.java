/*
 * Receives the wiggle parser's output: one call per rejected line and one per finished block of
 * points with its chromosome and range.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;

import java.util.List;

public interface WigCallback {
	public void skippedLine(FormatReaderSkippedEntry entry);

	public void handleSteps(String region, List<DataPoint> stepList, int start,
			int stop) throws ChromosomeRangeViolationException;
}
