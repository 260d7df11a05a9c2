/*
 * Defines fixed string keys for the NGS QC reports and their parts: report identifiers, report
 * element identifiers, summary table rows and table columns, each a dotted key under the ngs.qc
 * prefix. The withSuffix overloads derive per-read-type variants by appending a dot and a suffix
 * to a key, so one base identifier can name the same element or column once for each ReadType.
 */
package com.zalvevio.api.genomics.base.algo.qc;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;

public class NgsQcReportIdentifiers
{
    public static final ReportIdentifier GRAPHICAL = new ReportIdentifier("ngs.qc.graphical.report");
    public static final ReportIdentifier SUPPLEMENTARY = new ReportIdentifier("ngs.qc.supplementary.report");

    /**
     * Element keys are built once when the class loads and are shared by every caller, so each
     * constant always carries the same key.
     */
    public static final ReportElementIdentifier LENGTHS = new ReportElementIdentifier("ngs.qc.lengths");
    public static final ReportElementIdentifier COVERAGE = new ReportElementIdentifier("ngs.qc.coverage");
    public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("ngs.qc.summary");
    public static final ReportElementIdentifier SEQUENCE_DUPLICATION_LEVELS = new ReportElementIdentifier("ngs.qc.sequence.duplication.levels");
    public static final ReportElementIdentifier NUCLEOTIDE_CONTRIBUTIONS = new ReportElementIdentifier("ngs.qc.nucleotide.contributions");
    public static final ReportElementIdentifier ENRICHED_5MERS = new ReportElementIdentifier("ngs.qc.enriched.5mers");
    public static final ReportElementIdentifier DUPLICATED_SEQUENCES = new ReportElementIdentifier("ngs.qc.duplicated.sequences");
    
    // Report element identifiers for base/sequencewise values
    public static final ReportElementIdentifier BASEWISE_AMBIGUOUS_BASE_CONTENT = new ReportElementIdentifier("ngs.qc.basewise.ambiguous.base.content");
    public static final ReportElementIdentifier SEQWISE_AMBIGUOUS_BASE_CONTENT = new ReportElementIdentifier("ngs.qc.seqwise.ambiguos.base.content");
    public static final ReportElementIdentifier BASEWISE_GC_CONTENT = new ReportElementIdentifier("ngs.qc.basewise.gc.contents");
    public static final ReportElementIdentifier SEQWISE_GC_CONTENT = new ReportElementIdentifier("ngs.qc.seqwise.gc.content");
    public static final ReportElementIdentifier BASEWISE_QDIST = new ReportElementIdentifier("ngs.qc.basewise.quality.distribution");
    public static final ReportElementIdentifier SEQWISE_QDIST = new ReportElementIdentifier("ngs.qc.seqwise.quality.distribution");

    // Summary items
    public static final ReportTableRowIdentifier DATE = new ReportTableRowIdentifier("ngs.qc.name");
    public static final ReportTableRowIdentifier USER = new ReportTableRowIdentifier("ngs.qc.user");
    public static final ReportTableRowIdentifier SOFTWARE = new ReportTableRowIdentifier("ngs.qc.software");
    public static final ReportTableRowIdentifier DATA = new ReportTableRowIdentifier("ngs.qc.data");
    public static final ReportTableRowIdentifier SEQ_NO = new ReportTableRowIdentifier("ngs.qc.number.of.sequences");
    public static final ReportTableRowIdentifier NUC_NO = new ReportTableRowIdentifier("ngs.qc.number.of.nucleotides");

    /**
     * Summary rows in a fixed order. List.of makes the list unmodifiable, so adding, removing or
     * reordering a row means editing this line.
     */
    public static final List<ReportTableRowIdentifier> SUMMARY_IDS = List.of(DATE, USER, SOFTWARE, DATA, SEQ_NO, NUC_NO);

