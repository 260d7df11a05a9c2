/*
 * Defines the string identifiers that the report builder attaches to its report, tables, rows and
 * columns. The section builder relies on the same identifiers to find tables in a finished report.
 * Row and column identifiers are paired with values by position in the builder, so their use there
 * must follow the row order. Changing any string changes what lookups by that identifier find.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

public class DetectAndRefineFusionGenesReportIdentifiers {

    /**
     * Used both as the identifier of every fusion report and as the key under which the section
     * builder factory is registered.
     */
    public static final ReportIdentifier REPORT = new ReportIdentifier("qiaseq.targeted.panel.fusion.gene");

    // Summary section
    // Nothing to do

    // Unaligned ends section
    public static final ReportElementIdentifier UNALIGNED_ENDS = new ReportElementIdentifier("qiaseq.targeted.panel.fusion.gene.unaligned.ends");
    /**
     * Used in this order for the four rows of the unaligned-ends table: total, mapped, unmapped,
     * discarded breakpoints.
     */
    public static final ReportTableRowIdentifier UNALIGNED_ENDS_TOTAL = new ReportTableRowIdentifier("unaligned.ends");
    public static final ReportTableRowIdentifier UNALIGNED_ENDS_MAPPED = new ReportTableRowIdentifier("mapped.unaligned.ends");
    public static final ReportTableRowIdentifier UNALIGNED_ENDS_UNMAPPED = new ReportTableRowIdentifier("unmapped.unaligned.ends");
    public static final ReportTableRowIdentifier UNALIGNED_ENDS_UNUSED_BASE_BREAKPOINTS = new ReportTableRowIdentifier("discarded.base.breakpoints");

    // Fusions section
    public static final ReportTableRowIdentifier FUSION_NAME = new ReportTableRowIdentifier("refine.fusion.fusion.name");
    public static final ReportTableRowIdentifier MAIN_5P_EXON = new ReportTableRowIdentifier("refine.fusion.main.5p.exon");
    public static final ReportTableRowIdentifier MAIN_3P_EXON = new ReportTableRowIdentifier("refine.fusion.main.3p.exon");
    public static final ReportTableRowIdentifier FUSION_ID_HGVS = new ReportTableRowIdentifier("refine.fusion.fusion.id.hgvs");
    public static final ReportTableRowIdentifier P_VALUE = new ReportTableRowIdentifier("refine.fusion.p.value");
    public static final ReportTableRowIdentifier Z_SCORE = new ReportTableRowIdentifier("refine.fusion.z.score");
    public static final ReportTableRowIdentifier FUSION_CROSSING_READS = new ReportTableRowIdentifier("refine.fusion.fusion.crossing.reads");
    public static final ReportTableRowIdentifier READ_COVERAGE_5P = new ReportTableRowIdentifier("refine.fusion.read.coverage.5p");
    public static final ReportTableRowIdentifier READ_COVERAGE_3P = new ReportTableRowIdentifier("refine.fusion.read.coverage.3p");
    public static final ReportTableRowIdentifier TRANSCRIPT_NAME_5P = new ReportTableRowIdentifier("refine.fusion.transcript.name.5p");
    public static final ReportTableRowIdentifier TRANSCRIPT_NAME_3P = new ReportTableRowIdentifier("refine.fusion.transcript.name.3p");
    public static final ReportTableRowIdentifier GENE_NAME_5P = new ReportTableRowIdentifier("refine.fusion.gene.name.5p");
    public static final ReportTableRowIdentifier GENE_NAME_3P = new ReportTableRowIdentifier("refine.fusion.gene.name.3p");
    public static final ReportTableRowIdentifier CHROMOSOME_5P = new ReportTableRowIdentifier("refine.fusion.chromosome.5p");
    public static final ReportTableRowIdentifier CHROMOSOME_3P = new ReportTableRowIdentifier("refine.fusion.chromosome.3p");
    /**
     * Base identifier for exon-connection tables. No table carries it alone; each table's
     * identifier is this value extended with the fusion name, and the section builder queries for
     * partial matches on it.
     */
    public static final ReportElementIdentifier EXON_CONNECTION = new ReportElementIdentifier("qiagen.qiaseq.targeted.panel.fusion.gene.translocation");

    /**
     * For the gene pair "A-B" this yields the base string followed by ".A-B". Equal gene pairs
     * give equal identifiers.
     */
    static ReportElementIdentifier getExonConnectionId(DetectAndRefineFusionGenesReportBuilder.FusionReportInfo fusionReportInfo) {
        return new ReportElementIdentifier(EXON_CONNECTION.getAsString() + "." + fusionReportInfo.getFusionName());
    }

    // Fusion table columns
    public static final ReportTableColumnIdentifier FIVE_PRIME_EXON = new ReportTableColumnIdentifier("refine.fusion.five.prime.exon");
    public static final ReportTableColumnIdentifier THREE_PRIME_EXON = new ReportTableColumnIdentifier("refine.fusion.three.prime.exon");
    /**
     * These four columns make up the exon-connection table in order. HGVS_NAME is also what the
     * section builder searches for to find the translocation column.
     */
    public static final ReportTableColumnIdentifier FIVE_PRIME_POSITION = new ReportTableColumnIdentifier("refine.fusion.five.prime.position");
    public static final ReportTableColumnIdentifier THREE_PRIME_POSITION = new ReportTableColumnIdentifier("refine.fusion.three.prime.position");
    public static final ReportTableColumnIdentifier HGVS_NAME = new ReportTableColumnIdentifier("refine.fusion.hgvs.name");
    public static final ReportTableColumnIdentifier CONNECTION_COUNT = new ReportTableColumnIdentifier("refine.fusion.connection.count");
}
