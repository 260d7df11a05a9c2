/*
 * Grouped multi-series model for box plots whose user state counts as specific to the plot, so a
 * load without a state change ends in factory settings. The factory reset gives the all-series
 * model blue plus-shaped dots and aligns the others with it, then gives each group its factory
 * color and finally selects "All" in the decorated model.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelMultiDataSeriesEvent;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

public class BoxPlotMultiSeriesSidePanelModel extends GroupedMultiSeriesSidePanelModel {
    
    public BoxPlotMultiSeriesSidePanelModel(PartialFunction<String, String> classificationModel, String allTitle, String[] groupingNames, DefaultSingleSeriesSidePanelModel[] initSeriesModels, Plotable plotable, Plot plot) {
        super(classificationModel, allTitle, groupingNames, initSeriesModels, plotable, plot);
    }
    
    protected boolean isUserStatePlotSpecific() {
        return true;
    }
    
    protected void loadModelInternal(State state, boolean isStateChange) {
        super.loadModelInternal(state, isStateChange);
        // Only a plain load resets; a state change keeps the loaded values.
        if (!isStateChange) {
            if (isUserStatePlotSpecific()) {
                setToFactory();
            }
        }
    }
    
    protected void setToFactoryInternal() {
        if (decoratedModel != null) {
            // The flag is held for the whole reset and cleared only after the current name is set,
            // so it covers every alignment call.
            isUpdatingDecoratedModel = true;
            
            allModel.setDotColor(Color.BLUE);
            allModel.setDotType(DotType.PLUS);
            
            SidePanelMultiDataSeriesEvent multiEvent = new SidePanelMultiDataSeriesEvent(true, true);
            alignWithAllModel(multiEvent);
            
            for (Iterator it = groupNamesToGroupModels.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                DefaultSingleSeriesSidePanelModel forModel = (DefaultSingleSeriesSidePanelModel)entry.getValue();
                forModel.setDotColor((Color)groupNamesToFactoryGroupColors.get(entry.getKey()));
                alignWithGroupModel((String)entry.getKey(), multiEvent);
            }
            decoratedModel.setCurrentName("All");

            isUpdatingDecoratedModel = false;
        }
    }
    

}
