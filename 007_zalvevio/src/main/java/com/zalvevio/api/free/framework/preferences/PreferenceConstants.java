package com.zalvevio.api.free.framework.preferences;

/**
 * Constant class with application specific preference groups.
 *
 */
public final class PreferenceConstants {

    // One constant per interface plugin group
    public static PreferenceGroup GENERAL;
    public static PreferenceGroup VIEW;
    public static PreferenceGroup DATA;
    public static PreferenceGroup COLORS;
    public static PreferenceGroup ADVANCED;

    private PreferenceConstants() {
    }
}
