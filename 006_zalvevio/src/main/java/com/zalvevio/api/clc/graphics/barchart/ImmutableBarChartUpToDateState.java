package com.zalvevio.api.clc.graphics.barchart;

/**
 * Implementation of a {@link BarChartUpToDateState} which is always up-to-date. 
 *
 */
public class ImmutableBarChartUpToDateState implements BarChartUpToDateState {


    /**
     * Shared instance; the class holds no state, so one is enough.
     */
    public static final BarChartUpToDateState IMMUTABLE = new ImmutableBarChartUpToDateState();

}
