/*
 * Holds the fixed header texts for variant table columns as public string constants; the class has
 * no methods or instance state.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

/**
 * Each value is a static final String set from a literal, so the compiler copies it into the
 * classes that use it, and changing a header takes effect there only once those classes are
 * recompiled.
 */
public class VariantTableHeaders {
    public static final String CHROMOSOME = "Chromosome";
    public static final String REGION = "Region";
    public static final String TYPE = "Type";
    public static final String REFERENCE = "Reference";
    public static final String ALLELE = "Allele";
    public static final String REFERENCE_ALLELE = "Reference allele";
    public static final String LENGTH = "Length";
    public static final String LINKAGE_GROUP = "Linkage";
    public static final String ZYGOSITY = "Zygosity";


    public static final String COUNT = "Count";
    public static final String COVERAGE = "Coverage";
    public static final String FREQUENCY = "Frequency";

    public static final String PROBABILITY = "Probability";

    public static final String FORWARD_READ_COUNT = "Forward read count";
    public static final String REVERSE_READ_COUNT = "Reverse read count";
    public static final String FORWARD_REVERSE_BALANCE = "Forward/reverse balance";
    public static final String AVERAGE_QUALITY = "Average quality";
}
