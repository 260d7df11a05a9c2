/*
 * Shows a gradient chooser under a label in one grid-bag column. The chooser is built on the side
 * panel model's own gradient model, and updateUI does nothing.
 */
package com.zalvevio.api.main.editors.heatmap;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeatMapColorSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 1L;

    protected final JComponent component = new JPanel(new GridBagLayout());
    protected final GradientChooser gradientChooser;

    public HeatMapColorSidePanelView(HeatMapColorSidePanelModel model) {
        super(model);

        gradientChooser = new GradientChooser(model.getColorGradientModel());

        final GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
        // weightx 1 lets both components take the panel's width, and gridy is raised after each
        // add so each one lands on its own row.
        constraints.weightx = 1d;
        component.add(new JLabel("Gradient:"), constraints);
        constraints.gridy++;
        component.add(gradientChooser, constraints);
        constraints.gridy++;

    }

    @Override
    public void cleanup() {
        // The chooser is cleaned up before the superclass cleanup runs.
        gradientChooser.cleanup();
        super.cleanup();
    }

    public JComponent getComponent() {
        return component;
    }

    public void updateUI(SidePanelModel model) {
        // Nothing right now.
    }

}
