/*
 * Enumerates 81 clustering setups, each a fixed tuple of axis, data variant, distance measure and
 * linkage, and builds two display strings per constant from the component enums' own display
 * names. There are three ways back to a constant. The method of looks the tuple up in a four-level
 * nested EnumMap. fromShortDisplayName and fromLongDisplayName scan values() and compare names
 * without regard to case. The nested map is filled in a static block, which Java runs only after
 * every constant has been constructed. toString returns the short name, so fromShortDisplayName
 * can parse it back.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.main.base.data.experiment.clustering.Linkage;

import java.util.EnumMap;
import java.util.Map;

/**
 * Constants are listed by axis (SAMPLES, FEATURES, BOTH), then data (ORIGINAL, NORMALIZED,
 * TRANSFORMED), then distance (EUCLIDIAN, MANHATTAN, ONE_MINUS_PEARSON), then linkage (SINGLE,
 * AVERAGE, COMPLETE). So ordinal = 27*axis + 9*data + 3*distance + linkage, counting from zero;
 * for BOTH_NORMALIZED_MANHATTAN_AVERAGE that is 54 + 9 + 3 + 1 = 67. Reordering changes the
 * ordinals, the order of values() that the name lookups scan, and the iteration order of any
 * EnumSet or EnumMap keyed by Clustering.
 */
public enum Clustering {

    /*
     * SAMPLES
     */

