/*
 * Fixed identifier constants for the multiplex report: one for the report itself, two for its
 * table and unmatched-barcodes text elements, and three for the table columns.
 * MultiPlexByTagReport passes them to its report builders.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class MultiPlexByTagReportIdentifiers {
    public static final ReportIdentifier REPORT = new ReportIdentifier("multiplex");


    public static final ReportElementIdentifier READS_PER_BARCODE = new ReportElementIdentifier("multiplex.reads.per.barcode");
    public static final ReportElementIdentifier UNMATCHED_BARCODES = new ReportElementIdentifier("multiplex.unmatched.barcodes");

    /**
     * createTable lists these three in this order so they line up with its header names.
     */
    public static final ReportTableColumnIdentifier BARCODE = new ReportTableColumnIdentifier("multiplex.barcode");
    public static final ReportTableColumnIdentifier READS = new ReportTableColumnIdentifier("multiplex.reads");
    public static final ReportTableColumnIdentifier READS_PERCENTAGE = new ReportTableColumnIdentifier("multiplex.reads.percentage");
}
