package com.zalvevio.api.free.gui.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A combination of a check box with an optional component.
 * The component is enabled only when the check box is checked,
 * and when enabled and disabled, they are enabled and disabled together.
 * <p>
 * Create instances with {@link #createHorizontal(String, JComponent)}, which places the
 * component to the right of the check box, or {@link #createVertical(String, JComponent, int)},
 * which places the indented component below the check box.
 */
public class OptionalComponent<C extends JComponent> extends JComponent {

    private static final long serialVersionUID = -4968880775994245366L;

    /**
     * Shared by every instance. GridBagLayout stores a copy of the constraints on add, so sharing
     * them is harmless. Weight 0 on the check box leaves all extra width to the component.
     */
    private static final GridBagConstraints CHECK_BOX_HOR = new GridBagConstraints(0, 0, 1, 1, 0, 1,
            GridBagConstraints.EAST, 0, new Insets(0, 0, 0, 0), 0, 0);

    private static final GridBagConstraints COMPONENT_HOR = new GridBagConstraints(1, 0, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0);

    private static final GridBagConstraints CHECK_BOX_VER = new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.SOUTHWEST, 0, new Insets(0, 0, 0, 0), 0, 0);

    private static final GridBagConstraints COMPONENT_VER = new GridBagConstraints(0, 1, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0);

    /**
     * Create a horizontal layout with the given component.
     */
    public static <C extends JComponent> OptionalComponent<C> createHorizontal(String checkBoxLabel, C component) {
        return new OptionalComponent<C>(checkBoxLabel, component, CHECK_BOX_HOR, COMPONENT_HOR);
    }

    /**
     * Create a vertical layout with the given component and a fixed component indentation.
     */
    public static <C extends JComponent> OptionalComponent<C> createVertical(String checkBoxLabel, C component, int componentIndent) {
        // Work on copies so the shared COMPONENT_VER and its insets keep a zero left inset. Only
        // this instance gets the indent; for example, 21 gives a 21-pixel margin under the check
        // box.
        GridBagConstraints componentConst = (GridBagConstraints) COMPONENT_VER.clone();
        componentConst.insets = (Insets) COMPONENT_VER.insets.clone();
        componentConst.insets.left = componentIndent;
        return new OptionalComponent<C>(checkBoxLabel, component, CHECK_BOX_VER, componentConst);
    }

    private final JCheckBox checkBox;

    private final C component;

    private OptionalComponent(String checkBoxLabel, C component, GridBagConstraints checkBoxConst, GridBagConstraints componentConst) {
        setLayout(new GridBagLayout());
        checkBox = new JCheckBox(checkBoxLabel);
        this.component = component;
        add(checkBox, checkBoxConst);
        add(component, componentConst);
        // The component is enabled only while the check box is both enabled and selected. Toggling
        // the box of a disabled OptionalComponent therefore leaves the component off.
        checkBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                component.setEnabled(checkBox.isEnabled() && checkBox.isSelected());
            }
        });
        // The check box starts unselected, and the listener fires only on a state change, so the
        // initial disabled state must be set here.
        component.setEnabled(false);
    }

    public C getComponent() {
        return component;
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    /**
     * Select or unselect the check box.
     * This will also enable or disable the component.
     */
    public void setSelected(boolean selected) {
        // No item event fires if the state is unchanged. Otherwise the listener updates the
        // component.
        checkBox.setSelected(selected);
    }

    /**
     * Set the enabled state of the check box and the component.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        component.setEnabled(enabled && checkBox.isSelected()); // The component is only enabled while the check box is selected.
    }

    public void addActionListener(ActionListener al) {
        checkBox.addActionListener(al);
    }

    public void addItemListener(ItemListener il) {
        checkBox.addItemListener(il);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        checkBox.setToolTipText(text);
        component.setToolTipText(text);
    }
}
