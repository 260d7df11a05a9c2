/*
 * Defines the ordering choices for elements that are equivalent across stacks: by decreasing size,
 * or by name. Each constant carries display text, which `toString` returns and `tryGetByName`
 * matches. `SIZE` is the default.
 */
package com.zalvevio.api.clc.graphics.sankey.order;

import java.util.List;

public enum CrossStackEquivalentSankeyPlotElementOrderMode {

    SIZE("By size (decreasing)"),
    NAME("By name");

    private final String name;

    private CrossStackEquivalentSankeyPlotElementOrderMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static List<? extends CrossStackEquivalentSankeyPlotElementOrderMode> getAll() {
        return List.of(CrossStackEquivalentSankeyPlotElementOrderMode.values());
    }

    public static CrossStackEquivalentSankeyPlotElementOrderMode getDefault() {
        return SIZE;
    }

    /**
     * Matches against the display text, such as "By name", not the constant name `NAME`. Returns
     * null when nothing matches. A null argument throws `NullPointerException`, because `equals`
     * is called on it.
     */
    public static CrossStackEquivalentSankeyPlotElementOrderMode tryGetByName(String name) {
        for (CrossStackEquivalentSankeyPlotElementOrderMode each : values()) {
            if (name.equals(each.getName())) {
                return each;
            }
        }
        return null;
    }

}
