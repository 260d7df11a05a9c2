/*
 * Holds shared track limits; LAZY_THRESHOLD is the feature count a tracklet must exceed to be
 * handled lazily.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

public class TrackLimits {

    public static final int DEFAULT_CHUNK_SIZE = Integer.valueOf(200);
    public static final int LAZY_THRESHOLD = Integer.valueOf(200);
    public static final int CACHE_SIZE = Integer.valueOf(200);
    public static final int MAX_FEATURES = 10000;
}
