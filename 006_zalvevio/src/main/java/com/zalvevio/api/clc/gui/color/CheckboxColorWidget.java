/*
 * Builds a one-row panel with a checkbox, a color marker, a fixed gap and a caption label, and
 * keeps it in step with state held by a subclass. The subclass answers isSelected and receives
 * onSelectedChanged when the checkbox toggles. Calling update copies the current selection and
 * color back into the components. The marker is enabled only while the checkbox is ticked, unless
 * isColorMarkerEnabled is overridden.
 */
package com.zalvevio.api.clc.gui.color;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class CheckboxColorWidget<C extends Colorable> {
    protected final JPanel panel;
    /**
     * The constructor shares this and advances gridx after each add, so the four components land
     * in columns 0 to 3 of row 0.
     */
    protected final GridBagConstraints constraints = new GridBagConstraints();
    protected final JCheckBox checkbox;
    protected final ColorMarker<C> colorMarker;
    protected final JLabel label;

    public CheckboxColorWidget(ColorProvider<C> colorProvider, C colorable, String caption) {

        // construct
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;

        panel = new JPanel(new GridBagLayout());
        checkbox = new JCheckBox();
        CheckboxListener checkboxListener = new CheckboxListener();
        checkbox.addItemListener(checkboxListener);

        panel.add(checkbox, constraints);
        constraints.gridx++;

        colorMarker = new ColorMarker<>(colorProvider, colorable);
        panel.add(colorMarker, constraints);
        constraints.gridx++;

        Component horizontalSpace = Box.createHorizontalStrut(ColorMarker.SPACE_TO_LABEL);
        panel.add(horizontalSpace, constraints);
        constraints.gridx++;

        // Only the label column gets horizontal weight, so extra width goes to the caption while
        // the checkbox and marker keep their preferred size; the weight is reset to 0 afterwards.
        constraints.weightx = 1.0;
        label = new JLabel(caption);
        panel.add(label, constraints);
        constraints.weightx = 0.0;
        constraints.gridx++;
    }

    public JComponent getComponent() {
        return panel;
    }

    public void update() {
        updateSelected();
        updateColorMarker();
    }

    private class CheckboxListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            boolean newSelected = checkbox.isSelected();
            // This also runs when updateSelected copies a differing model value into the checkbox,
            // so onSelectedChanged may receive the value isSelected just returned.
            onSelectedChanged(newSelected);
        }
    }

    public void updateSelected() {
        checkbox.setEnabled(isCheckboxEnabled());
        checkbox.setSelected(isSelected());
    }

    public void updateColorMarker() {
        colorMarker.setEnabled(isColorMarkerEnabled());
        colorMarker.update();
    }

    public abstract boolean isSelected();

    public abstract void onSelectedChanged(boolean selected);

    public boolean isCheckboxEnabled() {
        return true;
    }

    public boolean isColorMarkerEnabled() {
        return checkbox.isSelected();
    }

    protected void setEmphasized(boolean emphasized) {
        Font font = label.getFont();
        if (emphasized) {
            Font withBold = font.deriveFont(Font.BOLD);
            label.setFont(withBold);
        } else {
            Font withPlain = font.deriveFont(Font.PLAIN);
            label.setFont(withPlain);
        }
    }
}
