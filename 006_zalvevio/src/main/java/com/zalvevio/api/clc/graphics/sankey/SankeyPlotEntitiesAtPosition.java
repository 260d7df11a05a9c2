/*
 * What lies at one position in the plot: the elements, continuous flow segments and adjacent flows
 * found there, with isEmpty for when nothing is found.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.Collection;

public interface SankeyPlotEntitiesAtPosition {

    public boolean isEmpty();
    
    public Collection<? extends SankeyPlotElement> getElements();
    
    public Collection<? extends ContinuousFlowSegmentDefinition> getContinuousFlows();
    
    public Collection<? extends AdjacentFlowDefinition> getAdjacentFlows();
    
}
