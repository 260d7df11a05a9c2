/*
 * Defines the string keys that name the two QC reports, the elements inside them and the rows and
 * columns of their tables, all as static constants with no logic. Report keys name a whole report,
 * element keys name parts within it, and row and column keys address table cells. Some key strings
 * are reused across different identifier kinds, so a row, a column and an element can carry
 * identical text.
 */
package com.zalvevio.genomics.base.algo.qc;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;

public class ReportIdentifiers {

	/**
	 * One key for each of the two report kinds that NgsQcReportAlgo can emit, the graphical report
	 * and the supplementary report.
	 */
	public static final ReportIdentifier GRAPHICAL_REPORT_IDENTIFIER = new ReportIdentifier("ngs.qc.graphical.report");
	public static final ReportIdentifier SUPPLEMENTARY_REPORT_IDENTIFIER = new ReportIdentifier("ngs.qc.supplementary.report");

	/**
	 * Element keys for the report sections. The key string is the identifier itself, so editing it
	 * changes which element is named, not just a label.
	 */
	public static final ReportElementIdentifier LENGTHS_ELEMENT = new ReportElementIdentifier("ngs.qc.lengths");
	public static final ReportElementIdentifier COVERAGE_ELEMENT = new ReportElementIdentifier("ngs.qc.coverage");
	public static final ReportElementIdentifier SUMMARY_ELEMENT = new ReportElementIdentifier("ngs.qc.summary");
	public static final ReportElementIdentifier DUPLICATION_LEVELS_ELEMENT = new ReportElementIdentifier("ngs.qc.sequence.duplication.levels");
	public static final ReportElementIdentifier NUCLEOTIDE_CONTRIBUTIONS_ELEMENT = new ReportElementIdentifier("ngs.qc.nucleotide.contributions");
	public static final ReportElementIdentifier ENRICHED_5MERS_ELEMENT = new ReportElementIdentifier("ngs.qc.enriched.5mers");
	public static final ReportElementIdentifier DUPLICATED_SEQUENCES_ELEMENT = new ReportElementIdentifier("ngs.qc.duplicated.sequences");
	public static final ReportElementIdentifier BASEWISE_AMBIGUOUS_CONTENT_ELEMENT = new ReportElementIdentifier("ngs.qc.basewise.ambiguous.base.content");
	public static final ReportElementIdentifier SEQWISE_AMBIGUOUS_CONTENT_ELEMENT = new ReportElementIdentifier("ngs.qc.seqwise.ambiguos.base.content");
	public static final ReportElementIdentifier BASEWISE_GC_CONTENT_ELEMENT = new ReportElementIdentifier("ngs.qc.basewise.gc.contents");
	public static final ReportElementIdentifier SEQWISE_GC_CONTENT_ELEMENT = new ReportElementIdentifier("ngs.qc.seqwise.gc.content");
	public static final ReportElementIdentifier BASEWISE_QUALITY_ELEMENT = new ReportElementIdentifier("ngs.qc.basewise.quality.distribution");
	public static final ReportElementIdentifier SEQWISE_QUALITY_ELEMENT = new ReportElementIdentifier("ngs.qc.seqwise.quality.distribution");

	/**
	 * Rows of the summary table. Their keys are separate objects from the column keys below, even
	 * where the same string is used.
	 */
	public static final ReportTableRowIdentifier NAME_ROW = new ReportTableRowIdentifier("ngs.qc.name");
	public static final ReportTableRowIdentifier USER_ROW = new ReportTableRowIdentifier("ngs.qc.user");
	public static final ReportTableRowIdentifier SOFTWARE_ROW = new ReportTableRowIdentifier("ngs.qc.software");
	public static final ReportTableRowIdentifier DATA_ROW = new ReportTableRowIdentifier("ngs.qc.data");
	public static final ReportTableRowIdentifier NUMBER_OF_SEQUENCES_ROW = new ReportTableRowIdentifier("ngs.qc.number.of.sequences");
	public static final ReportTableRowIdentifier NUMBER_OF_NUCLEOTIDES_ROW = new ReportTableRowIdentifier("ngs.qc.number.of.nucleotides");
	/**
	 * List.of gives an unmodifiable list in exactly this order and throws NullPointerException on
	 * a null element. The row constants above must therefore be initialized before this line,
	 * which holds only as long as the list stays below them in the class.
	 */
	public static final List<ReportTableRowIdentifier> SUMMARY_ROWS = List.of(ReportIdentifiers.NAME_ROW,
																				ReportIdentifiers.USER_ROW,
																				ReportIdentifiers.SOFTWARE_ROW,
																				ReportIdentifiers.DATA_ROW,
																				ReportIdentifiers.NUMBER_OF_SEQUENCES_ROW,
																				ReportIdentifiers.NUMBER_OF_NUCLEOTIDES_ROW);

