/*
 * Holds the fixed string identifiers of the variant statistics report: the report itself, the
 * columns of its count tables, the section groups, a row for each variant category and the total
 * row. The report algorithm tags its report with REPORT, its columns with TYPE, BEFORE_COUNT and
 * AFTER_COUNT, and its last table row with TOTAL. The identifier strings are fixed and unique
 * within the class, so changing one changes how that report element is identified.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class VariantTrackStatisticsReportIdentifiers {

    // Report

    public static final ReportIdentifier REPORT = new ReportIdentifier("variant.statistics.report");

    // Columns

    public static final ReportTableColumnIdentifier TYPE = new ReportTableColumnIdentifier("variant.statistics.type");
    /**
     * The algorithm always adds the BEFORE_COUNT column, but adds the AFTER_COUNT column only when
     * the counts from the filtered track are non-empty.
     */
    public static final ReportTableColumnIdentifier BEFORE_COUNT = new ReportTableColumnIdentifier("variant.statistics.before.count");
    public static final ReportTableColumnIdentifier AFTER_COUNT = new ReportTableColumnIdentifier("variant.statistics.after.count");

    // Types

    public static final ReportElementIdentifier TYPES = new ReportElementIdentifier("variant.statistics.types");

    /**
     * These row identifiers name the variant-type categories: insertion, deletion, SNV, MNV and
     * replacement.
     */
    public static final ReportTableRowIdentifier INSERTION = new ReportTableRowIdentifier("variant.statistics.insertion");
    public static final ReportTableRowIdentifier DELETION = new ReportTableRowIdentifier("variant.statistics.deletion");
    public static final ReportTableRowIdentifier SNV = new ReportTableRowIdentifier("variant.statistics.snv");
    public static final ReportTableRowIdentifier MNV = new ReportTableRowIdentifier("variant.statistics.mnv");
    public static final ReportTableRowIdentifier REPLACEMENT = new ReportTableRowIdentifier("variant.statistics.replacement");

    // Amino acid changes
    public static final ReportElementIdentifier AA_CHANGES = new ReportElementIdentifier("variant.statistics.aa.changes");
    public static final ReportTableRowIdentifier NOT_EXON = new ReportTableRowIdentifier("variant.statistics.not.exon");
    public static final ReportTableRowIdentifier SYNONYMOUS = new ReportTableRowIdentifier("variant.statistics.syn");
    public static final ReportTableRowIdentifier NON_SYNONYMOUS = new ReportTableRowIdentifier("variant.statistics.nonsyn");

    // Splice-site effect
    public static final ReportElementIdentifier SPLICE_EFFECT = new ReportElementIdentifier("variant.statistics.splice.site.effect");

    /**
     * Like the other category rows, these are table-row identifiers, while SPLICE_EFFECT names the
     * group they belong to.
     */
    public static final ReportTableRowIdentifier SPLICE_DISRUPTION = new ReportTableRowIdentifier("variant.statistics.splice.disruption");
    public static final ReportTableRowIdentifier NO_SPLICE_DISRUPTION = new ReportTableRowIdentifier("variant.statistics.no.splice.disruption");

    // Totals
    public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("variant.statistics.total");
}
