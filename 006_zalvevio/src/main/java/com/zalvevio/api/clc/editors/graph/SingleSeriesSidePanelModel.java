/*
 * Base model for the settings of one data series, identified by its series index. Loading from
 * another model and resetting to defaults both go through final methods that run a subclass hook
 * and then fire a single change notification. Changes reported by series properties are passed on
 * as change events that carry the original event.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.series.SeriesProperty;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;

public abstract class SingleSeriesSidePanelModel extends SidePanelModel {

    protected final int index;
    /**
     * Giving this receiver to a series property makes that property's changes fire as change
     * events of this model, since the inner class calls the outer fireModelChanged.
     */
    protected final SeriesProperty.ChangeEventReceiver seriesPropertyChangeEventReceiver = new SeriesPropertyChangeEventReceiverImpl();

    public SingleSeriesSidePanelModel(String title, int index) {
        super(title);
        this.index = index;
    }

    public final void loadFromOtherModel(SingleSeriesSidePanelModel model, SidePanelEvent event) {
        loadFromOtherModelInternal(model, event);
        fireModelChanged();
    }

    /**
     * Hook for subclasses to copy their settings from another model.
     */
    protected void loadFromOtherModelInternal(SingleSeriesSidePanelModel model, SidePanelEvent event) {
    }

    public abstract void setColor(Color color);

    public final void setToFactory() {
    	setToFactoryInternal();
        fireModelChanged();
    }

    @Override
    public String getId() {
        // The index keeps the ids of sibling series apart; for example, index 2 gives
        // "SingleGraphModel2".
        return "SingleGraphModel" + index;
    }

    protected void setToFactoryInternal() {
        // Hook for subclasses
    }

    public abstract void loadModel(State model);

    public abstract State saveModel();

    private class SeriesPropertyChangeEventReceiverImpl implements SeriesProperty.ChangeEventReceiver {

        @Override
        public void onChanged(SidePanelMultiDataSeriesEvent event) {
        	fireModelChanged(event);
        }

    }

}
