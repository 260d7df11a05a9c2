/*
 * Reads coverage figures for the coverage accessor framework from reports whose identifier equals
 * `REPORT_RESEQ`. Each getter looks up the `VALUE` column of the coverage statistics table. Where
 * two rows are given, the row excluding zero coverage is tried before the plain one. A report
 * without that table yields 0; a table in which none of the rows holds a value raises
 * `CoverageAccessorException`.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessorContributor;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessorException;

import java.util.Arrays;

class MappingReportReferenceCoverageAccessorContributor implements CoverageAccessorContributor {

	@Override
	public boolean supports(Report report) {
		ReportIdentifier identifier = report.getIdentifier();
		return QCMappingReportIdentifiers.REPORT_RESEQ.equals(identifier);
	}

	@Override
	public String getDescription() {
		return MappingReportAlgo.NAME+" (resequencing)";
	}

	@Override
	public long getMinCoverage(Report report) throws CoverageAccessorException {
		// The minimum excluding zero coverage is preferred; the overall minimum is used only when
		// that cell has no long value.
		return getLongInCoverageTable(report, QCMappingReportIdentifiers.MIN_EXCL_ZERO_COVERAGE, QCMappingReportIdentifiers.MIN_COVERAGE);
	}

	@Override
	public long getMaxCoverage(Report report) throws CoverageAccessorException {
		// Only one row is tried, so an unreadable max cell throws at once.
		return getLongInCoverageTable(report, QCMappingReportIdentifiers.MAX_COVERAGE);
	}

	@Override
	public double getMedianCoverage(Report report) throws CoverageAccessorException {
		return getDoubleInCoverageTable(report, QCMappingReportIdentifiers.MEDIAN_EXCL_ZERO_COVERAGE, QCMappingReportIdentifiers.MEDIAN_COVERAGE);
	}

	@Override
	public double getAverageCoverage(Report report) throws CoverageAccessorException {
		return getDoubleInCoverageTable(report, QCMappingReportIdentifiers.AVERAGE_EXCL_ZERO_COVERAGE, QCMappingReportIdentifiers.AVERAGE_COVERAGE);
	}
	
	/**
	 * Returns the first row that yields a non-null long; for example, if the first row has no
	 * value and the second holds 12, the result is 12.
	 */
	private long getLongInCoverageTable(Report report, ReportTableRowIdentifier... tryRowIdentifiers) throws CoverageAccessorException {
		ReportTableQuerying tableQuerying = tryForCoverageTable(report);
		// A missing table gives 0 rather than an exception, unlike a table that is present but
		// unreadable.
		if (tableQuerying == null) return 0;
		for (ReportTableRowIdentifier rowIdentifier : tryRowIdentifiers) {
			ReportTableCellQuerying cellQuerying = tableQuerying.tryForCell(rowIdentifier, QCMappingReportIdentifiers.VALUE);
			Long l = cellQuerying.tryGetLong();
			if (l != null) return l;
		}
		throw new CoverageAccessorException("Failed to get values of any of "+Arrays.toString(tryRowIdentifiers));
	}
	
	/**
	 * Same fallback rule as `getLongInCoverageTable`, reading decimals for median and average.
	 */
	private double getDoubleInCoverageTable(Report report, ReportTableRowIdentifier... tryRowIdentifiers) throws CoverageAccessorException {
		ReportTableQuerying tableQuerying = tryForCoverageTable(report);
		if (tableQuerying == null) return 0;
		for (ReportTableRowIdentifier rowIdentifier : tryRowIdentifiers) {
			ReportTableCellQuerying cellQuerying = tableQuerying.tryForCell(rowIdentifier, QCMappingReportIdentifiers.VALUE);
			Double d = cellQuerying.tryGetDecimal();
			if (d != null) return d;
		}
		throw new CoverageAccessorException("Failed to get values of any of "+Arrays.toString(tryRowIdentifiers));
	}

	private ReportTableQuerying tryForCoverageTable(Report report) {
		ReportQuerying reportQuerying = ReportQuerying.forReport(report);
		// Uses the null-returning lookup, which is what the null checks in both readers rely on.
		ReportTableQuerying tableQuerying = reportQuerying.forTableOrNull(QCMappingReportIdentifiers.COVERAGE_STATISTICS);
		return tableQuerying;
	}

}
