/*
 * Builds a side panel with one GraphInfoComponent per InfoProvider of its SubSequenceInfoModel.
 * The panel is built lazily and only once; getComponent and updateUI both call createUI first.
 * updateUI then asks each component to refresh itself.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import javax.swing.JComponent;

public class SequenceInfoView extends SidePanelView {
	
	private static final long serialVersionUID = -83289799779625430L;

	private ParameterPanel panel;
	private GraphInfoComponent[] components;

	public SequenceInfoView(SubSequenceInfoModel model) {
		super(model);
		createUI();
	}
	
	private void createUI(){
		// This guard makes createUI idempotent, so the repeated calls from getComponent and
		// updateUI build the panel only once.
		if(panel != null){
			// do nothing
		} else {
			panel = new ParameterPanel();
			InfoProvider[] dataProviders = ((SubSequenceInfoModel)getModel()).getDataProviders();
			components = new GraphInfoComponent[dataProviders.length];
			
			boolean singleView = false;
			// With exactly one provider, the panel title becomes that provider's name, and
			// singleView = true is passed to the component.
			if(dataProviders.length == 1){
				// only one graph to display - use graph name as title of side panel.
				singleView = true;
				((SubSequenceInfoModel) getModel()).setTitle(dataProviders[0].getName());
			}
			
			for(int i = 0; i < dataProviders.length; i++){
				// Components are built in provider order and identified by provider id, so row i
				// of the panel belongs to provider i.
				components[i] = new GraphInfoComponent((SubSequenceInfoModel)getModel(), dataProviders[i].getId(), singleView);
				panel.addPair(components[i]);
			}
		}
	}
	
	public JComponent getComponent() {
		createUI();
		return panel;
	}
	
	public void updateUI(SidePanelModel model){
		createUI();
		for(int i = 0; i < components.length; i++){
			if(components[i] != null){
				components[i].setUI();
			}
		}
	}


}
