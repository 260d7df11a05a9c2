/*
 * Stacks the connection lines that join bars of a bar chart above those bars and records, per
 * connection, the y where its line tops out and the y of each end's bar top. The constructor runs
 * once: series connections are placed first, then series group connections, and both share one map
 * from each bar (domain item, series) to the next free y above it. A connection that spans bars
 * already covered is therefore lifted above the earlier one and its indicator label. Afterwards
 * the results are only read through the getters, and a new instance is needed when the connections
 * change.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartConnection;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;
import com.zalvevio.api.clc.graphics.barchart.support.BarChartValueRanges;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes the vertical positions of the series and series group connections
 * drawn above the bars of a bar chart.
 **/
public class BarChartConnectionsVerticalLayout {
    
    /**
     * Vertical gap kept between a connection's top and the recorded free position of any bar it
     * spans.
     */
    private static final double VERTICAL_SPACE_PER_CONNECTION = 2.0;
    /**
     * Minimum distance a connection top keeps above the top of each bar it spans, and above the
     * origin line.
     */
    public static final double MIN_HORIZONTAL_LINE_PART = 15.0;
    public static final double VERTICAL_CONNECTION_TO_LABEL_SPACING = 1.0;
    /**
     * Value whose draw y serves as the baseline, both for yAtOrigin and as the lowest start for a
     * connection top.
     */
    public static final double Y_ORIGIN_VALUE = 0.0;
    
    /**
     * Filled once in the constructor, as an empty map when there are no series connections; each
     * key holds the first connection seen with that key.
     */
    private final Map<BarChartSeriesConnectionKey,ConnectionYPositions> seriesConnectionKeyToYPositions;
    private final Map<BarChartSeriesGroupConnectionKey,ConnectionYPositions> seriesGroupConnectionKeyToYPositions;
    /**
     * Smallest y among all recorded free positions, i.e. the highest point reached by any
     * connection including its label spacing; null when nothing was recorded.
     */
    private final Double topYIncludingConnections;
    private final double yAtOrigin;
    
    /**
     * Creates the vertical layout. (Can be reused until the connections have
     * changed).
     */
    public BarChartConnectionsVerticalLayout(
            BarChartDrawingEnvironment environment,
            BarChartPositionStrategy positionStrategy,
            GroupToSeriesHolder groupToSeriesHolder) {
        this.yAtOrigin = positionStrategy.getDrawY(Y_ORIGIN_VALUE);
        final BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
        final Collection<? extends BarChartSeriesConnection> seriesConnections = barChartAccessor.getSeriesConnections();
        final Collection<? extends BarChartSeriesGroupConnection> seriesGroupConnections = barChartAccessor.getSeriesGroupConnections();
        // Both passes below write into the same barToTopPosition map, and series connections go
        // first, so a group connection that spans the same bars is stacked above them.
        if (seriesConnections.size() > 0 || seriesGroupConnections.size() > 0) {
            Map<DomainAndSeries,TopYPosition> barToTopPosition = new HashMap<DomainAndSeries,TopYPosition>();
            if (seriesConnections.size() > 0) {
                this.seriesConnectionKeyToYPositions = 
                        determineSeriesConnectionPositions(
                                seriesConnections,
                                environment,
                                positionStrategy,
                                barToTopPosition);
            }
            else {
                this.seriesConnectionKeyToYPositions = Collections.emptyMap();
            }
            if (seriesGroupConnections.size() > 0) {
                this.seriesGroupConnectionKeyToYPositions = 
                        determineSeriesGroupConnectionPositions(
                                seriesGroupConnections,
                                environment,
                                positionStrategy,
                                groupToSeriesHolder,
                                barToTopPosition);
            }
            else {
                this.seriesGroupConnectionKeyToYPositions = 
                        Collections.emptyMap();
            }
            // The map can stay empty even when group connections exist, because group connections
            // whose groups have no series are skipped.
            if (!barToTopPosition.isEmpty()) {
                double minTopY = Double.POSITIVE_INFINITY;
                for (TopYPosition topPosition : barToTopPosition.values()) {
                    minTopY = Math.min(minTopY, topPosition.getY());
                }
                this.topYIncludingConnections = minTopY;
            }
            else {
                this.topYIncludingConnections = null;
            }
        }
        else {
            this.seriesConnectionKeyToYPositions = 
                    Collections.emptyMap();
            this.seriesGroupConnectionKeyToYPositions = 
                    Collections.emptyMap();
            this.topYIncludingConnections = null;
        }
        
    }
    
