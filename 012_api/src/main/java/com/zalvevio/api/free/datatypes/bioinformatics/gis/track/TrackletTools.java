/*
 * Builds short size labels for tracklets. Feature tracklets report their feature count when it is
 * known, and symbol tracklets report their length in base pairs.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.StringTools;

/**
 * Utility methods for Tracklets
 */
public class TrackletTools {
    private TrackletTools() {} // No instances

    public static String getDefaultSizeDescription(FeatureTracklet featureTracklet) {
        Integer count = featureTracklet.getFeatureCountIfKnown();
        if (count != null) {
            return StringTools.getCountString(
                    count,
                    featureTracklet.getTrack().getTrackType().getName() + " annotation",
                    "%,d"
            );
        }
        // There is no label when the count is unknown, so callers must handle null.
        return null;
    }

    public static String getDefaultSizeDescription(SymbolTracklet featureTracklet) {
        // A length of 12345 formats as "12,345bp".
        return String.format("%,dbp", featureTracklet.getLength());
    }

}
