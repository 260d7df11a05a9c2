/*
 * Renders the body of a Sankey plot. For each stack it lays out the elements vertically, lets the
 * selected flow renderer draw each element and collect flow shapes, fills those shapes and
 * optionally frames the elements. Only after every stack is done does it draw the labels, through
 * an overridable decoration hook. All of this runs under the accessor's read lock. The hit-testing
 * helper is cleared on every draw and refilled only when recording is enabled. Vertical size
 * depends on the label height measured in the previous draw, so each draw compares the new sizes
 * with the stored ones and may return INVALIDATED to ask for another pass.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Draws flows and elements and saves related preprocessing in this layout and flowsNode.
 */
public class SankeyPlotFlowsNode extends ChildDrawingNode {

    /**
     * Element frames whose rounded height is below this many scaled units are skipped, so very
     * thin elements get no outline.
     */
    private static final int MIN_SCALED_FRAME_HEIGHT = 5;

    protected final SankeyPlotDrawingEnvironment environment;
    protected final SankeyPlotLayout layout;

    private final ContinuousFlowRenderer continuousFlowRenderer;
    private final AdjacentFlowRenderer adjacentFlowRenderer;

    /**
     * Label height measured during the previous draw. It feeds getMinElementHeight() and the
     * bottom margin of the next draw. It starts at 0, so the first draw with weights computes a
     * total height of 0 and relies on the size comparison at the end to trigger a redraw.
     */
    private double maxLabelHeight = 0.0;

    /**
     * Shared with every FlowRendererState of a draw and queried later by hasAnyNearPosition and
     * getAtPosition, so it holds positions from the most recent draw only.
     */
    private final SankeyPlotEntitiesAtPositionHelper entitiesAtPositionHelper = new SankeyPlotEntitiesAtPositionHelper();

    public SankeyPlotFlowsNode(final SankeyPlotDrawingEnvironment environment, final SankeyPlotLayout layout) {
        this.environment = environment;
        this.layout = layout;

        this.continuousFlowRenderer = new ContinuousFlowRenderer(environment);
        this.adjacentFlowRenderer = new AdjacentFlowRenderer(environment);
    }

    /**
     * For example, minY -40 with maxY 0 aborts, while minY -40 with maxY 0.5 or minY 0 with maxY 0
     * still draws.
     */
    protected static boolean isAbortDrawing(final double minY, final double maxY) {
        // Nothing is drawn when the visible range lies entirely above zero and ends exactly at zero
        return minY < 0  &&  maxY == 0;
    }

