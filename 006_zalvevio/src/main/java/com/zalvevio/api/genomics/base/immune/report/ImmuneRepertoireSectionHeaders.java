/*
 * Holds the fixed section titles for the immune repertoire reports as public string constants.
 * Each constant is the caption for one report section, from the summary through the productive
 * summary.
 */
package com.zalvevio.api.genomics.base.immune.report;

/**
 * Headers for sections in the Immune repertoire reports
 */
public class ImmuneRepertoireSectionHeaders {
    /*
     * Summary
     */
    public static final String SUMMARY = "Summary";
    public static final String DIVERSITY_INDICES = "Diversity indices";
    public static final String SCATTER_PLOTS = "Scatter plots";
    public static final String RAREFACTION = "Rarefaction";
    public static final String CDR3_LENGTH = "CDR3 length";
    /**
     * One heading covers the usage of all four segment types together.
     */
    public static final String GENE_USAGE = "V, D, J and C usage";
    public static final String CUMULATIVE_FREQUENCIES = "Cumulative frequencies of clonotypes";
    public static final String PRODUCTIVE_SUMMARY = "Productive summary";

}
