/*
 * Holds fixed identifiers for the combined report's elements and builds column identifiers by
 * appending a level or mean boundary to a fixed prefix.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

public class TargetRegionStatisticsCombinedReportIdentifiers {

	public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("trs.summary.combined");
	public static final ReportElementIdentifier TARGET_COVERAGE = new ReportElementIdentifier("trs.coverage.info.combined");
	public static final ReportElementIdentifier SPECIFICITY = new ReportElementIdentifier("trs.specificity.combined");
	public static final ReportElementIdentifier BASE_COVERAGE = new ReportElementIdentifier("trs.coverage.base.combined");
	public static final ReportElementIdentifier MEAN_COVERAGE = new ReportElementIdentifier("trs.coverage.mean.combined");
	
	/**
	 * Level 10 gives "trs.coverage.info.10".
	 */
	public static final ReportTableColumnIdentifier getCoverageSummaryColumnIdentifier(final int level) {
		return new ReportTableColumnIdentifier("trs.coverage.info." + level);
	}
	
	/**
	 * The double is appended as Java prints it, so 1.0 gives a suffix of "1.0" and 0.2 gives
	 * "0.2".
	 */
	public static ReportTableColumnIdentifier getCoveragePerMeanColumnIdentifier(final double boundaryMean) {
		return new ReportTableColumnIdentifier("trs.coverage.per.mean.combined." + boundaryMean);
	}

}
