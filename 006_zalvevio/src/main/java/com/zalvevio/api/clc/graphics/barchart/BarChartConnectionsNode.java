/*
 * Draws, on one layer of a bar chart, the connectors that link one bar (series at a domain item)
 * to another and one series group to another, each as an up-across-down line with an optional text
 * label above it. internalDraw fetches both connection collections from the accessor and passes
 * each to its own drawing method. Each method sorts its connections, reads x positions from the
 * series horizontal layout and y positions from the connections vertical layout, and merges the
 * indicators of adjacent connections with equal endpoints into one label through an
 * IndicatorBuilder. Connections with equal endpoints therefore produce a single arc drawn once, at
 * the last entry of their run.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesConnection;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartSeriesGroupConnection;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.CompositeBarChartValue;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * Draws the connections between series and between series groups of a bar chart, together with their optional
 * indicator labels.
 */
public class BarChartConnectionsNode extends ChildDrawingNode {

    protected final BarChartDrawingEnvironment environment;
    protected final BarChartPositionStrategy positionStrategy;
    /**
     * Holders rather than layouts are kept, so each draw call fetches whatever layout the holder
     * currently has through getLayout.
     */
    protected final BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder;
    protected final BarChartConnectionsVerticalLayoutHolder connectionsVerticalLayoutHolder;
    /**
     * Supplies the GroupToSeries mapping that turns a series group into the first and last series
     * index it covers.
     */
    protected final GroupToSeriesHolder groupToSeriesHolder;

    /**
     * Vertical distance by which the ends of a series group connection are raised above the connection bottom.
     */
    public static final double BAR_TO_GROUP_CONNECTION_SPACING = 5.0;

    /**
     * Constructs a new drawer for bar chart connections.
     * @param environment the drawing environment to use
     * @param positionStrategy the position strategy to use
     * @param seriesHorizontalLayoutHolder the series horizontal layout holder to use
     * @param connectionsVerticalLayoutHolder the connections vertical layout holder to use
     * @param groupToSeriesHolder used to determine how a group maps to series indices
     */
    public BarChartConnectionsNode(
            BarChartDrawingEnvironment environment,
            BarChartPositionStrategy positionStrategy,
            BarChartSeriesHorizontalLayoutHolder seriesHorizontalLayoutHolder,
            BarChartConnectionsVerticalLayoutHolder connectionsVerticalLayoutHolder,
            GroupToSeriesHolder groupToSeriesHolder) {
        this.environment = environment;
        this.positionStrategy = positionStrategy;
        this.seriesHorizontalLayoutHolder = seriesHorizontalLayoutHolder;
        this.connectionsVerticalLayoutHolder = connectionsVerticalLayoutHolder;
        this.groupToSeriesHolder = groupToSeriesHolder;
    }