    /**
     * Places each series connection in turn and returns its positions by key, updating
     * barToTopPosition so later connections over the same bars sit higher.
     */
    private static Map<BarChartSeriesConnectionKey,ConnectionYPositions> determineSeriesConnectionPositions(
            Collection<? extends BarChartSeriesConnection> seriesConnections,
            BarChartDrawingEnvironment environment,
            BarChartPositionStrategy positionStrategy,
            Map<DomainAndSeries,TopYPosition> barToTopPosition) {
        List<BarChartSeriesConnection> orderedConnections = new ArrayList<BarChartSeriesConnection>(seriesConnections);
        // Sorted by minimum series index, highest first; Collections.sort is stable, so ties keep
        // the input order.
        Collections.sort(orderedConnections, BarChartSeriesConnectionComparatorRightMostFirst.INSTANCE);
        
        final Map<BarChartSeriesConnectionKey,ConnectionYPositions> result = new HashMap<BarChartSeriesConnectionKey,ConnectionYPositions>();
        final BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
        for (BarChartSeriesConnection connection : orderedConnections) {
            final BarChartSeriesConnectionKey connectionKey = new BarChartSeriesConnectionKey(connection);
            // Later connections with an equal key are ignored, so the first one in sorted order
            // decides the positions and the map updates.
            if (result.containsKey(connectionKey)) {
                continue;
            }
            
            final int fromDomainItemIndex = connection.getFromDomainItemIndex();
            final int toDomainItemIndex = connection.getToDomainItemIndex();
            // Min and max indices let the span be walked in ascending order whichever direction
            // the connection runs.
            final int minDomainItemIndex = Math.min(fromDomainItemIndex, toDomainItemIndex);
            final int maxDomainItemIndex = Math.max(fromDomainItemIndex, toDomainItemIndex);
            final int fromSeriesIndex = connection.getFromSeriesIndex();
            final int toSeriesIndex = connection.getToSeriesIndex();
            final int minSeriesIndex = Math.min(fromSeriesIndex, toSeriesIndex);
            final int maxSeriesIndex = Math.max(fromSeriesIndex, toSeriesIndex);
            
            TopYPosition topYPosition = determineConnectionTopY(
                    minDomainItemIndex, maxDomainItemIndex,
                    minSeriesIndex, maxSeriesIndex,
                    barChartAccessor,
                    positionStrategy,
                    barToTopPosition);
            
            final BarChartValue valueForFrom = barChartAccessor.getSeries(fromSeriesIndex).getValue(fromDomainItemIndex);
            // A missing value is treated as 0.0, so that end of the connection reaches down to the
            // origin line.
            final double fromValue = valueForFrom != null ? BarChartValueRanges.getValueForMax(valueForFrom) : 0.0;
            final double fromY = positionStrategy.getDrawY(fromValue);
            final BarChartValue valueForTo = barChartAccessor.getSeries(toSeriesIndex).getValue(toDomainItemIndex);
            final double toValue = valueForTo != null ? BarChartValueRanges.getValueForMax(valueForTo) : 0.0;
            final double toY = positionStrategy.getDrawY(toValue);
            
            final ConnectionYPositions yPositions = new ConnectionYPositions(
                    topYPosition.getY(), 
                    topYPosition.getUnscaleablePart(),
                    fromY, 
                    toY, 
                    fromValue, 
                    toValue);
            result.put(connectionKey, yPositions);
            
            recordNextPutAboveDrawY(
                    minDomainItemIndex, maxDomainItemIndex, 
                    minSeriesIndex, maxSeriesIndex, 
                    connection, 
                    topYPosition, 
                    environment, 
                    barToTopPosition);
        }
        return result;
    }
    
