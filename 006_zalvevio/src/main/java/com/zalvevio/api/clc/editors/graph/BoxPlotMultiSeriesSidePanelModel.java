/*
 * Grouped multi-series side panel model for box plots, with the series grouping taken from the box
 * plot accessor. Because its user state counts as specific to one plot, loading state saved for
 * another plot sends the model back to factory settings. The factory reset gives the shared "All"
 * model the box plot default dot colour and type, gives each group its factory colour, pushes both
 * into the decorated model, and then selects "All" again.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.util.Map;

public class BoxPlotMultiSeriesSidePanelModel extends GroupedMultiSeriesSidePanelModel {

	public BoxPlotMultiSeriesSidePanelModel(String title, String[] names, SingleSeriesSidePanelModel[] sampleModels, Plotable plotable, final BoxPlotAccessor plotAccessor) {
		// The grouping must come from the accessor before the superclass can build its group
		// models.
		super(plotAccessor.getSeriesGrouping(), title, names, sampleModels, plotable, plotAccessor);
	}

	@Override
	protected void loadModelInternal(State model, boolean isSamePlot) {
		super.loadModelInternal(model, isSamePlot);
		// With isUserStatePlotSpecific returning true, any load flagged as coming from a different
		// plot ends in a factory reset.
		if (!isSamePlot && isUserStatePlotSpecific()) {
			setToFactory();
		}
	}

	@Override
	protected boolean isUserStatePlotSpecific() {
		return true;
	}

	@Override
	protected void setToFactoryInternal() {
		if (decoratedModel != null) {
			// Stays true while factory values are pushed into the decorated model and is cleared
			// once "All" has been selected again.
			isUpdatingDecoratedModel = true;

			// Assumes the shared "All" model is a DotSingleSeriesSidePanelModel; any other type
			// throws ClassCastException here.
			DotSingleSeriesSidePanelModel castModel = (DotSingleSeriesSidePanelModel) allModel;
			castModel.setDotColor(BoxPlotCommons.DEFAULT_COLOR);
			castModel.setDotType(BoxPlotCommons.DEFAULT_DOT_TYPE);
			// One event that names both dot type and colour is reused for the "All" model and for
			// every group.
			SidePanelMultiDataSeriesEvent sidePanelMultiDataSeriesEvent = new SidePanelMultiDataSeriesEvent(new SidePanelMultiDataSeriesEvent.EventType[]{SidePanelMultiDataSeriesEvent.EventType.DOT_TYPE,
					SidePanelMultiDataSeriesEvent.EventType.COLOR});
			alignWithAllModel(sidePanelMultiDataSeriesEvent);

			for (Map.Entry<String, SingleSeriesSidePanelModel> entry : groupNamesToGroupModels.entrySet()) {
				SingleSeriesSidePanelModel groupModel = entry.getValue();
				// Each group gets the factory colour stored under its name.
				groupModel.setColor(groupNamesToFactoryGroupColors.get(entry.getKey()));
				alignWithGroupModel(entry.getKey(), sidePanelMultiDataSeriesEvent);
			}

			decoratedModel.setCurrentName("All");
			isUpdatingDecoratedModel = false;

		}
	}

}
