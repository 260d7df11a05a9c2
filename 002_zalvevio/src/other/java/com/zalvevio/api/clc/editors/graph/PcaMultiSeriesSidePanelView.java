/*
 * Adds a "Show name" check box to the multi-series side panel and keeps it in step with the
 * current single-series model, cast to PcaSingleSeriesSidePanelModel. populateView creates the
 * box, so it must run before addListeners and updateViewFromModelInner, which both use it.
 */
package com.zalvevio.api.clc.editors.graph;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Subclass of DefaultMultiSeriesSidePanelView that adds a show name check box
 */
public class PcaMultiSeriesSidePanelView extends DefaultMultiSeriesSidePanelView {

    private static final long serialVersionUID = 1L;
    private JCheckBox showNames;

    public PcaMultiSeriesSidePanelView(final GroupedMultiSeriesSidePanelModel model) {
	super(model);
    }
    
    @Override 
    protected GroupedMultiSeriesSidePanelModel getGroupModel() {
    	return (GroupedMultiSeriesSidePanelModel) getModel();
    }
    
    @Override 
    protected DefaultMultiSeriesSidePanelModel getViewModel() {
	// The view reads and writes the decorated model exposed by the grouped model, not the grouped
	// model itself.
	return ((GroupedMultiSeriesSidePanelModel) getModel()).getDecoratedModelForView();
    }
	
	@Override
	protected void populateView() {
		super.populateView();
		showNames = new JCheckBox("Show name");
		view.addPair(showNames);
	}

	@Override 
	protected void addListeners() {
		super.addListeners();

		// The model is fetched once, but getCurrentModel is called at each event, so the box
		// always edits whichever series is current then.
		final DefaultMultiSeriesSidePanelModel model = getViewModel();
		showNames.addItemListener(new ItemListener() {
			/**
			 * Update the model.
			 * 
			 * @param ev the event that occurred
			 */
			@Override
			public void itemStateChanged(final ItemEvent ev) {
				// Skips writes while updateViewFromModelInner calls setSelected, so filling the
				// view does not fire another model change.
				if (isUpdatingViewFromModel) {
					return;
				}
				((PcaSingleSeriesSidePanelModel) model.getCurrentModel()).setShowNames(ev.getStateChange() == ItemEvent.SELECTED);
			}
		});
	}
	
	@Override
	protected void updateViewFromModelInner() {
		super.updateViewFromModelInner();
		final PcaSingleSeriesSidePanelModel currentModel =
		    (PcaSingleSeriesSidePanelModel) getViewModel().getCurrentModel();
		showNames.setSelected(currentModel.isShowNames());
	}
}
