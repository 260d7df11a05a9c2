/*
 * Draws the flows layer of a clustering-collection Sankey plot. Each element gets a small line
 * plot of its aggregated relative values, with one coloured line per traced feature it holds, plus
 * a dashed outline and tick marks. When features are traced, internalDraw allocates a per-stack
 * position grid that recordElementPosition fills. After the base drawing returns,
 * drawFeatureTraces uses that grid to join each feature's elements in consecutive stacks with
 * filled bands. internalDraw sets featuresToTrace before calling the base drawing, and
 * decorateElement relies on that field.
 */
package com.zalvevio.plugins.editors.graphics.clusteringcollection.sankey;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowsNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotLayout;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;
import com.zalvevio.api.main.base.data.clusteringcollection.Cluster;
import com.zalvevio.api.main.base.data.clusteringcollection.ClusteringFeature;
import com.zalvevio.main.base.data.clusteringcollection.sankey.ClusterSankeyPlotElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusteringCollectionSankeyFlowsNode extends SankeyPlotFlowsNode {

    private static final double THUMBNAIL_INNER_HEIGHT = 30;
    private static final double THUMBNAIL_INNER_OUTER_MARGIN = 5;
    /**
     * Inner thumbnail plus a margin above and below: 30 + 2*5 = 40 unscaled units. Elements taller
     * than this after scaling get the dashed outline.
     */
    private static final double THUMBNAIL_OUTER_HEIGHT = THUMBNAIL_INNER_HEIGHT + 2*THUMBNAIL_INNER_OUTER_MARGIN;
    private static final double THUMBNAIL_X_RELATIVE_MARGIN = 0.1;
    /**
     * With a 0.1 margin on each side, the thumbnail spans 0.8 of the element width.
     */
    private static final double THUMBNAIL_WIDTH_FRACTION = 1-2*THUMBNAIL_X_RELATIVE_MARGIN;
    /**
     * Height of the filled band drawn between elements for a traced feature.
     */
    private static final float FEATURE_TRACE_WIDTH = 5;
    /**
     * Bound used by determineTickIncrement when choosing the spacing of tick marks.
     */
    private static final int MAX_TICK_COUNT = 10;

    /**
     * Positions indexed by stack, then element. Null when no features are traced, in which case
     * recordElementPosition stores nothing.
     */
    private ElementPosition[][] elementPositions;
    private Collection<? extends ClusteringFeature> featuresToTrace;
    /**
     * Per-stack maps from feature to element index, reused while the accessor reports the stored
     * state as up to date.
     */
    private List<Map<ClusteringFeature, Integer>> cachedPerStackFeatureToElementIndex;
    private SankeyPlotUpToDateState cachedPerStackFeatureToElementIndexForState;

    public ClusteringCollectionSankeyFlowsNode(ClusteringCollectionSankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        super(environment, layout);
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        // When isAbortDrawing says so, drawing ends early and still reports NORMAL.
        if (isAbortDrawing(minY, maxY))
            return DrawingResult.NORMAL;

        SankeyPlotAccessor accessor = environment.getSankeyPlotAccessor();
        // If the read lock cannot be taken, the draw is skipped and reported as NORMAL rather than
        // waiting; the finally only applies once the lock is held.
        if (!accessor.tryLockForReading())
            return DrawingResult.NORMAL;
        try {
            featuresToTrace = ((ClusteringCollectionSankeyPlotDrawingEnvironment) environment).getFeaturesToTrace();

            // Initialize the per element position array
            if (featuresToTrace.size()>0) {
                List<? extends SankeyPlotStack> stacks = accessor.getStacks();
                // Each row is sized to its stack's element count, so stack and element indices
                // from the same locked snapshot fit the grid.
                elementPositions = new ElementPosition[stacks.size()][];
                for (int i = 0; i < stacks.size(); i++) {
                    SankeyPlotStack stack = stacks.get(i);
                    List<? extends SankeyPlotElement> elements = stack.getElements();
                    elementPositions[i] = new ElementPosition[elements.size()];
                }
            } else {
                elementPositions = null;
            }

            // Traces are painted only after the base drawing returns, so they go over whatever it
            // drew. They are skipped if it reports anything other than NORMAL.
            DrawingResult drawingResult = super.internalDraw(g2d, drawOutline, drawingLayer, minX, maxX, minY, maxY);
            if (DrawingResult.NORMAL != drawingResult)
                return drawingResult;

            // Draw the feature traces
            if (featuresToTrace.size()>0) {
                drawFeatureTraces(g2d, featuresToTrace);
            }

            return drawingResult;
        } finally {
            // Released on every exit after the lock was taken, including the early return above.
            accessor.unlockForReading();
        }
    }

    @Override
    protected double getMinElementHeight() {
        return THUMBNAIL_INNER_HEIGHT;
    }

    @Override
    protected void decorateElement(Graphics2D g2d, DecorateElementInput input) {
        ClusterSankeyPlotElement fce = (ClusterSankeyPlotElement) input.getElement();
        double scaledXRectLeft = input.getScaledXRectLeft();
        double scaledYRectTop = input.getScaledYRectTop();
        double scaledRectWidth = input.getScaledRectWidth();
        double scaledThumbWidth = THUMBNAIL_WIDTH_FRACTION * scaledRectWidth;
        double scaledRectHeight = input.getScaledRectHeight();
        double scaledThumbLeftX = scaledXRectLeft + THUMBNAIL_X_RELATIVE_MARGIN * scaledRectWidth;
        double scaledThumbHeight = THUMBNAIL_INNER_HEIGHT*scaleY;
        // Centres the thumbnail vertically; e.g. top 100, height 60 and scaleY 1 give a thumbnail
        // height of 30 and a top of 100 + (60 - 30)/2 = 115.
        double scaledThumbTopY = scaledYRectTop + (scaledRectHeight - scaledThumbHeight)/2;

        Color labelColor = environment.getLabelColor();
        // The label colour is the default pen; each feature overlay sets its own colour and
        // restores this one afterwards.
        g2d.setColor(labelColor);
        
        // Draw main thumbnail
        double[] aggregatedRelativeValues = fce.getAggregatedRelativeValues();
        drawRelativeValues(g2d, scaledThumbLeftX, scaledThumbWidth, scaledThumbTopY, scaledThumbHeight, aggregatedRelativeValues);

        // Draw thumbnail of traces if needed
        if (featuresToTrace.size()>0) {
            for (ClusteringFeature feature : featuresToTrace) {
                // Traced features not contained in this element are skipped, so each element shows
                // overlays only for the features it holds.
                if (fce.hasFeature(feature)) {

                    double[] featureRelativeValues = fce.getRelativeValues(feature);
                    Color traceColor = ((ClusteringCollectionSankeyPlotDrawingEnvironment) environment).getFeatureTraceColor(feature);
                    g2d.setColor(traceColor);
                    drawRelativeValues(g2d, scaledThumbLeftX, scaledThumbWidth, scaledThumbTopY, scaledThumbHeight, featureRelativeValues);
                    g2d.setColor(labelColor);
                }
            }
        }

        // Draw outline and tick marks if needed
        if (scaledRectHeight>THUMBNAIL_OUTER_HEIGHT * scaleY) {
            drawOutline(g2d, scaledXRectLeft, scaledRectWidth, scaledThumbLeftX, scaledThumbTopY, scaledThumbHeight);
            // Draw tick marks above and below thumbnail itself
            drawVerticalTicks(g2d, aggregatedRelativeValues.length, scaledThumbLeftX, scaledThumbWidth, scaledThumbTopY - THUMBNAIL_INNER_OUTER_MARGIN*scaleY, scaledThumbHeight+2*THUMBNAIL_INNER_OUTER_MARGIN*scaleY);
        } else {
            // Draw tick marks above and below the element
            drawVerticalTicks(g2d, aggregatedRelativeValues.length, scaledThumbLeftX, scaledThumbWidth, scaledYRectTop, scaledRectHeight);
        }
    }

    /**
     * Draws dashed vertical ticks from tickY to tickY + tickHeight at every tickIncrement-th value
     * position. It uses the same even x spacing as drawRelativeValues, so ticks line up with the
     * plotted points. The i > 0 guard avoids dividing by zero when valueCount is 1. The caller's
     * stroke is restored afterwards.
     */
    private void drawVerticalTicks(Graphics2D g2d, int valueCount, double scaledThumbLeftX, double scaledThumbWidth, double tickY, double tickHeight) {
        Stroke beforeTicksStroke = g2d.getStroke();
        Stroke outlineStroke = getOutlineStroke();
        g2d.setStroke(outlineStroke);

        double[] scaledXValues = new double[valueCount];
        for (int i = 0; i < valueCount; i++) {
            scaledXValues[i] = scaledThumbLeftX + (i > 0 ? i * scaledThumbWidth / (valueCount - 1) : 0);
        }
        int scaledY1 = (int) Math.round(tickY);
        int scaledY2 = (int) Math.round(tickY + tickHeight);
        int tickIncrement = determineTickIncrement(valueCount);
        for (int i = 0; i < valueCount; i+=tickIncrement) {
            int scaledX = (int) scaledXValues[i];
            g2d.drawLine(scaledX, scaledY1, scaledX, scaledY2);

        }
        g2d.setStroke(beforeTicksStroke);
    }

    /**
     * Tries steps 1, 2, 5, 10, 20, 50 and so on, returning the first whose integer quotient
     * valueCount / step is at most MAX_TICK_COUNT. E.g. for 37 values, 37/1 = 37 and 37/2 = 18
     * exceed 10 but 37/5 = 7 does not, so step 5 gives ticks at indices 0, 5, ..., 35. The loop
     * ends because the quotient reaches 0 once the step exceeds valueCount.
     */
    private int determineTickIncrement(int valueCount) {
        int tickIncrement = 1;
        int[] tryFactors = {1,2,5};
        while (true) {
            for (int tryFactor : tryFactors) {
                if (valueCount / (tryFactor * tickIncrement) <= MAX_TICK_COUNT)
                    return tryFactor * tickIncrement;
            }
            tickIncrement = 10 * tickIncrement;
        }
    }

    /**
     * Plots relative values as a polyline across the thumbnail: x is evenly spaced over its width,
     * and y maps 1 to the top and 0 to the bottom. E.g. value 0.25 with top 115 and height 30
     * gives 115 + 0.75 * 30 = 137.5, truncated to 137 when drawn. Segments join only two set
     * values, and a set value with no set neighbour gets a 2-pixel dot. Fewer than two values draw
     * nothing.
     */
    private void drawRelativeValues(Graphics2D g2d, double scaledThumbLeftX, double scaledThumbWidth, double scaledThumbTopY, double scaledThumbHeight, double[] relativeValues) {
        double[] scaledXValues = new double[relativeValues.length];
        double[] scaledYValues = new double[relativeValues.length];
        for (int i=0; i<relativeValues.length; i++) {
            scaledXValues[i] = scaledThumbLeftX + (i>0 ? i * scaledThumbWidth / (relativeValues.length-1) : 0);
            scaledYValues[i] = scaledThumbTopY + (1-relativeValues[i]) * scaledThumbHeight;
        }
        for (int i=1; i<relativeValues.length; i++) {
            int scaledX1 = (int)scaledXValues[i-1];
            int scaledY1 = (int)scaledYValues[i-1];
            int scaledX2 = (int)scaledXValues[i];
            int scaledY2 = (int)scaledYValues[i];
            boolean firstSet = Cluster.isValueSet(scaledYValues[i - 1]);
            boolean secondSet = Cluster.isValueSet(scaledYValues[i]);
            int dotSize = 2;
            if (firstSet && secondSet) {
                g2d.drawLine(scaledX1, scaledY1, scaledX2, scaledY2);
            } else if (firstSet) {
                if (i==1 || !Cluster.isValueSet(scaledYValues[i - 2]))
                    g2d.fillOval(scaledX1-dotSize/2, scaledY1-dotSize/2, dotSize, dotSize);
            } else if (secondSet) {
                if (i==relativeValues.length-1 || !Cluster.isValueSet(scaledYValues[i + 1]))
                    g2d.fillOval(scaledX2-dotSize/2, scaledY2-dotSize/2, dotSize, dotSize);
            }
        }
    }

    /**
     * Draws only the top and bottom dashed frame lines, a scaled margin above and below the
     * thumbnail. They run from the thumbnail's left x to the 0.9-width mark, which is its right
     * edge.
     */
    private void drawOutline(Graphics2D g2d, double scaledXRectLeft, double scaledRectWidth, double scaledThumbLeftX, double scaledThumbTopY, double scaledThumbHeight) {
        double scaledThumbRightX = scaledXRectLeft + (1-THUMBNAIL_X_RELATIVE_MARGIN) * scaledRectWidth;
        Stroke stroke = getOutlineStroke();
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(stroke);
        int borderLeftX = (int) scaledThumbLeftX;
        int borderTopY = (int) (scaledThumbTopY - THUMBNAIL_INNER_OUTER_MARGIN * scaleY);
        int borderRightX = (int) scaledThumbRightX;
        int borderBottomY = (int) (scaledThumbTopY + scaledThumbHeight + THUMBNAIL_INNER_OUTER_MARGIN * scaleY);
        g2d.drawLine(borderLeftX, borderTopY, borderRightX, borderTopY);
        g2d.drawLine(borderLeftX, borderBottomY, borderRightX, borderBottomY);
        g2d.setStroke(oldStroke);
    }

    @Override
    protected void recordElementPosition(ElementPosition position) {
        // When tracing, the position's stack and element indices must fall inside the grid
        // allocated in internalDraw.
        if (elementPositions!=null)
            elementPositions[position.getStackIndex()][position.getElementIndex()] = position;
    }
    /**
     * Lookup element locations and draw the traces of the given features between consecutive stacks
     */
    private void drawFeatureTraces(Graphics2D g2d, Collection<? extends ClusteringFeature> featuresToTrace) {
        // For each feature, walks the stacks in order, remembering the right edge and vertical
        // middle of the last element that held it. A band is filled only when the immediately
        // preceding stack also held the feature, so a stack without it breaks the trace.
        SankeyPlotAccessor sankeyPlotAccessor = environment.getSankeyPlotAccessor();
        List<Map<ClusteringFeature, Integer>> perStackFeatureToElementIndex = getPerStackFeatureToElementIndex(sankeyPlotAccessor);
        List<? extends SankeyPlotStack> stacks = sankeyPlotAccessor.getStacks();
        for (ClusteringFeature feature : featuresToTrace) {

            Color color = ((ClusteringCollectionSankeyPlotDrawingEnvironment) environment).getFeatureTraceColor(feature);
            g2d.setColor(color);
            // -1 means no previous element yet. These values are never used before being set,
            // because a band needs a hit in the previous stack, and that hit sets them.
            int prevTraceYPosition = -1;
            int prevTraceElementXRight = -1;
            for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
                Map<ClusteringFeature, Integer> featureToElementIndex = perStackFeatureToElementIndex.get(stackIndex);
                Integer elementIndex = featureToElementIndex.get(feature);
                if (elementIndex != null) {
                    ElementPosition elementPosition = elementPositions[stackIndex][elementIndex];
                    // The trace attaches at the element's vertical centre; e.g. top 100 and height
                    // 60 give y 130.
                    int traceYPosition = (int) (elementPosition.getScaledYRectTop() + elementPosition.getScaledRectHeight() / 2);
                    int traceElementXLeft = (int) elementPosition.getScaledXRectLeft();
                    int traceElementXRight = (int) (elementPosition.getScaledXRectLeft() + elementPosition.getScaledRectWidth());
                    if (stackIndex > 0) {
                        Map<ClusteringFeature, Integer> prevFeatureToElementIndex = perStackFeatureToElementIndex.get(stackIndex - 1);
                        Integer prevElementIndex = prevFeatureToElementIndex.get(feature);
                        if (prevElementIndex != null) {
                            // Draw the trace from (traceElementXLeft, traceYPosition) to (prevTraceElementXRight, prevTraceYPosition)
                            GeneralPath gp = new GeneralPath();
                            gp.moveTo(prevTraceElementXRight, prevTraceYPosition - FEATURE_TRACE_WIDTH/2);
                            gp.lineTo(traceElementXLeft, traceYPosition - FEATURE_TRACE_WIDTH/2);
                            gp.lineTo(traceElementXLeft, traceYPosition + FEATURE_TRACE_WIDTH/2);
                            gp.lineTo(prevTraceElementXRight, prevTraceYPosition + FEATURE_TRACE_WIDTH/2);
                            gp.lineTo(prevTraceElementXRight, prevTraceYPosition - FEATURE_TRACE_WIDTH/2);
                            g2d.fill(gp);
                        }
                    }
                    prevTraceYPosition = traceYPosition;
                    prevTraceElementXRight = traceElementXRight;
                }
            }
        }

    }

    private static Stroke getOutlineStroke() {
        // Thin short-dash stroke shared by the thumbnail frame and the tick marks.
        return LineType.SHORT_DASH.createStroke(LineWidth.THIN);
    }

    /**
     * Note that the result may NOT be used for a previous version of the plot (i.e. the client should not store the result beyond the immediate use).
     *
     * @return for each stack (outer index) map from ClusteringFeature to element index (within the stack)
     */
    private List<Map<ClusteringFeature, Integer>> getPerStackFeatureToElementIndex(SankeyPlotAccessor sankeyPlotAccessor) {
        // Rebuilt when nothing is cached yet or the accessor reports changes since the stored
        // state. The state is read before the stacks, so it matches the data the maps are built
        // from.
        if (cachedPerStackFeatureToElementIndexForState==null || !sankeyPlotAccessor.isUpToDate(cachedPerStackFeatureToElementIndexForState)) {
            SankeyPlotUpToDateState upToDateState = sankeyPlotAccessor.getUpToDateState();
            List<? extends SankeyPlotStack> stacks = sankeyPlotAccessor.getStacks();
            List<Map<ClusteringFeature, Integer>> result = new ArrayList<>(stacks.size());
            for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
                SankeyPlotStack stack = stacks.get(stackIndex);
                List<? extends SankeyPlotElement> elements = stack.getElements();
                Map<ClusteringFeature, Integer> forStack = new HashMap<>();
                for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++) {
                    // Every element is cast to ClusterSankeyPlotElement; any other type throws
                    // ClassCastException.
                    ClusterSankeyPlotElement element = (ClusterSankeyPlotElement) elements.get(elementIndex);
                    Collection<? extends ClusteringFeature> featuresInElement = element.getFeatures();
                    for (ClusteringFeature feature : featuresInElement) {
                        // If a feature occurs in several elements of one stack, the highest
                        // element index wins because later puts overwrite earlier ones.
                        forStack.put(feature, elementIndex);
                    }
                }
                result.add(forStack);
            }
            cachedPerStackFeatureToElementIndex = result;
            cachedPerStackFeatureToElementIndexForState = upToDateState;
        }
        return cachedPerStackFeatureToElementIndex;
    }
}
