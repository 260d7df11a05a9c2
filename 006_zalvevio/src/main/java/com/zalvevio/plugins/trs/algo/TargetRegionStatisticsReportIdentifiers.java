/*
 * Defines the fixed identifiers, each wrapping a key string, that name the targeted-region
 * statistics report, its elements, and the columns and rows of its tables. Code that writes the
 * report and code that reads it must use the same constants to find the same parts. The accessor
 * contributor, for example, recognises the report by REPORT and reads its coverage rows from the
 * SUMMARY table in the COUNT column.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class TargetRegionStatisticsReportIdentifiers {

    /**
     * The accessor contributor compares a report's identifier to this one with equals, so changing
     * this key changes which reports that contributor accepts.
     */
    public static final ReportIdentifier REPORT = new ReportIdentifier("trs.report");

    /**
     * The accessor contributor opens this element as a table and reads every coverage value it
     * returns from here.
     */
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("trs.summary");
    public static final ReportElementIdentifier TARGETS_COVERED_FRACTION = new ReportElementIdentifier("trs.coverage.info");
    public static final ReportElementIdentifier MINIMUM_COVERAGE = new ReportElementIdentifier("trs.coverage.minimum");
    public static final ReportElementIdentifier BASE_COVERAGE = new ReportElementIdentifier("trs.coverage.base");
    public static final ReportElementIdentifier TARGET_REGION_READ_OVERVIEW = new ReportElementIdentifier("trs.region.overview.read");
    public static final ReportElementIdentifier TARGET_REGION_BASE_OVERVIEW = new ReportElementIdentifier("trs.region.overview.base");
    /**
     * Uses the same key string as the MEAN_COVERAGE row identifier below, but as an element
     * identifier rather than a row identifier.
     */
    public static final ReportElementIdentifier RELATIVE_MEAN_COVERAGE = new ReportElementIdentifier("trs.mean.coverage");

    public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier("trs.name");
    /**
     * The accessor contributor reads all four coverage statistics from this column, the
     * whole-number ones and the decimal ones alike.
     */
    public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier("trs.count");
    public static final ReportTableColumnIdentifier PERCENTAGE = new ReportTableColumnIdentifier("trs.percentage");

    public static final ReportTableColumnIdentifier COVERAGE = new ReportTableColumnIdentifier("trs.coverage");
    public static final ReportTableColumnIdentifier REFERENCE = new ReportTableColumnIdentifier("trs.reference");

    public static final ReportTableColumnIdentifier TOTAL_MAPPED = new ReportTableColumnIdentifier("trs.total.mapped");
    public static final ReportTableColumnIdentifier MAPPED_IN_TARGETED_REGION = new ReportTableColumnIdentifier("trs.total.mapped.in.targeted.region");

    public static final ReportTableColumnIdentifier SPECIFICITY_READS = new ReportTableColumnIdentifier("trs.specificity.reads");
    /**
     * Each EXCL_IGNORED column keeps the key of the plain column it pairs with and appends the
     * suffix excl.ignored.
     */
    public static final ReportTableColumnIdentifier SPECIFICITY_READS_EXCL_IGNORED = new ReportTableColumnIdentifier("trs.specificity.reads.excl.ignored");
    public static final ReportTableColumnIdentifier SPECIFICITY_BASES = new ReportTableColumnIdentifier("trs.specificity.bases");
    public static final ReportTableColumnIdentifier SPECIFICITY_BASES_EXCL_IGNORED = new ReportTableColumnIdentifier("trs.specificity.bases.excl.ignored");
    public static final ReportTableColumnIdentifier TOTAL_MAPPED_EXCL_IGNORED = new ReportTableColumnIdentifier("trs.total.mapped.excl.ignored");
    public static final ReportTableColumnIdentifier MAPPED_IN_TARGETED_REGION_EXCL_IGNORED = new ReportTableColumnIdentifier("trs.total.mapped.in.targeted.region.excl.ignored");

    /**
     * Of these rows, the accessor contributor reads only four: MIN_COVERAGE and MAX_COVERAGE as
     * longs, and MEAN_COVERAGE and MEDIAN_COVERAGE as decimals.
     */
    public static final ReportTableRowIdentifier NUMBER_TARGET_REGIONS = new ReportTableRowIdentifier("trs.number.target.regions");
    public static final ReportTableRowIdentifier TARGETED_REGIONS_TOTAL_LENGTH = new ReportTableRowIdentifier("trs.all.amplicons.length");
    public static final ReportTableRowIdentifier MIN_COVERAGE = new ReportTableRowIdentifier("trs.min.coverage");
    public static final ReportTableRowIdentifier MAX_COVERAGE = new ReportTableRowIdentifier("trs.max.coverage");
    public static final ReportTableRowIdentifier MEAN_COVERAGE = new ReportTableRowIdentifier("trs.mean.coverage");
    public static final ReportTableRowIdentifier MEDIAN_COVERAGE = new ReportTableRowIdentifier("trs.median.coverage");
    public static final ReportTableRowIdentifier LOW_COVERAGE_TARGET_REGIONS = new ReportTableRowIdentifier("trs.low.coverage.amplicons");
    public static final ReportTableRowIdentifier LOW_COVERAGE_TARGET_REGIONS_LENGTH = new ReportTableRowIdentifier("trs.low.coverage.amplicons.length");
    public static final ReportTableRowIdentifier LOW_COVERAGE_POSITIONS_LENGTH = new ReportTableRowIdentifier("trs.low.coverage.positions.length");
    public static final ReportTableRowIdentifier HIGH_COVERAGE_POSITIONS_LENGTH = new ReportTableRowIdentifier("trs.high.coverage.positions.length");
    public static final ReportTableRowIdentifier HIGH_COVERAGE_POSITIONS_PERCENTAGE = new ReportTableRowIdentifier("trs.high.coverage.positions.percentage");
    public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("trs.total");

    /**
     * Builds one row identifier per boundary value by appending the double's Java string form to a
     * fixed prefix. A boundary of 0.2 gives trs.coverage.per.mean.0.2, and a boundary of 1 gives
     * trs.coverage.per.mean.1.0. A new instance is made on each call, so a reader must pass a
     * value that prints the same as the one used when the row was written.
     */
    public static ReportTableRowIdentifier getCoveragePerMeanRowIdentifier(double boundaryMean) {
        return new ReportTableRowIdentifier("trs.coverage.per.mean." + boundaryMean);
    }
}