    /**
     * Same flow as the series pass, but each end covers every series of its group, and the end
     * heights use the largest value within each group.
     */
    private static Map<BarChartSeriesGroupConnectionKey,ConnectionYPositions> determineSeriesGroupConnectionPositions(
            Collection<? extends BarChartSeriesGroupConnection> seriesGroupConnections,
            BarChartDrawingEnvironment environment,
            BarChartPositionStrategy positionStrategy,
            GroupToSeriesHolder groupToSeriesHolder,
            Map<DomainAndSeries,TopYPosition> barToTopPosition) {
        final GroupToSeries groupToSeries = groupToSeriesHolder.getGroupToSeries();
        List<? extends BarChartSeriesGroupConnection> orderedConnections = new ArrayList<BarChartSeriesGroupConnection>(seriesGroupConnections);
        Collections.sort(orderedConnections, new BarChartSeriesGroupConnectionComparatorRightMostFirst(groupToSeries));
        
        final Map<BarChartSeriesGroupConnectionKey,ConnectionYPositions> result = new HashMap<BarChartSeriesGroupConnectionKey,ConnectionYPositions>();
        final BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
        for (BarChartSeriesGroupConnection connection : orderedConnections) {
            final BarChartSeriesGroupConnectionKey connectionKey = new BarChartSeriesGroupConnectionKey(connection);
            if (result.containsKey(connectionKey)) {
                continue;
            }
            final BarChartSeriesGroup fromSeriesGroup = connection.getFromSeriesGroup();
            // A group with no series has no series range, so such a connection gets no positions
            // and getYPositions throws for it.
            if (!groupToSeries.hasAnySeries(fromSeriesGroup)) {
                continue;
            }
            final BarChartSeriesGroup toSeriesGroup = connection.getToSeriesGroup();
            if (!groupToSeries.hasAnySeries(toSeriesGroup)) {
                continue;
            }
            
            final int fromDomainItemIndex = connection.getFromDomainItemIndex();
            final int toDomainItemIndex = connection.getToDomainItemIndex();
            final int minDomainItemIndex = Math.min(fromDomainItemIndex, toDomainItemIndex);
            final int maxDomainItemIndex = Math.max(fromDomainItemIndex, toDomainItemIndex);
            // The span reaches from the first series of either group to the last series of either
            // group, so the bars between the two groups are covered as well.
            final int minSeriesIndex = Math.min(
                    groupToSeries.getFirstSeriesIndex(fromSeriesGroup),
                    groupToSeries.getFirstSeriesIndex(toSeriesGroup));
            final int maxSeriesIndex = Math.max(
                    groupToSeries.getLastSeriesIndex(fromSeriesGroup),
                    groupToSeries.getLastSeriesIndex(toSeriesGroup));
            
            TopYPosition topYPosition = determineConnectionTopY(
                    minDomainItemIndex, maxDomainItemIndex,
                    minSeriesIndex, maxSeriesIndex,
                    barChartAccessor,
                    positionStrategy,
                    barToTopPosition);
            
            final double fromValue = getMaxValueInGroup(fromDomainItemIndex, fromSeriesGroup, barChartAccessor, groupToSeries);
            // toY holds the draw y of fromValue and fromY that of toValue; in the order passed
            // below, bottomY1 pairs with fromValue and bottomY2 with toValue, as in the series
            // pass.
            final double toY = positionStrategy.getDrawY(fromValue);
            final double toValue = getMaxValueInGroup(toDomainItemIndex, toSeriesGroup, barChartAccessor, groupToSeries);
            final double fromY = positionStrategy.getDrawY(toValue);
            
            final ConnectionYPositions yPositions = new ConnectionYPositions(
                    topYPosition.getY(), 
                    topYPosition.getUnscaleablePart(),
                    toY,
                    fromY, 
                    fromValue, 
                    toValue);
            result.put(connectionKey, yPositions);
            
            recordNextPutAboveDrawY(
                    minDomainItemIndex, maxDomainItemIndex, 
                    minSeriesIndex, maxSeriesIndex, 
                    connection, 
                    topYPosition, 
                    environment, 
                    barToTopPosition);
        }
        return result;
    }
    
