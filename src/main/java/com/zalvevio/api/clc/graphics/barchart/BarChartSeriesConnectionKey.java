/*
 * Captures the four indices of a bar chart series connection (source series and domain item,
 * target series and domain item) as a value whose equality and hash code depend only on them.
 * Connections joining the same bars in the same direction therefore give equal keys, while
 * swapping source and target gives a different key.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;

/**
 * Identifies a series connection by the bars it joins, so that connections between the same two
 * bars, in the same direction, share one key.
 */
final class BarChartSeriesConnectionKey {
    private final int fromSeriesIndex;
    private final int fromDomainItemIndex;
    private final int toSeriesIndex;
    private final int toDomainItemIndex;

    /**
     * The indices are copied into final fields at construction, so the key keeps these values
     * afterwards.
     */
    BarChartSeriesConnectionKey(BarChartSeriesConnection connection) {
        this.fromSeriesIndex = connection.getFromSeriesIndex();
        this.fromDomainItemIndex = connection.getFromDomainItemIndex();
        this.toSeriesIndex = connection.getToSeriesIndex();
        this.toDomainItemIndex = connection.getToDomainItemIndex();
    }

    /**
     * @return true if both connections join the same bars in the same direction
     */
    static boolean isSameSourceAndDestination(BarChartSeriesConnection a, BarChartSeriesConnection b) {
        // Builds two throwaway keys and compares them, so no key needs to be stored to check a
        // pair.
        return new BarChartSeriesConnectionKey(a).equals(new BarChartSeriesConnectionKey(b));
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier of 31; for (1, 2) -> (3, 4) the running value goes 1, 33,
        // 1026, then 31810.
        int result = fromSeriesIndex;
        result = 31 * result + fromDomainItemIndex;
        result = 31 * result + toSeriesIndex;
        result = 31 * result + toDomainItemIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BarChartSeriesConnectionKey)) {
            return false;
        }
        BarChartSeriesConnectionKey other = (BarChartSeriesConnectionKey) obj;
        return fromSeriesIndex == other.fromSeriesIndex
                && fromDomainItemIndex == other.fromDomainItemIndex
                && toSeriesIndex == other.toSeriesIndex
                && toDomainItemIndex == other.toDomainItemIndex;
    }

    @Override
    public String toString() {
        // Example: a connection from series 1, item 2 to series 3, item 4 prints as "(1, 2) -> (3,
        // 4)".
        return "(" + fromSeriesIndex + ", " + fromDomainItemIndex + ") -> (" + toSeriesIndex + ", " + toDomainItemIndex + ")";
    }
}
