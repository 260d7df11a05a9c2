package com.zalvevio.api.clc.gui.framework;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * ParameterPair controls the layout of a parameter label and its component in
 * a panel. You can either create a ParameterPair and get a JPanel object which
 * you can add to containers, or you can create and add a ParameterPair directly.
 * <P>
 * ParameterPairs have no default size. If you want the layout from
 * ParameterPair to position components well, you should make sure that all
 * of your components in the ParameterPair have appropriate preferred sizes.
 * <P>
 * Disabling a ParameterPair disables both its label and its component.
 * <P>
 * @see ParameterPanel
 *
 * @see java.awt.GridBagLayout
 * @deprecated
 */
@Deprecated
public class ParameterPair extends JPanel {
	private static final long serialVersionUID = -831303710598570962L;
	protected String label;
	protected JComponent comp = null;
	protected JComponent labelComp = null;

    /**
     * Constructs a parameter pair with a given label.
     * @param label a label for the left side of the pair.
     * @param component the component for the right side of the pair.
     */
    public ParameterPair(String label, JComponent component) {
        this(label, component, false);
    }

    /**
     * Constructs a parameter pair with a given label and maybe with a given indentation.
     * @param label a label for the left side of the pair.
     * @param comp the component for the right side of the pair.
     * @param isIndented true means that this ParameterPair is indented.
     */
    public ParameterPair(String label, JComponent comp, boolean isIndented) {
    	this.label = label;

        setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;

        // When indented, an empty JLabel in column 0 takes all spare width (weightx 1), pushing
        // the real label and component to the right. labelComp is then replaced by the real label
        // below.
        if (label != null && isIndented) {
            labelComp = new JLabel("");
            gc.weightx = 1.0;
            gc.anchor = GridBagConstraints.WEST;
            gc.fill = GridBagConstraints.HORIZONTAL;
            add(labelComp, gc);
            gc.gridx++;
        }

        if (label != null) {
            labelComp = new JLabel(label);
            // When indented, the spacer column already absorbs the slack, so the real label gets
            // no extra width.
            if (isIndented)
                gc.weightx = 0;
            else
                gc.weightx = 1;
            gc.anchor = GridBagConstraints.WEST;
            gc.fill = GridBagConstraints.HORIZONTAL;
            add(labelComp, gc);
            gc.gridx++;
        }

        if (comp != null) {
            this.comp = comp;
            // labelComp is only a JLabel when a label was given; setLabelFor links the label to
            // comp for mnemonics and accessibility.
            if (labelComp instanceof JLabel)
                ((JLabel)labelComp).setLabelFor(comp);
            gc.weightx = 0;
            gc.fill = GridBagConstraints.NONE;
            // With a label, the component keeps its preferred size and sits at the right edge.
            // Without one, it stretches across the whole row from the left.
            if (label != null) {
                gc.anchor = GridBagConstraints.EAST;
            } else {
                gc.anchor = GridBagConstraints.WEST;
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.weightx = 1;
            }
            add(comp, gc);
        }
    }

    /**
     * Gets the label of this ParameterPair.
     * @return the label of this ParameterPair.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the label component of this ParameterPair.
     * @return the label component of this ParameterPair or <code>null</code> if there is no label component.
     */
    public JComponent getLabelComponent() {
        return labelComp;
    }

    /**
     * Gets the main component of this ParameterPair.
     * @return the main component of this ParameterPair or <code>null</code> if there is no main component.
     */
    public JComponent getComponent() {
        return comp;
    }

    /**
     * Sets the enablement of the label and the component of this ParameterPair.
     * @param enabled the enablement of the ParameterPair.
     */
	@Override
	public void setEnabled(boolean enabled) {
        // Either part may be null when its constructor argument was null, so each is checked
        // separately.
        if (labelComp != null) labelComp.setEnabled(enabled);
        if (comp != null) comp.setEnabled(enabled);
	}
}
