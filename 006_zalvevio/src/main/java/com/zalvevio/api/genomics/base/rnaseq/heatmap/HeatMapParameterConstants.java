package com.zalvevio.api.genomics.base.rnaseq.heatmap;

import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;

import java.util.regex.Pattern;

public class HeatMapParameterConstants {

    public static final String CLUSTERING_TOP_GROUP_NAME = "Set clustering";
    public static final String DISTANCE_GROUP_NAME = "Distance";
    public static final String CLUSTERS_GROUP_NAME = "Clusters";

    public static final String DISTANCE_LABEL = "Distance measure";
    public static final String DISTANCE_DESCRIPTION = "<b>Euclidean distance</b>, \"ordinary\" straight line distance. " +
            "The distance of (3,4) from the origin (0,0)  is 5.<br>" +
            "<b>Manhattan distance</b>, also known as city-block distance. " +
            "The distance of (3,4) from the origin (0,0) is 3+4=7.<br>" +
            "<b>1 \u2013 Pearson correlation distance</b>, distances are shortest between sets of values that are highly correlated or highly anti-correlated. ";
    public static final Distance DISTANCE_DEFAULT = Distance.EUCLIDIAN;
    public static final String LINKAGE_LABEL = "Linkage criteria";
    public static final String LINKAGE_DESCRIPTION = "Determines how distances are calculated between clusters. " +
            "<b>Single</b>&nbsp;<b>linkage</b>, clusters are merged by the shortest distance between their members. This method can lead to 'chaining' where many clusters contain only a single value. " +
            "<br>" +
            "<b>Average linkage</b>, clusters are merged by the mean distance between their members. " +
            "<br>" +
            "<b>Complete linkage</b>, clusters are merged by the maximum distance between their members.";
    public static final Linkage LINKAGE_DEFAULT = Linkage.COMPLETE;

    public static final String FILTERING_TOP_GROUP_NAME = "Set filtering";
    public static final String FILTERING_LABEL = "Filter settings";
    public static final String FILTERING_DESCRIPTION = "Enables various options for filtering of the input.";
    public static final String FILTER_SETTINGS_NONE_LABEL = "No filtering";
    public static final String FILTER_SETTINGS_NONE_DESCRIPTION = "No filtering used.";
    public static final String FILTER_SETTINGS_THRESHOLD_LABEL = "Fixed number of features";
    public static final String FILTER_SETTINGS_THRESHOLD_DESCRIPTION = "A maximum number of features are used for the algorithm.";
    public static final String FILTER_SETTINGS_THRESHOLD_GROUP = "Keep fixed number of features";
    public static final String FILTER_SETTINGS_STATISTICS_LABEL = "Filter by statistics";
    public static final String FILTER_SETTINGS_STATISTICS_DESCRIPTION = "A statistical comparison is used to create some cutoffs for the filtering";
    public static final String FILTER_SETTINGS_STATISTICS_GROUP = "Filter by statistics";
    public static final String FILTER_SETTINGS_SPECIFICS_LABEL = "Specify features";
    public static final String FILTER_SETTINGS_SPECIFICS_DESCRIPTION = "A number of features are used for filtering.";
    public static final String FILTER_SETTINGS_SPECIFICS_GROUP = "Specify features";
    public static final String FEATURE_THRESHOLD_LABEL = "Fixed number of features";
    public static final String FEATURE_THRESHOLD_DESCRIPTION = "The number of features to keep. The features with the highest coefficient of variation (the ratio of the standard deviation to the mean) will be kept.";
    public static final int FEATURE_THRESHOLD_DEFAULT = 25;
    public static final String STATISTICAL_COMPARISON_LABEL = "Statistical comparison";
    public static final String STATISTICAL_COMPARISON_DESCRIPTION = "A statistical comparison used to enable filtering on p-values and fold change";
    public static final String MIN_FOLD_CHANGE_LABEL = "Minimum absolute fold change";
    public static final String MIN_FOLD_CHANGE_DESCRIPTION = "Minimum fold change for a feature.";
    public static final double MIN_FOLD_CHANGE_DEFAULT = 1.5;
    public static final String P_VALUE_TYPE_LABEL = "Correction";
    public static final String P_VALUE_TYPE_DESCRIPTION = "The type of p-value to filter on.";
    public static final PValueTagPropertyEnum P_VALUE_TYPE_DEFAULT = PValueTagPropertyEnum.FDR_CORRECTED;
    public static final String P_VALUE_MAX_LABEL = "Threshold";
    public static final String P_VALUE_MAX_DESCRIPTION = "Maximum p-value";
    public static final double P_VALUE_MAX_DEFAULT = 0.05;
    public static final String FEATURE_TRACK_LABEL = "Feature track";
    public static final String FEATURE_TRACK_DESCRIPTION = "Feature track with features that will be kept. All other features will be filtered out.";
    public static final String LOCKED_NAMES_LABEL = "Keep these features";
    public static final String LOCKED_NAMES_DESCRIPTION = "Names of features that will be kept. All other features will be removed.";
    public static final String LOCKED_NAMES_DESCRIPTION_INCLUDE_SEPARATOR = LOCKED_NAMES_DESCRIPTION +
        " Input the names using space, comma, or semicolon as a delimiter.";
    public static final String LOCKED_NAMES_REGEX = "\\s+|\\s*;\\s*|\\s*,\\s*";
    public static final char LOCKED_NAMES_VALUE_SEPARATOR = '\u0000';


    public static final int LOCKED_NAMES_MAX = 10000;
    public static final Pattern LOCKED_NAMES_PATTERN = Pattern.compile(".{1," + LOCKED_NAMES_MAX + "}");
    public static final String LOCKED_NAMES_PATTERN_DESCRIPTION = "can contain a maximum of " + LOCKED_NAMES_MAX + " characters. If more features are needed, please use the feature track option.";
    public static final String VALIDATE_SPECIFICS_MISSING_TRACK_AND_NAME = "'Specify features' must have either a feature track or a list of features to keep.";
    public static final String VALIDATE_SPECIFICS_BOTH_TRACK_AND_NAME = "'Specify features' must have only a feature track or a list features to keep, not both.";
}
