/*
 * Labels for the filter outcome of a fusion: a single pass value, or one of five reasons the
 * fusion was filtered out.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.rnascan;

public class FusionGeneFilterValues {
    public static final String PASS = "PASS";
    public static final String PROMISCUOUS = "Promiscuous";
    public static final String HIGH_P_VALUE = "High p-value";
    public static final String LOW_Z_SCORE = "Low Z-score";
    public static final String NO_SUPPORT = "No support";
    public static final String LOW_SUPPORT = "Few supporting reads";
}
