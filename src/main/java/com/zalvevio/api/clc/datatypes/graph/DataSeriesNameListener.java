package com.zalvevio.api.clc.datatypes.graph;

/**
 * Told when the name of a data series changes.
 */
public interface DataSeriesNameListener {

    void nameChanged(DataSeries dataSeries);
}
