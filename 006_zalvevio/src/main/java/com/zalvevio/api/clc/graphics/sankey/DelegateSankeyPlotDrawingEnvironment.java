/*
 * Forwards every drawing-environment query to one wrapped environment and returns its answer
 * unchanged, covering the accessor, caches, colors, fonts, strokes, layout and recording flags.
 * Subclasses can override single methods to change one aspect while keeping the rest, and can
 * reach the wrapped object through the protected field.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

public class DelegateSankeyPlotDrawingEnvironment implements SankeyPlotDrawingEnvironment {
    /**
     * The wrapped environment, set once in the constructor and read by each method here, so it
     * must be non-null before any getter is called.
     */
    protected final SankeyPlotDrawingEnvironment delegate;
    
    /**
     * Stores the given environment without a null check; a null delegate only fails with a
     * NullPointerException when a getter is first called.
     */
    public DelegateSankeyPlotDrawingEnvironment(SankeyPlotDrawingEnvironment delegate) {
        this.delegate = delegate;
    }

    @Override
    public SankeyPlotAccessor getSankeyPlotAccessor() {
        // The accessor and caches also come from the delegate, so a wrapper shares them with the
        // wrapped environment rather than keeping its own.
        return delegate.getSankeyPlotAccessor();
    }

    @Override
    public SankeyPlotAdjacentFlowsCache getAdjacentFlowsCache() {
        return delegate.getAdjacentFlowsCache();
    }

    @Override
    public SankeyPlotContinuousFlowsCache getContinuousFlowsCache() {
        return delegate.getContinuousFlowsCache();
    }

    @Override
    public Color getColor(SankeyPlotElement element) throws IllegalArgumentException {
        return delegate.getColor(element);
    }

    @Override
    public FlowStartStackIndexSource getFlowStartStackIndexSource() {
        return delegate.getFlowStartStackIndexSource();
    }

    @Override
    public Font getFont() {
        return delegate.getFont();
    }

    @Override
    public Color getLabelColor() {
        return delegate.getLabelColor();
    }

    @Override
    public boolean isShowElementFrame() {
        return delegate.isShowElementFrame();
    }

    @Override
    public String getElementCaptionForPlot(SankeyPlotElement element) {
        return delegate.getElementCaptionForPlot(element);
    }

    @Override
    public Stroke getElementFrameStroke(SankeyPlotElement element) {
        return delegate.getElementFrameStroke(element);
    }

    @Override
    public Color getElementFrameColor(SankeyPlotElement element) {
        return delegate.getElementFrameColor(element);
    }

    @Override
    public boolean isShowFlowFrame() {
        return delegate.isShowFlowFrame();
    }

    @Override
    public Stroke getContinuousFlowFrameStroke(ContinuousFlowSegmentDefinition flowDefinition) {
        return delegate.getContinuousFlowFrameStroke(flowDefinition);
    }

    @Override
    public Color getContinuousFlowFrameColor(ContinuousFlowSegmentDefinition flowDefinition) {
        return delegate.getContinuousFlowFrameColor(flowDefinition);
    }

    @Override
    public Stroke getAdjacentFlowFrameStroke(AdjacentFlowDefinition flowDefinition) {
        return delegate.getAdjacentFlowFrameStroke(flowDefinition);
    }

    @Override
    public Color getAdjacentFlowFrameColor(AdjacentFlowDefinition flowDefinition) {
        return delegate.getAdjacentFlowFrameColor(flowDefinition);
    }

    @Override
    public double getSpaceFraction() {
        return delegate.getSpaceFraction();
    }

    @Override
    public SankeyPlotElementVerticalAlignment getElementVerticalAlignment() {
        return delegate.getElementVerticalAlignment();
    }

    @Override
    public boolean onDimensionsChangedShouldInvalidate() {
        return delegate.onDimensionsChangedShouldInvalidate();
    }

    @Override
    public boolean isRecordElementPositions() {
        return delegate.isRecordElementPositions();
    }

    @Override
    public boolean isRecordFlowPositions() {
        return delegate.isRecordFlowPositions();
    }
    
    @Override
    public SankeyPlotFlowShapeMode getFlowShapeMode() {
        return delegate.getFlowShapeMode();
    }
    
    @Override
    public boolean areFlowsPossiblyCrossing() {
        return delegate.areFlowsPossiblyCrossing();
    }

    @Override
    public boolean isFlowsFromElementLowPriority(SankeyPlotElement element) {
        return delegate.isFlowsFromElementLowPriority(element);
    }




}