    /**
     * The clip bounds and outline flag are not used: every connection is drawn and the result is
     * always DrawingResult.NORMAL.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
                                         double minX, double maxX, double minY, double maxY) {
        BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
        Collection<? extends BarChartSeriesConnection> seriesConnections = barChartAccessor.getSeriesConnections();
        // Empty collections skip the drawing methods entirely, so the connection color is not set
        // on g2d when there is nothing to draw.
        if (seriesConnections.size() > 0) {
            drawSeriesConnections(g2d, barChartAccessor, seriesConnections);
        }
        // Group connections are drawn after series connections, so where they overlap the group
        // lines paint over the series lines.
        Collection<? extends BarChartSeriesGroupConnection> seriesGroupConnections
                = barChartAccessor.getSeriesGroupConnections();
        if (seriesGroupConnections.size() > 0) {
            drawSeriesGroupConnections(g2d, barChartAccessor, seriesGroupConnections);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Draws each distinct series connection once; several connections with equal endpoints share
     * one arc, and their non-blank indicators are joined into one label above it.
     */
    private void drawSeriesConnections(Graphics2D g2d,
                                       BarChartAccessor barChartAccessor,
                                       Collection<? extends BarChartSeriesConnection> seriesConnections) {
        // Sorting a copy leaves the accessor's collection untouched and makes connections with the
        // same endpoints adjacent, which the look-ahead below relies on.
        List<BarChartSeriesConnection> ordered = new ArrayList<>(seriesConnections);
        Collections.sort(ordered, BarChartSeriesConnectionComparator.INSTANCE);

        Color connectionColor = environment.getConnectionColor();
        g2d.setColor(connectionColor);
        BarChartSeriesHorizontalLayout seriesHorizontalLayout
                = seriesHorizontalLayoutHolder.getLayout();
        BarChartConnectionsVerticalLayout connectionsVerticalLayout
                = connectionsVerticalLayoutHolder.getLayout();

        // One builder serves the whole loop; it collects indicators over a run of same-endpoint
        // connections and is emptied each time a label is drawn.
        IndicatorBuilder indicatorBuilder = new IndicatorBuilder();
        for (int i = 0; i < ordered.size(); i++) {
            BarChartSeriesConnection connection = ordered.get(i);
            String indicator = connection.getIndicator();
            if (StringUtils.isNotBlank(indicator)) {
                indicatorBuilder.addIndicator(indicator);
            }
            // Only the last connection of a run draws; earlier ones just contribute their
            // indicator. With three sorted entries A, A, B, the first A adds its indicator only,
            // the second A draws the arc with the combined label, and B draws its own.
            boolean nextIsForSameConnection;
            if (i < ordered.size() - 1) {
                BarChartSeriesConnection next = ordered.get(i + 1);
                nextIsForSameConnection
                        = BarChartSeriesConnectionKey.isSameSourceAndDestination(connection, next);
            } else {
                nextIsForSameConnection = false;
            }
            if (!nextIsForSameConnection) {
                BarChartConnectionsVerticalLayout.ConnectionYPositions yPositions
                        = connectionsVerticalLayout.getYPositions(connection);
                double connectionTopY = yPositions.getTopY();
                int fromDomainItemIndex = connection.getFromDomainItemIndex();
                int toDomainItemIndex = connection.getToDomainItemIndex();
                int fromSeriesIndex = connection.getFromSeriesIndex();
                int toSeriesIndex = connection.getToSeriesIndex();
                // The arc starts at the horizontal middle of the source bar, for example start 40
                // and end 60 give x 50.
                double connectionX1 = (seriesHorizontalLayout.getSeriesStartX(fromDomainItemIndex, fromSeriesIndex)
                        + seriesHorizontalLayout.getSeriesEndX(fromDomainItemIndex, fromSeriesIndex)) / 2;
                double connectionY1 = yPositions.getBottomY1();
                BarChartValue fromValue = barChartAccessor.getSeries(fromSeriesIndex)
                        .getValue(fromDomainItemIndex);
                // A composite value replaces the layout's bottom y with the line computed by
                // UpdatedBarBounds from that value, the position strategy and the environment;
                // other values keep the layout's y.
                if (fromValue instanceof CompositeBarChartValue) {
                    CompositeBarChartValue fromCompositeValue = (CompositeBarChartValue) fromValue;
                    UpdatedBarBounds barBounds = new UpdatedBarBounds(
                            fromCompositeValue, positionStrategy, environment);
                    connectionY1 = barBounds.getUpdatedHorizontalLine(connectionY1);
                }
                double connectionX2 = (seriesHorizontalLayout.getSeriesStartX(toDomainItemIndex, toSeriesIndex)
                        + seriesHorizontalLayout.getSeriesEndX(toDomainItemIndex, toSeriesIndex)) / 2;
                double connectionY2 = yPositions.getBottomY2();
                BarChartValue toValue = barChartAccessor.getSeries(toSeriesIndex).getValue(toDomainItemIndex);
                if (toValue instanceof CompositeBarChartValue) {
                    CompositeBarChartValue toCompositeValue = (CompositeBarChartValue) toValue;
                    UpdatedBarBounds barBounds = new UpdatedBarBounds(
                            toCompositeValue, positionStrategy, environment);
                    connectionY2 = barBounds.getUpdatedHorizontalLine(connectionY2);
                }
                drawArc(g2d, connectionX1, connectionY1, connectionTopY, connectionX2, connectionY2);
                // No label is drawn when every indicator in the run was blank, so the builder
                // stays empty.
                if (indicatorBuilder.hasPendingIndicator()) {
                    indicatorBuilder.finishIndicator(g2d, connectionX1, connectionX2, connectionTopY);
                }
            }
        }
    }

