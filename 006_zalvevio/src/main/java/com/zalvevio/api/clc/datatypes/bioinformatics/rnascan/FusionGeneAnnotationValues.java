/*
 * Fixed display strings for yes/no and for the 5' and 3' side labels.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.rnascan;

public class FusionGeneAnnotationValues {
    public static final String YES_VALUE = "Yes";
    public static final String NO_VALUE = "No";

    public static final String FIVE_PRIME_STRING = "5'";
    public static final String THREE_PRIME_STRING = "3'";
}
