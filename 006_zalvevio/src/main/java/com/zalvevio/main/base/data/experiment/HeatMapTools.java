/*
 * Builds and reads the metadata map that titles and describes a heat map, including a clustering
 * description and a help id. appendClustering writes a clustering's long display name as
 * DESCRIPTION along with an axis-specific help id, and getClustering parses DESCRIPTION back.
 * extractMetadataFromOldHistoryEntry rebuilds such a map for stored heat maps that lack one. It
 * reads the history entry's description and parameters, and falls back to default
 * sample-clustering metadata when a piece is missing.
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
import java.util.Map;

public final class HeatMapTools {
    private HeatMapTools() {}

    public static Map<HeatMapMetaData, String> extractMetadataFromOldHistoryEntry(HistoryEntry entry) {
        if (entry == null) {
            return createDefaultClusteringMetadataMap();
        }
        String s = entry.getDescription();
        if (s == null) {
            return createDefaultClusteringMetadataMap();
        }
        // Lower-casing both sides makes the axis match case-insensitive; the first axis in
        // declaration order whose short name ends the description wins.
        s = s.toLowerCase();
        Axis axis = null;
        for (Axis a : Axis.values()) {
            if (s.endsWith(a.shortDisplayName.toLowerCase())) {
                axis = a;
                break;
            }
        }
        if (axis == null) {
            return createDefaultClusteringMetadataMap();
        }
        SampleData data = null;
        Distance distance = null;
        Linkage linkage = null;
        // Each parameter value is tried against all three kinds; a null result leaves that kind
        // open, and once a kind is found, later values are not tried for it.
        for (ParameterEntry pe : entry.getParameterList()) {
            s = pe.getParameterValue();
            if (data == null) {
                data = SampleData.fromLongDisplayName(s);
            }
            if (distance == null) {
                distance = Distance.fromLongDisplayName(s);
            }
            if (linkage == null) {
                linkage = Linkage.fromLongDisplayName(s);
            }
        }
        // A full clustering is built only when all three kinds were found; otherwise the defaults
        // are used, with the help id still taken from the detected axis.
        if (data != null && distance != null && linkage != null) {
            return createMetadataMapFromClustering(Clustering.of(axis, data, distance, linkage));
        }
        
        Map<HeatMapMetaData, String> result = createDefaultClusteringMetadataMap();
        result.put(HeatMapMetaData.HELP_ID, getHelpIdFromAxis(axis));
        return result;
    }

    private static Map<HeatMapMetaData, String> createDefaultClusteringMetadataMap() {
        Map<HeatMapMetaData, String> result = new EnumMap<HeatMapMetaData, String>(HeatMapMetaData.class);
        result.put(HeatMapMetaData.COL_TITLE, Axis.SAMPLES.shortDisplayName);
        result.put(HeatMapMetaData.ROW_TITLE, Axis.FEATURES.shortDisplayName);
        result.put(HeatMapMetaData.DESCRIPTION, "Hierarchical clustering");
        result.put(HeatMapMetaData.HELP_ID, "HeatmapEditorSampleClustering");
        return result;
    }

    private static Map<HeatMapMetaData, String> createMetadataMapFromClustering(Clustering clustering) {
        Map<HeatMapMetaData, String> result = new EnumMap<HeatMapMetaData, String>(HeatMapMetaData.class);
        result.put(HeatMapMetaData.COL_TITLE, Axis.SAMPLES.shortDisplayName);
        result.put(HeatMapMetaData.ROW_TITLE, Axis.FEATURES.shortDisplayName);
        appendClustering(clustering, result);
        return result;
    }
    
    public static void appendClustering(Clustering clustering, Map<HeatMapMetaData, String> target) {
        // Overwrites any existing DESCRIPTION and HELP_ID in target, so calling it twice keeps
        // only the last clustering.
        target.put(HeatMapMetaData.DESCRIPTION, clustering.longDisplayName);
        target.put(HeatMapMetaData.HELP_ID, getHelpIdFromAxis(clustering.axis));
    }

    public static Clustering getClustering(HeatMap heatMap) {
        // Works only when DESCRIPTION holds a clustering's long display name, as written by
        // appendClustering.
        return Clustering.fromLongDisplayName(heatMap.getMetadata(HeatMapMetaData.DESCRIPTION));
    }

    private static String getHelpIdFromAxis(Axis axis) {
        switch (axis) {
        case FEATURES:
            return "HeatmapEditorFeatureClustering";
        case SAMPLES:
            return "HeatmapEditorSampleClustering";
        case BOTH:
            return "HeatmapEditorBothClustering";
        // Any axis not listed above falls back to the sample clustering help id.
        default:
            return "HeatmapEditorSampleClustering";
        }
    }
}