    /**
     * Draws each distinct series-group connection as an arc between the centers of the two groups,
     * plus a horizontal line across each group's width at the arc's ends.
     */
    private void drawSeriesGroupConnections(
            Graphics2D g2d,
            BarChartAccessor barChartAccessor,
            Collection<? extends BarChartSeriesGroupConnection> seriesGroupConnections) {
        // Sorting by the group comparator makes connections with the same domain items and groups
        // adjacent so they can be merged like series connections.
        List<? extends BarChartSeriesGroupConnection> ordered = new ArrayList<>(seriesGroupConnections);
        Collections.sort(ordered, BarChartSeriesGroupConnectionComparator.INSTANCE);

        Color connectionColor = environment.getConnectionColor();
        g2d.setColor(connectionColor);
        BarChartSeriesHorizontalLayout seriesHorizontalLayout = seriesHorizontalLayoutHolder.getLayout();
        BarChartConnectionsVerticalLayout connectionsVerticalLayout
                = connectionsVerticalLayoutHolder.getLayout();

        GroupToSeries groupToSeries = groupToSeriesHolder.getGroupToSeries();
        IndicatorBuilder indicatorBuilder = new IndicatorBuilder();
        for (int i = 0; i < ordered.size(); i++) {
            BarChartSeriesGroupConnection connection = ordered.get(i);
            int fromDomainItemIndex = connection.getFromDomainItemIndex();
            int toDomainItemIndex = connection.getToDomainItemIndex();
            BarChartSeriesGroup fromSeriesGroup = connection.getFromSeriesGroup();
            BarChartSeriesGroup toSeriesGroup = connection.getToSeriesGroup();
            // A connection whose source or destination group has no series is skipped completely:
            // it neither draws nor adds its indicator to the pending label.
            if (groupToSeries.hasAnySeries(fromSeriesGroup) && groupToSeries.hasAnySeries(toSeriesGroup)) {
                String indicator = connection.getIndicator();
                if (StringUtils.isNotBlank(indicator)) {
                    indicatorBuilder.addIndicator(indicator);
                }
                boolean nextIsForSameConnection;
                if (i < ordered.size() - 1) {
                    BarChartSeriesGroupConnection next = ordered.get(i + 1);
                    nextIsForSameConnection
                            = BarChartSeriesGroupConnectionKey.isSameSourceAndDestination(connection, next);
                } else {
                    nextIsForSameConnection = false;
                }
                if (!nextIsForSameConnection) {
                    BarChartConnectionsVerticalLayout.ConnectionYPositions yPositions
                            = connectionsVerticalLayout.getYPositions(connection);
                    double connectionTopY = yPositions.getTopY();
                    // The group spans from the start x of its first series to the end x of its
                    // last series at that domain item; its center is the midpoint, for example 100
                    // and 180 give 140.
                    int fromFirstSeriesIndex = groupToSeries.getFirstSeriesIndex(fromSeriesGroup);
                    double fromSeriesStartX = seriesHorizontalLayout
                        .getSeriesStartX(fromDomainItemIndex, fromFirstSeriesIndex);
                    int fromLastSeriesIndex = groupToSeries.getLastSeriesIndex(fromSeriesGroup);
                    double fromSeriesEndX = seriesHorizontalLayout
                            .getSeriesEndX(fromDomainItemIndex, fromLastSeriesIndex);
                    double connectionX1 = (fromSeriesStartX + fromSeriesEndX) / 2;
                    // Group ends sit BAR_TO_GROUP_CONNECTION_SPACING above the layout's bottom y,
                    // for example 300 becomes 295, which leaves room for the horizontal line over
                    // the group.
                    double connectionY1 = yPositions.getBottomY1() - BAR_TO_GROUP_CONNECTION_SPACING;
                    int toFirstSeriesIndex = groupToSeries.getFirstSeriesIndex(toSeriesGroup);
                    double toSeriesStartX = seriesHorizontalLayout
                        .getSeriesStartX(toDomainItemIndex, toFirstSeriesIndex);
                    int toLastSeriesIndex = groupToSeries.getLastSeriesIndex(toSeriesGroup);
                    double toSeriesEndX = seriesHorizontalLayout
                            .getSeriesEndX(toDomainItemIndex, toLastSeriesIndex);
                    double connectionX2 = (toSeriesStartX + toSeriesEndX) / 2;
                    double connectionY2 = yPositions.getBottomY2() - BAR_TO_GROUP_CONNECTION_SPACING;
                    drawArc(g2d, connectionX1, connectionY1, connectionTopY, connectionX2, connectionY2);

                    //horizontal parts spanning each group
                    g2d.drawLine((int) fromSeriesStartX, (int) connectionY1,
                            (int) fromSeriesEndX, (int) connectionY1);
                    // Both horizontal lines are drawn at the same y as the arc ends they join, so
                    // each arc meets its group line in a T shape.
                    g2d.drawLine((int) toSeriesStartX, (int) connectionY2, (int) toSeriesEndX, (int) connectionY2);
                    if (indicatorBuilder.hasPendingIndicator()) {
                        indicatorBuilder.finishIndicator(g2d, connectionX1, connectionX2, connectionTopY);
                    }
                }
            }
        }
    }

