/*
 * Holds fixed identifiers for read mapping reports: the report kinds, the elements within a report
 * such as summaries and length distributions, and the column and row keys of its tables. Each
 * value is built once as a static constant, so code that builds a report and code that reads it
 * share the same identifier objects instead of retyping key strings.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class ReadMappingReportIdentifiers {

    /**
     * Taken from ReadMappingAlgoVariant rather than built from a key string, so it matches
     * whatever that variant declares as its default report.
     */
    public static final ReportIdentifier REPORT = ReadMappingAlgoVariant.DEFAULT_REPORT;
    /**
     * Contig and bisulfite read mapping each get their own report kind, keyed by a separate
     * string.
     */
    public static final ReportIdentifier REPORT_CONTIG = new ReportIdentifier("contig.readmapping");
    public static final ReportIdentifier REPORT_BISULFITE = new ReportIdentifier("bisulfite.readmapping");
    /**
     * Element identifiers name the sections of a report; changing a key string changes the
     * identifier, so it must stay in step with anything that looks these elements up.
     */
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("readmapping.summary");
    public static final ReportElementIdentifier LENGTH_DISTR = new ReportElementIdentifier("readmapping.read.length.distibution");
    public static final ReportElementIdentifier MAPPED_LENGTH_DISTR = new ReportElementIdentifier("readmapping.mapped.reads.distribution");
    public static final ReportElementIdentifier UNMAPPED_LENGTH_DISTR = new ReportElementIdentifier("readmapping.not.mapped.reads.distribution");
    public static final ReportElementIdentifier PAIRED_DISTANCE_DISTR = new ReportElementIdentifier("readmapping.paired.distance.distibution");
    /**
     * Column identifiers for the report tables, used with the row identifiers below to address
     * single table cells.
     */
    public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier("readmapping.name");
    public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier("readmapping.length");
    public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier("readmapping.count");
    public static final ReportTableColumnIdentifier READS_PERCENTAGE = new ReportTableColumnIdentifier("readmapping.reads.percentage");
    public static final ReportTableColumnIdentifier BASES_PERCENTAGE = new ReportTableColumnIdentifier("readmapping.bases.percentage");
    public static final ReportTableColumnIdentifier AVERAGE_LENGTH = new ReportTableColumnIdentifier("readmapping.average.length");
    public static final ReportTableColumnIdentifier BASES = new ReportTableColumnIdentifier("readmapping.base");
    /**
     * Row identifiers label what each table line counts, for example mapped against not mapped
     * reads.
     */
    public static final ReportTableRowIdentifier REFERENCE = new ReportTableRowIdentifier("readmapping.reference");
    public static final ReportTableRowIdentifier MAPPED_READS = new ReportTableRowIdentifier("readmapping.mapped.reads");
    public static final ReportTableRowIdentifier NOT_MAPPED_READS = new ReportTableRowIdentifier("readmapping.not.mapped.reads");
    public static final ReportTableRowIdentifier READS_IN_PAIRS = new ReportTableRowIdentifier("readmapping.reads.in.pairs");
    public static final ReportTableRowIdentifier BROKEN_PAIRED_READS = new ReportTableRowIdentifier("readmapping.broken.paired.reads");
    public static final ReportTableRowIdentifier TOTAL_READS = new ReportTableRowIdentifier("readmapping.broken.total.reads");
    /**
     * Another element identifier, declared after the table keys, for a summary of the unmapped
     * reads.
     */
    public static final ReportElementIdentifier UNMAPPED_SUMMARY = new ReportElementIdentifier("readmapping.unmapped.summary");
}
