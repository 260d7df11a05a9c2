/*
 * Defines the shared identifiers for the multiplexing report: one for the whole report, one for
 * the reads-per-barcode table, and three column identifiers for the table's barcode, read count
 * and read percentage columns. MultiplexingReportCalculator imports all five statically.
 */
package com.zalvevio.dna.base.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * Report identifier constants for multiplexing.
 */
public class MultiplexIdentifiers {

    public static final ReportIdentifier multiplexIdentifier = new ReportIdentifier("multiplex");

    public static final ReportElementIdentifier readsPerBarcodeIdentifier = new ReportElementIdentifier("multiplex.reads.per.barcode");

    /**
     * These three columns must stay in the same order as the three values in each table row.
     */
    public static final ReportTableColumnIdentifier barcodeColumn = new ReportTableColumnIdentifier("multiplex.barcode");
    public static final ReportTableColumnIdentifier readsColumn = new ReportTableColumnIdentifier("multiplex.reads");
    public static final ReportTableColumnIdentifier readsPercentageColumn = new ReportTableColumnIdentifier("multiplex.reads.percentage");
}
