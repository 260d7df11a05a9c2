package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiPcaDataSeriesEvent;

import java.awt.Color;

/**
 * A model for the dot part of the side panel of PCA plots.
 */
public class PcaSingleSeriesSidePanelModel extends DefaultSingleSeriesSidePanelModel {

    private static final String UKEY_SHOW_NAMES = "showNames";
    /**
     * The owner ids are saved so a state is only applied to the same plotable or plot.
     */
    private static final String UKEY_PLOTABLE_ID = "plotableId";
    private static final String UKEY_PLOT_ID = "plotId";
    /** Tells whether names are shown */
    private boolean showNames;
    private final Plotable plotable;
    private Plot plot;

    /**
     * Creates a new {@code PcaSingleSeriesSidePanelModel} based on the given parameters. 
     * 
     * @param serieIndex the index of the data series this side panel model is based on.
     * @param plotable 
     * @param plot the plot the category Plot corresponds to. (It may not be the plot 
     *     returned by {@code plotable.getPlot()})
     */
    public PcaSingleSeriesSidePanelModel(final int serieIndex, final Plotable plotable, final Plot plot) {
	super(serieIndex);
	this.plot = plot;
	this.plotable = plotable;
    }
    
    /**
     * @see com.zalvevio.api.clc.editors.graph.DefaultSingleSeriesSidePanelModel#loadFromOtherModelInternal(
     * com.zalvevio.api.clc.editors.graph.DefaultSingleSeriesSidePanelModel, 
     * com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent)
     */
    @Override
    protected void loadFromOtherModelInternal(final DefaultSingleSeriesSidePanelModel model,
    	final SidePanelEvent ev) {
        super.loadFromOtherModelInternal(model, ev);
        // The other model must also be a PCA model, or this cast throws.
        final PcaSingleSeriesSidePanelModel otherM = (PcaSingleSeriesSidePanelModel) model;
        
        SidePanelMultiDataSeriesEvent event = null;
        if (ev instanceof SidePanelMultiDataSeriesEvent) {
            event = (SidePanelMultiDataSeriesEvent) ev;
        }
        
        // Events forwarded by the multi-series model wrap the original. When present, the
        // unwrapped event replaces the direct one.
        if (ev instanceof DefaultMultiSeriesSidePanelModel.MultiSeriesSidePanelEvent) {
            final SidePanelEvent origEv = ((DefaultMultiSeriesSidePanelModel.MultiSeriesSidePanelEvent) ev).getOriginalEvent();
            if (origEv instanceof SidePanelMultiDataSeriesEvent) {
                event = (SidePanelMultiDataSeriesEvent) origEv;
            }
        }
        
        if (event instanceof SidePanelMultiPcaDataSeriesEvent) {
            final SidePanelMultiPcaDataSeriesEvent multiPcaEvent = (SidePanelMultiPcaDataSeriesEvent) event;
            // showNames is copied only when the event flags a name change; other property changes
            // leave it alone.
            if (multiPcaEvent.hasNameChanged()) {
               this.showNames = otherM.showNames;
            }           
        }
        
    }
    
    @Override
    protected void loadModelInternal(final State userState) {
        final String plotableId = (String) userState.get(UKEY_PLOTABLE_ID, String.class);
        final String plotId = (String) userState.get(UKEY_PLOT_ID, String.class);
        
        
        // With a plotable, its id must equal the saved plotable id; without one, the plot id must
        // match. Otherwise the state is ignored and current settings stay. This method does not
        // call the superclass and reads dot type and color itself.
        if (!((plotable != null && plotable.getId().equals(plotableId)) 
            || (plotable == null && plot.getId().equals(plotId)))) {
            return;
        }
    
        // Per-series keys carry the series index, e.g. "dotType2" for index 2. A missing dot type
        // keeps the current one.
        final Integer dotTypeInt = (Integer) userState.get("dotType" + index, 
        	Integer.class);
        if (dotTypeInt != null) {
            // The saved integer is an index into DotType.VALUES.
            this.dotType = DotType.VALUES.get(dotTypeInt);
        }
        this.dotColor = (Color) userState.get("dotColor" + index, Color.class, 
            dotColor);
        this.showNames = (Boolean) userState.get(UKEY_SHOW_NAMES, Boolean.class, 
            showNames);
       
    }

    @Override
    public State saveModel() {
	final State state = super.saveModel();
	
	state.put(UKEY_PLOT_ID, plot.getId());
	if (plotable != null) {
	    state.put(UKEY_PLOTABLE_ID, plotable.getId());
	} else {
	    // With no plotable, a null plotable id is stored, so loading matches on the plot id.
	    state.put(UKEY_PLOTABLE_ID, null);
	}
	
	// Unlike the dot keys, the showNames key has no index suffix.
	state.put(UKEY_SHOW_NAMES, showNames);
	return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setToFactoryInternal() {
        super.setToFactoryInternal();
        this.dotType = DotType.DOT;
        this.dotColor = Color.blue;
        // Factory defaults: blue dots, names hidden.
        this.showNames = false;
    }
    
    /**
     * Gets if names are shown.
     * 
     * @return if names are shown
     */
    public boolean isShowNames() {
        return showNames;
    }
    
    
    /**
     * Sets if names are shown and fires a model changed event.
     * 
     * @param showNames a boolean value controlling if names are shown or not
     */
    public void setShowNames(final boolean showNames) {
        this.showNames = showNames;
        // Only the third flag is set, unlike the all-true events of the factory reset.
        fireModelChanged(new SidePanelMultiPcaDataSeriesEvent(false, false, true));
    }
}
