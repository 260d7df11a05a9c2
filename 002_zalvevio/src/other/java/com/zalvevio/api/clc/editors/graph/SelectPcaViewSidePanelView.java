/*
 * Shows the PCA view choice as two radio buttons in one group and keeps them in step with the
 * model. User changes go to setProjection, and updateUI sets the buttons from the model with
 * listener echoes suppressed.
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

/**
 * View of the selection for projection/correlation plot of the PCA editor.
 */
public final class SelectPcaViewSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 3058578786009290075L;
    
    /** widgets */
    private final ParameterPanel view;
    private final JRadioButton isProj, isCorr;
    
    /** state */
    private boolean isUpdatingViewFromModel = false;
    
    public SelectPcaViewSidePanelView(final SelectPcaViewSidePanelModel model) {
        super(model);
        this.view = new ParameterPanel();
        isProj = new JRadioButton("Projection scatter plot");
        isCorr = new JRadioButton("Correlation scatter plot");
        final ButtonGroup group = new ButtonGroup();
        group.add(isProj);
        group.add(isCorr);
        // Only the projection button has a listener. When correlation is chosen, the group
        // deselects projection, which also fires itemStateChanged, so both choices reach the
        // model.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setProjection(isProj.isSelected());
            }
        };
        isProj.addItemListener(listener);
        view.addPair(isProj);
        view.addPair(isCorr);
        // Called once here so the buttons show the model's value when the panel first appears.
        updateUI(model);
    }

    @Override
    public JComponent getComponent() {
        return view;
    }

    public void updateUI(SidePanelModel m) {
        SelectPcaViewSidePanelModel model = (SelectPcaViewSidePanelModel) m;
        // Set while the buttons change programmatically, so the listener does not write the same
        // value back.
        isUpdatingViewFromModel = true;
        isProj.setSelected(model.isProjection());
        isCorr.setSelected(!model.isProjection());
        isUpdatingViewFromModel = false;
    }
}