    /**
     * Returns NORMAL without drawing when drawing is aborted, when the lock is not taken, when the
     * data is unavailable or when there are no stacks. Otherwise it draws every stack's elements
     * and flows, then decorates all elements, then updates the layout sizes.
     */
    @Override
    protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline,
            final DrawingLayer drawingLayer,
            final double minX, final double maxX, final double minY, final double maxY) {

// TODO Optimize using minY, maxY and relative coord system
if (isAbortDrawing(minY, maxY)) return DrawingResult.NORMAL;

        final SankeyPlotAccessor accessor = environment.getSankeyPlotAccessor();
        // This return sits before the try, so the finally unlock runs only after a successful
        // tryLockForReading. Every later return, including an exception from selectFlowRenderer,
        // still releases the lock.
        if (!accessor.tryLockForReading()) return DrawingResult.NORMAL;
        try {
            if (!accessor.isAvailable()) return DrawingResult.NORMAL; // Not ready

            // Cleared before drawing so hit tests never mix positions from an older draw with this
            // one.
            entitiesAtPositionHelper.clear();

            // Constants
            final Font font = environment.getFont();
            final Color labelColor = environment.getLabelColor();


            // Draw
            final List<? extends SankeyPlotStack> stacks = accessor.getStacks();

            g2d.setColor(labelColor);

            final int stackCount = stacks.size();
            // With no stacks the layout sizes and maxLabelHeight are left untouched.
            if (stackCount == 0) {
                return DrawingResult.NORMAL;
            }
            final SankeyPlotFlowType flowType = accessor.getFlowType();
            final FlowRenderer flowRenderer = selectFlowRenderer(flowType);

            // So we need to prepare some things:
            flowRenderer.prepareRender(accessor);


            // prepareRender has already been called on the renderer that answers this and the
            // later getElementWeight calls.
            final double minNonZeroWeight = flowRenderer.getMinNonZeroWeight();
            final double totalHeight;
            if (minNonZeroWeight > 0) {
                final double minElementHeight = getMinElementHeight();
                // The scale is chosen so the lightest non-zero element spans twice the minimum
                // element height. For example, minimum height 12 and minimum weight 0.04 give 12 /
                // 0.02 = 600, and 600 × 0.04 = 24.
                totalHeight = minElementHeight / (minNonZeroWeight * 0.5); // TODO Avoid negativity
            } else {
                // A total height of 0 collapses the whole plot vertically and is later stored as
                // the content height.
                totalHeight = 0;
            }

            final double spaceFraction = environment.getSpaceFraction();
            final double elementsFraction = 1 - spaceFraction;
            // Reserves the last label's height at the bottom and clamps at 0. For example, 600 −
            // 12 = 588, and with a space fraction of 0.2 the elements share 588 × 0.8 = 470.4.
            final double totalHeightMinusMarginToAvoidCutOffOfLastLabel = Math.max(0, totalHeight - maxLabelHeight);
            final double totalElementsHeight = totalHeightMinusMarginToAvoidCutOffOfLastLabel * elementsFraction;

            final SankeyPlotElementVerticalAlignment elementVerticalAlignment = environment.getElementVerticalAlignment();

            // Scaled right edges of the stacks, filled stack by stack and handed to every
            // FlowRendererState.
            final int[] scaledRectXRights = new int[stackCount];
            double newMaxElementTitleWidth = 0.0;
            double newMaxLabelHeight = 0.0;
            final double widthPerStack = layout.getWidthPerStack(stackCount);
            final double horizontalDistanceBetweenStacks = layout.getHorizontalDistanceBetweenStacks(stackCount);
            final boolean showElementFrame = environment.isShowElementFrame();
            final boolean recordElementPositions = environment.isRecordElementPositions();
            final boolean recordFlowPositions = environment.isRecordFlowPositions();
            final boolean recordAnyPositions = recordElementPositions || recordFlowPositions;
            // Stays true only if every caption of every stack is blank; it then triggers the
            // fallback label height below.
            boolean allLabelsAreBlank = true;

            // Per-stack results kept after the loop so the decoration pass can run once all stacks
            // are drawn.
            final double[][] perStackScaledXLabelLefts  = new double[stackCount][];
            final double[][] perStackScaledYLabelLowers = new double[stackCount][];
            final GlyphVector[][] perStackLabelGlyphVectors = new GlyphVector[stackCount][];
            final double[] perStackScaledXLefts = new double[stackCount];
            final double[] perStackScaledRectWidths = new double[stackCount];
            final double[][] perStackYStarts = new double[stackCount][];
            final double[][] perStackYEnds   = new double[stackCount][];

            for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
                // Stacks sit side by side with a fixed gap. For example, width 100, gap 50 and
                // stack index 2 give xLeft 300.
                final double xLeft = stackIndex * widthPerStack + stackIndex * horizontalDistanceBetweenStacks;
                final double scaledXLeft = scaleX * xLeft;
                final int elementCount = accessor.getElementCount(stackIndex);

                // Stays at −1 for any alignment not handled below, which makes the gap between
                // elements 0.
                double totalSpaceHeight = -1.0;
                switch (elementVerticalAlignment) {
                    case CENTER : {
                            double sumElementWeight = 0.0;
                            for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                                final double elementWeight = flowRenderer.getElementWeight(stackIndex, elementIndex);
                                sumElementWeight += elementWeight;
                            }
                            // The space left after the weighted elements is spread as gaps. For
                            // example, height 500, element fraction 0.8 and weights summing to 0.5
                            // give 500 × (1 − 0.4) = 300.
                            totalSpaceHeight = totalHeightMinusMarginToAvoidCutOffOfLastLabel * (1 - elementsFraction * sumElementWeight);
                        }
                        break;
                    case TOP:
                    case BOTTOM:
                        // Uses the fixed space share regardless of weights. For example, 500 × (1
                        // − 0.8) = 100.
                        totalSpaceHeight = totalHeightMinusMarginToAvoidCutOffOfLastLabel * (1 - elementsFraction);
                        break;
                    default:
                        break;
                }

                final double verticalDistanceBetweenElements;
                if (elementCount > 1 && totalSpaceHeight > 0) {
                    // For example, 300 of space between 4 elements gives gaps of 100. A single
                    // element, or no positive space, gets no gap.
                    verticalDistanceBetweenElements = totalSpaceHeight / (elementCount - 1);
                } else {
                    verticalDistanceBetweenElements = 0.0;
                }

                // Round to avoid cracks
                final int scaledRectXLeft = (int) Math.round(scaledXLeft);
                // The right edge is computed as left plus rounded width instead of rounding it
                // separately, so every stack has the same integer width. For example, a left edge
                // of 10.4 and a width of 99.6 give 10, 100 and 110.
                final int scaledRectWidth = (int) Math.round(scaleX * widthPerStack);
                final int scaledRectXRight = scaledRectXLeft + scaledRectWidth;
                scaledRectXRights[stackIndex] = scaledRectXRight;

                if (recordAnyPositions) {
                    // Matched by the endStack call at the end of this stack's iteration.
                    entitiesAtPositionHelper.beginStack(stackIndex, scaledRectXLeft, scaledRectXRight);
                }

                // Entries for blank captions stay 0 or null, which the label-hiding and decoration
                // steps rely on.
                final double[] yStarts = new double[elementCount];
                final double[] yEnds   = new double[elementCount];
                final GlyphVector[] labelGlyphVectors = new GlyphVector[elementCount];
                final double[] scaledXLabelLefts  = new double[elementCount];
                final double[] scaledYLabelLowers = new double[elementCount];
                final double[] labelHeights = new double[elementCount];

                // A fresh state per stack, so curY restarts for each stack and flow shapes are
                // collected per stack.
                final FlowRendererState flowRendererState = new FlowRendererState(
                        accessor, entitiesAtPositionHelper,
                        environment.getFlowShapeMode(),
                        totalElementsHeight,
                        scaleX, scaleY,
                        scaledXLeft, scaledRectXLeft, scaledRectWidth, scaledRectXRights
                );


                // Bottom alignment pushes the first element down by the unused weight share.
                if (SankeyPlotElementVerticalAlignment.BOTTOM == elementVerticalAlignment) {
                    double sumElementWeight = 0.0;
                    for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                        final double elementWeight = flowRenderer.getElementWeight(stackIndex, elementIndex);
                        sumElementWeight += elementWeight;
                    }
                    if (sumElementWeight < 1) {
                        // For example, height 500 and weights summing to 0.75 start drawing at
                        // 125. At a sum of 1 or more the state's own starting curY is kept.
                        flowRendererState.curY = totalHeightMinusMarginToAvoidCutOffOfLastLabel * (1 - sumElementWeight);
                    }
                }

                // The renderer advances curY by the element's extent, so the values of curY before
                // and after the call bound the element. The gap is added only after the label is
                // measured.
                for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                    // Rect
                    final double yStart = flowRendererState.curY;
                    flowRenderer.drawElementAndRecordFlowsTo(g2d, stackIndex, elementIndex, flowRendererState);
                    final double yEnd = flowRendererState.curY;
                    yStarts[elementIndex] = yStart;
                    yEnds[elementIndex] = yEnd;

                    final SankeyPlotElement element = accessor.getElement(stackIndex, elementIndex);

                    if (recordElementPositions) {
                        // Rectangle bounds are recorded in scaled y, matching the scaled
                        // coordinates used for hit tests.
                        entitiesAtPositionHelper.recordElementRectangle(element, scaleY * yStart, scaleY * yEnd);
                    }

                    // Label
                    final String elementCaptionForPlot = environment.getElementCaptionForPlot(element);
                    // Blank captions produce no glyph vector and no height, so they never take
                    // part in overlap hiding as real labels.
                    if (StringUtils.isNotBlank(elementCaptionForPlot)) {
                        final FontRenderContext frc = g2d.getFontRenderContext(); // Unscaled
                        // The glyph vector is built from the unscaled render context, so its
                        // bounds are added directly to the scaled centers below without
                        // multiplying by scaleX or scaleY.
                        final GlyphVector gv = font.createGlyphVector(frc, elementCaptionForPlot);
                        // This is the stack's horizontal middle. For example, width 100, gap 50
                        // and index 2 give 250 + 100 = 350.
                        final double xLabelCenter = (stackIndex + 0.5) * widthPerStack + stackIndex * horizontalDistanceBetweenStacks;
                        final double scaledXLabelCenter = scaleX * xLabelCenter;
                        final Rectangle2D bounds = gv.getVisualBounds();
                        final double scaledXLabelLeft = scaledXLabelCenter - bounds.getWidth() / 2.0;
                        final double yLabelCenter = (yStart + yEnd) / 2;
                        final double scaledYLabelCenter = scaleY * yLabelCenter;
                        final double labelHeight = bounds.getHeight();
                        // This is the baseline handed to drawGlyphVector. For example, a center of
                        // 200 and a height of 12 give 206, so the glyph is vertically centered on
                        // the element.
                        final double scaledYLabelLower = scaledYLabelCenter + labelHeight / 2.0;

                        labelGlyphVectors[elementIndex] = gv;
                        scaledXLabelLefts[elementIndex] = scaledXLabelLeft;
                        scaledYLabelLowers[elementIndex] = scaledYLabelLower;
                        labelHeights[elementIndex] = labelHeight;

                        // The widest caption over all stacks becomes the layout's maximum title
                        // width.
                        newMaxElementTitleWidth = Math.max(newMaxElementTitleWidth, bounds.getWidth());
                        newMaxLabelHeight = labelHeight; // TODO Let's be safe here (if one label is large, use that as max)
                        allLabelsAreBlank = false;
                    }

                    // Advance down
                    flowRendererState.curY += verticalDistanceBetweenElements;
                }

                final List<? extends FlowShape> flowShapes;
                // Re-ordering is done only when flows may cross; otherwise the shapes keep the
                // order in which they were recorded.
                if (environment.areFlowsPossiblyCrossing()) {
                    // Postprocess ordering
                    flowShapes = flowRendererState.orderAndGetFlowShapes();
                } else {
                    flowShapes = flowRendererState.getFlowShapes();
                }

                // Fill
                flowRendererState.orderAndGetFlowShapes();
                for (final FlowShape flowShape : flowShapes) {
                    final GeneralPath gp = flowShape.getShape();
                    final Color color = flowShape.getColor();
                    g2d.setColor(color);

                    final int magnitude = flowShape.getMagnitude();
                    // Positive magnitudes are filled and optionally framed. Zero or negative
                    // magnitudes are only outlined, so an empty flow stays visible as a line.
                    if (magnitude > 0) {
                        g2d.fill(gp);

                        final Stroke flowFrameStroke = flowShape.getFlowFrameStroke();
                        if (flowFrameStroke != null) {
                            final Color flowFrameColor = flowShape.getFlowFrameColor();
                            FlowRendererTools.drawFlowFrame(g2d, gp, flowFrameStroke, flowFrameColor);
                        }
                    } else {
                        g2d.draw(gp);
                    }
                }

                // Frames are drawn after the flows so the flow fills do not cover them.
                if (showElementFrame) {
                    // −1 stands for no previous frame. Later frames are clamped to the previous
                    // frame's bottom.
                    int prevScaledFrameBottomY = -1;
                    final Stroke oldStroke = g2d.getStroke();
                    for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                        final SankeyPlotElement element = accessor.getElement(stackIndex, elementIndex);

                        // Round to clean values
                        int scaledFrameTopY = FlowRendererTools.roundTop(scaleY * yStarts[elementIndex]);
                        // Do not overlap
                        if (scaledFrameTopY < prevScaledFrameBottomY) {
                            scaledFrameTopY = prevScaledFrameBottomY;
                        }
                        int scaledFrameBottomY = FlowRendererTools.roundBottom(scaleY * yEnds[elementIndex]);
                        int scaledFrameHeight = scaledFrameBottomY - scaledFrameTopY;
                        // Do not draw too thin frames
                        if (scaledFrameHeight >= MIN_SCALED_FRAME_HEIGHT) { // TODO We might also want to check for too low widths
                            final Stroke stroke = environment.getElementFrameStroke(element);
                            if (stroke != null) {
                                g2d.setStroke(stroke);
                                final Color frameColor = environment.getElementFrameColor(element);
                                g2d.setColor(frameColor);
                                g2d.drawRect(scaledRectXLeft, scaledFrameTopY, scaledRectWidth, scaledFrameHeight);
                            }
                        }
                        prevScaledFrameBottomY = scaledFrameBottomY;
                    }
                    // Restores the caller's stroke, because the element frame strokes were set on
                    // the shared graphics context.
                    g2d.setStroke(oldStroke);
                }

                // Record element positions
                for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                    // Every element is passed to the hook, whatever the recording flags say. The x
                    // position uses the unrounded left edge, while the width is the rounded one.
                    final double scaledXRectLeft = scaledXLeft;
                    final double scaledYRectTop = scaleY * yStarts[elementIndex];
                    final double scaledYRectBottom = scaleY * yEnds[elementIndex];
                    final double scaledRectHeight = scaledYRectBottom - scaledYRectTop;

                    final ElementPosition
                            position = new ElementPosition(stackIndex, elementIndex,
                                    scaledXRectLeft,
                                    scaledYRectTop, scaledRectWidth, scaledRectHeight);
                    recordElementPosition(position);
                }


                // Hide labels outside the visible range or overlapping each other
                g2d.setColor(labelColor);
                // Labels are hidden by nulling their glyph vectors. For example, with minY 0 and
                // maxY 400, a label whose baseline is at 406 or whose top is at −3 is dropped.
                for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                    final double scaledYLabelLower = scaledYLabelLowers[elementIndex];
                    final double labelHeight = labelHeights[elementIndex];
                    if (scaledYLabelLower > maxY) {
                        labelGlyphVectors[elementIndex] = null;
                    }
                    final double scaledYLabelUpper = scaledYLabelLower - labelHeight;
                    if (scaledYLabelUpper < minY) {
                        labelGlyphVectors[elementIndex] = null;
                    }

                    if (elementIndex > 0) {
                        final double prevScaledYLabelLower = scaledYLabelLowers[elementIndex - 1];
                        // For example, a previous baseline at 210 and a current top at 205 hide
                        // both labels. The check uses the previous position even if that label was
                        // already hidden, so a run of crowded labels can all disappear.
                        if (prevScaledYLabelLower > scaledYLabelUpper) {
                            // They overlap, maybe this should be solved differently
                            labelGlyphVectors[elementIndex - 1] = null;
                            labelGlyphVectors[elementIndex] = null;
                        }
                    }
                }

                if (recordAnyPositions) {
                    // Closes the recording scope opened by beginStack for this stack.
                    entitiesAtPositionHelper.endStack();
                }

                // The arrays are stored for the decoration pass; the glyph vectors already reflect
                // the hiding above.
                perStackScaledXLabelLefts[stackIndex]  = scaledXLabelLefts;
                perStackScaledYLabelLowers[stackIndex] = scaledYLabelLowers;
                perStackScaledXLefts[stackIndex]       = scaledXLeft;
                perStackScaledRectWidths[stackIndex]   = scaledRectWidth;
                perStackYStarts[stackIndex]            = yStarts;
                perStackYEnds[stackIndex]              = yEnds;
                perStackLabelGlyphVectors[stackIndex]  = labelGlyphVectors;
            }


            // Decorate elements once all stacks have been drawn
            for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
                // Running after every stack is drawn means the labels are painted on top of the
                // flows of later stacks, which would otherwise cover them.
                final double[] scaledXLabelLefts  = perStackScaledXLabelLefts[stackIndex];
                final double[] scaledYLabelLowers = perStackScaledYLabelLowers[stackIndex];
                final double scaledXLeft          = perStackScaledXLefts[stackIndex];
                final double scaledRectWidth      = perStackScaledRectWidths[stackIndex];
                final double[] yStarts            = perStackYStarts[stackIndex];
                final double[] yEnds              = perStackYEnds[stackIndex];
                final GlyphVector[] labelGlyphVectors = perStackLabelGlyphVectors[stackIndex];

                final int elementCount = accessor.getElementCount(stackIndex);
                for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                    final SankeyPlotElement element = accessor.getElement(stackIndex, elementIndex);
                    final GlyphVector gv = labelGlyphVectors[elementIndex];

                    final double scaledXLabelLeft  = scaledXLabelLefts[elementIndex];
                    final double scaledYLabelLower = scaledYLabelLowers[elementIndex];
                    final double scaledXRectLeft = scaledXLeft;
                    final double scaledYRectTop = scaleY * yStarts[elementIndex];
                    final double scaledYRectBottom = scaleY * yEnds[elementIndex];
                    final double scaledRectHeight = scaledYRectBottom - scaledYRectTop;

                    final DecorateElementInput decorateElementInput = new DecorateElementInput(
                            element, gv, scaledXLabelLeft, scaledYLabelLower,
                            scaledXRectLeft, scaledYRectTop, scaledRectWidth, scaledRectHeight);
                    // Subclasses receive the element, its possibly null label and its scaled
                    // rectangle.
                    decorateElement(g2d, decorateElementInput);
                }
            }


            if (allLabelsAreBlank) {
                // Add margin even though we didn't have any labels
                final FontRenderContext frc = g2d.getFontRenderContext(); // Unscaled
                // The height of this sample text in the plot font becomes the label height, so the
                // minimum element height and the bottom margin stay non-zero on the next draw.
                final GlyphVector gv = font.createGlyphVector(frc, "dummy");
                final Rectangle2D bounds = gv.getVisualBounds();
                newMaxLabelHeight = bounds.getHeight();
            }

            boolean sizesChanged = false;
            // Exact double comparisons are used, so any difference marks the sizes as changed.
            if (totalHeight != layout.getContentHeight()) {
                layout.setContentHeight(totalHeight);
                sizesChanged = true;
            }
            if (newMaxElementTitleWidth != layout.getMaxElementTitleWidth()) {
                layout.setMaxElementTitleWidth(newMaxElementTitleWidth);
                sizesChanged = true;
            }
            if (newMaxLabelHeight != maxLabelHeight) {
                maxLabelHeight = newMaxLabelHeight;
                sizesChanged = true;
            }
            // INVALIDATED is returned only if the environment opts in. Otherwise the new sizes are
            // stored and take effect on a later draw.
            if (sizesChanged && environment.onDimensionsChangedShouldInvalidate()) {
                return DrawingResult.INVALIDATED;
            }
            return DrawingResult.NORMAL;

        } finally {
            // Pairs with the successful tryLockForReading and runs on every return inside the try.
            accessor.unlockForReading();
        }
    }

    /**
     * Maps each flow type to one renderer created in the constructor; any other type throws
     * IllegalArgumentException.
     */
    private FlowRenderer selectFlowRenderer(final SankeyPlotFlowType flowType) {
        switch (flowType) {
            case CONTINUOUS: return continuousFlowRenderer;
            case ADJACENT  : return adjacentFlowRenderer;
            default:
                throw new IllegalArgumentException("Unsupported flowType "+flowType);
        }
    }


    /**
     * Overridable hook. By default the minimum element height equals the label height measured in
     * the previous draw.
     */
    protected double getMinElementHeight() {
        return maxLabelHeight;
    }


    /**
     * Answers from the positions recorded during the last draw, which are filled only when element
     * or flow recording is enabled.
     */
    public boolean hasAnyNearPosition(final double x, final double y) {
        return entitiesAtPositionHelper.hasNearPosition(x, y);
    }

    /**
     * Looks up entities recorded during the last draw at the given coordinates.
     */
    public SankeyPlotEntitiesAtPosition getAtPosition(final double x, final double y) {
        return entitiesAtPositionHelper.getEntitiesAtPosition(x, y);
    }


    // Hooks
    protected void recordElementPosition(final ElementPosition position) {
        // By default do nothing
    }

    /**
     * Scaled rectangle of one element, passed to recordElementPosition for every element on each
     * draw.
     */
    public static class ElementPosition {
        private final int stackIndex;
        private final int elementIndex;
        private final double scaledXRectLeft;
        private final double scaledYRectTop;
        private final double scaledRectWidth;
        private final double scaledRectHeight;

        public ElementPosition(final int stackIndex, final int elementIndex, final double scaledXRectLeft, final double scaledYRectTop, final double scaledRectWidth, final double scaledRectHeight) {
            this.stackIndex = stackIndex;
            this.elementIndex = elementIndex;
            this.scaledXRectLeft = scaledXRectLeft;
            this.scaledYRectTop = scaledYRectTop;
            this.scaledRectWidth = scaledRectWidth;
            this.scaledRectHeight = scaledRectHeight;
        }

        public int getStackIndex() {
            return stackIndex;
        }

        public int getElementIndex() {
            return elementIndex;
        }

        public double getScaledXRectLeft() {
            return scaledXRectLeft;
        }

        public double getScaledYRectTop() {
            return scaledYRectTop;
        }

        public double getScaledRectWidth() {
            return scaledRectWidth;
        }

        public double getScaledRectHeight() {
            return scaledRectHeight;
        }
    }

    /**
     * Draws the label with its baseline at the stored lower y. Labels that are blank or were
     * hidden by the overlap and range checks arrive as null and are skipped.
     */
    protected void decorateElement(final Graphics2D g2d, final DecorateElementInput input) {
        // By default draw labels and do nothing else
        final GlyphVector gv = input.getLabel();
        if (gv != null) {
            final double scaledXLabelLeft = input.getScaledXLabelLeft();
            final double scaledYLabelLower = input.getScaledYLabelLower();
            g2d.drawGlyphVector(gv, (float) scaledXLabelLeft, (float) scaledYLabelLower);
        }
    }

    /**
     * Immutable bundle of an element, its label and scaled geometry, built in the decoration pass
     * after all stacks are drawn.
     */
    public static class DecorateElementInput {
        private final SankeyPlotElement element;
        private final GlyphVector label;
        private final double scaledXLabelLeft;
        private final double scaledYLabelLower;
        private final double scaledXRectLeft;
        private final double scaledYRectTop;
        private final double scaledRectWidth;
        private final double scaledRectHeight;

        public DecorateElementInput(final SankeyPlotElement element, final GlyphVector label,
                final double scaledXLabelLeft, final double scaledYLabelLower,
                final double scaledXRectLeft, final double scaledYRectTop,
                final double scaledRectWidth, final double scaledRectHeight) {
            this.element = element;
            this.label = label;
            this.scaledXLabelLeft = scaledXLabelLeft;
            this.scaledYLabelLower = scaledYLabelLower;
            this.scaledXRectLeft = scaledXRectLeft;
            this.scaledYRectTop = scaledYRectTop;
            this.scaledRectWidth = scaledRectWidth;
            this.scaledRectHeight = scaledRectHeight;
        }

        public SankeyPlotElement getElement() {
            return element;
        }

        public GlyphVector getLabel() {
            return label;
        }

        public double getScaledXLabelLeft() {
            return scaledXLabelLeft;
        }

        public double getScaledYLabelLower() {
            return scaledYLabelLower;
        }

        public double getScaledXRectLeft() {
            return scaledXRectLeft;
        }

        public double getScaledYRectTop() {
            return scaledYRectTop;
        }

        public double getScaledRectWidth() {
            return scaledRectWidth;
        }

        public double getScaledRectHeight() {
            return scaledRectHeight;
        }
    }
}
