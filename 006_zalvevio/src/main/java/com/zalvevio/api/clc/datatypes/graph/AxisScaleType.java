package com.zalvevio.api.clc.datatypes.graph;

/**
 * The type of a scale shown on an axis. Think the difference between a linear scale and a logarithmic scale.
 */
public enum AxisScaleType {

    LINEAR,
    LOG;

    public static AxisScaleType getDefault() {
        return LINEAR;
    }

    String getAsString() {
        return name();
    }

    /**
     * Matching is case-sensitive on the enum name. An unknown or null string yields LINEAR instead
     * of failing.
     */
    static AxisScaleType getFromString(String s) {
        for (AxisScaleType scale : AxisScaleType.values()) {
            if (scale.getAsString().equals(s)) {
                return scale;
            }
        }
        return getDefault();
    }

}
