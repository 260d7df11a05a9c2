package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;

import java.util.Objects;

/**
 * Identifies a series group connection by the groups and domain items it joins, so that
 * connections between the same two places, in the same direction, share one key.
 */
final class BarChartSeriesGroupConnectionKey {
    private final BarChartSeriesGroup fromSeriesGroup;
    private final int fromDomainItemIndex;
    private final BarChartSeriesGroup toSeriesGroup;
    private final int toDomainItemIndex;

    BarChartSeriesGroupConnectionKey(BarChartSeriesGroupConnection connection) {
        this.fromSeriesGroup = connection.getFromSeriesGroup();
        this.fromDomainItemIndex = connection.getFromDomainItemIndex();
        this.toSeriesGroup = connection.getToSeriesGroup();
        this.toDomainItemIndex = connection.getToDomainItemIndex();
    }

    /**
     * @return true if both connections join the same places in the same direction
     */
    static boolean isSameSourceAndDestination(BarChartSeriesGroupConnection a, BarChartSeriesGroupConnection b) {
        return new BarChartSeriesGroupConnectionKey(a).equals(new BarChartSeriesGroupConnectionKey(b));
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromSeriesGroup, fromDomainItemIndex, toSeriesGroup, toDomainItemIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BarChartSeriesGroupConnectionKey)) {
            return false;
        }
        BarChartSeriesGroupConnectionKey other = (BarChartSeriesGroupConnectionKey) obj;
        return Objects.equals(fromSeriesGroup, other.fromSeriesGroup)
                && fromDomainItemIndex == other.fromDomainItemIndex
                && Objects.equals(toSeriesGroup, other.toSeriesGroup)
                && toDomainItemIndex == other.toDomainItemIndex;
    }

    @Override
    public String toString() {
        return "(" + fromSeriesGroup + ", " + fromDomainItemIndex + ") -> (" + toSeriesGroup + ", " + toDomainItemIndex + ")";
    }
}
