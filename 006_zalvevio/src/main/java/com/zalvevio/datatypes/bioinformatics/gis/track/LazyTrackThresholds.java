package com.zalvevio.datatypes.bioinformatics.gis.track;

/**
 * The thresholds that govern how lazy and eager track implementations pass
 * between themselves. If eager implementation is used too much for the gloabl
 * object size to be OK, then decrease the limits. If lazily implemented
 * elements are too small for the overhead cost to be OK, then increase the
 * limits.
 */
public class LazyTrackThresholds {

    /**
     * The number of features that make a tracklet drop its elements from
     * memory. 0 means that no elements are ever lazy, and Integer.MAX_VALUE
     * means that no elements are ever eager.
     */
    public static final int TRACKLET_FEATURES = Integer.valueOf(200);

    /**
     * The number of variants that make a variant tracklet drop its variants
     * from memory. 0 means that no variants are ever lazy, and Integer.MAX_VALUE
     * means that no variants are ever eager.
     */
    public static final int TRACKLET_VARIANTS = Integer.valueOf(200);

    /**
     * The number of elements a double stats array should have before the
     * individual elements are dropped to lazy mode. 0 means that all double stats
     * arrays are lazy. Integer.MAX_VALUE means that all double stats arrays are
     * eager.
     */
    public static final int TRACKLET_DOUBLE_STATS_ARRAY_LENGTH = Integer.valueOf(200);

    /**
     * The total number of symbols that make a symbol tracklet drop its elements
     * from memory. 0 means that no elements are ever lazy, and Integer.MAX_VALUE
     * means that no elements are ever eager.
     */
    public static final int TRACKLET_SYMBOLS = 10000;

}
