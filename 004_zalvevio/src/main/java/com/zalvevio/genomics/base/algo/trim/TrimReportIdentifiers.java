/*
 * Central set of string keys that name the trim report, its elements, table columns and table
 * rows, so each place that builds report structure uses the same identifier objects. Several keys
 * serve more than one table. For example, readTrimmedRow and readTrimmedPercentageRow label rows
 * in the overall read-through table and also in the read 1 and read 2 tables built by
 * ReadThroughTrimStatistics. Each constant pairs an identifier type with a fixed key string.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class TrimReportIdentifiers {
    /**
     * Identifier for the report as a whole; the element, column and row identifiers below name its
     * parts.
     */
    public static final ReportIdentifier REPORT = new ReportIdentifier("trim.report");

    /**
     * Summary element, followed by the column identifiers grouped with it.
     */
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("trim.summary");
    public static final ReportTableColumnIdentifier numberOfReadsColumn = new ReportTableColumnIdentifier("trim.number.of.reads");
    public static final ReportTableColumnIdentifier lengthColumn = new ReportTableColumnIdentifier("trim.length");
    public static final ReportTableColumnIdentifier numberOfReadsAfterTrimColumn = new ReportTableColumnIdentifier("trim.number.of.reads.after.trim");
    public static final ReportTableColumnIdentifier lengthAfterTrimColumn = new ReportTableColumnIdentifier("trim.length.after.trim");
    public static final ReportTableColumnIdentifier percentageTrimmedColumn = new ReportTableColumnIdentifier("trim.percentage_trimmed");
    public static final ReportElementIdentifier readLengthElement = new ReportElementIdentifier("trim.read.length");

    /**
     * Details element and its columns, followed by the identifiers used for the automatic
     * read-through trimming tables.
     */
    public static final ReportElementIdentifier detailsElement = new ReportElementIdentifier("trim.details");
    public static final ReportTableColumnIdentifier trimColumn = new ReportTableColumnIdentifier("trim.trim");
    public static final ReportTableColumnIdentifier noTrimColumn = new ReportTableColumnIdentifier("trim.no.trim");
    public static final ReportTableColumnIdentifier trimmedColumn = new ReportTableColumnIdentifier("trim.trimmed");
    public static final ReportTableColumnIdentifier discardedColumn = new ReportTableColumnIdentifier("trim.discarded");
    /**
     * Identifies the overall table, whose rows are readPairsRow, readTrimmedRow and
     * readTrimmedPercentageRow in that order.
     */
    public static final ReportElementIdentifier automaticAdapterTrimmingStatistics = new ReportElementIdentifier("trim.automatic.adapter.trimming.statistics");
    /**
     * The read 1 and read 2 tables each use readTrimmedRow, readTrimmedPercentageRow and
     * detectedReadThroughSequenceRow as rows.
     */
    public static final ReportElementIdentifier automaticAdapterTrimmingStatisticsRead1 = new ReportElementIdentifier("trim.automatic.adapter.trimming.statistics.read1");
    public static final ReportElementIdentifier automaticAdapterTrimmingStatisticsRead2 = new ReportElementIdentifier("trim.automatic.adapter.trimming.statistics.read2");
    public static final ReportTableRowIdentifier readPairsRow = new ReportTableRowIdentifier("trim.read.pairs");
    public static final ReportTableRowIdentifier readTrimmedRow = new ReportTableRowIdentifier("trim.read.trimmed");
    public static final ReportTableRowIdentifier readTrimmedPercentageRow = new ReportTableRowIdentifier("trim.read.trimmed.percentage");
    public static final ReportTableRowIdentifier detectedReadThroughSequenceRow = new ReportTableRowIdentifier("trim.detected.read.through.sequence");

    /**
     * Element identifiers for the separate sections of the report.
     */
    public static final ReportElementIdentifier readLengthBeforeElement = new ReportElementIdentifier("trim.read.length.before");
    public static final ReportElementIdentifier readLengthAfterElement = new ReportElementIdentifier("trim.read.length.after");
    public static final ReportElementIdentifier qualityElement = new ReportElementIdentifier("trim.quality");
    public static final ReportElementIdentifier ambiguityElement = new ReportElementIdentifier("trim.ambiguity");
    public static final ReportElementIdentifier polyElement = new ReportElementIdentifier("trim.poly");
    public static final ReportElementIdentifier endsElement = new ReportElementIdentifier("trim.ends");
    public static final ReportElementIdentifier fixedLengthElement = new ReportElementIdentifier("trim.fixed.length");
    public static final ReportElementIdentifier linkersElement = new ReportElementIdentifier("trim.linkers");
    /**
     * Uses the same key string as lengthColumn, but as an element identifier rather than a column
     * identifier.
     */
    public static final ReportElementIdentifier lengthElement = new ReportElementIdentifier("trim.length");
}
