/*
 * Draws each Sankey plot element as coloured strips and builds the curved flow shapes between
 * neighbouring stacks, with each colour following the element of a chosen start stack that the
 * weight came from. prepareRender must run first: it fetches the continuous flows for the start
 * stack from the environment's cache, sizes the per-start-element colour and priority caches, and
 * sizes the per-stack table of element boxes. After that, drawElementAndRecordFlowsTo is called
 * for each element, and the shared FlowRendererState carries the current y, the scales and the
 * bottom of the last strip from call to call. Each call draws the element's strips and records a
 * box holding where each start element's share begins. For stacks after the first, it also adds to
 * the state the flow shapes arriving from the previous stack, whose boxes act as cursors that move
 * down as flows leave them.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContinuousFlows.ElementWeightPart;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContinuousFlows.FlowFromPreviousWeightPart;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContinuousFlows.SankeyPlotElementWithContinuousFlow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.Arrays;
import java.util.List;

public class ContinuousFlowRenderer implements FlowRenderer {

    private final SankeyPlotDrawingEnvironment environment;
    /**
     * Flows for the start stack chosen at the latest prepareRender; null before that call, so the
     * weight getters also need prepareRender to have run.
     */
    private SankeyPlotContinuousFlows flows;

    /**
     * Start stack index that the current flows and caches belong to; stays -1 until prepareRender.
     */
    private int flowsForFlowStartStackIndex = -1;
    /**
     * Filled lazily by getStartElementColor; a null slot means that start element has not been
     * looked up yet.
     */
    private Color[] perStartElementColor;
    /**
     * Boxed so that null can mean the environment has not been asked yet, apart from true and
     * false.
     */
    private Boolean[] perStartElementLowPriorityFlow;
    /**
     * One box per drawn element, filled by recordFlowsTo; the boxes of stack n are read as flow
     * sources while stack n+1 is drawn.
     */
    private SankeyPlotElementBox[][] perStackPerElementBox;

    private boolean showFlowFrame;
    private boolean recordFlowPositions;

    public ContinuousFlowRenderer(SankeyPlotDrawingEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Must run before any drawing: the arrays sized here bound the start element and element
     * indices accepted later, and the flows fetched here decide every weight.
     */
    @Override
    public void prepareRender(SankeyPlotAccessor accessor) {
        FlowStartStackIndexSource flowStartStackIndexSource = environment.getFlowStartStackIndexSource();
        int flowStartStackIndex = flowStartStackIndexSource.getFlowStartStackIndex();
        SankeyPlotContinuousFlowsCache continuousFlowsCache = environment.getContinuousFlowsCache();
        flows = continuousFlowsCache.getFlows(accessor, flowStartStackIndex, NullActivity.INSTANCE);
        flowsForFlowStartStackIndex = flowStartStackIndex;

        int startElementCount = accessor.getElementCount(flowStartStackIndex);
        perStartElementColor = new Color[startElementCount];
        perStartElementLowPriorityFlow = new Boolean[startElementCount];

        int stackCount = accessor.getStackCount();
        perStackPerElementBox = new SankeyPlotElementBox[stackCount][];
        for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
            int elementCount = accessor.getElementCount(stackIndex);
            perStackPerElementBox[stackIndex] = new SankeyPlotElementBox[elementCount];
        }

        // Both flags are read once here, so a change in the environment takes effect only at the
        // next prepareRender.
        this.showFlowFrame = environment.isShowFlowFrame();
        this.recordFlowPositions = environment.isRecordFlowPositions();

    }

    @Override
    public double getMinNonZeroWeight() {
        return flows.getMinNonZeroWeight();
    }

    @Override
    public double getElementWeight(int stackIndex, int elementIndex) {
        SankeyPlotElementWithContinuousFlow elementWithFlow = flows.getForElement(stackIndex, elementIndex);
        return elementWithFlow.getElementWeight();
    }

    /**
     * Both helpers read state.curY as this element's top, so curY is advanced only after they
     * return. The advance is the element height in plot units: totalElementsHeight 200 and weight
     * 0.25 move curY down by 50, where the next element of the stack starts.
     */
    @Override
    public void drawElementAndRecordFlowsTo(
            Graphics2D g2d, int stackIndex, int elementIndex, FlowRendererState state
    ) {
        SankeyPlotElementWithContinuousFlow elementWithFlow = flows.getForElement(stackIndex, elementIndex);

        // Draw actual element box

        drawElement(g2d, elementWithFlow, state);

        // Draw flow curves from this stack * these element to previous stack

        recordFlowsTo(stackIndex, elementIndex, elementWithFlow, state);

        // Move down for next element

        double elementHeight = state.totalElementsHeight * elementWithFlow.getElementWeight();
        state.curY += elementHeight;
    }

    /**
     * Draws one strip per weight part, stacked top-down in part order from state.curY.
     */
    private void drawElement(
            Graphics2D g2d,
            SankeyPlotElementWithContinuousFlow elementWithFlow,
            FlowRendererState state
    ) {
        List<? extends ElementWeightPart> elementParts = elementWithFlow.getElementWeightParts();
        double curY = state.curY;
        for (ElementWeightPart elementPart: elementParts) {
            double scaledCurY = state.scaleY * curY;

            // Each part is colored by the start element its flow comes from

            int startElementIndex = elementPart.getStartElementIndex();
            Color color = getStartElementColor(startElementIndex, state);
            g2d.setColor(color);

            // Avoid drawing height 0 strips between parts from different source elements
            // Avoid drawing height 0 strips below the previous strip

            int scaledRectYTop = FlowRendererTools.roundTop(scaledCurY);
            // Clamps so that strips never overlap: if the previous strip ended at pixel 10 and
            // this part rounds to a top of 9, it starts at 10. prevScaledRectYBottom lives in the
            // state, so the clamp also applies across element boundaries for calls that share that
            // state.
            if (scaledRectYTop < state.prevScaledRectYBottom) {
                scaledRectYTop = state.prevScaledRectYBottom;
            }

            // Find the bottom y of the actual box
            // Rounding is to make sure that different flows from the element gets connected

            double elementPartHeight = state.totalElementsHeight * elementPart.getWeight();
            double scaledHeight = state.scaleY * elementPartHeight;
            int scaledRectYBottom = FlowRendererTools.roundBottom(scaledCurY + scaledHeight);

            int scaledRectHeight = scaledRectYBottom - scaledRectYTop;
            // A part that rounds to zero height draws a line only if it begins strictly below the
            // previous strip. For example, a previous bottom of 10 with top and bottom 12 gives a
            // line at 12, while a top of 10 draws nothing.
            if (scaledRectHeight > 0) {
                g2d.fillRect(state.scaledRectXLeft, scaledRectYTop, state.scaledRectWidth, scaledRectHeight);
            } else if (scaledRectHeight == 0 && scaledRectYTop > state.prevScaledRectYBottom) {
                g2d.drawLine(state.scaledRectXLeft, scaledRectYTop, state.scaledRectXLeft + state.scaledRectWidth, scaledRectYTop);
            }

            // The unclamped bottom is kept, and curY advances by the unscaled height, so rounding
            // is applied only when each part is converted to pixels.
            state.prevScaledRectYBottom = scaledRectYBottom;
            curY += elementPartHeight;
        }
    }

    /**
     * Records this element's box and, for stacks after the first, builds one flow shape per flow
     * part arriving from the previous stack, adding the shapes to the state rather than drawing
     * them.
     */
    private void recordFlowsTo(
            int stackIndex,
            int elementIndex,
            SankeyPlotElementWithContinuousFlow elementWithFlow,
            FlowRendererState state
    ) {
        // Create map curveYStart for flows from this stack * these elements - possibly sparse

        double[] perStartElementYStart = new double[state.accessor.getElementCount(flowsForFlowStartStackIndex)];
        Arrays.fill(perStartElementYStart, -2.147483648E09);
        double curElementY = state.curY;

        List<? extends ElementWeightPart> elementParts = elementWithFlow.getElementWeightParts();
        for (ElementWeightPart elementPart: elementParts) {
            int startElementIndex = elementPart.getStartElementIndex();
            perStartElementYStart[startElementIndex] = curElementY;
            double elementPartHeight = state.totalElementsHeight * elementPart.getWeight();
            curElementY += elementPartHeight;
        }

        // The box is stored before the stack-0 return, so that the next stack can find it as a
        // flow source.
        SankeyPlotElementBox elementBox = new SankeyPlotElementBox(perStartElementYStart);
        if (stackIndex >= perStackPerElementBox.length) {
            throw new IllegalArgumentException("Illegal stack index " + stackIndex + " - expected " + perStackPerElementBox.length + " stacks");
        }
        SankeyPlotElementBox[] perElementBox = perStackPerElementBox[stackIndex];
        if (elementIndex >= perElementBox.length) {
            throw new IllegalArgumentException("Illegal element index " + elementIndex + " at stack " + stackIndex + " - expected " + perElementBox.length + " elements");
        }
        perElementBox[elementIndex] = elementBox;

        // Stack 0 has no previous stack to receive flows from.
        if (stackIndex == 0) {
            elementBox.compress();
            return;
        }

        // There is a previous stack

        int prevStackIndex = stackIndex - 1;

        int lastCurveScaledYBottom = Integer.MIN_VALUE;
        // Working copy that moves down as flows land on this element, kept apart from the box,
        // which serves as the outgoing cursor when the next stack is drawn.
        double[] perStartElementCurY = Arrays.copyOf(perStartElementYStart, perStartElementYStart.length);
        List<? extends FlowFromPreviousWeightPart> flowWeightParts = elementWithFlow.getFlowFromPreviousWeightParts();
        // Each part joins element prevElementIndex of the previous stack to this element, in its
        // start element's colour.
        for (FlowFromPreviousWeightPart flowWeightPart: flowWeightParts) {
            // Create the shape
            int startElementIndex = flowWeightPart.getStartElementIndex();
            double curYForStartElement = perStartElementCurY[startElementIndex];
            double scaledCurYForStartElement = state.scaleY * curYForStartElement;
            double flowPartHeight = state.totalElementsHeight * flowWeightPart.getWeight();
            double scaledFlowPartHeight = state.scaleY * flowPartHeight;

            int prevElementIndex = flowWeightPart.getPrevElementIndex();
            if (prevStackIndex >= perStackPerElementBox.length) {
                throw new IllegalArgumentException("Illegal previous stack index " + prevStackIndex + " - expected " + perStackPerElementBox.length + " stacks");
            }
            SankeyPlotElementBox[] prevPerElementBox = perStackPerElementBox[prevStackIndex];
            if (prevElementIndex >= prevPerElementBox.length) {
                throw new IllegalArgumentException("Illegal previous element index " + prevElementIndex + " at stack " + prevStackIndex + " - expected " + perStackPerElementBox.length + " stacks");
            }
            // The previous stack's elements must already have passed through this method; an unset
            // slot is null and fails at getCurY.
            SankeyPlotElementBox boxForPrevStackElement = prevPerElementBox[prevElementIndex];
            // Running y of this start element's share in the previous element, which recordCurve
            // has moved past any flows already taken from it.
            double prevStackCurY = boxForPrevStackElement.getCurY(startElementIndex);
            double scaledPrevStackCurY = state.scaleY * prevStackCurY;

            int scaledPrevStackCurveYTop = FlowRendererTools.roundTop(scaledPrevStackCurY);
            int curScaledPrevStackCurveYBottom = boxForPrevStackElement.getScaledCurveYBottom(startElementIndex);
            // Keeps this curve from overlapping the previous curve that left the same start
            // element's share of the same element; a stored Integer.MIN_VALUE means there was no
            // curve yet, so nothing is clamped.
            if (scaledPrevStackCurveYTop < curScaledPrevStackCurveYBottom) {
                scaledPrevStackCurveYTop = curScaledPrevStackCurveYBottom;
            }
            int scaledPrevStackCurveYBottom = FlowRendererTools.roundBottom(scaledPrevStackCurY + scaledFlowPartHeight);
            int scaledPrevStackCurveHeight = scaledPrevStackCurveYBottom - scaledPrevStackCurveYTop;
            int scaledCurveYTop = FlowRendererTools.roundTop(scaledCurYForStartElement);
            if (lastCurveScaledYBottom != Integer.MIN_VALUE) {
                // There was a previous curve - avoid negative gap size or overlaps with the curve above (which would cause unequal Renderings caused by sub-pixel positioning)
                if (scaledCurveYTop < lastCurveScaledYBottom) {
                    scaledCurveYTop = lastCurveScaledYBottom;
                }
            }
            int scaledCurveYBottom = FlowRendererTools.roundBottom(scaledCurYForStartElement + scaledFlowPartHeight);
            int scaledCurveHeight = scaledCurveYBottom - scaledCurveYTop;
            GeneralPath gp = FlowRendererTools.createFlowShape(
                    stackIndex,
                    scaledPrevStackCurveYTop, scaledPrevStackCurveHeight,
                    scaledCurveYTop, scaledCurveHeight, state
            );

            Color color = getStartElementColor(startElementIndex, state);
            // Integer average of the two end heights: 7 and 4 pixels give 5.
            int magnitude = (scaledPrevStackCurveHeight + scaledCurveHeight) / 2;
            boolean lowPriorityFlow = isStartElementLowPriorityFlow(startElementIndex, state);

            Stroke flowFrameStroke = null;
            Color flowFrameColor = null;
            // Curves with a zero-height end are neither recorded for position lookup nor framed,
            // and the frame stroke and colour stay null unless framing is on.
            if (scaledPrevStackCurveHeight > 0 && scaledCurveHeight > 0 && (recordFlowPositions || showFlowFrame)) {
                ContinuousFlowSegmentDefinition flowSegmentDefinition = state.entitiesAtPositionHelper
                                .recordContinuousFlowPath(
                                        flowsForFlowStartStackIndex,
                                        startElementIndex,
                                        prevStackIndex,
                                        prevElementIndex,
                                        stackIndex,
                                        elementIndex,
                                        scaledPrevStackCurY, scaledCurveYTop,
                                        scaledFlowPartHeight,
                                        gp
                                );
                if (showFlowFrame) {
                    flowFrameStroke = environment.getContinuousFlowFrameStroke(flowSegmentDefinition);
                    flowFrameColor = environment.getContinuousFlowFrameColor(flowSegmentDefinition);
                }
            }
            FlowShape flowShape = new FlowShape(gp, color, magnitude, lowPriorityFlow, flowFrameStroke, flowFrameColor);
            state.addFlowShape(flowShape);
            // Increment current y
            boxForPrevStackElement.recordCurve(startElementIndex, flowPartHeight, scaledPrevStackCurveYBottom);
            curYForStartElement += flowPartHeight;
            perStartElementCurY[startElementIndex] = curYForStartElement;
        }

        // Compressed only after the loop; from here on, the box answers only for the start
        // elements it actually holds.
        elementBox.compress();

    }

    /**
     * Looks up the start element in the flow start stack once per render preparation and caches
     * the colour.
     */
    private Color getStartElementColor(int startElementIndex, FlowRendererState state) {
        Color color = perStartElementColor[startElementIndex];
        if (color == null) {
            SankeyPlotElement startElement = state.accessor.getElement(flowsForFlowStartStackIndex, startElementIndex);
            color = environment.getColor(startElement);
            perStartElementColor[startElementIndex] = color;
        }
        return color;
    }

    /**
     * Same lazy caching as the colour, per start element.
     */
    private boolean isStartElementLowPriorityFlow(int startElementIndex, FlowRendererState state) {
        Boolean lowPriority = perStartElementLowPriorityFlow[startElementIndex];
        if (lowPriority == null) {
            SankeyPlotElement startElement = state.accessor.getElement(flowsForFlowStartStackIndex, startElementIndex);
            lowPriority = environment.isFlowsFromElementLowPriority(startElement);
            perStartElementLowPriorityFlow[startElementIndex] = lowPriority;
        }
        return lowPriority;
    }

    /**
     * Holds the y positions, in plot units, where each start element's share of one element
     * begins, and uses them as cursors for flows leaving toward the next stack. It starts with a
     * dense array and must be compressed before any getter is used.
     */
    private static class SankeyPlotElementBox {

        /**
         * Dense array with the sentinel for absent start elements; compress sets it to null.
         */
        private double[] perStartElementYStart;

        /**
         * Ascending, because compress fills it by an ascending scan, which is what lets
         * getSparseStartElementIndex use binary search.
         */
        private int[] startElementIndices = null;
        private double[] sparsePerStartElementYStart = null;
        /**
         * Pixel bottom of the latest curve per start element; Integer.MIN_VALUE until recordCurve
         * sets it.
         */
        private int[] sparsePerStartElementScaledYBottom = null;

        public SankeyPlotElementBox(double[] perStartElementYStart) {
            this.perStartElementYStart = perStartElementYStart;
        }

        public double getCurY(int startElementIndex) {
            int sparseStartElementIndex = getSparseStartElementIndex(startElementIndex);
            double curY = sparsePerStartElementYStart[sparseStartElementIndex];
            return curY;
        }

        public int getScaledCurveYBottom(int startElementIndex) {
            int sparseStartElementIndex = getSparseStartElementIndex(startElementIndex);
            return sparsePerStartElementScaledYBottom[sparseStartElementIndex];
        }

        public void recordCurve(int startElementIndex, double yHeight, int scaledCurveYBottom) {
            int sparseStartElementIndex = getSparseStartElementIndex(startElementIndex);
            sparsePerStartElementYStart[sparseStartElementIndex] += yHeight;
            sparsePerStartElementScaledYBottom[sparseStartElementIndex] = scaledCurveYBottom;
        }

        /**
         * Uses a linear scan for up to 10 entries and binary search above that; indices [1, 4, 7]
         * with start element 4 give slot 1. An unknown start element, or a box in which compress
         * found nothing, throws.
         */
        private int getSparseStartElementIndex(int startElementIndex) {
            if (startElementIndices == null) {
                throw new IllegalArgumentException("Did not expect to be queried for any start elements");
            }

            int sparseStartElementIndex;
            if (startElementIndices.length > 10) {
                sparseStartElementIndex = Arrays.binarySearch(startElementIndices, startElementIndex);
                if (sparseStartElementIndex >= 0) {
                    return sparseStartElementIndex;
                }
            } else {
                for (sparseStartElementIndex = 0; sparseStartElementIndex < startElementIndices.length; sparseStartElementIndex++) {
                    if (startElementIndex == startElementIndices[sparseStartElementIndex]) {
                        return sparseStartElementIndex;
                    }
                }
            }

            throw new IllegalArgumentException("Did not expect to be queried for " + startElementIndex + ", expected one of " + Arrays.toString(startElementIndices));
        }

        /**
         * Counts the entries that differ from the sentinel, then copies them in index order. With
         * dense [s, 3.0, s, 8.5], where s is the sentinel, this yields indices [1, 3] and y values
         * [3.0, 8.5]; if nothing is set, the sparse arrays stay null.
         */
        public void compress() {
            int setCount = 0;
            for (double startElementYStart: perStartElementYStart) {
                if (startElementYStart != -2.147483648E09) {
                    setCount++;
                }
            }
            if (setCount > 0) {
                startElementIndices = new int[setCount];
                sparsePerStartElementYStart = new double[setCount];
                int nextSetIndex = 0;
                for (int startElementIndex = 0; startElementIndex < perStartElementYStart.length; startElementIndex++) {
                    double startElementYStart = perStartElementYStart[startElementIndex];
                    if (startElementYStart != -2.147483648E09) {
                        startElementIndices[nextSetIndex] = startElementIndex;
                        sparsePerStartElementYStart[nextSetIndex] = startElementYStart;
                        nextSetIndex++;
                    }
                }
                sparsePerStartElementScaledYBottom = new int[setCount];
                Arrays.fill(sparsePerStartElementScaledYBottom, Integer.MIN_VALUE);
            }
            perStartElementYStart = null; // Free up permanent memory
        }
    }
}
