/*
 * Lays out a color marker, a fixed gap and a caption label in one row, as the checkbox widget does
 * but without a checkbox; update refreshes the marker from the provider.
 */
package com.zalvevio.api.clc.gui.color;

import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ColorWidget<C extends Colorable> {
    protected final JPanel panel;
    protected final ColorMarker<C> colorMarker;
    protected final JLabel label;

    public ColorWidget(ColorProvider<C> colorProvider, C colorable, String caption) {
        // construct
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();

        colorMarker = new ColorMarker<>(colorProvider, colorable);
        panel.add(colorMarker, constraints);
        constraints.gridx++;

        Component horizontalSpace = Box.createHorizontalStrut(ColorMarker.SPACE_TO_LABEL);
        panel.add(horizontalSpace, constraints);
        constraints.gridx++;

        // Only the label column carries weight, so the caption takes any extra width while the
        // marker keeps its preferred size.
        constraints.weightx = 1.0;
        label = new JLabel(caption);
        panel.add(label, constraints);
    }

    public JComponent getComponent() {
        return panel;
    }

    public void update() {
        colorMarker.update();
    }

}
