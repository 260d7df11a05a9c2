package com.zalvevio.genomics.base.algo.qc.report.algo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

/**
 * This class is used to get hold of the report element identifiers for
 * the sequencing QC report for the combined report
 * 
 */
public class NgsQcCombinedReportIdentifiers {
    /** Summary table top level report identifier. */
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier(
            "ngs.qc.combined.summary");
    /** Column identifier for the 'Data sets' column. */
    public static final ReportTableColumnIdentifier DATA_SETS = new ReportTableColumnIdentifier(
            "ngs.qc.combined.data.sets");
    /** Column identifier for the 'Read count' column. */
    public static final ReportTableColumnIdentifier READ_COUNT = new ReportTableColumnIdentifier(
            "ngs.qc.combined.read.count");
    /** Column identifier for the 'Paired read count' column. */
    public static final ReportTableColumnIdentifier PAIRED_READ_COUNT = new ReportTableColumnIdentifier(
            "ngs.qc.combined.paired.read.count");
    /** Column identifier for the 'Base count' column. */
    public static final ReportTableColumnIdentifier BASES_COUNT = new ReportTableColumnIdentifier(
            "ngs.qc.combined.bases.count");
    /** Read length graph top level report identifier. */
    public static final ReportElementIdentifier LENGTHS = new ReportElementIdentifier(
            "ngs.qc.combined.lengths");
    /** Coverage distribution graph top level report identifier. */
    public static final ReportElementIdentifier COVERAGE = new ReportElementIdentifier(
            "ngs.qc.combined.coverage");
    /** Base-wise ambiguous base content graph top level report identifier. */
    public static final ReportElementIdentifier BASEWISE_AMBIGUOUS_BASE_CONTENT = new ReportElementIdentifier(
            "ngs.qc.combined.basewise.ambiguous.base.content");
    /** Sequence-wise ambiguous base content graph top level report identifier. */
    public static final ReportElementIdentifier SEQWISE_AMBIGUOUS_BASE_CONTENT = new ReportElementIdentifier(
            "ngs.qc.combined.seqwise.ambiguos.base.content");
    /** Adenine identifier. */
    public static final ReportElementIdentifier A = new ReportElementIdentifier(
            "ngs.qc.adenine");
    /** Thymine identifier. */
    public static final ReportElementIdentifier T = new ReportElementIdentifier(
            "ngs.qc.thymine");
    /** Cytosine identifier. */
    public static final ReportElementIdentifier C = new ReportElementIdentifier(
            "ngs.qc.cytosine");
    /** Guanine identifier. */
    public static final ReportElementIdentifier G = new ReportElementIdentifier(
            "ngs.qc.guanine");
    /** Ambiguous base identifier. */
    public static final ReportElementIdentifier AMBIG = new ReportElementIdentifier(
            "ngs.qc.ambiguous");
    /** Base-wise GC contents graph top level report identifier. */
    public static final ReportElementIdentifier BASEWISE_GC_CONTENT = new ReportElementIdentifier(
            "ngs.qc.combined.basewise.gc.contents");
    /** Sequence-wise GC content graph top level report identifier. */
    public static final ReportElementIdentifier SEQWISE_GC_CONTENT = new ReportElementIdentifier(
            "ngs.qc.combined.seqwise.gc.content");
    /** Base-wise quality distribution graph top level report identifier. */
    public static final ReportElementIdentifier BASEWISE_QDIST = new ReportElementIdentifier(
            "ngs.qc.combined.basewise.quality.distribution");
    /** Sequence-wise quality distribution graph top level report identifier. */
    public static final ReportElementIdentifier SEQWISE_QDIST = new ReportElementIdentifier(
            "ngs.qc.combined.seqwise.quality.distribution");
    /** Enriched 5-mers table top level identifier. */
    public static final ReportElementIdentifier ENRICHED_5MERS = new ReportElementIdentifier(
            "ngs.qc.combined.enriched.5mers");
    /** Sequence duplication levels top level identifier. */
    public static final ReportElementIdentifier SEQUENCE_DUPLICATION_LEVELS = new ReportElementIdentifier(
            "ngs.qc.combined.sequence.duplication.levels");

}
