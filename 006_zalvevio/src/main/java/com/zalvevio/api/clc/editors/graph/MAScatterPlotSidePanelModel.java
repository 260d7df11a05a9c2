package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

/**
 * Keeps track of user settings for an MA scatter plot.
 */
public class MAScatterPlotSidePanelModel extends ScatterPlotSidePanelModel {

	// User keys.
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
    private static final String UKEY_DRAW_Y_EQUAL_ZERO_AXIS =
		"drawYEqualZEROAxis";

	// Fields.
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
    private boolean drawYEqualsZeroLine;

	// Construction
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	/**
	 * @param p
	 * @param pa
	 */
	public MAScatterPlotSidePanelModel(Plotable p, PlotAccessor pa) {
		super(p, pa);
		// Called after super(...), so the field's default false is replaced by true.
		reset();
	}

	// Misc. methods.
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	/**
	 * Just reset values.
	 * 
	 */
	private void reset() {
		// We draw by default.
		drawYEqualsZeroLine = true;
	}

	@Override
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		// A state without the key keeps the current value, which is true unless set otherwise.
		drawYEqualsZeroLine = (Boolean) model.get(
				UKEY_DRAW_Y_EQUAL_ZERO_AXIS, Boolean.class, drawYEqualsZeroLine);
	}


	@Override
	public State saveModel() {
		final State map = super.saveModel();
		// Draw y equal ZERO axis
		map.put(UKEY_DRAW_Y_EQUAL_ZERO_AXIS, drawYEqualsZeroLine);
		return map;
	}

	
	// Getters
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	/**
	 * @return whether to draw a y=0 line
	 */
	@Override
	public boolean isDrawYEqualsZeroLine() {
		return drawYEqualsZeroLine;
	}

	// Setters
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	/**
	 * @param drawYEqualZeroAxis
	 *  the new settings
	 */
	public void setDrawYEqualZeroAxis(final boolean drawYEqualZeroAxis) {
		// Fires even when the value is unchanged.
		this.drawYEqualsZeroLine = drawYEqualZeroAxis;
		fireModelChanged();
	}

	@Override
	protected void setToFactoryInner() {
		// A factory reset also restores the y = 0 line.
		super.setToFactoryInner();
		reset();
	}
}
