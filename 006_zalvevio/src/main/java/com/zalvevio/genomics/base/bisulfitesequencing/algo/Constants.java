package com.zalvevio.genomics.base.bisulfitesequencing.algo;

/**
 * Algo IDs of the algos in the bisulfite module
 */
public final class Constants {

    public static final String READ_MAPPING_BISULFITE_ALGO_ID = "bisulfite_read_mapping";

    public static final String RRBS_TRACK_ALGO_ID = "bisulfite_create_rrbs_track";

    public static final String DIFFERENTIAL_METHYLATION_ALGO_ID = "bisulfite_call_diff_methylation";


    /**
     * This string differs from CallMethylationLevelsAlgo.ID, which is
     * "bisulfite_call_methylation_levels".
     */
    public static final String CALL_METHYLATION_LEVEL_ALGO_ID = "call_methylation_levels";

    /** Private constructor to prevent instantiation. */
    private Constants() {
        // Throws so that even a call from inside this class cannot create an instance.
        throw new AssertionError();
    }
}
