/*
 * Static registry mapping a Plotable class to the set of Plot classes it supports. A repeated
 * register call replaces the earlier set, and the lookup returns null for unregistered classes.
 */
package com.zalvevio.api.clc.datatypes.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PlotManager {

	private static final Map<Class<? extends Plotable>, Set<Class<?extends Plot>>> MAP = new HashMap<Class<? extends Plotable>, Set<Class<?extends Plot>>>();

	public static void register(Class<? extends Plotable> c, Set<Class<?extends Plot>> plots) {
		MAP.put(c, plots);
	}

	public static Set<Class<? extends Plot>> getSupportedPlotTypes(Class<? extends Plotable> c) {
		return MAP.get(c);
	}

}
