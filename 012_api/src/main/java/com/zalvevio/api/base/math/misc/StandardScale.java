package com.zalvevio.api.base.math.misc;

/**
 * The standard scale (in SI) is <code>10<sup>n</sup></code>. In this enumerator, the standard scale is linked to the value of <code>n</code>.
 */
public enum StandardScale {
    UNIT(0, 1),
    DEKA(1, 10),
    HEKTO(2, 100),
    KILO(3, 1000),
    DEKAKILO(4, 10000),
    HEKTOKILO(5, 100000),
    MIL(6, 1000000),
    DEKAMIL(7, 10000000),
    HEKTOMIL(8, 100000000);

    private final int value;
    StandardScale(int power, int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns the most suitable standard scale for this range and data points.
     * This can be used to find a suitable standard scale for labels on e.g. an axis.
     *
     * @param minimum absolute minimum of this range of data
     * @param maximum absolute maximum of this range of data
     * @param intervals minimum number of intervals which we want to represent
     * @return most suitable standard scale
     */
    public static StandardScale getSuitableScale(int minimum, int maximum, int intervals) {
        StandardScale scales[] = StandardScale.values();
        // Scale units 1,10,100..100000000
        for (int i = 0; i < scales.length; i++) {
            // Picks the smallest scale whose intervals steps span the range; this relies on the
            // constants being declared in ascending order. For example, with minimum 0, maximum
            // 250 and intervals 5, the spans 5 and 50 fall short and HEKTO (500) is chosen.
            if (maximum <= minimum + intervals * scales[i].value) {
                return scales[i];
            }
        }
        // When no scale reaches maximum, the largest scale is returned.
        return scales[scales.length - 1];
    }
}
