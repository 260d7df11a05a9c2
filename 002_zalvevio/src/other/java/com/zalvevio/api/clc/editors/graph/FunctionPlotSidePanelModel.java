package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;

/**
 * Plot side panel model with a histogram switch. The switch can only take effect when the plot
 * itself is a histogram.
 */
public final class FunctionPlotSidePanelModel extends DefaultPlotSidePanelModel {
    
    // Model settings
    private boolean showAsHistogram = false;

    // Cache
    private int dataSeriesLength;
    private final boolean canShowAsHistogram;
    
    // UKEYs
    private static final String UKEY_SHOW_AS_HISTOGRAM = "showAsHistogram";

    public FunctionPlotSidePanelModel(FunctionPlot plot) {
    	super(null, plot, true, true);
        canShowAsHistogram = plot.isHistogram();
        // This is the last index of the first series. A length of 10 gives 9. No series, or a
        // series of length 0, gives 0. It bounds the histogram's horizontal range.
        dataSeriesLength = Math.max(0, plot.getSeriesCount() == 0 ? 0 : plot.getSeries(0).getLength() - 1);
        // reset reads canShowAsHistogram, so it must run after that field is set.
        reset();
    }
    
    /**
     * Resets the model to initial settings.
     */
    private void reset() {
        showAsHistogram = canShowAsHistogram;
    }
    
    @Override
	protected void loadModelInternal(State state) {
        super.loadModelInternal(state);
        // A missing key keeps the current value. A stored true on a non-histogram plot is masked
        // by isShowAsHistogram.
        showAsHistogram = (Boolean)state.get(UKEY_SHOW_AS_HISTOGRAM, Boolean.class, showAsHistogram);
    }
    
    @Override
	public State saveModel() {
        State state = super.saveModel();
        state.put(UKEY_SHOW_AS_HISTOGRAM, showAsHistogram);
        return state;
    }

    /**
     * Sets the horizontal axis range of the underlying plot. If
     * the plot is rendered as a histogram, the range is constrained to be
     * within valid limits
     * @param horRange the new horizontal range setting
     */
    @Override
	public void setHorRange(AxisRange horRange) {
        if (showAsHistogram) {
            // The range is clamped to [0, dataSeriesLength]. With length 10, a request of -2..15
            // becomes 0..9.
            super.setHorRange(AxisRange.createRange(Math.max(0.0d, horRange.getMin()), Math.min(dataSeriesLength, horRange.getMax())));
        } else {
            super.setHorRange(AxisRange.createNonEmptyRange(horRange));
        }
    }

    /**
     * Sets the vertical axis range of the underlying plot. If
     * the plot is rendered as a histogram, the range is constrained to be
     * within valid limits
     * @param verRange the new vertical range setting
     */
    @Override
	public void setVerRange(AxisRange verRange) {
        if (showAsHistogram) {
            // The histogram vertical range always starts at 0 and keeps only the requested
            // maximum.
            super.setVerRange(AxisRange.createZeroStartNonEmptyRange(verRange.getMax()));
        } else {
            super.setVerRange(verRange);
        }
    }

    /**
     * Gets whether the underlying plot should be rendered as a histogram.
     * @return true if plot will be rendered as histogram, false otherwise.
     */
    public boolean isShowAsHistogram() {
        // Both flags are checked, because the field alone can be true after loadModelInternal.
        return canShowAsHistogram && showAsHistogram;
    }

    /**
     * Sets whether the underlying plot should be rendered as a histogram.
     * @param showAsHistogram the new histogram setting.
     */
    public void setShowAsHistogram(boolean showAsHistogram) {
        this.showAsHistogram = showAsHistogram && canShowAsHistogram;
        // This branch tests the parameter, not the stored field. Turning on histogram mode
        // re-applies the current ranges, so they are clamped to histogram limits before listeners
        // are notified.
        if (showAsHistogram) {
            setHorRange(getHorRange());
            setVerRange(getVerRange());
        }
        fireModelChanged();
    }
    
    /**
     * Gets whether the underlying data set can be rendered as a histogram.
     * @return true if the underlying data can be rendered as a histogram, false otherwise.
     */
    public boolean isCanShowAsHistogram() {
        return canShowAsHistogram;
    }

    @Override
	public void setToFactoryInner() {
        super.setToFactoryInner();
        reset();
    }
    
}
