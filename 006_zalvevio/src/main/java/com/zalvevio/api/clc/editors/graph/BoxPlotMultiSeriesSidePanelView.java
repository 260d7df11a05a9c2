/*
 * Dot multi-series side panel view that takes its group model and the series model it shows from a
 * GroupedMultiSeriesSidePanelModel.
 */
package com.zalvevio.api.clc.editors.graph;

public class BoxPlotMultiSeriesSidePanelView extends DotMultiSeriesSidePanelView {

	
	private static final long serialVersionUID = 1L;
	
	public BoxPlotMultiSeriesSidePanelView(GroupedMultiSeriesSidePanelModel model) {
		super(model);
	}

    @Override
    protected GroupedMultiSeriesSidePanelModel getGroupModel() {
        return (GroupedMultiSeriesSidePanelModel) getModel();
    }

    @Override
    protected MultiSeriesSidePanelModel getViewModel() {
        // The view shows the decorated model that the grouped model exposes for display, not the
        // grouped model itself.
        return ((GroupedMultiSeriesSidePanelModel) getModel()).getDecoratedModelForView();
    }
	    
}
