/*
 * Adds a "Show name" check box to the dot series view and points the view at the decorated model
 * of a grouped model, so the combo box, dot controls and check box all edit that model's selected
 * series. The check box writes show-name to the selected series, and each model update sets it
 * back from that series.
 */
package com.zalvevio.api.clc.editors.graph;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class PcaMultiSeriesSidePanelView extends DotMultiSeriesSidePanelView {

	private static final long serialVersionUID = 1L;

	public PcaMultiSeriesSidePanelView(final GroupedMultiSeriesSidePanelModel model) {
		super(model);
	}
	
	@Override
	protected GroupedMultiSeriesSidePanelModel
				getGroupModel(){
		return (GroupedMultiSeriesSidePanelModel)getModel();
	}
	
	@Override
	protected MultiSeriesSidePanelModel getViewModel(){
		return ((GroupedMultiSeriesSidePanelModel)getModel()).getDecoratedModelForView();
	}

	/**
	 * Has no initializer, so the check box assigned by populateView during the superclass
	 * constructor is not reset to null afterwards.
	 */
	private JCheckBox showNames;

	@Override
	protected void populateView() {
		super.populateView();
		showNames = new JCheckBox("Show name");
		view.addPair(showNames);
		final MultiSeriesSidePanelModel model = getViewModel();
		showNames.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Ignores the change made by updateViewFromModelInner when it sets the box, so the
				// model is not written back to itself.
				if(isUpdatingViewFromModel){
					return;
				}
				PcaSingleSeriesSidePanelModel subModel =
							(PcaSingleSeriesSidePanelModel)model.getCurrentModel();
				subModel.setShowNames(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
	}
	
	@Override
	protected void updateViewFromModelInner() {
		super.updateViewFromModelInner();
		MultiSeriesSidePanelModel model = getViewModel();
		// Assumes a series is selected; a null current model would fail at the next line.
		PcaSingleSeriesSidePanelModel subModel = (PcaSingleSeriesSidePanelModel)model.getCurrentModel();
		showNames.setSelected(subModel.isShowNames());
 	}
}