    /**
     * Draws three straight segments: up from the source end to the top y, across to the
     * destination x, and down to the destination end. Coordinates are truncated to int, so 10.9
     * becomes 10.
     */
    private static void drawArc(Graphics2D g2d, double connectionX1, double connectionY1, double connectionTopY,
                                double connectionX2, double connectionY2) {
        //"arc" parts: up from the source, across, and down to the destination
        g2d.drawLine((int) connectionX1, (int) connectionY1, (int) connectionX1, (int) connectionTopY);
        g2d.drawLine((int) connectionX1, (int) connectionTopY, (int) connectionX2, (int) connectionTopY);
        g2d.drawLine((int) connectionX2, (int) connectionTopY, (int) connectionX2, (int) connectionY2);
    }

    /**
     * Orders series connections by source domain item, source series, destination domain item and
     * then destination series, so all connections with equal index tuples end up next to each
     * other.
     */
    private static class BarChartSeriesConnectionComparator implements Comparator<BarChartSeriesConnection> {

        public static final Comparator<BarChartSeriesConnection> INSTANCE
                = new BarChartConnectionsNode.BarChartSeriesConnectionComparator();

        @Override
        public int compare(BarChartSeriesConnection o1, BarChartSeriesConnection o2) {
            return new CompareToBuilder()
                    .append(o1.getFromDomainItemIndex(), o2.getFromDomainItemIndex())
                    .append(o1.getFromSeriesIndex(), o2.getFromSeriesIndex())
                    .append(o1.getToDomainItemIndex(), o2.getToDomainItemIndex())
                    .append(o1.getToSeriesIndex(), o2.getToSeriesIndex())
                    .toComparison();
        }
    }

    /**
     * Orders group connections by source domain item, then source group hash code, destination
     * domain item and destination group hash code; groups are compared by hash code, not by any
     * natural order of groups.
     */
    private static class BarChartSeriesGroupConnectionComparator
            implements Comparator<BarChartSeriesGroupConnection> {

        public static final Comparator<BarChartSeriesGroupConnection> INSTANCE
                = new BarChartSeriesGroupConnectionComparator();

        @Override
        public int compare(BarChartSeriesGroupConnection o1, BarChartSeriesGroupConnection o2) {
            return new CompareToBuilder()
                    .append(o1.getFromDomainItemIndex(), o2.getFromDomainItemIndex())
                    .append(o1.getFromSeriesGroup().hashCode(), o2.getFromSeriesGroup().hashCode())
                    .append(o1.getToDomainItemIndex(), o2.getToDomainItemIndex())
                    .append(o1.getToSeriesGroup().hashCode(), o2.getToSeriesGroup().hashCode())
                    .toComparison();
        }
    }

    /**
     * Accumulates the indicators of one run of connections into a space-separated label and draws
     * it centered above the arc; it is an inner class because the font comes from the node's
     * environment.
     */
    private class IndicatorBuilder {
        private final StringBuilder curIndicator = new StringBuilder();
        /**
         * Tracks which indicators are already in the current label so repeated text appears once
         * per label; it is cleared together with the label.
         */
        private final Set<String> indicators = new HashSet<>();

        /**
         * With input "a", "b", "a" the label becomes "a b"; the second "a" is rejected by the set
         * and changes nothing.
         */
        public void addIndicator(String indicator) {
            if (!indicators.add(indicator)) {
                return; // ignore duplicate indicators
            }
            if (curIndicator.length() > 0) {
                curIndicator.append(" ");
            }
            curIndicator.append(indicator);
        }

        public boolean hasPendingIndicator() {
            return curIndicator.length() > 0;
        }

        /**
         * Draws the pending label centered horizontally between the two arc ends and just above
         * the top line, then resets the builder for the next run. For ends 100 and 200 and a label
         * 40 wide, the left edge is 150 - 20 = 130; for top y 50 and height 12, the center y is 50
         * - 6 - 1 = 43.
         */
        public void finishIndicator(Graphics2D g2d, double connectionX1, double connectionX2, double connectionTopY) {
            Font font = environment.getFont();
            GlyphVector gv
                    = font.createGlyphVector(g2d.getFontRenderContext(), curIndicator.toString());
            // Logical bounds are used for width and height so that centering depends on the font's
            // advance and line height rather than the inked pixels.
            Rectangle2D bounds = gv.getLogicalBounds();
            double xLabelLeft = (connectionX1 + connectionX2) / 2.0 - bounds.getWidth() / 2.0;
            double yLabelCenter = connectionTopY - bounds.getHeight() / 2.0 - 1.0;
            // GraphicsTools converts the desired vertical center into the baseline y that
            // drawGlyphVector expects.
            float yLabel = GraphicsTools.getYForDrawGlyphVector(yLabelCenter, gv);
            g2d.drawGlyphVector(gv, (float) xLabelLeft, yLabel);
            // Both the text and the duplicate set must be cleared, otherwise the next run would
            // repeat this label or drop indicators it already used.
            curIndicator.delete(0, curIndicator.length());
            indicators.clear();
        }
    }
}
