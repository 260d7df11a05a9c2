/*
 * Holds the fixed keys for a structural-variation report, all prefixed with
 * "structuralvariation.": report, element, table-column and totals-row identifiers built once as
 * public static final constants. It mirrors the coverage report keys and adds a variant element
 * plus variant count, type and subtype columns.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class StructuralVariantReportIdentifiers {
    public static final ReportIdentifier REPORT = new ReportIdentifier("structuralvariation.report");
    /**
     * The signatures table element and the SIGNATURES column below share the same string but are
     * different identifier types.
     */
    public static final ReportElementIdentifier SIGNATURES_TABLE = new ReportElementIdentifier(
            "structuralvariation.signatures");
    public static final ReportElementIdentifier INPUT = new ReportElementIdentifier(
            "structuralvariation.input");
    public static final ReportElementIdentifier VARIANT = new ReportElementIdentifier(
            "structuralvariation.variant");

    public static final ReportTableColumnIdentifier REFERENCE = new ReportTableColumnIdentifier(
            "structuralvariation.reference");
    public static final ReportTableColumnIdentifier READS = new ReportTableColumnIdentifier(
            "structuralvariation.reads");
    public static final ReportTableColumnIdentifier LENGTH = new ReportTableColumnIdentifier(
            "structuralvariation.length");
    public static final ReportTableColumnIdentifier SIGNATURES = new ReportTableColumnIdentifier(
            "structuralvariation.signatures");
    /**
     * These variant columns, together with the VARIANT element, have no counterpart among the
     * coverage report keys.
     */
    public static final ReportTableColumnIdentifier VARIANTS = new ReportTableColumnIdentifier(
            "structuralvariation.variants");

    public static final ReportTableColumnIdentifier SIGNATURE = new ReportTableColumnIdentifier(
            "structuralvariation.signature");

    public static final ReportTableColumnIdentifier VARIANT_TYPE = new ReportTableColumnIdentifier(
            "structuralvariation.variant.type");
    public static final ReportTableColumnIdentifier VARIANT_SUBTYPE = new ReportTableColumnIdentifier(
            "structuralvariation.variant.subtype");

    /**
     * Names the totals row; its key differs from the coverage TOTAL only in prefix.
     */
    public static final ReportTableRowIdentifier TOTAL = new ReportTableRowIdentifier("structuralvariation.total");
}
