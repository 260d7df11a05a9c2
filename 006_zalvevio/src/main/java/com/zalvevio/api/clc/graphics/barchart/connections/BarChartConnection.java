package com.zalvevio.api.clc.graphics.barchart.connections;

/**
 * Base interface for all connection types.
 * 
 *
 */
public interface BarChartConnection {
    /**
     * Returns an indicator for this connection which is used for identifying the connection in its legend. Connections with the same indicator will be
     * mapped to the same legend. A null indicator means that this connection shouldn't be shown in a legend.
     * 
     * @return the indicator for this connection which may be null.
     */
    default String getIndicator() {
        // By default a connection has no legend entry; return a shared indicator to group
        // connections under one legend.
        return null;
    }

    /**
     * Returns a description for this connection which is show in the legend.
     * 
     * @return the description of this connection or null.
     */
    default String getDescription() {
        return null;
    }

    /**
     * A connection may have a direction. If so, it will be drawn as having an arrow in one end. If there are multiple connections with the
     * same indicator, it is required that they all have a direction or that they all have no direction.
     * 
     * @return true if this connection has a direction - false otherwise.
     */
    default boolean hasDirection() {
        // Must agree across all connections sharing an indicator, so override it together with
        // getIndicator.
        return false;
    }
}
