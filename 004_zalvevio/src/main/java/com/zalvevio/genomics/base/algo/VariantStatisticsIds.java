/*
 * Holds the fixed identifiers of the variant statistics report: the report itself, its table
 * columns, one element per variant category and one row per bucket. Each VariantCategory takes its
 * report element id from here, and CategoryConstants.ROW_IDENTIFIERS maps bucket names to the row
 * ids.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

// report element ids for the variant statistics report
public class VariantStatisticsIds
{
	// report
	public static final ReportIdentifier STATISTICS_REPORT = new ReportIdentifier("variant.statistics.report");

	// columns
	public static final ReportTableColumnIdentifier TYPE_COLUMN = new ReportTableColumnIdentifier("variant.statistics.type");
	public static final ReportTableColumnIdentifier BEFORE_COUNT_COLUMN = new ReportTableColumnIdentifier("variant.statistics.before.count");
	public static final ReportTableColumnIdentifier AFTER_COUNT_COLUMN = new ReportTableColumnIdentifier("variant.statistics.after.count");

	// variants > types
	public static final ReportElementIdentifier TYPES_ELEMENT = new ReportElementIdentifier("variant.statistics.types");
	/**
	 * Rows for the TYPES category, one for each alteration type display name in CategoryConstants.
	 */
	public static final ReportTableRowIdentifier INSERTION_ROW = new ReportTableRowIdentifier("variant.statistics.insertion");
	public static final ReportTableRowIdentifier DELETION_ROW = new ReportTableRowIdentifier("variant.statistics.deletion");
	public static final ReportTableRowIdentifier SNV_ROW = new ReportTableRowIdentifier("variant.statistics.snv");
	public static final ReportTableRowIdentifier MNV_ROW = new ReportTableRowIdentifier("variant.statistics.mnv");
	public static final ReportTableRowIdentifier REPLACEMENT_ROW = new ReportTableRowIdentifier("variant.statistics.replacement");

	/**
	 * Element and rows for AA_CHANGES, covering its non-exonic, synonymous and non-synonymous
	 * buckets.
	 */
	public static final ReportElementIdentifier AA_CHANGES_ELEMENT = new ReportElementIdentifier("variant.statistics.aa.changes");
	public static final ReportTableRowIdentifier NOT_EXON_ROW = new ReportTableRowIdentifier("variant.statistics.not.exon");
	public static final ReportTableRowIdentifier SYN_ROW = new ReportTableRowIdentifier("variant.statistics.syn");
	public static final ReportTableRowIdentifier NONSYN_ROW = new ReportTableRowIdentifier("variant.statistics.nonsyn");

	/**
	 * Element and rows for SPLICE_SITE_EFFECTS, whose two buckets split variants by whether a
	 * splice annotation is present.
	 */
	public static final ReportElementIdentifier SPLICE_SITE_EFFECT_ELEMENT = new ReportElementIdentifier("variant.statistics.splice.site.effect");
	public static final ReportTableRowIdentifier SPLICE_DISRUPTION_ROW = new ReportTableRowIdentifier("variant.statistics.splice.disruption");
	public static final ReportTableRowIdentifier NO_SPLICE_DISRUPTION_ROW = new ReportTableRowIdentifier("variant.statistics.no.splice.disruption");

	/**
	 * Not keyed to any bucket name in CategoryConstants.ROW_IDENTIFIERS.
	 */
	public static final ReportTableRowIdentifier TOTAL_ROW = new ReportTableRowIdentifier("variant.statistics.total");
}
