/*
 * Defines a closed set of typed column keys for experiment sample tables, each holding an id, a
 * display name, a description and the Java class of its values. The constants are built one by one
 * during class initialization, and each constructor call registers the new instance in ID_MAP and
 * takes the next creation index. That makes fromString lookups and compareTo ordering depend on
 * the textual order of the static declarations. After the constants, a static block builds three
 * unmodifiable lists: two small RNA groups and VALUES, which contains both groups. Because
 * toString returns the id, fromString(c.toString()) gives back the same instance c.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The different columns of information found in experiment tables.
 */
public final class SampleColumnEnum<T> implements ColumnKey<T>, Comparable<SampleColumnEnum<?>>, Identified {

    /**
     * Starts at zero and is incremented once per constructor call, so the constants get indices 0,
     * 1, 2 in declaration order (PROBE_ID 0, IDENTIFIER 1, EXPR_VAL 2). It and ID_MAP sit above
     * the first constant because static initializers run in textual order, and the map must
     * already exist when the first constructor calls put.
     */
    private static int instanceCount = 0;

    /**
     * Map from enum type id to enumerations
     */
    private static final Map<String, SampleColumnEnum<?>> ID_MAP
            = new HashMap<String, SampleColumnEnum<?>>();


    /**
     * Probe ids
     */
    public static final SampleColumnEnum<String> PROBE_ID = new SampleColumnEnum<String>(
            "ID",
            "Feature ID",
            "Feature identifier tag",
            String.class
    );


    /**
     * Identifiers
     */
    public static final SampleColumnEnum<String> IDENTIFIER = new SampleColumnEnum<String>(
            "IDENTIFIER",
            "Identifier",
            "Identifier",
            String.class
    );

    /**
     * The expression level values
     */
    public static final SampleColumnEnum<Double> EXPR_VAL = new SampleColumnEnum<Double>(
            "VAL",
            "Expression values",
            "Expression values",
            Double.class
    );

    /**
     * The absent/present call
     */
    public static final SampleColumnEnum<String> ABS_PRES_CALL = new SampleColumnEnum<String>(
            "AP c",
            "Presence call",
            "Quality Call",
            String.class
    );

    /**
     * The normalized expression level values
     */
    public static final SampleColumnEnum<Double> EXPR_VAL_NORM = new SampleColumnEnum<Double>(
            "NORM_VAL",
            "Normalized expression values",
            "Normalized expression level",
            Double.class
    );

    /**
     * The transformed values
     */
    public static final SampleColumnEnum<Double> EXPR_VAL_TRANSF = new SampleColumnEnum<Double>(
            "TRANS_VAL",
            "Transformed values",
            "Transformed expression level",
            Double.class
    );

    /**
     * The absent/present p-value
     */
    public static final SampleColumnEnum<Double> ABS_PRES_PVALUE = new SampleColumnEnum<Double>(
            "AP p",
            "Absent/Present p-value",
            "Quality p-value",
            Double.class
    );

    /**
     * Genename column (/gene column)
     */
    public static final SampleColumnEnum<String> GENE_NAME = new SampleColumnEnum<String>(
            "GENE",
            ExpressionFeature.ExpressionFeatureColumns.GENE_NAME,
            String.class
    );

    /**
     * Genbank accession column
     */
    public static final SampleColumnEnum<String> GENBANK_ACCESSION = new SampleColumnEnum<String>(
            "ACCESSION",
            "Genbank accession",
            "Genbank accession",
            String.class
    );

    /**
     * Gene description column (/desc column)
     */
    public static final SampleColumnEnum<String> DESCRIPTION = new SampleColumnEnum<String>(
            "DESC",
            "Description",
            "Gene description",
            String.class
    );

    /**
     * Transcripts column
     */
    public static final SampleColumnEnum<Integer> TRANSSCRIPTS = new SampleColumnEnum<Integer>(
            "TRANSCRIPTS",
            ExpressionFeature.ExpressionFeatureColumns.TRANSCRIPTS_ANNOTATED,
            Integer.class
    );

