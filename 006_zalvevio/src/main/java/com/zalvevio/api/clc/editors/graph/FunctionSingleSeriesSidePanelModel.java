/*
 * Per-series side panel model for a function plot, adding line width, line type and line color
 * properties to the dot series model. All three properties report changes through the inherited
 * seriesPropertyChangeEventReceiver. They are copied, loaded, saved and reset along with the
 * inherited state, each call passing the series index. On a factory reset the dot color is copied
 * from the line color and the dot type is set to the function default.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.series.SeriesColorProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineTypeProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineWidthProperty;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;

public class FunctionSingleSeriesSidePanelModel extends DotSingleSeriesSidePanelModel {

    /**
     * These initializers run after the superclass constructor, so they use the receiver as the
     * superclass left it.
     */
    private final SeriesLineWidthProperty lineWidthProperty = SeriesLineWidthProperty.create( seriesPropertyChangeEventReceiver );
    private final SeriesLineTypeProperty lineTypeProperty = SeriesLineTypeProperty.create( seriesPropertyChangeEventReceiver );
    /**
     * The line color has its own state key, and its factory value comes from FunctionSeriesCommons
     * for this series' index.
     */
    private final SeriesColorProperty lineColorProperty = SeriesColorProperty.begin(seriesPropertyChangeEventReceiver).ukey("lineColor")
            .factoryColorStrategy( index ->  FunctionSeriesCommons.getColor( index )).finish();
    
    public FunctionSingleSeriesSidePanelModel( DataSeries ds, int index) {
        super(index);
        
    }

    @Override
    protected void loadFromOtherModelInternal(SingleSeriesSidePanelModel model, SidePanelEvent event) {
        super.loadFromOtherModelInternal(model, event);
        // The cast assumes the other model is also a function series model; any other type throws
        // ClassCastException.
        final FunctionSingleSeriesSidePanelModel other = (FunctionSingleSeriesSidePanelModel)model;
        
        lineWidthProperty.loadFrom( other.lineWidthProperty );
        lineTypeProperty.loadFrom( other.lineTypeProperty );
        lineColorProperty.loadFrom( other.lineColorProperty );
    }

    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        
        // Each property loads with this series' index, mirroring the saveState calls in saveModel.
        lineWidthProperty.loadState( model , index );
        lineTypeProperty.loadState( model , index );
        lineColorProperty.loadState( model , index );
    }
    
    

    @Override
    public State saveModel() {
        State map = super.saveModel();
        
        lineWidthProperty.saveState( map, index );
        lineTypeProperty.saveState( map, index );
        lineColorProperty.saveState( map, index );
        
        return map;
    }

    
    public LineWidth getLineWidth() {
        return lineWidthProperty.getValue();
    }

    public void setLineWidth(LineWidth lineWidth) {
        lineWidthProperty.setValue( lineWidth );
    }

    public SeriesLineWidthProperty getLineWidthProperty() {
        return lineWidthProperty;
    }
    
    public LineType getLineType() {
        return lineTypeProperty.getValue();
    }

    public void setLineType(LineType lineType) {
        lineTypeProperty.setValue( lineType );
    }

    public SeriesLineTypeProperty getLineTypeProperty() {
        return lineTypeProperty;
    }
    
    public Color getLineColor() {
        return lineColorProperty.getValue();
    }

    public void setLineColor(Color lineColor) {
        lineColorProperty.setValue( lineColor );
    }

    public SeriesColorProperty getLineColorProperty() {
        return lineColorProperty;
    }


    @Override
    protected void setToFactoryInternal() {
        super.setToFactoryInternal();
        
        // Each property is given the index, so per-index factory values such as the line color
        // strategy apply.
        lineWidthProperty.setToFactory( index );
        lineTypeProperty.setToFactory( index );
        lineColorProperty.setToFactory( index );
        
        // This must follow the line color reset so the dot color copies the new factory line color
        // rather than the old one.
        colorProperty.loadFrom( lineColorProperty );
        // Replaces whatever dot type the superclass reset chose with the function default.
        dotTypeProperty.setValueNoEvent( FunctionSeriesCommons.DEFAULT_DOT_TYPE );
    }
    

    
}
