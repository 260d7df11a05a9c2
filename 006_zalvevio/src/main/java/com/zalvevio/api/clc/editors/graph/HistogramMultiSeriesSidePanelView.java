/*
 * Side panel view for histograms that builds a single "Line color" row, bound to the current
 * series model's color property, and refreshes that widget when the model changes.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.editors.graph.series.SeriesColorPropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPair;

/**
 * The MultiSeriesSidePanelView that handles HistogramSingleSeriesSidePanelModel.
 */
public class HistogramMultiSeriesSidePanelView
		extends DotMultiSeriesSidePanelView {

	private static final long serialVersionUID = 4605889472041164842L;

	public HistogramMultiSeriesSidePanelView(
			final HistogramMultiSeriesSidePanelModel model
	) {
		super(model);
	}

	@Override
	protected GroupedMultiSeriesSidePanelModel getGroupModel() {
		return null;
	}

	@Override
	protected void populateView() {
		// The widget edits the color property obtained from the current series model.
		dotColorWidget = new SeriesColorPropertyWidget(
				getFromCurrentSeriesModel(
						m -> m.getColorProperty()
				)
		);
		view.addPair(new ParameterPair("Line color", dotColorWidget.getComponent()));
		
	}

	@Override
	protected void updateViewFromModel() {
		// The flag is set during the refresh so that listeners checking isUpdatingViewFromModel do
		// not write the refreshed values back into the model.
		isUpdatingViewFromModel = true;
		updateViewFromModelInner();
		isUpdatingViewFromModel = false;
	}
	
	@Override
	protected void updateViewFromModelInner() {
		dotColorWidget.updateWidget();
	}
	
}