    /**
     * Uniquely identified transcripts column
     */
    public static final SampleColumnEnum<Integer> UNIQUELY_IDENTIFIED_TRANSSCRIPTS = new SampleColumnEnum<Integer>(
            "UNIQUELY_IDENTIFIED_TRANSCRIPTS",
            "Uniquely identified transcripts",
            "Number of transcripts for the gene with unambiguous evidence",
            Integer.class
    );

    /**
     * Detected transcripts column
     */
    public static final SampleColumnEnum<Integer> DETECTED_TRANSCRIPTS = new SampleColumnEnum<Integer>(
            "DETECTED_TRANSCRIPTS",
            ExpressionFeature.ExpressionFeatureColumns.DETECTED_TRANSCRIPTS,
            Integer.class
    );

    /**
     * Exon length column
     */
    public static final SampleColumnEnum<Integer> EXON_LENGTH = new SampleColumnEnum<Integer>(
            "EXON_LEN",
            "Exon length",
            "Total length of all exons for the gene",
            Integer.class
    );

    /**
     * Transcript length column
     */
    public static final SampleColumnEnum<Integer> TRANSCRIPT_LENGTH = new SampleColumnEnum<Integer>(
            "TRANSCRIPT_LEN",
            ExpressionFeature.ExpressionFeatureColumns.TRANSCRIPT_LENGTH,
            Integer.class
    );

    /**
     * Transcript ID column
     */
    public static final SampleColumnEnum<String> TRANSCRIPT_ID = new SampleColumnEnum<String>(
            "TRANSCRIPT_ID",
            "Transcript ID",
            "Transcript ID",
            String.class
    );

    /**
     * Gene ID column
     */
    public static final SampleColumnEnum<String> GENE_ID = new SampleColumnEnum<String>(
            "GENE_ID",
            "Gene ID",
            "Gene ID",
            String.class
    );

    /**
     * Gene length column
     */
    public static final SampleColumnEnum<Integer> GENE_LENGTH = new SampleColumnEnum<Integer>(
            "GENE_LEN",
            ExpressionFeature.ExpressionFeatureColumns.GENE_LENGTH,
            Integer.class
    );

    /**
     * Unique hits gene column
     */
    public static final SampleColumnEnum<Integer> UNIQUE_HITS_GENE = new SampleColumnEnum<Integer>(
            "UNIQUE_GENE_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.UNIQUE_GENE_READS,
            Integer.class
    );

    /**
     * Total hits gene column
     */
    public static final SampleColumnEnum<Integer> TOTAL_HITS_GENE = new SampleColumnEnum<Integer>(
            "TOTAL_GENE_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS,
            Integer.class
    );

    /**
     * Unique hits transcript column
     */
    public static final SampleColumnEnum<Integer> UNIQUE_HITS_TRANSCRIPT = new SampleColumnEnum<Integer>(
            "UNIQUE_TRANSCRIPT_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.UNIQUE_TRANSCRIPT_READS,
            Integer.class
    );

    /**
     * Total hits transcript column
     */
    public static final SampleColumnEnum<Integer> TOTAL_HITS_TRANSCRIPT = new SampleColumnEnum<Integer>(
            "TOTAL_TRANSCRIPT_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS,
            Integer.class
    );

	/**
	 * Ratio unique total hits transcript column
	 */
	public static final SampleColumnEnum<Double> RATIO_UNIQUE_TO_TOTAL_HITS_TRANSCRIPT = new SampleColumnEnum<Double>(
			"RATIO_UNIQUE_TO_TOTAL_TRANSCRIPT_COUNT",
			ExpressionFeature.ExpressionFeatureColumns.RATIO_UNIQUE_TOTAL_TRANSCRIPT,
			Double.class
	);

    /**
     * Unique hits exon column
     */
    public static final SampleColumnEnum<Integer> UNIQUE_HITS_EXON = new SampleColumnEnum<Integer>(
            "UNIQUE_EXON_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.UNIQUE_EXON_READS,
            Integer.class
    );

    /**
     * Total hits exon column
     */
    public static final SampleColumnEnum<Integer> TOTAL_HITS_EXON = new SampleColumnEnum<Integer>(
            "TOTAL_EXON_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.TOTAL_EXON_READS,
            Integer.class
    );

