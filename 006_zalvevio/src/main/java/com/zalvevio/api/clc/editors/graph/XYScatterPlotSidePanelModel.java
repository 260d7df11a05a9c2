/*
 * Adds two persisted flags to the scatter settings: whether an x = y line is drawn and whether the
 * Pearson correlation label is shown. Both flags start true, are read back by key on load, and are
 * added to the state the superclass returns on save. A factory reset sets them to true again and
 * also recomputes the default axis ranges.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotCommons;

public class XYScatterPlotSidePanelModel extends ScatterPlotSidePanelModel {
	
    private static final String UKEY_DRAW_X_EQUAL_Y_AXIS = "drawXEqualYAxis";
    private static final String UKEY_DRAW_PEARSON_CORRELATION = "drawPearsonCorrelation";

    private boolean drawXEqualsYAxis;
    private boolean drawPearsonCorrelation;

    public XYScatterPlotSidePanelModel(Plotable plotable, PlotAccessor plotAccessor) {
        super(plotable, plotAccessor);
        // Sets both flags before any state is loaded, so loading a state without these keys leaves
        // them true.
        reset();
    }

    private void reset() {
        drawXEqualsYAxis = true;
        drawPearsonCorrelation = true;
    }

    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // A key missing from the stored state keeps the current value, so renaming a key makes
        // older saved states fall back to that value.
        drawXEqualsYAxis = model.get(UKEY_DRAW_X_EQUAL_Y_AXIS, Boolean.class, drawXEqualsYAxis);
        drawPearsonCorrelation = model.get(UKEY_DRAW_PEARSON_CORRELATION, Boolean.class, drawPearsonCorrelation);
    }

    @Override
    public State saveModel() {
    	State map = super.saveModel();
    	map.put(UKEY_DRAW_X_EQUAL_Y_AXIS, drawXEqualsYAxis);
    	map.put(UKEY_DRAW_PEARSON_CORRELATION, drawPearsonCorrelation);
		return map;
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
        // This fires even when the value did not change.
        fireModelChanged();
    }

    public void setDrawPearsonCorrelation(boolean drawPearsonCorrelation) {
        this.drawPearsonCorrelation = drawPearsonCorrelation;
        fireModelChanged();
    }

    @Override
    protected void setToFactoryInner() {
        super.setToFactoryInner();
        AxisScaleType horScaleType = getHorScaleType();
        AxisScaleType verScaleType = getVerScaleType();
        // Default ranges are computed after the superclass reset, from the scale types and ranges
        // as they are at that point, and they replace both ranges.
        Pair<AxisRange, AxisRange> defaultRange = XYScatterPlotCommons.getDefaultRange(horScaleType, horRange, verScaleType, verRange);
        horRange = defaultRange.left();
        verRange = defaultRange.right();
        reset();
    }

}
