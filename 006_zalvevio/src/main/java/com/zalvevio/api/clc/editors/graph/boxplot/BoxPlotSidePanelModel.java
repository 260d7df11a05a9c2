/*
 * Holds the box-plot side-panel settings, namely the box percentile, whisker factor and the
 * median, mean and outlier toggles. It also keeps the vertical axis range consistent with them.
 * Any change that alters what is drawn vertically recomputes verRange before listeners are
 * notified. Values are saved to and loaded from a State under fixed keys, and a factory reset
 * restores the built-in defaults.
 */
package com.zalvevio.api.clc.editors.graph.boxplot;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.DefaultPlotSidePanelModel;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;

/**
 * 
 * Model class for the side-panel for box plots, which contains controls for whether median and mean lines should be shown, width of box, range of
 * whiskers, and whether or not to show outliers.
 * 
 */
public class BoxPlotSidePanelModel extends DefaultPlotSidePanelModel {

	private static final String UKEY_SHOW_MEDIAN_LINE = "showMedianLine";

	private static final String UKEY_SHOW_MEAN_LINE = "showMeanLine";

	private static final String UKEY_SHOW_OUTLIERS = "showOutliers";

	private static final String UKEY_BOX_PERCENTILE = "boxPercentile";

	private static final String UKEY_WHISKERS_RANGE_FACTOR = "whiskersRangeFactor";

	private int boxPercentile;

	private double whiskersRangeFactor;

	private boolean showMedianLine;

	private boolean showMeanLine;

	private boolean showOutliers;

	public BoxPlotSidePanelModel(BoxPlotAccessor plotAccessor) {
		// reset() reads the accessor through getPlotAccessor, so the superclass must have stored
		// it before this call.
		super(null, plotAccessor, false, true);
		reset();
	}

	private void reset() {
		BoxPlotAccessor plotAccessor = getPlotAccessor();
		// Defaults: the box spans the 25th to 75th percentile and the whiskers reach 1.5 box
		// heights beyond it.
		boxPercentile = 25;
		whiskersRangeFactor = 1.5;
		showMedianLine = true;
		showMeanLine = false;
		// The outlier default comes from the plot data's accessor instead of a constant.
		showOutliers = plotAccessor.showOutliers();
		horRange = BoxPlotCommons.calculateHorizontalAxis(plotAccessor);
		// Must run after the fields above are set, since the range depends on showOutliers,
		// boxPercentile and whiskersRangeFactor.
		updateVerRange();
	}

	@Override
	protected void loadModelInternal(State model) {
		super.loadModelInternal(model);
		// The current value is passed as the fallback for each key, so a State saved without one
		// of these entries keeps the existing setting.
		showMedianLine = model.get(UKEY_SHOW_MEDIAN_LINE, Boolean.class, showMedianLine);
		showMeanLine = model.get(UKEY_SHOW_MEAN_LINE, Boolean.class, showMeanLine);
		showOutliers = model.get(UKEY_SHOW_OUTLIERS, Boolean.class, showOutliers);
		boxPercentile = model.get(UKEY_BOX_PERCENTILE, Integer.class, boxPercentile);
		whiskersRangeFactor = model.get(UKEY_WHISKERS_RANGE_FACTOR, Double.class, whiskersRangeFactor);
		// Recomputed because the loaded settings may change which range calculation applies and
		// its inputs.
		updateVerRange();
	}

	@Override
	public State saveModel() {
		State map = super.saveModel();
		map.put(UKEY_SHOW_OUTLIERS, showOutliers);
		map.put(UKEY_SHOW_MEDIAN_LINE, showMedianLine);
		map.put(UKEY_SHOW_MEAN_LINE, showMeanLine);
		map.put(UKEY_BOX_PERCENTILE, boxPercentile);
		map.put(UKEY_WHISKERS_RANGE_FACTOR, whiskersRangeFactor);
		return map;
	}

	public int getBoxWidthPercentile() {
		return boxPercentile;
	}

	public void setBoxWidthPercentile(int percentile) {
		// Listeners are notified only on a real change; the range is updated first so they see the
		// matching verRange.
		if (boxPercentile != percentile) {
			boxPercentile = percentile;
			updateVerRange();
			fireModelChanged();
		}
	}

	public double getWhiskersRangeFactor() {
		return whiskersRangeFactor;
	}

	public void setWhiskersRangeFactor(double whiskersRange) {
		if (whiskersRangeFactor != whiskersRange) {
			whiskersRangeFactor = whiskersRange;
			updateVerRange();
			fireModelChanged();
		}
	}

	/**
	 * Median and mean lines do not affect the axis range, so these setters skip updateVerRange.
	 */
	public void setShowMedianLine(boolean showMedianLine) {
		if (this.showMedianLine != showMedianLine) {
			this.showMedianLine = showMedianLine;
			fireModelChanged();
		}
	}

	public boolean getShowMedianLine() {
		return showMedianLine;
	}

	public void setShowMeanLine(boolean showMeanLine) {
		if (this.showMeanLine != showMeanLine) {
			this.showMeanLine = showMeanLine;
			fireModelChanged();
		}
	}

	public boolean getShowMeanLine() {
		return showMeanLine;
	}

	public void setShowOutliers(boolean showOutliers) {
		if (this.showOutliers != showOutliers) {
			this.showOutliers = showOutliers;
			updateVerRange();
			fireModelChanged();
		}
	}

	/**
	 * @return the plot accessor for the box plot. NB: In this model this method will return a BoxPlotAccessor instead of the supertype
	 *         PlotAccessor.
	 * @throws ClassCastException if the plot accessor is not a BoxPlotAccessor
	 * @see DefaultPlotSidePanelModel#getPlotAccessor()
	 */
	@Override
	protected BoxPlotAccessor getPlotAccessor() {
		return (BoxPlotAccessor) super.getPlotAccessor();
	}

	private void updateVerRange() {
		BoxPlotAccessor plotAccessor = getPlotAccessor();
		// With outliers shown, the range must cover them; otherwise it is sized from the box and
		// whiskers, which depend on the percentile and factor.
		if (showOutliers)
			verRange = BoxPlotCommons.calculateVerticalAxisRangeByOutliers(plotAccessor);
		else
			verRange = BoxPlotCommons.calculateVerticalAxisRangeByWhiskers(plotAccessor, boxPercentile, whiskersRangeFactor);
	}

	public boolean getShowOutliers() {
		return showOutliers;
	}

	@Override
	public String getId() {
		return "BoxPlotSidePanelModel";
	}

	@Override
	public void setToFactoryInner() {
		super.setToFactoryInner();
		// Runs after the superclass reset so these box-plot defaults and the recomputed ranges are
		// the final state.
		reset();
	}

}
