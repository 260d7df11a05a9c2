/*
 * Static registry from a Plotable type's class name to the Plot classes it supports. Registering
 * the same name again replaces the earlier set, and an unregistered type yields null.
 */
package com.zalvevio.api.clc.datatypes.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PlotManager {
    private static final Map<String, Set<Class<? extends Plot>>> MAP = new HashMap<String, Set<Class<? extends Plot>>>();

    public static void register ( Class<? extends Plotable> plotableType, Set<Class<? extends Plot>> supportedPlotTypes ) {
        MAP.put ( plotableType.getName (), supportedPlotTypes );
    }

    public static Set<Class<? extends Plot>> getSupportedPlotTypes ( Class<? extends Plotable> plotableType ) {
        return MAP.get(plotableType.getName());
    }

}