	/**
	 * Ratio unique total hits exon column
	 */
	public static final SampleColumnEnum<Double> RATIO_UNIQUE_TO_TOTAL_HITS_EXON = new SampleColumnEnum<Double>(
			"RATIO_UNIQUE_TO_TOTAL_EXON_COUNT",
			ExpressionFeature.ExpressionFeatureColumns.RATIO_UNIQUE_TOTAL_EXON,
			Double.class
	);
    /**
     * Unique hits transcript exon exon junctions column
     */
    public static final SampleColumnEnum<Integer> UNIQUE_HITS_EXON_EXON = new SampleColumnEnum<Integer>(
            "UNIQUE_HITS_EXON_EXON",
            ExpressionFeature.ExpressionFeatureColumns.UNIQUE_EXON_EXON_READS,
            Integer.class
    );

    /**
     * Total hits transcript exon exon junctions column
     */
    public static final SampleColumnEnum<Integer> TOTAL_HITS_EXON_EXON = new SampleColumnEnum<Integer>(
            "TOTAL_HITS_EXON_EXON",
            ExpressionFeature.ExpressionFeatureColumns.TOTAL_EXON_EXON_READS,
            Integer.class
    );

    /**
     * Unique hits exon intron junctions column
     */
    public static final SampleColumnEnum<Integer> UNIQUE_HITS_EXON_INTRON = new SampleColumnEnum<Integer>(
            "UNIQUE_HITS_EXON_INTRON",
            ExpressionFeature.ExpressionFeatureColumns.UNIQUE_INTRON_EXON_READS,
            Integer.class
    );

    /**
     * Total hits exon intron junctions column
     */
    public static final SampleColumnEnum<Integer> TOTAL_HITS_EXON_INTRON = new SampleColumnEnum<Integer>(
            "TOTAL_HITS_EXON_INTRON",
            ExpressionFeature.ExpressionFeatureColumns.TOTAL_INTRON_EXON_READS,
            Integer.class
    );
	/**
	 * Unique hits transcript intron column
	 */
	public static final SampleColumnEnum<Integer> UNIQUE_HITS_INTRON = new SampleColumnEnum<Integer>(
			"UNIQUE_HITS_INTRON",
			ExpressionFeature.ExpressionFeatureColumns.UNIQUE_INTRON_READS,
			Integer.class
	);

	/**
	 * Total hits transcript intron column
	 */
	public static final SampleColumnEnum<Integer> TOTAL_HITS_INTRON = new SampleColumnEnum<Integer>(
			"TOTAL_HITS_INTRON",
			ExpressionFeature.ExpressionFeatureColumns.TOTAL_INTRON_READS,
			Integer.class
	);

	/**
	 * Ratio of intron hits to total gene hits column
	 */
	public static final SampleColumnEnum<Double> RATIO_INTRON_TO_TOTAL_HITS_EXON = new SampleColumnEnum<Double>(
			"RATIO_INTRON_TO_TOTAL_EXON_COUNT",
			ExpressionFeature.ExpressionFeatureColumns.RATIO_INTRON_TOTAL_GENE,
			Double.class
	);
	
    /**
     * Exon count column
     */
    public static final SampleColumnEnum<Integer> EXONS = new SampleColumnEnum<Integer>(
            "EXON_COUNT",
            ExpressionFeature.ExpressionFeatureColumns.EXONS,
            Integer.class
    );
    
	/**
     * Putative exon count column
     */
    public static final SampleColumnEnum<Integer> PUTATIVE_EXONS = new SampleColumnEnum<Integer>(
            "PUTATIVE_EXONS",
            "Putative exons",
            "Number of putative exons",
            Integer.class
    );
	