    // Column identifiers
    public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier("ngs.qc.name");
    /**
     * Column keys are plain dotted strings; a per-read-type column is made by passing one of these
     * to withSuffix rather than by adding a new constant.
     */
    public static final ReportTableColumnIdentifier VALUE = new ReportTableColumnIdentifier("ngs.qc.value");
    public static final ReportTableColumnIdentifier SEQUENCE = new ReportTableColumnIdentifier("ngs.qc.sequence");
    public static final ReportTableColumnIdentifier SEQUENCE_LENGTH = new ReportTableColumnIdentifier("ngs.qc.sequence.length");
    public static final ReportTableColumnIdentifier ABS = new ReportTableColumnIdentifier("ngs.qc.abs");
    public static final ReportTableColumnIdentifier PERCENTAGE = new ReportTableColumnIdentifier("ngs.qc.sequence.percentage");
    public static final ReportTableColumnIdentifier BASE_POSITION = new ReportTableColumnIdentifier("ngs.qc.base.position");
    public static final ReportTableColumnIdentifier GC_CONTENT = new ReportTableColumnIdentifier("ngs.qc.gc.content");
    public static final ReportTableColumnIdentifier AMBIGUOUS_BASES = new ReportTableColumnIdentifier("ngs.qc.ambiguous.bases");
    /**
     * Shares its key with the COVERAGE element identifier, but the two are different types, so
     * changing one key leaves the other as it is.
     */
    public static final ReportTableColumnIdentifier COVERAGE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.coverage");
    public static final ReportTableColumnIdentifier ADENINE = new ReportTableColumnIdentifier("ngs.qc.adenine");
    public static final ReportTableColumnIdentifier THYMINE = new ReportTableColumnIdentifier("ngs.qc.thymine");
    public static final ReportTableColumnIdentifier CYTOSINE = new ReportTableColumnIdentifier("ngs.qc.cytosine");
    public static final ReportTableColumnIdentifier GUANINE = new ReportTableColumnIdentifier("ngs.qc.guanine");
    public static final ReportTableColumnIdentifier AMBIGUOUS = new ReportTableColumnIdentifier("ngs.qc.ambiguous");
    public static final ReportTableColumnIdentifier AVERAGE_PHRED_SCORE = new ReportTableColumnIdentifier("ngs.qc.average.phred.score");
    public static final ReportTableColumnIdentifier DUPLICATE_COUNT = new ReportTableColumnIdentifier("ngs.qc.duplicate.count");
    /**
     * Percentile column keys in ascending order, with MEDIAN sitting between the 25th and 75th.
     */
    public static final ReportTableColumnIdentifier P5ILE = new ReportTableColumnIdentifier("ngs.qc.p5ile");
    public static final ReportTableColumnIdentifier P25ILE = new ReportTableColumnIdentifier("ngs.qc.p25ile");
    public static final ReportTableColumnIdentifier MEDIAN = new ReportTableColumnIdentifier("ngs.qc.median");
    public static final ReportTableColumnIdentifier P75ILE = new ReportTableColumnIdentifier("ngs.qc.p75ile");
    public static final ReportTableColumnIdentifier P95ILE = new ReportTableColumnIdentifier("ngs.qc.p95ile");

    /**
     * Five numbered k-mer column keys running from KMER0 to KMER4.
     */
    public static final ReportTableColumnIdentifier KMER0 = new ReportTableColumnIdentifier("ngs.qc.kmer0");
    public static final ReportTableColumnIdentifier KMER1 = new ReportTableColumnIdentifier("ngs.qc.kmer1");
    public static final ReportTableColumnIdentifier KMER2 = new ReportTableColumnIdentifier("ngs.qc.kmer2");
    public static final ReportTableColumnIdentifier KMER3 = new ReportTableColumnIdentifier("ngs.qc.kmer3");
    public static final ReportTableColumnIdentifier KMER4 = new ReportTableColumnIdentifier("ngs.qc.kmer4");

    /**
     * A bare String rather than a typed identifier, so none of the withSuffix overloads accept it.
     */
    public static final String PARTIAL_INFO = "ngs.qc.supplementary.report.partial.information";
    
    /**
     * Every overload ends here: the key, a dot, then the suffix. For example, "ngs.qc.value" and
     * "R1" give "ngs.qc.value.R1". String concatenation turns a null suffix into the text null.
     */
    private static final String withSuffix( String id, String suffix )
    {
        return id + "." + suffix;
    }

    /**
     * Returns a new column identifier built from the suffixed key and leaves id itself untouched.
     */
    public static final ReportTableColumnIdentifier withSuffix( ReportTableColumnIdentifier id, String suffix )
    {
        return new ReportTableColumnIdentifier( withSuffix( id.getAsString(), suffix ) );
    }

    /**
     * Uses the read type's overridden toString, so UNPAIRED yields the lower-case "unpaired" while
     * R1 and R2 keep their names. A null type throws NullPointerException.
     */
    public static final ReportTableColumnIdentifier withSuffix( ReportTableColumnIdentifier id, ReadType type )
    {
        return withSuffix( id, type.toString() );
    }
    
    /**
     * Element counterpart of the column overload: SUMMARY with "R2" gives "ngs.qc.summary.R2".
     */
    public static final ReportElementIdentifier withSuffix( ReportElementIdentifier id, String suffix )
    {
        return new ReportElementIdentifier( withSuffix( id.getAsString(), suffix ) );
    }
    
    /**
     * Goes through the same toString labels as the column version.
     */
    public static final ReportElementIdentifier withSuffix( ReportElementIdentifier id, ReadType type )
    {
        return withSuffix( id, type.toString() );
    }
}