	/**
	 * Shares its key string with NAME_ROW but is a column identifier, so the two are separate
	 * objects.
	 */
	public static final ReportTableColumnIdentifier NAME_COLUMN = new ReportTableColumnIdentifier("ngs.qc.name");
	public static final ReportTableColumnIdentifier VALUE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.value");
	public static final ReportTableColumnIdentifier SEQUENCE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.sequence");
	public static final ReportTableColumnIdentifier SEQUENCE_LENGTH_COLUMN = new ReportTableColumnIdentifier("ngs.qc.sequence.length");
	/**
	 * ABS_COLUMN and SEQUENCE_PERCENTAGE_COLUMN hold the abs and % values described in the legends
	 * of ReportDescriptions.
	 */
	public static final ReportTableColumnIdentifier ABS_COLUMN = new ReportTableColumnIdentifier("ngs.qc.abs");
	public static final ReportTableColumnIdentifier SEQUENCE_PERCENTAGE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.sequence.percentage");
	public static final ReportTableColumnIdentifier BASE_POSITION_COLUMN = new ReportTableColumnIdentifier("ngs.qc.base.position");
	public static final ReportTableColumnIdentifier GC_CONTENT_COLUMN = new ReportTableColumnIdentifier("ngs.qc.gc.content");
	public static final ReportTableColumnIdentifier AMBIGUOUS_BASES_COLUMN = new ReportTableColumnIdentifier("ngs.qc.ambiguous.bases");
	/**
	 * Uses the same key string as COVERAGE_ELEMENT, but the two are different identifier types.
	 */
	public static final ReportTableColumnIdentifier COVERAGE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.coverage");
	/**
	 * Five base columns, one for each nucleotide and one for ambiguous bases, matching the A, C,
	 * G, T and N breakdown in the nucleotide coverage texts.
	 */
	public static final ReportTableColumnIdentifier ADENINE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.adenine");
	public static final ReportTableColumnIdentifier THYMINE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.thymine");
	public static final ReportTableColumnIdentifier CYTOSINE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.cytosine");
	public static final ReportTableColumnIdentifier GUANINE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.guanine");
	public static final ReportTableColumnIdentifier AMBIGUOUS_COLUMN = new ReportTableColumnIdentifier("ngs.qc.ambiguous");
	public static final ReportTableColumnIdentifier AVERAGE_PHRED_SCORE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.average.phred.score");
	public static final ReportTableColumnIdentifier DUPLICATE_COUNT_COLUMN = new ReportTableColumnIdentifier("ngs.qc.duplicate.count");
	/**
	 * Five quality columns with the median in the middle, matching the median-and-percentiles
	 * legend of the base-wise quality texts.
	 */
	public static final ReportTableColumnIdentifier P5ILE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.p5ile");
	public static final ReportTableColumnIdentifier P25ILE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.p25ile");
	public static final ReportTableColumnIdentifier MEDIAN_COLUMN = new ReportTableColumnIdentifier("ngs.qc.median");
	public static final ReportTableColumnIdentifier P75ILE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.p75ile");
	public static final ReportTableColumnIdentifier P95ILE_COLUMN = new ReportTableColumnIdentifier("ngs.qc.p95ile");
	/**
	 * Five k-mer columns numbered 0 to 4, matching the five most overrepresented 5mers named in
	 * the k-mer descriptions.
	 */
	public static final ReportTableColumnIdentifier KMER0_COLUMN = new ReportTableColumnIdentifier("ngs.qc.kmer0");
	public static final ReportTableColumnIdentifier KMER1_COLUMN = new ReportTableColumnIdentifier("ngs.qc.kmer1");
	public static final ReportTableColumnIdentifier KMER2_COLUMN = new ReportTableColumnIdentifier("ngs.qc.kmer2");
	public static final ReportTableColumnIdentifier KMER3_COLUMN = new ReportTableColumnIdentifier("ngs.qc.kmer3");
	public static final ReportTableColumnIdentifier KMER4_COLUMN = new ReportTableColumnIdentifier("ngs.qc.kmer4");

	/**
	 * Element keys that reuse the nucleotide column key strings exactly but as element
	 * identifiers.
	 */
	public static final ReportElementIdentifier ADENINE_ELEMENT = new ReportElementIdentifier("ngs.qc.adenine");
	public static final ReportElementIdentifier THYMINE_ELEMENT = new ReportElementIdentifier("ngs.qc.thymine");
	public static final ReportElementIdentifier CYTOSINE_ELEMENT = new ReportElementIdentifier("ngs.qc.cytosine");
	public static final ReportElementIdentifier GUANINE_ELEMENT = new ReportElementIdentifier("ngs.qc.guanine");
	public static final ReportElementIdentifier AMBIGUOUS_ELEMENT = new ReportElementIdentifier("ngs.qc.ambiguous");
}
