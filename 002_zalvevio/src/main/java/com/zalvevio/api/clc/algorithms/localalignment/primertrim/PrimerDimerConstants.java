/*
 * Holds fixed text labels for primer-dimer work as public static final String constants, so every
 * user shares one spelling. The private constructor blocks instances and the final class cannot be
 * extended. Changing a value changes it for every place that compares against it.
 */
package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

public final class PrimerDimerConstants {
    private PrimerDimerConstants() {}

    public static final String PRIMER_ORIGIN = "Orig. primer";
    public static final String PRIMER_DIMERIZATION_MATE = "Dimer mate";
    public static final String ORIGIN_SEQ = "Orig. seq.";
    public static final String DIMERI_SEQ = "Dimer.seq.";
    public static final String PRIMER_SEQ = "Sequence";
    public static final String REF_SEQ = "Ref. seq.";
    public static final String LENGTH = "Seq. Length";
    public static final String SAME_AS_REF = "Same as ref.";
    public static final String OVERLAPPING_PRIMERS = "Overlapping primers";
    public static final String ARTIFICIAL_PRIMER_FEATURE_TYPE = "Dimerized primer product";
    public static final String READS_UNALIGNED = "Reads unaligned";
    public static final String READS_REALIGNED_OR_REMOVED = "Reads realigned or removed";
}
