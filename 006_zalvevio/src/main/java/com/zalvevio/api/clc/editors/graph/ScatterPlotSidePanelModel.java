/*
 * Side panel model for a scatter plot that adds line width, line type and line color to the
 * default plot settings. The three properties use series index 0 and share one receiver, so any
 * change to one of them fires a plain model change. Each is reset, loaded and saved along with the
 * superclass settings.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.editors.graph.series.SeriesColorProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineTypeProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineWidthProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesProperty;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;

public class ScatterPlotSidePanelModel extends DefaultPlotSidePanelModel {
	
    /**
     * The model has one line series, and every property call uses this index.
     */
    private static final int SERIES_INDEX = 0;
    
    private final SeriesProperty.ChangeEventReceiver changeEventReceiver = new ScatterPlotSidePanelModelChangeEventReceiver();
    
	private final SeriesLineWidthProperty lineWidthProperty = SeriesLineWidthProperty.create(changeEventReceiver);
	private final SeriesLineTypeProperty lineTypeProperty = SeriesLineTypeProperty.create(changeEventReceiver);
	/**
	 * Stored under the key "lineColor", gray by factory default.
	 */
	private final SeriesColorProperty lineColorProperty = SeriesColorProperty.begin(changeEventReceiver)
            .ukey("lineColor")
            .factoryColor(Color.GRAY)
            .finish();

    public ScatterPlotSidePanelModel(final Plotable plotable, final PlotAccessor plotAccessor){
		super(plotable, plotAccessor, true, true);
		// Runs after super returns, when the three property fields have been initialized, so the
		// properties start at factory values.
		reset();
	}

	private void reset(){
		lineWidthProperty.setToFactory(SERIES_INDEX);
		lineTypeProperty.setToFactory(SERIES_INDEX);
		lineColorProperty.setToFactory(SERIES_INDEX);
	}
    
	@Override
	protected void loadModelInternal(State model){
		super.loadModelInternal(model);
		// Runs after the superclass load, so the same state map gives both the base settings and
		// these three properties.
		lineWidthProperty.loadState(model, SERIES_INDEX);
		lineTypeProperty.loadState(model, SERIES_INDEX);
		lineColorProperty.loadState(model, SERIES_INDEX);
	}

	@Override
	public State saveModel(){
		State map = super.saveModel();
	    // Writes into the superclass map, which is the form loadModelInternal reads back.
	    lineWidthProperty.saveState(map, SERIES_INDEX);
        lineTypeProperty.saveState(map, SERIES_INDEX);
        lineColorProperty.saveState(map, SERIES_INDEX);
		return map;
	}
	
    @Override
    public LineWidth getLineWidth(){
        return lineWidthProperty.getValue();
    }
    
    public SeriesLineWidthProperty getLineWidthProperty(){
        return lineWidthProperty;
    }

    @Override
    public LineType getLineType(){
        return lineTypeProperty.getValue();
    }
    
    public SeriesLineTypeProperty getLineTypeProperty() {
        return lineTypeProperty;
    }
    
    @Override
    public Color getLineColor(){
        return lineColorProperty.getValue();
    }
    
    public SeriesColorProperty getLineColorProperty() {
        return lineColorProperty;
    }

	@Override
	protected void setToFactoryInner(){
		super.setToFactoryInner();
		// Resets the line properties after the superclass settings.
		reset();
	}
	
    /**
     * Not static, so it can call the model's fireModelChanged; the event naming the changed
     * property is not passed on, and listeners get a plain change.
     */
    private class ScatterPlotSidePanelModelChangeEventReceiver implements SeriesProperty.ChangeEventReceiver {

        @Override
        public void onChanged(SidePanelMultiDataSeriesEvent event) {
            fireModelChanged();
        }
    }

}
