package com.zalvevio.api.clc.datatypes.graph;

/**
 * Used to reduce the implementation effort involved in implementing the
 * PlotListener interface, by providing default empty implementations of
 * everything.
 */
public class PlotAdapter implements PlotListener{

    public void plotChanged(Plot plot){
        
    }

    public void xTitleChanged(Plot plot, DataSeries series){
        
    }

    public void yTitleChanged(Plot plot, DataSeries series){
        
    }

    public void legendChanged(int seriesNo, String name){
        
    }

}
