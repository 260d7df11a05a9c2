package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;

/**
 * Class handling the model for the side panel in the MAScatterPlotEditor.
 */
public class MAScatterPlotSidePanelModel extends ScatterPlotSidePanelModel {

    /**
     * This key is written into the saved State. Renaming it makes earlier states fall back to the
     * current value on load.
     */
    private static final String UKEY_DRAW_Y_EQUAL_ZERO_AXIS = "drawYEqualZEROAxis";

    /** a boolean value controlling if the {@code y = 0} line is drawn or not */ 
    private boolean drawYEqualsZeroLine;

    /**
     * Creates a new {@code MAScatterPlotSidePanelModel} from a {@code Plotable} and
     * the {@code Plot} belonging to the {@code MAScatterPlotEditor}.
     * 
     * @param plotable 
     * @param plot
     */
    public MAScatterPlotSidePanelModel(final Plotable plotable, final Plot plot) {
	super(plotable, plot);
	// The y = 0 line is drawn by default.
	reset();
    }

    /**
     * Resets {@code drawYEqualsZeroLine} to {@code true};
     */
    private void reset() {
	drawYEqualsZeroLine = true;
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void loadModelInternal(final State userState) {
	super.loadModelInternal(userState);

	// When the key is absent the current value is kept.
	this.drawYEqualsZeroLine = (Boolean) userState.get(UKEY_DRAW_Y_EQUAL_ZERO_AXIS, Boolean.class,
		drawYEqualsZeroLine);
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public State saveModel() {
	final State state = super.saveModel();
	state.put(UKEY_DRAW_Y_EQUAL_ZERO_AXIS, drawYEqualsZeroLine);

	return state;
    }

    /**
     * @return a boolean value controlling if the {@code y = 0} line is drawn or not
     */
    @Override
    public boolean isDrawYEqualsZeroLine() {
	return drawYEqualsZeroLine;
    }
    
    /**
     * @param drawYEqualZeroAxis a boolean value controlling if the {@code y = 0} line is drawn or not
     */
    public void setDrawYEqualZeroAxis(final boolean drawYEqualZeroAxis) {
	this.drawYEqualsZeroLine = drawYEqualZeroAxis;
	// Listeners are notified so the plot and the view update.
	fireModelChanged();
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void setToFactoryInner() {
	super.setToFactoryInner();
	// Superclass defaults are restored first, then the line is switched back on.
	reset();
    }
}
