/*
 * Keeps PCA plot dot settings for several series grouped by sampleGrouping, with an "All" model
 * and a model for each group, and keeps them per plot. State saved for another plot is not
 * applied; the settings fall back to factory values instead. Each sample series is a
 * PcaSingleSeriesSidePanelModel created by createSingleSeriesSidePanelModel, and a factory reset
 * sets the "All" model to blue dots with names hidden, gives each group its factory color, and
 * passes both on to the other models.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;
import java.util.Map;

public class PcaMultiSeriesSidePanelModel extends GroupedMultiSeriesSidePanelModel {

	public PcaMultiSeriesSidePanelModel(PartialFunction<String, String> sampleGrouping, final String title, final String[] names, final SingleSeriesSidePanelModel[] sampleModels, final Plotable plotable, final PlotAccessor plotAccessor) {
		super(sampleGrouping, title, names, sampleModels, plotable, plotAccessor);
	}

	@Override
	protected void loadModelInternal(State model, boolean isSamePlot) {
		super.loadModelInternal(model, isSamePlot);
		// isUserStatePlotSpecific always returns true here, so this runs exactly when the saved
		// state comes from another plot, replacing whatever is there with factory values.
		if(!isSamePlot && isUserStatePlotSpecific()){
			setToFactory();
		}
	}
	
	
	/** Parameters are remembered for each plot individually. */
	@Override
	protected boolean isUserStatePlotSpecific() {
		return true;
	}
	
	
	@Override
	protected SingleSeriesSidePanelModel createSingleSeriesSidePanelModel(int index, Plotable plotable, PlotAccessor plotAccessor) {
		return new PcaSingleSeriesSidePanelModel(index, plotable, plotAccessor);
	}
	
	
	/** Resets the all-model and the group models to their factory settings. */
	@Override
	protected void setToFactoryInternal() {
		// MultiSeriesSidePanelModel's constructor calls setToFactory, which reaches this override
		// before subclass constructors have run and while decoratedModel is still null; this check
		// turns that early call into a no-op.
		if(decoratedModel != null){
			isUpdatingDecoratedModel = true;
			PcaSingleSeriesSidePanelModel castModel = 
				(PcaSingleSeriesSidePanelModel)allModel;
			castModel.setDotColor(Color.BLUE);
			castModel.setDotType(DotType.DOT);
			castModel.setShowNames(false);
			// The event lists exactly the three properties just set, so passing it on carries dot
			// type, color and show name to the other models.
			SidePanelMultiDataSeriesEvent event = new SidePanelMultiDataSeriesEvent(new SidePanelMultiDataSeriesEvent.EventType[]{
					SidePanelMultiDataSeriesEvent.EventType.DOT_TYPE, SidePanelMultiDataSeriesEvent.EventType.COLOR,
					SidePanelMultiDataSeriesEvent.EventType.SHOW_NAME});
			alignWithAllModel(event);
			for(Map.Entry<String, SingleSeriesSidePanelModel> entry: groupNamesToGroupModels.entrySet()){
				SingleSeriesSidePanelModel groupModel = entry.getValue();
				groupModel.setColor(groupNamesToFactoryGroupColors.get(entry.getKey()));
				alignWithGroupModel(entry.getKey(), event);
			}
			// Leaves the "All" entry selected after a reset.
			decoratedModel.setCurrentName("All");
			isUpdatingDecoratedModel = false;
		}
	}
	
	public PcaSingleSeriesSidePanelModel getPcaModel(int sampleIndex) {
		// Index follows the order of the names given to the constructor; the cast fails if that
		// series is not a PCA model.
		return (PcaSingleSeriesSidePanelModel)getModel(sampleIndex);
	}


}
