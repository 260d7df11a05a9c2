package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;

import java.awt.Color;

public class BoxPlotSingleSeriesSidePanelModel extends DefaultSingleSeriesSidePanelModel
{
    private static final String UKEY_PLOTABLE_ID = "plotableId";
    private static final String UKEY_PLOT_ID = "plotId";

    private Plot plot;
    private final Plotable plotable;

    /**
     * A specialized BoxPlot side panel single series model.
     * @param chartIndex The index of the series in a plotable
     * @param plotable The plotable this series belongs to. Can be null (if only Plot is provided)
     * @param plot The plot this series belongs to. This parameter must always be provided.
     */
    public BoxPlotSingleSeriesSidePanelModel(int chartIndex, Plotable plotable, Plot plot)
    {
        super(chartIndex);
        this.plot = plot;
        this.plotable = plotable;
    }

    @Override
    protected void loadModelInternal(State state)
    {
        // A missing key gives null, and null never equals a real id.
        String savedPlotableId = (String)state.get(UKEY_PLOTABLE_ID, String.class);
        String savedPlotId = (String)state.get(UKEY_PLOT_ID, String.class);

        // && binds tighter than ||. Settings are restored only if the state was saved for this
        // plotable or, when there is no plotable, for this plot. Otherwise the current values
        // stay.
        if (plotable != null && plotable.getId().equals(savedPlotableId) || plotable == null && plot.getId().equals(savedPlotId) )
        {
            Integer uDotType = (Integer)state.get("dotType", Integer.class);
            // The saved dot type is an index into DotType.VALUES.
            if (uDotType != null) dotType = DotType.VALUES.get(uDotType);
            Color color = (Color) state.get("dotColor", Color.class);
            // Missing entries leave the current dot type and color unchanged.
            if (color != null) dotColor = color;
        }
    }

    @Override
    public State saveModel()
    {
        State state = super.saveModel();
        // plot must not be null here or in loadModelInternal.
        state.put(UKEY_PLOT_ID, plot.getId());
        if (plotable != null)
        {
            state.put(UKEY_PLOTABLE_ID, plotable.getId());
        }
        else
        {
            // A null plotable id never matches a non-null plotable on load.
            state.put(UKEY_PLOTABLE_ID, null);
        }
        return state;
    }
}