    /**
     * Name and description come from the matching ExpressionFeatureColumns entry through the
     * three-argument constructor. RPKM is listed in VALUES; the next two expression measures are
     * not.
     */
    public static final SampleColumnEnum<Double> RPKM = new SampleColumnEnum<Double>(
            "RPKM",
            ExpressionFeature.ExpressionFeatureColumns.RPKM,
            Double.class
    );


    
    /**
     * TPM is not added to VALUES or to either group list. It is still reachable by
     * fromString("TPM"), because registration happens in the constructor, not in the list
     * builders.
     */
    public static final SampleColumnEnum<Double> TPM = new SampleColumnEnum<Double>(
            "TPM",
            ExpressionFeature.ExpressionFeatureColumns.TPM,
            Double.class
    );

    /**
     * Like TPM, RELATIVE_RPKM appears in no list, so code that walks VALUES never sees it.
     */
    public static final SampleColumnEnum<Double> RELATIVE_RPKM = new SampleColumnEnum<Double>(
            "RELATIVE_RPKM",
            ExpressionFeature.ExpressionFeatureColumns.RELATIVE_RPKM,
            Double.class
    );

    /**
     * Median coverage column
     */
    public static final SampleColumnEnum<Double> MEDIAN_COVERAGE = new SampleColumnEnum<Double>(
            "MEDIAN_COVERAGE",
            "Median coverage",
            "Median coverage in the exons of the gene",
            Double.class
    );

    /**
     * Chromosome name column
     */
    public static final SampleColumnEnum<String> CHROMOSOME_NAME = new SampleColumnEnum<String>(
            "CHROMOSOME",
            "Chromosome",
            "Chromosome",
            String.class
    );

    /**
     * Chromosome region start column
     */
    public static final SampleColumnEnum<Integer> CHROMOSOME_REGION_START = new SampleColumnEnum<Integer>(
            "CHROMOSOME_REGION_START",
            "Chromosome region start",
            "Chromosome region start",
            Integer.class
    );

    /**
     * Chromosome region end column
     */
    public static final SampleColumnEnum<Integer> CHROMOSOME_REGION_END = new SampleColumnEnum<Integer>(
            "CHROMOSOME_REGION_END",
            "Chromosome region end",
            "Chromosome region end",
            Integer.class
    );

    /**
     * Tag length column
     */
    public static final SampleColumnEnum<Integer> TAG_LENGTH = new SampleColumnEnum<Integer>(
            "TAG_LENGTH",
            "Tag length",
            "Length of tag",
            Integer.class
    );

    /**
     * Tag count
     */
    public static final SampleColumnEnum<Integer> TAG_COUNT = new SampleColumnEnum<Integer>(
            "TAG_COUNT",
            "Tag count",
            "Number of tags",
            Integer.class
    );

    /**
     * Tag matches
     */
    public static final SampleColumnEnum<Integer> TAG_MATCHES = new SampleColumnEnum<Integer>(
            "Matches",
            "Matches",
            "Number of tag matches",
            Integer.class
    );

    /**
     * Detection P-value
     */
    public static final SampleColumnEnum<Double> DETECTION_P_VALUE = new SampleColumnEnum<Double>(
            "Detection p-value",
            "Detection p-value",
            "Detection p-value",
            Double.class
    );

