/*
 * Extends the dot multi-series side panel with three more rows for the line width, line type and
 * line color of a function series. populateView first builds the inherited rows and then creates
 * one widget per line property, each from an accessor that picks that property off a
 * FunctionSingleSeriesSidePanelModel. updateViewFromModelInner refreshes the three widgets after
 * the inherited refresh. The widget fields stay null until populateView has run, so a refresh
 * needs that call to have happened first.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.editors.graph.series.SeriesColorPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineTypePropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineWidthPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesPropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPair;

import java.util.function.Function;

public class FunctionMultiSeriesSidePanelView extends DotMultiSeriesSidePanelView {

    
    private static final long serialVersionUID = -1776482329222430459L;
    

    private SeriesLineWidthPropertyWidget lineWidthWidget;
    private SeriesLineTypePropertyWidget lineTypeWidget;
    private SeriesColorPropertyWidget lineColorWidget;
    
    
    public FunctionMultiSeriesSidePanelView(FunctionMultiSeriesSidePanelModel model) {
        super(model);
    }
    
    @Override
    protected void populateView() {
        // The inherited rows are added before the three line rows below.
        super.populateView();
        
        // The accessor lambda chooses which property of the function series model this widget
        // edits; line type and line color below follow the same pattern.
        lineWidthWidget = new SeriesLineWidthPropertyWidget(getFromCurrentFunctionSeriesModel(model -> model.getLineWidthProperty()));
        view.addPair( new ParameterPair( "Line width" , lineWidthWidget.getComponent() ) );

        lineTypeWidget = new SeriesLineTypePropertyWidget(getFromCurrentFunctionSeriesModel(model -> model.getLineTypeProperty()));
        view.addPair( new ParameterPair( "Line type" , lineTypeWidget.getComponent() ) );

        lineColorWidget = new SeriesColorPropertyWidget(getFromCurrentFunctionSeriesModel(model -> model.getLineColorProperty()));
        view.addPair( new ParameterPair( "Line color" , lineColorWidget.getComponent() ) );
    }
    
    /**
     * Narrows getFromCurrentSeriesModel to the function series model class, so the accessor
     * lambdas can call the line property getters without casting.
     */
    private <P extends SeriesProperty<?>> SeriesPropertyWidget.CurrentPropertySource<P> getFromCurrentFunctionSeriesModel(Function<FunctionSingleSeriesSidePanelModel, P> propertyAccessor) {
        return getFromCurrentSeriesModel(propertyAccessor, FunctionSingleSeriesSidePanelModel.class);
    }

    @Override
    protected void updateViewFromModelInner() {
        super.updateViewFromModelInner();
     
        // Precondition: populateView has already assigned these widgets.
        lineWidthWidget.updateWidget();
        lineTypeWidget.updateWidget();
        lineColorWidget.updateWidget();
       
    }
}