    SAMPLES_ORIGINAL_EUCLIDIAN_SINGLE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.SINGLE),
    SAMPLES_ORIGINAL_EUCLIDIAN_AVERAGE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.AVERAGE),
    SAMPLES_ORIGINAL_EUCLIDIAN_COMPLETE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.COMPLETE),
    SAMPLES_ORIGINAL_MANHATTAN_SINGLE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.SINGLE),
    SAMPLES_ORIGINAL_MANHATTAN_AVERAGE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.AVERAGE),
    SAMPLES_ORIGINAL_MANHATTAN_COMPLETE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.COMPLETE),
    SAMPLES_ORIGINAL_ONE_MINUS_PEARSON_SINGLE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    SAMPLES_ORIGINAL_ONE_MINUS_PEARSON_AVERAGE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    SAMPLES_ORIGINAL_ONE_MINUS_PEARSON_COMPLETE(Axis.SAMPLES, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    SAMPLES_NORMALIZED_EUCLIDIAN_SINGLE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.SINGLE),
    SAMPLES_NORMALIZED_EUCLIDIAN_AVERAGE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.AVERAGE),
    SAMPLES_NORMALIZED_EUCLIDIAN_COMPLETE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.COMPLETE),
    SAMPLES_NORMALIZED_MANHATTAN_SINGLE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.SINGLE),
    SAMPLES_NORMALIZED_MANHATTAN_AVERAGE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.AVERAGE),
    SAMPLES_NORMALIZED_MANHATTAN_COMPLETE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.COMPLETE),
    SAMPLES_NORMALIZED_ONE_MINUS_PEARSON_SINGLE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    SAMPLES_NORMALIZED_ONE_MINUS_PEARSON_AVERAGE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    SAMPLES_NORMALIZED_ONE_MINUS_PEARSON_COMPLETE(Axis.SAMPLES, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    SAMPLES_TRANSFORMED_EUCLIDIAN_SINGLE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.SINGLE),
    SAMPLES_TRANSFORMED_EUCLIDIAN_AVERAGE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.AVERAGE),
    SAMPLES_TRANSFORMED_EUCLIDIAN_COMPLETE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.COMPLETE),
    SAMPLES_TRANSFORMED_MANHATTAN_SINGLE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.SINGLE),
    SAMPLES_TRANSFORMED_MANHATTAN_AVERAGE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.AVERAGE),
    SAMPLES_TRANSFORMED_MANHATTAN_COMPLETE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.COMPLETE),
    SAMPLES_TRANSFORMED_ONE_MINUS_PEARSON_SINGLE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    SAMPLES_TRANSFORMED_ONE_MINUS_PEARSON_AVERAGE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    SAMPLES_TRANSFORMED_ONE_MINUS_PEARSON_COMPLETE(Axis.SAMPLES, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    /*
     * FEATURES
     */

    FEATURES_ORIGINAL_EUCLIDIAN_SINGLE(Axis.FEATURES, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.SINGLE),
    /**
     * Each axis block repeats the same 27 data/distance/linkage entries in the same order, so the
     * FEATURES constants hold ordinals 27 to 53 and the BOTH constants hold 54 to 80.
     */
    FEATURES_ORIGINAL_EUCLIDIAN_AVERAGE(Axis.FEATURES, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.AVERAGE),
    FEATURES_ORIGINAL_EUCLIDIAN_COMPLETE(Axis.FEATURES, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.COMPLETE),
    FEATURES_ORIGINAL_MANHATTAN_SINGLE(Axis.FEATURES, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.SINGLE),
    FEATURES_ORIGINAL_MANHATTAN_AVERAGE(Axis.FEATURES, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.AVERAGE),
    FEATURES_ORIGINAL_MANHATTAN_COMPLETE(Axis.FEATURES, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.COMPLETE),
    FEATURES_ORIGINAL_ONE_MINUS_PEARSON_SINGLE(Axis.FEATURES, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    FEATURES_ORIGINAL_ONE_MINUS_PEARSON_AVERAGE(Axis.FEATURES, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    FEATURES_ORIGINAL_ONE_MINUS_PEARSON_COMPLETE(Axis.FEATURES, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    FEATURES_NORMALIZED_EUCLIDIAN_SINGLE(Axis.FEATURES, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.SINGLE),
    FEATURES_NORMALIZED_EUCLIDIAN_AVERAGE(Axis.FEATURES, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.AVERAGE),
    FEATURES_NORMALIZED_EUCLIDIAN_COMPLETE(Axis.FEATURES, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.COMPLETE),
    FEATURES_NORMALIZED_MANHATTAN_SINGLE(Axis.FEATURES, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.SINGLE),
    FEATURES_NORMALIZED_MANHATTAN_AVERAGE(Axis.FEATURES, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.AVERAGE),
    FEATURES_NORMALIZED_MANHATTAN_COMPLETE(Axis.FEATURES, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.COMPLETE),
    FEATURES_NORMALIZED_ONE_MINUS_PEARSON_SINGLE(Axis.FEATURES, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    FEATURES_NORMALIZED_ONE_MINUS_PEARSON_AVERAGE(Axis.FEATURES, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    FEATURES_NORMALIZED_ONE_MINUS_PEARSON_COMPLETE(Axis.FEATURES, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    FEATURES_TRANSFORMED_EUCLIDIAN_SINGLE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.SINGLE),
    FEATURES_TRANSFORMED_EUCLIDIAN_AVERAGE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.AVERAGE),
    FEATURES_TRANSFORMED_EUCLIDIAN_COMPLETE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.COMPLETE),
    FEATURES_TRANSFORMED_MANHATTAN_SINGLE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.SINGLE),
    FEATURES_TRANSFORMED_MANHATTAN_AVERAGE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.AVERAGE),
    FEATURES_TRANSFORMED_MANHATTAN_COMPLETE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.COMPLETE),
    FEATURES_TRANSFORMED_ONE_MINUS_PEARSON_SINGLE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    FEATURES_TRANSFORMED_ONE_MINUS_PEARSON_AVERAGE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    FEATURES_TRANSFORMED_ONE_MINUS_PEARSON_COMPLETE(Axis.FEATURES, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    /*
     * BOTH
     */

    BOTH_ORIGINAL_EUCLIDIAN_SINGLE(Axis.BOTH, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.SINGLE),
    BOTH_ORIGINAL_EUCLIDIAN_AVERAGE(Axis.BOTH, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.AVERAGE),
    BOTH_ORIGINAL_EUCLIDIAN_COMPLETE(Axis.BOTH, SampleData.ORIGINAL, Distance.EUCLIDIAN, Linkage.COMPLETE),
    BOTH_ORIGINAL_MANHATTAN_SINGLE(Axis.BOTH, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.SINGLE),
    BOTH_ORIGINAL_MANHATTAN_AVERAGE(Axis.BOTH, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.AVERAGE),
    BOTH_ORIGINAL_MANHATTAN_COMPLETE(Axis.BOTH, SampleData.ORIGINAL, Distance.MANHATTAN, Linkage.COMPLETE),
    BOTH_ORIGINAL_ONE_MINUS_PEARSON_SINGLE(Axis.BOTH, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    BOTH_ORIGINAL_ONE_MINUS_PEARSON_AVERAGE(Axis.BOTH, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    BOTH_ORIGINAL_ONE_MINUS_PEARSON_COMPLETE(Axis.BOTH, SampleData.ORIGINAL, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    BOTH_NORMALIZED_EUCLIDIAN_SINGLE(Axis.BOTH, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.SINGLE),
    BOTH_NORMALIZED_EUCLIDIAN_AVERAGE(Axis.BOTH, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.AVERAGE),
    BOTH_NORMALIZED_EUCLIDIAN_COMPLETE(Axis.BOTH, SampleData.NORMALIZED, Distance.EUCLIDIAN, Linkage.COMPLETE),
    BOTH_NORMALIZED_MANHATTAN_SINGLE(Axis.BOTH, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.SINGLE),
    BOTH_NORMALIZED_MANHATTAN_AVERAGE(Axis.BOTH, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.AVERAGE),
    BOTH_NORMALIZED_MANHATTAN_COMPLETE(Axis.BOTH, SampleData.NORMALIZED, Distance.MANHATTAN, Linkage.COMPLETE),
    BOTH_NORMALIZED_ONE_MINUS_PEARSON_SINGLE(Axis.BOTH, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    BOTH_NORMALIZED_ONE_MINUS_PEARSON_AVERAGE(Axis.BOTH, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    BOTH_NORMALIZED_ONE_MINUS_PEARSON_COMPLETE(Axis.BOTH, SampleData.NORMALIZED, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE),

    BOTH_TRANSFORMED_EUCLIDIAN_SINGLE(Axis.BOTH, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.SINGLE),
    BOTH_TRANSFORMED_EUCLIDIAN_AVERAGE(Axis.BOTH, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.AVERAGE),
    BOTH_TRANSFORMED_EUCLIDIAN_COMPLETE(Axis.BOTH, SampleData.TRANSFORMED, Distance.EUCLIDIAN, Linkage.COMPLETE),
    BOTH_TRANSFORMED_MANHATTAN_SINGLE(Axis.BOTH, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.SINGLE),
    BOTH_TRANSFORMED_MANHATTAN_AVERAGE(Axis.BOTH, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.AVERAGE),
    BOTH_TRANSFORMED_MANHATTAN_COMPLETE(Axis.BOTH, SampleData.TRANSFORMED, Distance.MANHATTAN, Linkage.COMPLETE),
    BOTH_TRANSFORMED_ONE_MINUS_PEARSON_SINGLE(Axis.BOTH, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.SINGLE),
    BOTH_TRANSFORMED_ONE_MINUS_PEARSON_AVERAGE(Axis.BOTH, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.AVERAGE),
    BOTH_TRANSFORMED_ONE_MINUS_PEARSON_COMPLETE(Axis.BOTH, SampleData.TRANSFORMED, Distance.ONE_MINUS_PEARSON, Linkage.COMPLETE);

    /**
     * The four components are public and final, so callers read them directly. The static map is
     * keyed by exactly these four values, and the two display names are derived from them once, in
     * the constructor.
     */
    public final Axis axis;
    public final SampleData data;
    public final Distance distance;
    public final Linkage linkage;
    public final String shortDisplayName;
    public final String longDisplayName;

    /**
     * Java forbids a reference to CLUSTERING_MAP in this constructor, because the constants are
     * created before that static field is assigned. Registering each constant is therefore left to
     * the static block.
     */
    private Clustering(Axis axis, SampleData data, Distance distance, Linkage linkage) {
        this.axis = axis;
        this.data = data;
        this.distance = distance;
        this.linkage = linkage;
        // Joins the four components' short names with slashes in the pattern
        // axis/data/distance/linkage. The result is what toString returns and what
        // fromShortDisplayName matches against.
        shortDisplayName = axis.shortDisplayName + "/" + data.shortDisplayName + "/" + distance.shortDisplayName + "/" + linkage.shortDisplayName;
        // Puts a label before each component's long name, giving the form "Clustering:
        // <axis>/Data: <data>/Distance: <distance>/Linkage: <linkage>". The axis part carries the
        // label Clustering.
        longDisplayName = "Clustering: " + axis.longDisplayName + "/Data: " + data.longDisplayName + "/Distance: " + distance.longDisplayName + "/Linkage: " + linkage.longDisplayName;
    }

    /*
     * STATIC FACTORY
     */

    private static final Map<Axis, Map<SampleData, Map<Distance, Map<Linkage, Clustering>>>> CLUSTERING_MAP = new EnumMap<Axis, Map<SampleData, Map<Distance, Map<Linkage, Clustering>>>>(Axis.class); // filled by static block

    /**
     * Returns the constant for the tuple, or null when no constant carries it. The static block
     * creates inner maps for every Axis, SampleData and Distance value, so the first three get
     * calls never return null for non-null arguments; only the final Linkage lookup can miss.
     * Example: of(BOTH, NORMALIZED, MANHATTAN, AVERAGE) walks the maps to
     * BOTH_NORMALIZED_MANHATTAN_AVERAGE.
     */
    public static Clustering of(Axis axis, SampleData data, Distance distance, Linkage linkage) {
        // This guard comes before the chained lookup because EnumMap.get(null) returns null. A
        // null key at an outer level would make the next get throw a NullPointerException instead
        // of returning null.
        if (axis == null || data == null || distance == null || linkage == null) {
            return null;
        }
        return CLUSTERING_MAP.get(axis).get(data).get(distance).get(linkage);
    }

    /**
     * Scans values() in declaration order, compares without regard to case and returns the first
     * match. A null argument matches nothing, because equalsIgnoreCase(null) is false, so the
     * result is null. While short names are distinct, fromShortDisplayName(c.toString()) returns
     * c.
     */
    public static Clustering fromShortDisplayName(String displayName) {
        for (Clustering c : values()) {
            if (c.shortDisplayName.equalsIgnoreCase(displayName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Uses the same ordered, case-insensitive scan as fromShortDisplayName, but against
     * longDisplayName. It returns null when nothing matches or the argument is null.
     */
    public static Clustering fromLongDisplayName(String displayName) {
        for (Clustering c : values()) {
            if (c.longDisplayName.equalsIgnoreCase(displayName)) {
                return c;
            }
        }
        return null;
    }

    static {
        // The first pass builds the full skeleton: an empty Linkage map under every Axis,
        // SampleData and Distance value, whether or not a constant uses that combination. This
        // skeleton is what lets the method of chain its get calls without null checks.
        for (Axis axis : Axis.values()) {
            Map<SampleData, Map<Distance, Map<Linkage, Clustering>>> axisMap = new EnumMap<SampleData, Map<Distance, Map<Linkage, Clustering>>>(SampleData.class);
            CLUSTERING_MAP.put(axis, axisMap);
            for (SampleData data : SampleData.values()) {
                Map<Distance, Map<Linkage, Clustering>> axisDataMap = new EnumMap<Distance, Map<Linkage, Clustering>>(Distance.class);
                axisMap.put(data, axisDataMap);
                for (Distance d : Distance.values()) {
                    axisDataMap.put(d, new EnumMap<Linkage, Clustering>(Linkage.class));
                }
            }
        }
        // The second pass files each constant under its own tuple. values() is complete here
        // because the static block runs after all constants have been constructed.
        for (Clustering c : values()) {
            // put replaces an existing entry. If two constants ever shared a tuple, of would
            // return the one declared later. They would also share display names, so
            // fromShortDisplayName, scanning in order, would return the earlier one.
            CLUSTERING_MAP.get(c.axis).get(c.data).get(c.distance).put(c.linkage, c);
        }
    }

    /**
     * Returns the slash-separated short name rather than the constant's identifier, so string
     * concatenation shows the axis/data/distance/linkage form. The identifier that valueOf expects
     * comes from name().
     */
    @Override
    public String toString() {
        return shortDisplayName;
    }
}
