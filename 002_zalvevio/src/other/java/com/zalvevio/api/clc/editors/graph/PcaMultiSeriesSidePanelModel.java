package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiPcaDataSeriesEvent;

import java.awt.Color;
import java.util.Map;

/**
 * A model for the dot plot part of the side panel of PCA plots.
 */
public class PcaMultiSeriesSidePanelModel extends GroupedMultiSeriesSidePanelModel {

    /**
     * Creates a new {@code PcaMultiSeriesSidePanelModel}.
     * 
     * @param customizedGroupsMap
     * @param groupKey
     * @param groupNames 
     * @param models
     * @param plotable 
     * @param plot the plot the category Plot corresponds to. (It may not be the plot 
     *     returned by {@code plotable.getPlot()})
     */
    public PcaMultiSeriesSidePanelModel(final PartialFunction<String, String> customizedGroupsMap,
        final String groupKey, final String[] groupNames, final DefaultSingleSeriesSidePanelModel[] models, 
            final Plotable plotable, final Plot plot) {
        super(customizedGroupsMap, groupKey, groupNames, models, plotable, plot);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadModelInternal(final State userState, final boolean fromFile) {
	super.loadModelInternal(userState, fromFile);

	// isUserStatePlotSpecific always returns true here. Any state not loaded from a file is
	// therefore replaced by factory settings right after loading.
	if (!fromFile && isUserStatePlotSpecific()) {
	    setToFactory();
	}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isUserStatePlotSpecific() {
	return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected DefaultSingleSeriesSidePanelModel createSingleSeriesSidePanelModel(final int index, 
        final Plotable plotable, final Plot plot) {
        return new PcaSingleSeriesSidePanelModel(index, plotable, plot);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setToFactoryInternal() {
	// Nothing to reset before the decorated model exists.
	if (decoratedModel == null) {
	    return;
	}
	
	// The flag marks the following setter calls as part of the reset and is cleared at the end.
	isUpdatingDecoratedModel = true;
	// The all-series model is set and aligned first, then each group color overrides it; swapping
	// the order would lose the group colors.
	allModel.setDotColor(Color.BLUE);
	allModel.setDotType(DotType.DOT);
	((PcaSingleSeriesSidePanelModel) allModel).setShowNames(false);
	alignWithAllModel(new SidePanelMultiPcaDataSeriesEvent(true, true, true));
	
	for (final Map.Entry<String, DefaultSingleSeriesSidePanelModel> entry : groupNamesToGroupModels.entrySet()) {
	    entry.getValue().setDotColor(groupNamesToFactoryGroupColors.get(entry.getKey()));
	    alignWithGroupModel(entry.getKey(), new SidePanelMultiPcaDataSeriesEvent(true, true, true));
	}
	
	// The reset leaves "All" selected.
	decoratedModel.setCurrentName("All");
	isUpdatingDecoratedModel = false;
    }
    
    /**
     * Gets the {@code PcaSingleSeriesSidePanelModel} of the data series with the given index.
     * 
     * @param index the index of the data series to get the model of
     * @return the {@code PcaSingleSeriesSidePanelModel} of the data series with the given index.
     */
    public PcaSingleSeriesSidePanelModel getPcaModel(final int index) {
        // Models made by createSingleSeriesSidePanelModel are always PCA models, so the cast holds
        // for those.
        return (PcaSingleSeriesSidePanelModel) getModel(index);  
    }
}