    /**
     * Determines where the vertical line for a connection should start.
     */
    private static TopYPosition determineConnectionTopY(
            int minDomainItemIndex, int maxDomainItemIndex, 
            int minSeriesIndex, int maxSeriesIndex,
            BarChartAccessor barChartAccessor,
            BarChartPositionStrategy positionStrategy,
            Map<DomainAndSeries,TopYPosition> barToTopPosition) {
        // Starting from the origin keeps the top above the baseline even when all spanned values
        // are negative or missing.
        final double originY = positionStrategy.getDrawY(Y_ORIGIN_VALUE);
        TopYPosition connectionTopY = new TopYPosition(
                originY - MIN_HORIZONTAL_LINE_PART, 
                MIN_HORIZONTAL_LINE_PART);
        for (int domainItemIndex = minDomainItemIndex; domainItemIndex <= maxDomainItemIndex; domainItemIndex++) {
            for (int seriesIndex = minSeriesIndex; seriesIndex <= maxSeriesIndex; seriesIndex++) {
                final DomainAndSeries domainAndSeries = new DomainAndSeries(
                        domainItemIndex, seriesIndex);
                final TopYPosition curTopPosition = barToTopPosition.get(domainAndSeries);
                if (curTopPosition != null) {
                    // Stacking on an earlier connection adds the fixed gap to the fixed-size part,
                    // since this distance does not scale with the value axis.
                    final double candidateY = curTopPosition.getY() - VERTICAL_SPACE_PER_CONNECTION;
                    if (candidateY < connectionTopY.getY()) {
                        connectionTopY = new TopYPosition(
                                candidateY,
                                curTopPosition.getUnscaleablePart() + VERTICAL_SPACE_PER_CONNECTION);
                    }
                }
                
                final BarChartSeries series = barChartAccessor.getSeries(seriesIndex);
                final BarChartValue value = series.getValue(domainItemIndex);
                if (value != null) {
                    final double valueForMax = BarChartValueRanges.getValueForMax(value);
                    final double drawYForMax = positionStrategy.getDrawY(valueForMax);
                    final double candidateY = drawYForMax - MIN_HORIZONTAL_LINE_PART;
                    if (candidateY < connectionTopY.getY()) {
                        // A bar value candidate resets the fixed-size part to the minimum
                        // distance, because it is measured from the bar itself and not from
                        // earlier connections.
                        connectionTopY = new TopYPosition(candidateY, MIN_HORIZONTAL_LINE_PART);
                    }
                }
            }
        }
        return connectionTopY;
    }
    
