/*
 * Holds the line settings of a scatter plot side panel on top of the inherited plot settings. They
 * start as medium gray lines and are saved to and loaded from a State under three keys. Each
 * setter notifies listeners only when the value changes.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;

import java.awt.Color;

/**
 * Model information for the side panel about the scatter plot.
 */
public class ScatterPlotSidePanelModel extends DefaultPlotSidePanelModel {

    private LineWidth lineWidth;
    private LineType lineType;
    private Color lineColor;

    public ScatterPlotSidePanelModel(Plotable plotable, Plot plot) {
        super(plotable, plot, true, true);
        // reset is shared with setToFactoryInner, so construction and factory reset give the same
        // defaults.
        reset();
    }

    private void reset() {
        lineType = LineType.LINE;
        lineWidth = LineWidth.MEDIUM;
        lineColor = Color.GRAY;
    }

    public static final String UKEY_LINE_WIDTH = "lineWidth";
    public static final String UKEY_LINE_TYPE = "lineType";
    public static final String UKEY_LINE_COLOR = "lineColor";

    @Override
    protected void loadModelInternal(State state) {
        super.loadModelInternal(state);

        // Missing keys fall back to the current values, so a state without line settings keeps the
        // defaults.
        lineWidth = (LineWidth) state.get(UKEY_LINE_WIDTH, LineWidth.class, lineWidth);
        lineType = (LineType) state.get(UKEY_LINE_TYPE, LineType.class, lineType);
        lineColor = (Color) state.get(UKEY_LINE_COLOR, Color.class, lineColor);
    }

    @Override
    public State saveModel() {
        // The line keys are added to the parent's state, so both sets of settings are stored
        // together.
        State state = super.saveModel();
        state.put(UKEY_LINE_WIDTH, lineWidth);
        state.put(UKEY_LINE_TYPE, lineType);
        state.put(UKEY_LINE_COLOR, lineColor);
        return state;
    }
    
    @Override
    public LineWidth getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(LineWidth lineWidth) {
        if (this.lineWidth != lineWidth) {
            this.lineWidth = lineWidth;
            fireModelChanged();
        }
    }

    @Override
    public LineType getLineType() {
        return lineType;
    }

    public void setLineType(LineType lineType) {
        if (this.lineType != lineType) {
            this.lineType = lineType;
            fireModelChanged();
        }
    }

    @Override
    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        // The test compares references, so a new Color equal in value to the current one still
        // fires a change.
        if (this.lineColor != lineColor) {
            this.lineColor = lineColor;
            fireModelChanged();
        }
    }

    @Override
    protected void setToFactoryInner() {
        // Parent settings are restored first, then the line defaults.
        super.setToFactoryInner();
        reset();
    }
}