    /**
     * Bead standard deviation
     */
    public static final SampleColumnEnum<Double> BEAD_STDEV = new SampleColumnEnum<Double>(
            "Bead standard deviation",
            "Bead standard deviation",
            "Bead standard deviation",
            Double.class
    );
    /**
     * The id contains spaces and equals the display name, so fromString needs exactly "Bead
     * standard error", with that case and spacing.
     */
    public static final SampleColumnEnum<Double> BEAD_STDERR = new SampleColumnEnum<Double>(
            "Bead standard error",
            "Bead standard error",
            "Bead standard error",
            Double.class
    );
    /**
     * The id is mixed case ("MIN_Signal"), and the HashMap lookup is case-sensitive, so
     * fromString("MIN_SIGNAL") throws IllegalArgumentException.
     */
    public static final SampleColumnEnum<Double> MIN_SIGNAL = new SampleColumnEnum<Double>(
            "MIN_Signal",
            "Minimum signal",
            "Minimum signal",
            Double.class
    );
    /**
     * Same mixed-case id convention as MIN_SIGNAL.
     */
    public static final SampleColumnEnum<Double> MAX_SIGNAL = new SampleColumnEnum<Double>(
            "MAX_Signal",
            "Maximum signal",
            "Maximum signal",
            Double.class
    );
    /**
     * The values are typed Integer, while the neighbouring array and bead statistics are Double;
     * getType reports this so readers of a table know which boxed class to expect.
     */
    public static final SampleColumnEnum<Integer> NARRAYS = new SampleColumnEnum<Integer>(
            "Number of arrays",
            "Number of arrays",
            "Number of arrays",
            Integer.class
    );
    /**
     * The id equals the display name and includes spaces, like the other bead and array columns.
     */
    public static final SampleColumnEnum<Double> ARRAY_STDEV = new SampleColumnEnum<Double>(
            "Array standard deviation",
            "Array standard deviation",
            "Array standard deviation",
            Double.class
    );
    /**
     * Typed Double even though it counts beads, because it holds an average.
     */
    public static final SampleColumnEnum<Double> AVG_NBEADS = new SampleColumnEnum<Double>(
            "Average bead number",
            "Average bead number",
            "Average bead number",
            Double.class
    );

    /**
     * Small RNA ids share a lowercase "small_rna_" prefix, while their display names are short
     * ("Length", "Count", "Name"). Names alone therefore do not tell the columns apart; the id
     * does.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_LENGTH = new SampleColumnEnum<Integer>(
            "small_rna_length",
            "Length",
            "Length",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_COUNT = new SampleColumnEnum<Integer>(
            "small_rna_count",
            "Count",
            "Count",
            Integer.class
    );

    public static final SampleColumnEnum<String> SMALL_RNA_NAME = new SampleColumnEnum<String>(
            "small_rna_name",
            "Name",
            "Name",
            String.class
    );

    /**
     * A String column whose description names miRBase species as one possible resource.
     */
    public static final SampleColumnEnum<String> SMALL_RNA_RESOURCE = new SampleColumnEnum<String>(
            "small_rna_resource",
            "Resource",
            "MiRBase species or other resource name",
            String.class
    );

