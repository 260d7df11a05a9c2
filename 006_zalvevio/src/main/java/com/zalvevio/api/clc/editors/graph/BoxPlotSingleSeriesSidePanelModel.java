/*
 * Dot single-series side panel model that ties its saved state to one plot. saveModel adds the
 * accessor's identifying string and the plotable id to the superclass state. loadModelInternal
 * hands state to the superclass only when those saved ids match the current plot.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;

public class BoxPlotSingleSeriesSidePanelModel extends DotSingleSeriesSidePanelModel {
    private static final String UKEY_PLOTABLE_ID = "plotableId";
    private static final String UKEY_PLOT_ID = "plotId";

    private final Plotable plotable;
	private final BoxPlotAccessor plotAccessor;
	
	public BoxPlotSingleSeriesSidePanelModel(int index, Plotable plotable, final BoxPlotAccessor plotAccessor) {
		super(index);
		
		this.plotAccessor = plotAccessor;
		this.plotable = plotable;
	}

    @Override
    protected void loadModelInternal(State model) {
        String plotableId = (String) model.get(UKEY_PLOTABLE_ID, String.class);
        String plotId = (String) model.get(UKEY_PLOT_ID, String.class);

        // && binds tighter than ||: with a plotable, its id must equal the saved plotableId;
        // without one, the accessor string must equal the saved plotId. If neither holds, the
        // state is ignored.
        if (plotable != null && plotable.getId().equals(plotableId)
                || plotable == null && plotAccessor.getIdentifyingString().equals(plotId)) {

            super.loadModelInternal(model);
        }

    }

    @Override
    public State saveModel() {
        State map = super.saveModel();
        map.put(UKEY_PLOT_ID, plotAccessor.getIdentifyingString());
        if (plotable != null) {
            map.put(UKEY_PLOTABLE_ID, plotable.getId());
        } else {
            // Storing null keeps the key present when there is no plotable.
            map.put(UKEY_PLOTABLE_ID, null);
        }

        return map;
    }
}
