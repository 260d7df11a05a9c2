/*
 * Exposes the minimum, maximum, median and mean coverage of a targeted-region statistics report to
 * a generic coverage accessor. supports recognises the report by its identifier. Each getter then
 * opens the report's SUMMARY table anew and reads the COUNT cell of one row: minimum and maximum
 * as longs, median and mean as decimals. A missing cell value becomes a CoverageAccessorException
 * that names the row.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessorContributor;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessorException;

public class TargetRegionsStatisticsCoverageAccessorContributor implements CoverageAccessorContributor {

	public TargetRegionsStatisticsCoverageAccessorContributor() {
	}

	@Override
	public boolean supports(Report report) {
		ReportIdentifier identifier = report.getIdentifier();
		// Any report whose identifier differs from REPORT is refused, and the getters assume a
		// report that passed this check.
		return TargetRegionStatisticsReportIdentifiers.REPORT.equals(identifier);
	}

	@Override
	public String getDescription() {
		return "QC for Targeted Sequencing";
	}

	@Override
	public long getMinCoverage(Report report) throws CoverageAccessorException {
		return getLongInCoverageTable(report, TargetRegionStatisticsReportIdentifiers.MIN_COVERAGE);
	}

	@Override
	public long getMaxCoverage(Report report) throws CoverageAccessorException {
		return getLongInCoverageTable(report, TargetRegionStatisticsReportIdentifiers.MAX_COVERAGE);
	}

	@Override
	public double getMedianCoverage(Report report) throws CoverageAccessorException {
		return getDoubleInCoverageTable(report, TargetRegionStatisticsReportIdentifiers.MEDIAN_COVERAGE);
	}

	@Override
	public double getAverageCoverage(Report report) throws CoverageAccessorException {
		return getDoubleInCoverageTable(report, TargetRegionStatisticsReportIdentifiers.MEAN_COVERAGE);
	}

	/**
	 * The null check must come before the return, because unboxing a null Long would throw
	 * NullPointerException instead of the checked CoverageAccessorException that callers handle.
	 */
	private long getLongInCoverageTable(Report report, ReportTableRowIdentifier rowIdentifier) throws CoverageAccessorException {
		ReportTableQuerying tableQuerying = forCoverageTable(report);
		ReportTableCellQuerying cellQuerying = tableQuerying.forCell(rowIdentifier, TargetRegionStatisticsReportIdentifiers.COUNT);
		Long l = cellQuerying.getLong();
		if (l == null)
			throw new CoverageAccessorException("Unexpectedly got null value in " + rowIdentifier);
		return l;
	}

	/**
	 * Works like the long variant but reads the cell with getDecimal, so median and mean keep
	 * their fractional part.
	 */
	private double getDoubleInCoverageTable(Report report, ReportTableRowIdentifier rowIdentifier) throws CoverageAccessorException {
		ReportTableQuerying tableQuerying = forCoverageTable(report);
		ReportTableCellQuerying cellQuerying = tableQuerying.forCell(rowIdentifier, TargetRegionStatisticsReportIdentifiers.COUNT);
		Double d = cellQuerying.getDecimal();
		if (d == null)
			throw new CoverageAccessorException("Unexpectedly got null value in " + rowIdentifier);
		return d;
	}

	/**
	 * Builds a fresh query on every call instead of caching one, so the contributor holds no
	 * per-report state between calls.
	 */
	private ReportTableQuerying forCoverageTable(Report report) {
		ReportQuerying reportQuerying = ReportQuerying.forReport(report);
		ReportTableQuerying tableQuerying = reportQuerying.forTable(TargetRegionStatisticsReportIdentifiers.SUMMARY);
		return tableQuerying;
	}
}
