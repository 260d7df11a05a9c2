package com.zalvevio.api.clc.report.identifiers;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * Identifier of CNV report elements.
 *
 */
public class CnvReportIdentifiers {

	/** Top level identifier for the CNV reports. **/
	public static final ReportIdentifier REPORT_RESULTS = new ReportIdentifier("cnv.report.results");

	/** Identifier for the results table on coverage distribution per sample. **/
	public static final ReportElementIdentifier SAMPLE_COVERAGE = new ReportElementIdentifier("cnv.sample.coverage");

	/** Identifier for the results table on coverage distribution per chromosome per sample. **/
	public static final ReportElementIdentifier CHR_COVERAGE = new ReportElementIdentifier("cnv.chromosome.coverage");

	/** Identifier for the column with sample name. **/
	public static final ReportTableColumnIdentifier SAMPLE_NAME = new ReportTableColumnIdentifier("cnv.sample.name");

	/** Identifier for the column with sample type. **/
	public static final ReportTableColumnIdentifier SAMPLE_TYPE = new ReportTableColumnIdentifier("cnv.sample.type");

	/** Identifier for the column with number of aligned bases for a sample. **/
	public static final ReportTableColumnIdentifier LIBRARY_SIZE = new ReportTableColumnIdentifier("cnv.library.size");

	/** Identifier for the coverage type. Can be NORMAL/NO TARGET/DISPROPORTIONATE. **/
	public static final ReportTableColumnIdentifier COVERAGE_TYPE = new ReportTableColumnIdentifier("cnv.coverage.type");

	/** Identifier for a chromosome. **/
	public static final ReportTableColumnIdentifier CHR = new ReportTableColumnIdentifier("cnv.chromosome");

	/** Identifier attributed to samples where coverage was correct on most targets. **/
	public static final ReportTableRowIdentifier NORMAL = new ReportTableRowIdentifier("cnv.coverage.normal");

	/** Identifier attributed to samples where no targets are missing. **/
	public static final ReportTableRowIdentifier NO_TARGET = new ReportTableRowIdentifier("cnv.no.target");

	/** Identifier attributed to samples where coverage was disproportionate. **/
	public static final ReportTableRowIdentifier DISPROPORTIONATE = new ReportTableRowIdentifier("cnv.disproportionate");

	/** Identifier for the results table on number of CNVs in samples. **/
	public static final ReportElementIdentifier CNV_CALLS = new ReportElementIdentifier("cnv.calls");

	/** Identifier for loss cnv calls. **/
	public static final ReportTableColumnIdentifier LOSS = new ReportTableColumnIdentifier("cnv.loss");

	/** Identifier for gain cnv calls. **/
	public static final ReportTableColumnIdentifier GAIN = new ReportTableColumnIdentifier("cnv.gain");

	/** Identifier for unknown cnv calls. **/
	public static final ReportTableColumnIdentifier UNKNOWN = new ReportTableColumnIdentifier("cnv.unknown");

	/** Identifier for the total number of cnv calls. **/
	public static final ReportTableColumnIdentifier TOTAL = new ReportTableColumnIdentifier("cnv.total");

	/** Identifier for the cnv counts (can be LOSS/GAIN/UNKNOWN/TOTAL). **/
	public static final ReportTableRowIdentifier CNV_COUNT = new ReportTableRowIdentifier("cnv.count");

	/** Top level identifier for the CNV Algorithm and parameter reports. **/
	public static final ReportIdentifier REPORT_ALGO = new ReportIdentifier("cnv.report.algo");

	/** Identifier for the segmentation method used. **/
	public static final ReportElementIdentifier BIC_OPTIM = new ReportElementIdentifier("cnv.bic.optim");

	/** Identifier for the column with start of bic optimised segment. **/
	public static final ReportTableColumnIdentifier START_BIC = new ReportTableColumnIdentifier("cnv.start.bic");

	/** Identifier for the column with end of bic optimised segment. **/
	public static final ReportTableColumnIdentifier END_BIC = new ReportTableColumnIdentifier("cnv.end.bic");

	/** Identifier for the column with start of max coverage segment. **/
	public static final ReportTableColumnIdentifier START_MAX = new ReportTableColumnIdentifier("cnv.start.max");

	/** Identifier for the column with end of max coverage segment. **/
	public static final ReportTableColumnIdentifier END_MAX = new ReportTableColumnIdentifier("cnv.end.max");

	/** Identifier for the column with number of possible target regions. **/
	public static final ReportTableColumnIdentifier TARGETS = new ReportTableColumnIdentifier("cnv.targets");

	/** Identifier for the column with total number of positions in segment. **/
	public static final ReportTableColumnIdentifier POSITIONS = new ReportTableColumnIdentifier("cnv.positions");

	/** Identifier for the column with sum of baseline track coverage. **/
	public static final ReportTableColumnIdentifier BASELINE = new ReportTableColumnIdentifier("cnv.baseline.coverage");

	/** Identifier for the column with sum of case track coverage. **/
	public static final ReportTableColumnIdentifier CASE = new ReportTableColumnIdentifier("cnv.end.case.coverage");

	/** Identifier for the column with case track comment. **/
	public static final ReportTableColumnIdentifier COMMENT = new ReportTableColumnIdentifier("cnv.end.case.comment");
}