    public static final SampleColumnEnum<String> SMALL_RNA_MATCH_TYPE = new SampleColumnEnum<String>(
            "small_rna_match_type",
            "Match type",
            "Match type",
            String.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_MISMATCHES = new SampleColumnEnum<Integer>(
            "small_rna_mismatches",
            "Mismatches",
            "Mismatches",
            Integer.class
    );

    public static final SampleColumnEnum<String> SMALL_RNA_ACCESSION = new SampleColumnEnum<String>(
            "small_rna_accession",
            "miRBase accession",
            "miRBase accession",
            String.class
    );

    /**
     * First of the eleven constants gathered into SMALL_RNA_REFERENCE_VALUES. The group list
     * orders them differently from their declaration: the unique exact mature column comes second
     * there, ahead of SMALL_RNA_REFERENCE_MATURE.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_EXACT_MATURE = new SampleColumnEnum<Integer>(
            "small_rna_reference_exact_mature",
            "Exact mature 5'",
            "Exact mature 5'",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_MATURE = new SampleColumnEnum<Integer>(
            "small_rna_reference_mature",
            "Mature 5'",
            "Mature 5' including variants",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE = new SampleColumnEnum<Integer>(
            "small_rna_reference_unique_exact_mature",
            "Unique exact mature 5'",
            "Exact mature 5', unambiguously mapped",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_UNIQUE_MATURE = new SampleColumnEnum<Integer>(
            "small_rna_reference_unique_mature",
            "Unique mature 5'",
            "Mature 5' including variants, unambiguously mapped",
            Integer.class
    );

    /**
     * The trailing "*" is part of the id, so a lookup must include it literally.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_EXACT_MATURE_STAR = new SampleColumnEnum<Integer>(
            "small_rna_reference_exact_mature*",
            "Exact mature 3'",
            "Exact mature 3'",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_MATURE_STAR = new SampleColumnEnum<Integer>(
            "small_rna_reference_mature*",
            "Mature 3'",
            "Mature 3' including variants",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE_STAR = new SampleColumnEnum<Integer>(
            "small_rna_reference_unique_exact_mature*",
            "Unique exact mature 3'",
            "Exact mature 3', unambiguously mapped",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_UNIQUE_MATURE_STAR = new SampleColumnEnum<Integer>(
            "small_rna_reference_unique_mature*",
            "Unique mature 3'",
            "Mature 3' including variants, unambiguously mapped",
            Integer.class
    );

    /**
     * The exact/including-variants pairing repeats for the "other" category; both columns are
     * Integer counts.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_EXACT_OTHER = new SampleColumnEnum<Integer>(
            "small_rna_reference_exact_other",
            "Exact other",
            "Exact other",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_OTHER = new SampleColumnEnum<Integer>(
            "small_rna_reference_other",
            "Other",
            "Other including variants",
            Integer.class
    );

    /**
     * Last entry of SMALL_RNA_REFERENCE_VALUES.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_REFERENCE_TOTAL = new SampleColumnEnum<Integer>(
            "small_rna_reference_total",
            "Total",
            "Total",
            Integer.class
    );

    /**
     * First of the four constants gathered into SMALL_RNA_MATURE_VALUES.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_MATURE_EXACT = new SampleColumnEnum<Integer>(
            "small_rna_mature_exact",
            "Exact mature",
            "Exact mature",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_MATURE = new SampleColumnEnum<Integer>(
            "small_rna_mature",
            "Mature",
            "Mature including variants",
            Integer.class
    );

    public static final SampleColumnEnum<Integer> SMALL_RNA_MATURE_UNIQUE_EXACT = new SampleColumnEnum<Integer>(
            "small_rna_mature_unique_exact",
            "Unique exact mature",
            "Exact mature, unambiguously mapped",
            Integer.class
    );

    /**
     * The id is "small_mature_unique", so fromString must be given exactly that string, not one
     * following the "small_rna_mature_" pattern of its siblings.
     */
    public static final SampleColumnEnum<Integer> SMALL_RNA_MATURE_UNIQUE = new SampleColumnEnum<Integer>(
            "small_mature_unique",
            "Unique mature",
            "Mature including variants, unambiguously mapped",
            Integer.class
    );

    // ========== definitions for grouped columns ===============

    private static List<SampleColumnEnum<?>> initValues() {
        // The order of the add calls defines the iteration order of VALUES, which is not the
        // compareTo order. For example, UNIQUE_HITS_EXON is added before UNIQUE_HITS_TRANSCRIPT
        // although it was declared later, so sorting a copy of VALUES would swap them.
        List<SampleColumnEnum<?>> values = new ArrayList<SampleColumnEnum<?>>();
        values.add(PROBE_ID);
        values.add(EXPR_VAL);
        values.add(ABS_PRES_CALL);
        values.add(EXPR_VAL_NORM);
        values.add(EXPR_VAL_TRANSF);
        values.add(ABS_PRES_PVALUE);
        values.add(GENE_NAME);
        values.add(GENBANK_ACCESSION);
        values.add(DESCRIPTION);

        // Transcript and length columns follow the annotation columns; TRANSCRIPT_ID and GENE_ID
        // are not added anywhere in this method.
        values.add(TRANSSCRIPTS);
        values.add(UNIQUELY_IDENTIFIED_TRANSSCRIPTS);
        values.add(DETECTED_TRANSCRIPTS);
        values.add(EXON_LENGTH);
        values.add(TRANSCRIPT_LENGTH);

        values.add(GENE_LENGTH);

        // Hit counts are grouped as exon, transcript, gene: unique counts first, then totals, the
        // reverse of their declaration order.
        values.add(UNIQUE_HITS_EXON);
        values.add(UNIQUE_HITS_TRANSCRIPT);
        values.add(UNIQUE_HITS_GENE);

        values.add(TOTAL_HITS_EXON);
        values.add(TOTAL_HITS_TRANSCRIPT);
        values.add(TOTAL_HITS_GENE);

		// Only the exon-exon junction counts are added here; the exon-intron, intron and ratio
		// columns are left out of VALUES.
		values.add(UNIQUE_HITS_EXON_EXON);
		values.add(TOTAL_HITS_EXON_EXON);
        // PUTATIVE_EXONS goes in before EXONS, the opposite of declaration order.
        values.add(PUTATIVE_EXONS);

        values.add(EXONS);

        values.add(RPKM);
        values.add(MEDIAN_COVERAGE);

        // Genomic position, tag, and bead/array statistics columns follow in declaration order.
        values.add(CHROMOSOME_NAME);
        values.add(CHROMOSOME_REGION_START);
        values.add(CHROMOSOME_REGION_END);
        values.add(TAG_LENGTH);
        values.add(TAG_COUNT);
        values.add(TAG_MATCHES);
        values.add(DETECTION_P_VALUE);
        values.add(BEAD_STDEV);
        values.add(BEAD_STDERR);
        values.add(MIN_SIGNAL);
        values.add(MAX_SIGNAL);
        values.add(NARRAYS);
        values.add(ARRAY_STDEV);
        values.add(AVG_NBEADS);
        // The standalone small RNA columns precede the two grouped blocks appended below.
        values.add(SMALL_RNA_LENGTH);
        values.add(SMALL_RNA_COUNT);
        values.add(SMALL_RNA_NAME);
        values.add(SMALL_RNA_RESOURCE);
        values.add(SMALL_RNA_MATCH_TYPE);
        values.add(SMALL_RNA_MISMATCHES);
        values.add(SMALL_RNA_ACCESSION);

        // This relies on both group lists already being assigned. The static block calls this
        // method last; if it ran earlier, addAll would receive null and throw
        // NullPointerException, and class initialization would fail.
        values.addAll(SMALL_RNA_REFERENCE_VALUES);
        values.addAll(SMALL_RNA_MATURE_VALUES);

        // The wrapper makes add and remove on VALUES throw UnsupportedOperationException. The
        // backing ArrayList is local to this method and no other reference to it is kept, so the
        // contents cannot change afterwards.
        return Collections.unmodifiableList(values);
    }

    /**
     * Builds the eleven-entry reference group; entries alternate between exact and unique-exact
     * forms before moving on to the 3' and other categories.
     */
    private static List<SampleColumnEnum<?>> initSmallRnaReferenceValues() {
        List<SampleColumnEnum<?>> values = new ArrayList<SampleColumnEnum<?>>();
        values.add(SMALL_RNA_REFERENCE_EXACT_MATURE);
        values.add(SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE);
        values.add(SMALL_RNA_REFERENCE_MATURE);
        values.add(SMALL_RNA_REFERENCE_UNIQUE_MATURE);
        values.add(SMALL_RNA_REFERENCE_EXACT_MATURE_STAR);
        values.add(SMALL_RNA_REFERENCE_MATURE_STAR);
        values.add(SMALL_RNA_REFERENCE_UNIQUE_EXACT_MATURE_STAR);
        values.add(SMALL_RNA_REFERENCE_UNIQUE_MATURE_STAR);
        values.add(SMALL_RNA_REFERENCE_EXACT_OTHER);
        values.add(SMALL_RNA_REFERENCE_OTHER);
        values.add(SMALL_RNA_REFERENCE_TOTAL);
        return Collections.unmodifiableList(values);
    }

    /**
     * Builds the four-entry mature group in the order exact, unique exact, including variants,
     * unique including variants.
     */
    private static List<SampleColumnEnum<?>> initSmallRnaMatureValues() {
        List<SampleColumnEnum<?>> values = new ArrayList<SampleColumnEnum<?>>();
        values.add(SMALL_RNA_MATURE_EXACT);
        values.add(SMALL_RNA_MATURE_UNIQUE_EXACT);
        values.add(SMALL_RNA_MATURE);
        values.add(SMALL_RNA_MATURE_UNIQUE);
        return Collections.unmodifiableList(values);
    }


    /**
     * These blank finals are assigned once in the static block below. That block appears after
     * every constant initializer, so all referenced constants are already non-null when the lists
     * are built.
     */
    public static final List<SampleColumnEnum<?>> SMALL_RNA_REFERENCE_VALUES;
    public static final List<SampleColumnEnum<?>> SMALL_RNA_MATURE_VALUES;
    public static final List<SampleColumnEnum<?>> VALUES;


    static {
        // Built before VALUES because initValues copies this list into VALUES.
        SMALL_RNA_REFERENCE_VALUES = initSmallRnaReferenceValues();
        // Also must precede initValues, which appends it after the reference group.
        SMALL_RNA_MATURE_VALUES = initSmallRnaMatureValues();
        // Assigned last; at this point both group lists exist.
        VALUES = initValues();
    }

    // instance fields
    private final int index;
    /**
     * Key under which the instance is stored in ID_MAP. toString returns it, and fromString
     * matches it.
     */
    private final String id;
    /**
     * Label returned by getName, meant for display.
     */
    private final String name;
    private final String description;
    /**
     * Runtime class matching T, which lets callers check or cast values read for this column.
     */
    private final Class<T> type;

    // ====================================================

    /**
     * @param id name used to reference for value. This need to be unique for each enumeration value.
     * @param name the name of the enumeration value. This is typically presented to user
     * @param description description of enumeration
     * @param type value data type
     */
    private SampleColumnEnum(
            String id,
            String name,
            String description,
            Class<T> type
    ) {
        this.id = id;
        // The map stores this instance under its id. A repeated id would overwrite the earlier
        // entry, so fromString would then return the constant declared later.
        ID_MAP.put(id, this);
        this.name = name;
        this.description = description;
        this.type = type;
        // Post-increment: this constant receives the current count, and the counter advances for
        // the next one, so the first constant gets 0.
        this.index = instanceCount++;
    }

    /**
     * Used by columns that mirror an ExpressionFeatureColumns entry, so their name and description
     * are taken from that entry instead of being repeated here.
     */
    private SampleColumnEnum(
            String id,
            ExpressionFeature.ExpressionFeatureColumns column,
            Class<T> type
    ) {
        // column must be non-null, since getName is called on it directly.
        this(id, column.getName(), column.getDescription(), type);
    }


    /**
     *
     * @return the description of this enumeration
     */
    public final String getDescription() {
        // Longer text than getName; for several constants it equals the name.
        return description;
    }

    /**
     * Same value as toString, and the key accepted by fromString.
     */
    public final String getId() {
        return id;
    }

    @Override
    public final String getName() {
        // Display label; unlike the id, it is not unique across constants (for example, several
        // small RNA columns have short generic names).
        return name;
    }

    /**
     * @return the data type of this enumeration
     */
    @Override
    public final Class<T> getType() {
        // Class object for T, usable with Class.cast on raw table values.
        return type;
    }

    /**
     * Orders enumerations by their order of creation.
     * @param o the enumeration to compare with
     * @return the comparison
     */
    @Override
    public final int compareTo(SampleColumnEnum<?> o) {
        // Subtracts creation indices, which lie between 0 and the number of constants, so the
        // difference cannot overflow. For example, PROBE_ID (0) compared with EXPR_VAL (2) gives
        // -2. Distinct constants have distinct indices, so only an instance compared with itself
        // yields 0.
        return index - o.index;
    }

    // ==========================================================

    @Override
    public final String toString() {
        // Returns the id rather than the name, so the string form can be passed back to
        // fromString. Code that needs a label should call getName.
        return id;
    }

    /**
     * Resolves an id to its constant by consulting ID_MAP, which the constructors filled. Any
     * constructed constant is found, including ones absent from VALUES.
     */
    public static SampleColumnEnum<?> fromString(String s) {
        // The lookup is exact and case-sensitive. A null argument finds no entry and falls through
        // to the exception below.
        SampleColumnEnum<?> e = ID_MAP.get(s);
        if (e == null) {
            // The message includes the rejected input, for example "Unknown enum id null" for a
            // null argument.
            throw new IllegalArgumentException("Unknown enum id " + s);
        }
        // Returned with a wildcard type; callers narrow it by comparing it with a known constant
        // or by checking getType.
        return e;
    }
}
