/*
 * Groups string keys and labels, several named as annotation keys, as final constants in a class
 * that can be neither instantiated nor extended. Changing a value alters every key that is matched
 * against it.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

public final class PrimerTrimConstants {
    private PrimerTrimConstants() {
    }

    public final static String PRIMER_ID_KEY = "PrimerId";
    public final static String PRIMER_TYPE = "Primer";
    public static final String TOTAL_READS_ANNOTATION = "Total reads count";
    public static final String MISSED_SINGLE_READS_ANNOTATION = "Missed single reads count";
    public static final String HIT_SINGLE_READS_ANNOTATION = "Hit single reads count";
    public static final String MISSED_PAIR_READS_ANNOTATION = "Missed paired reads count";
    public static final String HIT_PAIR_READS_ANNOTATION = "Hit paired reads count";
    public static final String UNTRIMMED_REMOVED_ANNOTATION = "Keep untrimmed reads";
}
