/*
 * Dot settings of one series in a PCA plot, with the dot options of the superclass plus a
 * show-names flag. Saved state is tagged with the plotable and plot ids, and loading applies it
 * only when those ids match this model, so settings stay with the plot they were made for.
 * Settings copied from another model include show-names only when the event names SHOW_NAME.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;

/**
 * 
 * Extends the basic DotSingleSeriesSidePanelModel with show name.
 *
 */
public class PcaSingleSeriesSidePanelModel extends DotSingleSeriesSidePanelModel {

	private static final String UKEY_SHOW_NAMES = "showNames";
	private static final String UKEY_PLOTABLE_ID = "plotableId";
	private static final String UKEY_PLOT_ID = "plotId";
	
	private boolean showNames;

	private final Plotable plotable;

	private PlotAccessor plotAccessor;
	
	/**
	 * Create a model with default values. 
	 */
	public PcaSingleSeriesSidePanelModel(final int index, final Plotable plotable, final PlotAccessor plotAccessor) {
		super(index);
		this.plotAccessor = plotAccessor;
		this.plotable = plotable;
	}

	@Override
	protected void loadFromOtherModelInternal(SingleSeriesSidePanelModel model, SidePanelEvent event) {
		super.loadFromOtherModelInternal(model, event);
		PcaSingleSeriesSidePanelModel other = (PcaSingleSeriesSidePanelModel)model;
		
		SidePanelMultiDataSeriesEvent multiSeriesEvent = null;
		// An event may arrive directly or wrapped in a MultiSeriesSidePanelEvent; if both checks
		// match, the wrapped original event is the one used.
		if(event instanceof SidePanelMultiDataSeriesEvent){
			multiSeriesEvent = (SidePanelMultiDataSeriesEvent)event;
		}
		if(event instanceof MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent){
			SidePanelEvent originalEvent = ((MultiSeriesSidePanelModel.MultiSeriesSidePanelEvent)event).getOriginalEvent();
			if(originalEvent instanceof SidePanelMultiDataSeriesEvent){
				multiSeriesEvent = (SidePanelMultiDataSeriesEvent)originalEvent;
			}
		}
		// Without a multi-series event, or without SHOW_NAME in it, showNames keeps its own value.
		if(multiSeriesEvent != null){
			if(multiSeriesEvent.hasEventOfType(SidePanelMultiDataSeriesEvent.EventType.SHOW_NAME)){
				showNames = other.showNames;
			}
		}
	}

	@Override
	protected void loadModelInternal(final State model){
		String plotableId = (String) model.get(UKEY_PLOTABLE_ID, String.class);
		String plotId = (String) model.get(UKEY_PLOT_ID, String.class);
		// The plotable id is compared when a plotable exists, and the plot id only when there is
		// none. On a mismatch nothing is loaded, not even the superclass settings.
		if ((plotable != null && plotable.getId().equals(plotableId))
					|| (plotable == null && plotAccessor.getIdentifyingString().equals(plotId)) ) {
			super.loadModelInternal(model);
			// If the state has no show-names entry, the current value is kept.
			showNames = (Boolean) model.get(UKEY_SHOW_NAMES, Boolean.class, showNames);
		}
	}

	@Override
	public State saveModel(){
		State map = super.saveModel();
		// Writes the same ids that loadModelInternal compares, so this state reloads only into a
		// model for the same plotable, or the same plot when there is no plotable.
		map.put(UKEY_PLOT_ID, plotAccessor.getIdentifyingString());
		if (plotable != null) {
			map.put(UKEY_PLOTABLE_ID, plotable.getId());
		} else {
			map.put(UKEY_PLOTABLE_ID, null);
		}
		map.put(UKEY_SHOW_NAMES, showNames);
		return map;
	}
	
	@Override
	protected void setToFactoryInternal() {
		super.setToFactoryInternal();
		// The values are set without events, so a reset does not fire a change for each property.
		dotTypeProperty.setValueNoEvent(DotType.DOT);
		colorProperty.setValueNoEvent(Color.BLUE);
		showNames = false;
	}
	
	public boolean isShowNames() {
		return showNames;
	}

	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
		// Fires even when the value is unchanged; the event names only SHOW_NAME, so models
		// copying from this one take just that property.
		fireModelChanged(new SidePanelMultiDataSeriesEvent(new SidePanelMultiDataSeriesEvent.EventType[]{SidePanelMultiDataSeriesEvent.EventType.SHOW_NAME}));
	}
	

}
