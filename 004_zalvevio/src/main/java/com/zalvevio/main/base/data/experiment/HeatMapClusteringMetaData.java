/*
 * Builds heat map titles, description and help ID, either from a history entry that records a
 * clustering or from a Clustering itself. It can also turn a heat map's stored description back
 * into a Clustering. Any missing or unrecognised history detail falls back to the default metadata
 * for sample clustering, keeping a help ID that matches the axis once the axis has been found.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.main.base.data.experiment.Axis;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class HeatMapClusteringMetaData {
    private HeatMapClusteringMetaData() { }

    public static Map<HeatMapMetaData, String> metaDataFromHistory(HistoryEntry historyEntry) {
        if (historyEntry == null)
            return defaultMetaData();

        String description = historyEntry.getDescription();
        if (description == null)
            return defaultMetaData();

        // The axis is the first value of Axis.values() whose short display name ends the
        // description, compared without regard to case.
        description = description.toLowerCase();
        Axis axis = null;
        for (Axis a : Axis.values()) {
            if (description.endsWith(a.shortDisplayName.toLowerCase())) {
                axis = a;
                break;
            }
        }
        if (axis == null)
            return defaultMetaData();

        SampleData sampleData = null;
        Distance distance = null;
        Linkage linkage = null;

        // Each parameter value is tried as a sample data, distance and linkage name. The first
        // value that gives a non-null result is kept for each of the three.
        for (ParameterEntry parameterEntry : historyEntry.getParameterList()) {
            String token = parameterEntry.getParameterValue();
            if (sampleData == null)
                sampleData = SampleData.fromLongDisplayName(token);
            if (distance == null)
                distance = Distance.fromLongDisplayName(token);
            if (linkage == null)
                linkage = Linkage.fromLongDisplayName(token);
        }

        // When the axis is known but a parameter is missing, only the help ID changes from the
        // defaults.
        if (sampleData == null || distance == null || linkage == null) {
            Map<HeatMapMetaData, String> metaData = defaultMetaData();
            metaData.put(HeatMapMetaData.HELP_ID, helpIdFor(axis));
            return metaData;
        }

        Clustering clustering = Clustering.of(axis, sampleData, distance, linkage);

        return clusteringMetaData(clustering);
    }

    private static Map<HeatMapMetaData, String> defaultMetaData() {
        Map<HeatMapMetaData, String> metaData = new EnumMap<HeatMapMetaData, String>(HeatMapMetaData.class);
        metaData.put(HeatMapMetaData.COL_TITLE, Axis.SAMPLES.shortDisplayName);
        metaData.put(HeatMapMetaData.ROW_TITLE, Axis.FEATURES.shortDisplayName);
        metaData.put(HeatMapMetaData.DESCRIPTION, "Hierarchical clustering");
        metaData.put(HeatMapMetaData.HELP_ID, "HeatmapEditorSampleClustering");
        return metaData;
    }
    
    public static Map<HeatMapMetaData, String> clusteringMetaData(Clustering clustering) {
        Map<HeatMapMetaData, String> metaData = new EnumMap<HeatMapMetaData, String>(HeatMapMetaData.class);
        metaData.put(HeatMapMetaData.COL_TITLE, Axis.SAMPLES.shortDisplayName);
        metaData.put(HeatMapMetaData.ROW_TITLE, Axis.FEATURES.shortDisplayName);
        metaData.put(HeatMapMetaData.DESCRIPTION, clustering.longDisplayName);
        metaData.put(HeatMapMetaData.HELP_ID, helpIdFor(clustering.axis));
        return metaData;
    }

    /**
     * Reads back the description written by clusteringMetaData, so that both depend on
     * longDisplayName.
     */
    public static Clustering clusteringOf(HeatMap heatMap) {
        return Clustering.fromLongDisplayName(heatMap.getMetadata(HeatMapMetaData.DESCRIPTION));
    }
    
    /**
     * SAMPLES and any other value share the sample-clustering help ID, which is also the default.
     */
    private static String helpIdFor(Axis axis) {
        switch(axis) {
            case FEATURES:
                return "HeatmapEditorFeatureClustering";
            case BOTH:
                return "HeatmapEditorBothClustering";
            case SAMPLES:
            default:
                return "HeatmapEditorSampleClustering";
        }
    }
}
