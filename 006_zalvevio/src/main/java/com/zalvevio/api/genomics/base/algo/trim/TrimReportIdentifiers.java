/*
 * Defines the string keys that name a trimming report, its sections, and its table columns and
 * rows. Each key is wrapped in the identifier type matching its role: a report, an element, a
 * column or a row. Every constant is public, static and final, built once when the class loads and
 * shared by any code that refers to it. The class itself holds no other state and has no methods.
 */
package com.zalvevio.api.genomics.base.algo.trim;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class TrimReportIdentifiers {


    /**
     * The string passed to each constructor is the key itself, so editing it yields a different
     * identifier even if the Java field name stays the same.
     */
    public static final ReportIdentifier REPORT = new ReportIdentifier("trim.report");
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("trim.summary");
    
    /**
     * These columns hold read count and length before trimming; their counterparts below reuse the
     * same text with ".after.trim" appended.
     */
    public static final ReportTableColumnIdentifier NUMBER_READS = new ReportTableColumnIdentifier("trim.number.of.reads");
    public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier("trim.length");
    
    /**
     * These two columns count broken pairs and intact reads.
     */
    public static final ReportTableColumnIdentifier NUMBER_OF_BROKEN_PAIRS = new ReportTableColumnIdentifier("trim.number.of.broken.pairs");
    public static final ReportTableColumnIdentifier NUMBER_OF_INTACT_READS = new ReportTableColumnIdentifier("trim.number.of.intact.reads");
    
    public static final ReportTableColumnIdentifier NUMBER_READS_AFTER = new ReportTableColumnIdentifier("trim.number.of.reads.after.trim");
    public static final ReportTableColumnIdentifier LENGTH_AFTER = new ReportTableColumnIdentifier("trim.length.after.trim");
    
    /**
     * This key has an underscore where the other keys use dots, so it must be matched exactly as
     * written.
     */
    public static final ReportTableColumnIdentifier PER_TRIMMED = new ReportTableColumnIdentifier("trim.percentage_trimmed");
    
    public static final ReportElementIdentifier READS_LENGTH = new ReportElementIdentifier("trim.read.length");
    public static final ReportElementIdentifier DETAILS = new ReportElementIdentifier("trim.details");

    /**
     * These four columns share the "trim." prefix; the field DISCARED carries the key
     * "trim.discarded".
     */
    public static final ReportTableColumnIdentifier TRIM = new ReportTableColumnIdentifier("trim.trim");
    public static final ReportTableColumnIdentifier NO_TRIM = new ReportTableColumnIdentifier("trim.no.trim");
    public static final ReportTableColumnIdentifier TRIMMED = new ReportTableColumnIdentifier("trim.trimmed");
    public static final ReportTableColumnIdentifier DISCARED = new ReportTableColumnIdentifier("trim.discarded");

    /**
     * The read1 and read2 elements reuse the general statistics key with ".read1" or ".read2"
     * appended.
     */
    public static final ReportElementIdentifier AUTOMATIC_TRIMMING_STATISTICS = new ReportElementIdentifier("trim.automatic.adapter.trimming.statistics");
    public static final ReportElementIdentifier AUTOMATIC_TRIMMING_READ1_STATISTICS = new ReportElementIdentifier("trim.automatic.adapter.trimming.statistics.read1");
    public static final ReportElementIdentifier AUTOMATIC_TRIMMING_READ2_STATISTICS = new ReportElementIdentifier("trim.automatic.adapter.trimming.statistics.read2");

    /**
     * These four are the only row identifiers in the class; every other constant names a report,
     * an element or a column.
     */
    public static final ReportTableRowIdentifier READ_PAIRS_TOTAL = new ReportTableRowIdentifier("trim.read.pairs");
    public static final ReportTableRowIdentifier READ_TRIMMED = new ReportTableRowIdentifier("trim.read.trimmed");
    public static final ReportTableRowIdentifier READ_TRIMMED_PERC = new ReportTableRowIdentifier("trim.read.trimmed.percentage");
    public static final ReportTableRowIdentifier READ_THROUGH_SEQ = new ReportTableRowIdentifier("trim.detected.read.through.sequence");
    /**
     * KEY and VALUE are the only keys here without the "trim." prefix.
     */
    public static final ReportTableColumnIdentifier KEY = new ReportTableColumnIdentifier("key");
    public static final ReportTableColumnIdentifier VALUE = new ReportTableColumnIdentifier("value");
    
    /**
     * The combined-summary columns all share the "trim.combined." prefix.
     */
    public static final ReportTableColumnIdentifier DATA_SETS = new ReportTableColumnIdentifier("trim.combined.data.sets");
    public static final ReportTableColumnIdentifier READ_COUNT = new ReportTableColumnIdentifier("trim.combined.read.count");
    public static final ReportTableColumnIdentifier AVG_LENGTH_BEFORE = new ReportTableColumnIdentifier("trim.combined.avg.length.before");
    public static final ReportTableColumnIdentifier READS_AFTER = new ReportTableColumnIdentifier("trim.combined.reads.after");
    public static final ReportTableColumnIdentifier READS_AFTER_PCT = new ReportTableColumnIdentifier("trim.combined.reads.after.pct");
    public static final ReportTableColumnIdentifier AVG_LENGTH_AFTER = new ReportTableColumnIdentifier("trim.combined.avg.length.after");

    public static final ReportElementIdentifier SUMMARY_COMBINED = new ReportElementIdentifier("trim.combined.summary");
    public static final ReportElementIdentifier READS_LENGTH_BEFORE = new ReportElementIdentifier("trim.read.length.before");
    public static final ReportElementIdentifier READS_LENGTH_AFTER = new ReportElementIdentifier("trim.read.length.after");

    public static final ReportElementIdentifier QUALITY = new ReportElementIdentifier("trim.quality");
    public static final ReportElementIdentifier AMBIGUITY = new ReportElementIdentifier("trim.ambiguity");
    public static final ReportElementIdentifier POLY = new ReportElementIdentifier("trim.poly");
    public static final ReportElementIdentifier ENDS = new ReportElementIdentifier("trim.ends");
    public static final ReportElementIdentifier FIXED_LENGTH = new ReportElementIdentifier("trim.fixed.length");
    public static final ReportElementIdentifier LINKERS = new ReportElementIdentifier("trim.linkers");
    /**
     * This element key has the same text, "trim.length", as the LENGTH column above, but it is a
     * different identifier type, so changing one does not change the other.
     */
    public static final ReportElementIdentifier LENGTH_COMBINED = new ReportElementIdentifier("trim.length");
    public static final ReportElementIdentifier ADAPTER_READ_THROUGH_COMBINED = new ReportElementIdentifier("trim.combined.adapter.read.through");

    /**
     * These three percentage columns differ only in their pair, read 1 or read 2 segment.
     */
    public static final ReportTableColumnIdentifier ADAPTER_READ_THROUGH_TRIMMED_PAIR_PCT = new ReportTableColumnIdentifier("trim.combined.read.through.pair.percentage");
    public static final ReportTableColumnIdentifier ADAPTER_READ_THROUGH_TRIMMED_READ_1_PCT = new ReportTableColumnIdentifier("trim.combined.read.through.read.1.percentage");
    public static final ReportTableColumnIdentifier ADAPTER_READ_THROUGH_TRIMMED_READ_2_PCT = new ReportTableColumnIdentifier("trim.combined.read.through.read.2.percentage");

}
