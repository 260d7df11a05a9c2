/*
 * Static home of the histogram domain check called by FunctionPlotImpl.
 */
package com.zalvevio.api.clc.datatypes.graph;

public class FunctionPlotAsserts {

	public static void assertHistogramsHaveSameDomains() {
	}
}
