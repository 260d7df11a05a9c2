/*
 * Supplies what plot drawing needs: the data accessor, the two flow caches, colors, font, strokes
 * and layout options. Four methods must be implemented: getSankeyPlotAccessor, getColor,
 * getContinuousFlowsCache and getAdjacentFlowsCache. Every other method has a default that an
 * implementation can override.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

public interface SankeyPlotDrawingEnvironment {

    public static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    public static final double DEFAULT_SPACE_FRACTION = 0.5;
    public static final SankeyPlotElementVerticalAlignment DEFAULT_ELEMENT_VERTICAL_ALIGNMENT = SankeyPlotElementVerticalAlignment.CENTER;

    /**
     * Stroke 0.5 wide with butt caps and miter joins; element frames share this same instance.
     */
    public static final Stroke DEFAULT_FRAME_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    public static final Stroke DEFAULT_ELEMENT_FRAME_STROKE = DEFAULT_FRAME_STROKE;
    public static final Color DEFAULT_ELEMENT_FRAME_COLOR = Color.BLACK;
    /**
     * Unlike element frames, flow frame strokes default to null.
     */
    public static final Stroke DEFAULT_FLOW_FRAME_STROKE = null;
    public static final Color DEFAULT_FLOW_FRAME_COLOR = Color.BLACK;

    SankeyPlotAccessor getSankeyPlotAccessor();
    default FlowStartStackIndexSource getFlowStartStackIndexSource() {
        return DefaultFlowStartStackIndexSource.DEFAULT_INSTANCE;
    }
    /**
     * Implementations may throw IllegalArgumentException, as the signature declares.
     */
    Color getColor(SankeyPlotElement element) throws IllegalArgumentException;
    default Font getFont() {
        return DEFAULT_FONT;
    }
    default Color getLabelColor() {
        return Color.BLACK;
    }
    default boolean isShowElementFrame() {
        return true;
    }
    /**
     * Override this to change the text shown on the plot without changing the element's own
     * caption.
     */
    default String getElementCaptionForPlot(SankeyPlotElement element) {
        return element.getCaption();
    }
    default Stroke getElementFrameStroke(SankeyPlotElement element) {
        return DEFAULT_ELEMENT_FRAME_STROKE;
    }
    default Color getElementFrameColor(SankeyPlotElement element) {
        return DEFAULT_ELEMENT_FRAME_COLOR;
    }
    default boolean isShowFlowFrame() {
        return false;
    }
    default SankeyPlotFlowShapeMode getFlowShapeMode() {
        return SankeyPlotFlowShapeMode.CURVE;
    }
    default Stroke getContinuousFlowFrameStroke(ContinuousFlowSegmentDefinition flowDefinition) {
        return DEFAULT_FLOW_FRAME_STROKE;
    }
    default Color getContinuousFlowFrameColor(ContinuousFlowSegmentDefinition flowDefinition) {
        return DEFAULT_FLOW_FRAME_COLOR;
    }
    default Stroke getAdjacentFlowFrameStroke(AdjacentFlowDefinition flowDefinition) {
        return DEFAULT_FLOW_FRAME_STROKE;
    }
    default Color getAdjacentFlowFrameColor(AdjacentFlowDefinition flowDefinition) {
        return DEFAULT_FLOW_FRAME_COLOR;
    }
    default double getSpaceFraction() {
        return DEFAULT_SPACE_FRACTION;
    }
    default SankeyPlotElementVerticalAlignment getElementVerticalAlignment() {
        return DEFAULT_ELEMENT_VERTICAL_ALIGNMENT;
    }
    default boolean onDimensionsChangedShouldInvalidate() {
        return false;
    }

    /**
     * A cache only saves work if the same instance is returned on each call, because a new one
     * holds no state and rebuilds on first use.
     */
    SankeyPlotContinuousFlowsCache getContinuousFlowsCache();

    SankeyPlotAdjacentFlowsCache getAdjacentFlowsCache();

    default boolean isRecordElementPositions() {
        return false;
    }

    default boolean isRecordFlowPositions() {
        return false;
    }

    default boolean areFlowsPossiblyCrossing() {
        return true;
    }

    default boolean isFlowsFromElementLowPriority(SankeyPlotElement element) {
        return false;
    }
}