    /**
     * Records the next possible top position for the bars spanned by the
     * connection in the barToTopPosition map.
     */
    private static void recordNextPutAboveDrawY(
            int minDomainItemIndex, int maxDomainItemIndex, 
            int minSeriesIndex, int maxSeriesIndex,
            BarChartConnection connection,
            TopYPosition connectionTopY,
            BarChartDrawingEnvironment environment,
            Map<DomainAndSeries,TopYPosition> barToTopPosition) {
        
        // Only a non-blank indicator reserves room: its logical height in the environment font
        // plus 1. Without one, the next connection only keeps the 2-unit gap.
        final String indicator = connection.getIndicator();
        double connectionSpacing;
        if (StringUtils.isNotBlank(indicator)) {
            Font font = environment.getFont();
            GlyphVector gv = font.createGlyphVector(GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE, indicator);
            final Rectangle2D bounds = gv.getLogicalBounds();
            connectionSpacing = bounds.getHeight() + VERTICAL_CONNECTION_TO_LABEL_SPACING;
        }
        else {
            connectionSpacing = 0;
        }

        // The reserved label height goes both into y and into the fixed-size part, so that part
        // keeps adding up as connections stack.
        TopYPosition nextTopYPosition = new TopYPosition(
                connectionTopY.getY() - connectionSpacing,
                connectionTopY.getUnscaleablePart() + connectionSpacing);
        for (int domainItemIndex = minDomainItemIndex; domainItemIndex <= maxDomainItemIndex; domainItemIndex++) {
            for (int seriesIndex = minSeriesIndex; seriesIndex <= maxSeriesIndex; seriesIndex++) {
                // Overwriting is sound because the new position is at least 2 above any entry it
                // replaces in this span: the connection top was at most each of those entries
                // minus 2.
                barToTopPosition.put(new DomainAndSeries(
                        domainItemIndex, seriesIndex), 
                        nextTopYPosition);
            }
        }
    }
    
    /**
     * Starts at 0.0 and only ever rises, so an empty group, or one with only negative or missing
     * values, yields 0.0 and reaches the origin line.
     */
    private static double getMaxValueInGroup(
            int domainItemIndex, 
            BarChartSeriesGroup group, 
            BarChartAccessor barChartAccessor,
            GroupToSeries groupToSeries) {
        double maxValue = 0.0;
        final int[] seriesIndices = groupToSeries.getSeriesIndices(group);
        for (int seriesIndex : seriesIndices) {
            final BarChartSeries series = barChartAccessor.getSeries(seriesIndex);
            final BarChartValue value = series.getValue(domainItemIndex);
            if (value != null) {
                final double valueForMax = BarChartValueRanges.getValueForMax(value);
                maxValue = Math.max(maxValue, valueForMax);
            }
        }
        return maxValue;
    }

    /**
     * Looks up by a key built from the connection, so any connection equal by key to one placed
     * during construction finds the same positions.
     */
    public ConnectionYPositions getYPositions(BarChartSeriesConnection connection) {
        BarChartSeriesConnectionKey connectionKey = new BarChartSeriesConnectionKey(connection);
        ConnectionYPositions yPositions = this.seriesConnectionKeyToYPositions.get(connectionKey);
        if (yPositions == null) {
            // Thrown for a connection that was not known when this layout was built.
            throw new IllegalStateException("Did not have a position for "
                    + connection);
        }
        return yPositions;
    }
    
    public ConnectionYPositions getYPositions(BarChartSeriesGroupConnection connection) {
        BarChartSeriesGroupConnectionKey connectionKey = new BarChartSeriesGroupConnectionKey(connection);
        ConnectionYPositions yPositions = this.seriesGroupConnectionKeyToYPositions.get(connectionKey);
        if (yPositions == null) {
            throw new IllegalStateException("Did not have a position for "
                    + connection);
        }
        return yPositions;
    }
    
    /**
     * May be null; see the field for when.
     */
    public Double getTopYIncludingConnections() {
        return this.topYIncludingConnections;
    }
    
    /**
     * Returns a new list each time, series connection positions first and then group ones; each
     * key appears only once.
     */
    public Collection<? extends ConnectionYPositions> getAllYPositions() {
        Collection<ConnectionYPositions> result = new ArrayList<ConnectionYPositions>();
        result.addAll(seriesConnectionKeyToYPositions.values());
        result.addAll(seriesGroupConnectionKeyToYPositions.values());
        return result;
    }
    
    public double getYAtOrigin() {
        return yAtOrigin;
    }
    
    /**
     * Result for one connection: topY is where its line tops out, unscaleableHeight the fixed-size
     * part of the distance above the bars, and bottomY1/bottomY2 with their values are the draw y
     * and value of the from and to ends.
     */
    public static class ConnectionYPositions {
        
