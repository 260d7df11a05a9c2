package com.zalvevio.api.clc.datatypes.graph.composite;

/**
 * Utility class to validate the correctness of {@link CompositePlot}.
 */
public class CompositePlotAsserts {

    /**
     * Intended to verify that all stacked histogram series have the same domain.
     *
     * Note: currently performs no checks.
     */
    public static void assertStackedHistogramsHaveSameDomain(){
    }
}
