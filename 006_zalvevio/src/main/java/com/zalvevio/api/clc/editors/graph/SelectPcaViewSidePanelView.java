/*
 * Shows the projection or correlation choice as two radio buttons in one group and keeps them in
 * step with the model in both directions. User changes write the state of isProj into the model.
 * updateUI copies the model back into the buttons with a flag set, so those programmatic changes
 * are not written back again.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public final class SelectPcaViewSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 3058578786009290075L;

    private final ParameterPanel view = new ParameterPanel();
    
    private final JRadioButton isProj = new JRadioButton("Projection scatter plot");
    private final JRadioButton isCorr = new JRadioButton("Correlation scatter plot");
    private boolean isUpdatingViewFromModel = false;
    
    public SelectPcaViewSidePanelView(final SelectPcaViewSidePanelModel model) {
    	super(model);
    	
    	// Layout
    	ButtonGroup bg = new ButtonGroup();
    	bg.add(isProj);
    	bg.add(isCorr);
    	
    	ItemListener itemListener = new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel)
                    return;
                model.setProjection(isProj.isSelected());
            }
        };
    	// One listener is enough, because selecting the correlation button makes the group
    	// deselect isProj, which fires an item event on isProj too.
    	isProj.addItemListener(itemListener);
        
        view.addPair(isProj);
        view.addPair(isCorr);
    	
        // Sets the first selection from the model, with the flag suppressing any write-back.
        updateUI(model);
    }
    
    @Override
	public JComponent getComponent() {
		return view;
	}

    public void updateUI(SidePanelModel m) {
    	SelectPcaViewSidePanelModel model = (SelectPcaViewSidePanelModel) m;
    	isUpdatingViewFromModel = true;
    	
    	isProj.setSelected(model.isProjection());
    	isCorr.setSelected(!model.isProjection());

        isUpdatingViewFromModel = false;
    }

}
