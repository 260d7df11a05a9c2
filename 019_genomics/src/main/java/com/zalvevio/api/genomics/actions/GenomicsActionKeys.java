/*
 * Holds string keys that identify genomics actions as public constants for lookups elsewhere. Some
 * keys are fully qualified class names passed through id, and others are short literal names; both
 * kinds are plain strings at run time.
 */
package com.zalvevio.api.genomics.actions;

public class GenomicsActionKeys
{
    public static final String IMPORT_TRACK_ACTION_KEY = id("com.zalvevio.genomics.actions.gis.track.ImportTrackAction");

    public static final String AMINO_ACID_ANNOTATE_ACTION_KEY = "AminoAcidChangeAnnotateAction";

    public static final String MARGINAL_CALLS_FILTER_ACTION_KEY = id("com.zalvevio.genomics.gis.refine.VariationLowQualityFilterAction");

    public static final String TARGED_REGIONS_STATISTICS_ACTION_KEY = "TrackedTargetRegionsStatisticsAction";

    public static final String CALL_DIFFERENTIAL_METHYLATION_ACTION_KEY = "bisulfite_call_methylation_levels";

    public static final String DIFFERENTIAL_EXPRESSION_ACTION_KEY = "StatisticalAnalysisForRnaSeqAction";

    public static final String DIFFERENTIAL_EXPRESSION_TWO_GROUPS_ACTION_KEY = "StatisticalAnalysisForTwoGroupsAction";

    public static final String CNV_ACTION_KEY = id("com.zalvevio.plugins.cnvdetection.action.CNVDetectionAction");

    public static final String QUANTIFY_SMALL_RNA_ACTION_KEY = "quantify_small_rna";

    /**
     * Returns its argument unchanged, so a key wrapped in id equals the literal it is given.
     */
    private static String id(String id)
    {
        return id;
    }

}
