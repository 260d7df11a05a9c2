/*
 * Holds fixed identifiers for the combined read-mapping report: element identifiers for its
 * sections and column identifiers for its tables, each built from a constant dotted key under the
 * mapping.combined prefix. The class has only static final constants and no behaviour.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

/**
 * The report identifiers of the combined report.
 */
public class ReadMappingCombinedReportIdentifiers
{
    //Combined report elements:
        public static final ReportElementIdentifier REFERENCES = new ReportElementIdentifier("mapping.combined.references");
        /**
         * The six element keys are all distinct, so each section gets its own identifier.
         */
        public static final ReportElementIdentifier READS_SUMMARY = new ReportElementIdentifier("mapping.combined.reads.summary");
        public static final ReportElementIdentifier READ_LENGTHS = new ReportElementIdentifier("mapping.combined.read.lengths");
        public static final ReportElementIdentifier MAPPED_READ_LENGTHS = new ReportElementIdentifier("mapping.combined.mapped.read.lengths");
        /**
         * The key text ends in mapped.pairs while the constant is named MAPPED_PAIRED; refer to
         * the constant rather than rebuilding the key.
         */
        public static final ReportElementIdentifier MAPPED_PAIRED = new ReportElementIdentifier("mapping.combined.mapped.pairs");
        public static final ReportElementIdentifier NOT_MAPPED_READ_LENGTHS = new ReportElementIdentifier("mapping.combined.not.mapped.read.lengths");

    //Combined report column identifiers:
        public static final ReportTableColumnIdentifier COUNT = new ReportTableColumnIdentifier("mapping.combined.count");
        /**
         * Together with COUNT and AVERAGE_LENGTH this forms the count, total length and average
         * length columns, each with a distinct key.
         */
        public static final ReportTableColumnIdentifier TOTAL_LENGTH = new ReportTableColumnIdentifier("mapping.combined.total.length");
        public static final ReportTableColumnIdentifier AVERAGE_LENGTH = new ReportTableColumnIdentifier("mapping.combined.average.length");
        public static final ReportTableColumnIdentifier TOTAL_READS = new ReportTableColumnIdentifier("mapping.combined.total.reads");
        public static final ReportTableColumnIdentifier MAPPED_READS = new ReportTableColumnIdentifier("mapping.combined.mapped.reads");
        /**
         * Percent columns have their own identifiers, separate from the count columns they sit
         * beside.
         */
        public static final ReportTableColumnIdentifier MAPPED_READS_PERCENT = new ReportTableColumnIdentifier("mapping.combined.mapped.reads.percent");
        public static final ReportTableColumnIdentifier NOT_MAPPED_READS = new ReportTableColumnIdentifier("mapping.combined.not.mapped.reads");
        public static final ReportTableColumnIdentifier NOT_MAPPED_READS_PERCENT = new ReportTableColumnIdentifier("mapping.combined.not.mapped.reads.percent");
        public static final ReportTableColumnIdentifier PAIRED_PERCENTAGE = new ReportTableColumnIdentifier("mapping.combined.paired.percentage");
        /**
         * The key sits under the paired prefix next to PAIRED_PERCENTAGE, although the constant
         * name itself has no PAIRED in it.
         */
        public static final ReportTableColumnIdentifier BROKEN_PERCENTAGE = new ReportTableColumnIdentifier("mapping.combined.paired.broken.percentage");
        /**
         * Mean and standard deviation of the pair distance share the paired.distance key prefix
         * and differ only in the last segment.
         */
        public static final ReportTableColumnIdentifier MEAN_DISTANCE = new ReportTableColumnIdentifier("mapping.combined.paired.distance.mean");
        public static final ReportTableColumnIdentifier STD_DEV_DISTANCE = new ReportTableColumnIdentifier("mapping.combined.paired.distance.stddev");

}
