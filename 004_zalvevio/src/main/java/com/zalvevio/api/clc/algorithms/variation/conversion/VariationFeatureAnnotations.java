package com.zalvevio.api.clc.algorithms.variation.conversion;

/**
 * A collection of annotation keys used when converting variations to features and vice versa.
 */
public class VariationFeatureAnnotations
{

    /** Variation position. */
    public static final String REFERENCE_POSITION = "Reference position";

    /** Consensus variation position. */
    public static final String CONSENSUS_POSITION = "Consensus position";

    /** Type of variation such as substitution, insertion or deletion. */
    public static final String VARIATION_TYPE = "Variant type";

    /** Reference nucleotides. */
    public static final String REFERENCE = "Reference";

    /** Consensus reference nucleotides. */
    public static final String CONSENSUS = "Consensus";

    /** Allele variations. */
    public static final String ALLELE_VARIATIONS = "Allele variants";

    /** Counts of each allele variation. */
    public static final String COUNTS = "Counts";

    /** Variation coverage. */
    public static final String COVERAGE = "Coverage";

    /** Allele frequencies. */
    public static final String FREQUENCIES = "Frequencies";

    /** Overlapping annotations. */
    public static final String OVERLAPPING_ANNOTATIONS = "Overlapping annotations";

    /** Variation probability. */
    public static final String PROBABILITY = "Probability";

    /** Forward coverage. */
    public static final String FORWARD_COVERAGE = "Forward read count";

    /** Reverse coverage. */
    public static final String REVERSE_COVERAGE = "Reverse read count";

    /** Ratio of forward to reverse reads. */
    public static final String FORWARD_REVERSE_BALANCE = "Forward/reverse balance";

    /**
     * Average base qualities. Dash if not defined for some variants at this position. Not included if not
     * defined at all.
     */
    public static final String AVERAGE_QUALITY = "Average quality";

    /** Database cross references. */
    public static final String DB_XREF = "db_xref";

}
