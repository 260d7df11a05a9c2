/*
 * Collects fixed defaults for primer design: primer length, GC fraction and melting temperature
 * ranges, buffer and additive concentrations, limits on annealing and secondary structure, GC
 * counts at each primer end, and limits on differences between the primers of a pair.
 */
package com.zalvevio.api.gene.base.algo.primer;

public class PrimerDesignerDefaultValues {

    public static final int MIN_LENGTH = 18;
    public static final int MAX_LENGTH = 22;

    /**
     * GC content is a fraction here: 0.4 means 40 percent.
     */
    public static final double MIN_GC_CONTENT = 0.4;
    public static final double MAX_GC_CONTENT = 0.6;

    public static final double MIN_MELT_TEMP = 48;
    public static final double MAX_MELT_TEMP = 58;

    public static final double SPECIAL_MIN_MELT_TEMP = 52;
    public static final double SPECIAL_MAX_MELT_TEMP = 62;

    /**
     * EpcrParameters.setToDefault writes the same 100 and 200 as its own literals, so changing
     * these does not change its defaults.
     */
    public static final double SALT_CONC = 100;
    public static final double PRIMER_CONC = 200;

    public static final double DMSO_VOLUME_PERCENT = 0;
    public static final double DNTP_CONCENTRATION = 0;
    public static final double MAGNESIUM_CONCENTRATION = 0;

    public static final int MAX_SELF_ANNEALING = 18;
    public static final int MAX_SELF_END_ANNEALING = 8;
    public static final int MAX_SECONDARY_STRUCTURE = 16;

    public static final int GC_3_END_LENGTH = 2;

    public static final int GC_3_END_MIN = 0;
    public static final int GC_3_END_MAX = 0;


    public static final int GC_5_END_LENGTH = 2;
    public static final int GC_5_END_MIN = 0;
    public static final int GC_5_END_MAX = 2;

    public static final int STANDARD_MAX_TEMPERATURE_DIFFERENCE = 5;
    public static final int STANDARD_MAX_GC_DIFFERENCE = 35;

    public static final int STANDARD_MAX_HYDROGEN_BONDS_BETWEEN_PAIRS = 18;
    public static final int STANDARD_MAX_HYDROGEN_BONDS_BETWEEN_PAIR_ENDS = 8;


}
