package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;
import com.zalvevio.api.clc.graphics.barchart.support.BarChartValueRanges;

import java.util.Collection;
import java.util.Collections;

/**
 * This interface has methods which allows access to a bar chart, and is used to draw a bar chart.
 * <p>
 * Whether data can be shown is reported by {@link #isAvailable()}; changes of the underlying data can be detected
 * through {@link #getUpToDateState()} and {@link #isUpToDate(BarChartUpToDateState)}.
 */
public interface BarChartAccessor {

    /**
     * Returns the title of the entire bar chart.
     */
    String getTitle();

    /**
     * Returns the number of domain items.
     */
    int getDomainItemCount();

    /**
     * Returns a description of the domain item at the specified index.
     */
    BarChartDomainItem getDomainItem(int index) throws IndexOutOfBoundsException;

    /**
     * Returns the domain title. Together with the domain item at each index, this determines the domain axis.
     */
    String getDomainTitle();

    /**
     * Returns the number of series.
     */
    int getSeriesCount();

    /**
     * Returns a description of the series at the specified index.
     */
    BarChartSeries getSeries(int index) throws IndexOutOfBoundsException;

    /**
     * Returns the value title, shown on the value axis.
     */
    String getValueTitle();

    /**
     * Returns whether items of the bar chart are available. The default implementation always returns
     * <code>true</code>.
     */
    default boolean isAvailable() {
        // Charts that can be empty or still loading override this together with
        // getUnavailableMessage.
        return true;
    }

    /**
     * Returns a message to show when {@link #isAvailable()} returns false. Must be overridden if
     * {@link #isAvailable()} is overridden; the default implementation throws an exception.
     */
    default String getUnavailableMessage() {
        // With the default isAvailable this is never asked for, so it is reached only when
        // isAvailable is overridden without this method.
        throw new UnsupportedOperationException("Override this if overriding isAvailable");
    }

    /**
     * Returns the series connections of this bar chart. The returned collection may be empty, but not null.
     * If this method is not overriden, no series connections are shown.
     */
    default Collection<? extends BarChartSeriesConnection> getSeriesConnections() {
        // The returned set is immutable; callers copy it before sorting or changing it.
        return Collections.emptySet();
    }

    /**
     * Returns the series group connections of this bar chart. The returned collection may be empty, but not null.
     * If this method is not overriden, no series group connections are shown.
     */
    default Collection<? extends BarChartSeriesGroupConnection> getSeriesGroupConnections() {
        return Collections.emptySet();
    }

    /**
     * Returns the preferred range of the value axis.
     * <p>
     * The default implementation computes the range from the values of this bar chart using
     * {@link BarChartValueRanges}.
     */
    default AxisRange getPreferredValueRange() {
        // The range is derived from this accessor's own values, so it follows any changes of the
        // series.
        return BarChartValueRanges.getValueRange(this);
    }

    /**
     * Returns the up-to-date state of this bar chart.
     * <p>
     * The default implementation returns {@link ImmutableBarChartUpToDateState#IMMUTABLE}, which is always
     * considered up to date by the default {@link #isUpToDate(BarChartUpToDateState)}.
     */
    default BarChartUpToDateState getUpToDateState() {
        // One shared constant for every call, so a chart built on this default is never seen as
        // changed.
        return ImmutableBarChartUpToDateState.IMMUTABLE;
    }

    /**
     * True only if the bar chart still matches the specified up to date state.
     * <p>
     * The default implementation returns true only for an {@link ImmutableBarChartUpToDateState}.
     */
    default boolean isUpToDate(BarChartUpToDateState upToDateState) {
        //If "getUpToDateState" is not overriden, it means that every state we return is the same version
        if (upToDateState instanceof ImmutableBarChartUpToDateState) {
            return true;
        }
        // Any other state, and null, counts as stale. An implementation that overrides
        // getUpToDateState must also override this method, or it is never up to date.
        return false;
    }
}