        private final double topY;
        private final double unscaleableHeight;
        private final double bottomY1;
        private final double bottomY2;
        private final double bottomY1Value;
        private final double bottomY2Value;

        public ConnectionYPositions(double topY, double unscaleableHeight,
                double bottomY1, double bottomY2, 
                double bottomY1Value, double bottomY2Value) {
            super();
            this.topY = topY;
            this.unscaleableHeight = unscaleableHeight;
            this.bottomY1 = bottomY1;
            this.bottomY2 = bottomY2;
            this.bottomY1Value = bottomY1Value;
            this.bottomY2Value = bottomY2Value;
        }

        public double getTopY() {
            return topY;
        }

        public double getUnscaleableHeight() {
            return unscaleableHeight;
        }
        
        public double getBottomY1() {
            return bottomY1;
        }

        public double getBottomY2() {
            return bottomY2;
        }
        
        public double getBottomY1Value() {
            return this.bottomY1Value;
        }
        
        public double getBottomY2Value() {
            return this.bottomY2Value;
        }

        @Override
        public String toString() {
            return "(" + topY + "," + bottomY1 + "/" + bottomY2 + ")";
        }
        
    }
    
    /**
     * Orders series connections by the smaller of their two series indices, highest first.
     */
    private static class BarChartSeriesConnectionComparatorRightMostFirst implements Comparator<BarChartSeriesConnection> {

        public static final Comparator<BarChartSeriesConnection> INSTANCE = new BarChartSeriesConnectionComparatorRightMostFirst();
        
        @Override
        public int compare(BarChartSeriesConnection o1,
                BarChartSeriesConnection o2) {
            final int seriesIndex1 = getMinSeriesIndex(o1);
            final int seriesIndex2 = getMinSeriesIndex(o2);
            // Arguments are swapped to give descending order.
            return Integer.compare(seriesIndex2, seriesIndex1);
        }
        
        private static final int getMinSeriesIndex(BarChartSeriesConnection connection) {
            return Math.min(
                    connection.getFromSeriesIndex(), 
                    connection.getToSeriesIndex());
        }
        
    }
    
    /**
     * Orders group connections by the smallest first series index of their two groups, highest
     * first.
     */
    private static class BarChartSeriesGroupConnectionComparatorRightMostFirst implements Comparator<BarChartSeriesGroupConnection> {

        private final GroupToSeries groupToSeries;
        
        public BarChartSeriesGroupConnectionComparatorRightMostFirst(
                GroupToSeries groupToSeries) {
            super();
            this.groupToSeries = groupToSeries;
        }

        @Override
        public int compare(BarChartSeriesGroupConnection o1,
                BarChartSeriesGroupConnection o2) {
            final int seriesIndex1 = getMinSeriesIndex(o1);
            final int seriesIndex2 = getMinSeriesIndex(o2);
            return Integer.compare(seriesIndex2, seriesIndex1);
        }
        
        private final int getMinSeriesIndex(BarChartSeriesGroupConnection connection) {
            int forFrom = getSeriesIndex(connection.getFromSeriesGroup());
            int forTo = getSeriesIndex(connection.getToSeriesGroup());
            return Math.min(forFrom, forTo);
        }
        
        private final int getSeriesIndex(BarChartSeriesGroup group) {
            if (!groupToSeries.hasAnySeries(group)) {
                // A group without series maps to -1, so if both groups lack series the connection
                // sorts last; the placement loop skips such connections.
                return -1;
            }
            return groupToSeries.getFirstSeriesIndex(group);
        }
        
    }
    
    
    /**
     * A y position paired with the part of its distance above the bars that comes from fixed
     * spacing and not from the value scale.
     */
    private static class TopYPosition {
        
        private final double y;
        private final double unscaleablePart;

        public TopYPosition(double y, double unscaleablePart) {
            super();
            this.y = y;
            this.unscaleablePart = unscaleablePart;
        }

        public double getY() {
            return y;
        }

        public double getUnscaleablePart() {
            return unscaleablePart;
        }
        
    }
    
}
