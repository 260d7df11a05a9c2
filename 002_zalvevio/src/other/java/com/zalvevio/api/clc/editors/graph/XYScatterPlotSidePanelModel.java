/*
 * Extends the scatter side panel state with two flags, one for the x = y line and one for the
 * Pearson correlation label, both true by default. The flags are saved into and restored from
 * State under their own keys, and each setter notifies listeners through fireModelChanged.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;

public class XYScatterPlotSidePanelModel extends ScatterPlotSidePanelModel {

    private static final String UKEY_DRAW_X_EQUAL_Y_AXIS = "drawXEqualYAxis";
    private static final String UKEY_DRAW_PEARSON_CORRELATION = "drawPearsonCorrelation";
    private boolean drawXEqualsYAxis;
    private boolean drawPearsonCorrelation;

    public XYScatterPlotSidePanelModel(Plotable plotable, Plot plot) {
        super(plotable, plot);
        reset();
    }

    private void reset() {
        this.drawXEqualsYAxis = true;
        this.drawPearsonCorrelation = true;
    }

    @Override
    protected void loadModelInternal(State state) {
        super.loadModelInternal(state);
        // A missing key falls back to the current value, so a State saved without these flags
        // keeps the defaults.
        this.drawXEqualsYAxis = (Boolean) state.get(UKEY_DRAW_X_EQUAL_Y_AXIS, Boolean.class, this.drawXEqualsYAxis);
        this.drawPearsonCorrelation = (Boolean) state.get(UKEY_DRAW_PEARSON_CORRELATION, Boolean.class, this.drawPearsonCorrelation);
    }

    @Override
    public State saveModel() {
        State state = super.saveModel();
        // The flags are added to the State built by the superclass, under keys separate from the
        // base model's entries.
        state.put(UKEY_DRAW_X_EQUAL_Y_AXIS, drawXEqualsYAxis);
        state.put(UKEY_DRAW_PEARSON_CORRELATION, drawPearsonCorrelation);
        return state;
    }

    @Override
    public boolean isDrawXEqualsYLine() {
        return drawXEqualsYAxis;
    }

    @Override
    public boolean isDrawPearsonCorrelationLabel() {
        return drawPearsonCorrelation;
    }

    public void setDrawXEqualsYAxis(boolean drawXEqualsYAxis) {
        this.drawXEqualsYAxis = drawXEqualsYAxis;
        fireModelChanged();
    }

    public void setDrawPearsonCorrelation(boolean drawPearsonCorrelation) {
        this.drawPearsonCorrelation = drawPearsonCorrelation;
        fireModelChanged();
    }

    @Override
    protected void setToFactoryInner() {
        super.setToFactoryInner();
        // Set axes to use the same data range
        horRange = AxisRange.createNonEmptyRange(Math.min(horRange.getMin(), verRange.getMin()), Math.max(horRange.getMax(), verRange.getMax()));
        // Because horRange already holds the union at this point, this yields the same bounds,
        // e.g. horizontal 0..10 and vertical -5..3 both become -5..10.
        verRange = AxisRange.createNonEmptyRange(Math.min(horRange.getMin(), verRange.getMin()), Math.max(horRange.getMax(), verRange.getMax()));
        // reset runs after the base factory reset, so both flags return to true.
        reset();
    }


}
