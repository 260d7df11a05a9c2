/*
 * Lists the ordering choices for Sankey plot elements: minimizing crossings, by decreasing size,
 * or by name. Each constant's display text is both its `toString` value and the key for
 * `tryGetByName`. `REDUCE_CROSSINGS` is the default.
 */
package com.zalvevio.api.clc.graphics.sankey.order;

import java.util.List;

public enum SankeyPlotElementOrderMode {

    REDUCE_CROSSINGS("To minimize crossings"),
    SIZE("By size (decreasing)"),
    NAME("By name");

    private final String name;

    private SankeyPlotElementOrderMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static List<? extends SankeyPlotElementOrderMode> getAll() {
        return List.of(SankeyPlotElementOrderMode.values());
    }

    public static SankeyPlotElementOrderMode getDefault() {
        return REDUCE_CROSSINGS;
    }

    /**
     * Compares display text, not constant names. An unknown text gives null, and a null argument
     * throws `NullPointerException`.
     */
    public static SankeyPlotElementOrderMode tryGetByName(String name) {
        for (SankeyPlotElementOrderMode each : values()) {
            if (name.equals(each.getName())) {
                return each;
            }
        }
        return null;
    }

}
