/*
 * Lays out an optional label and an optional component in one GridBagLayout row. It keeps both for
 * later lookup and enables or disables them together. The constructor advances gbc.gridx after
 * each cell, so the order of its blocks fixes the left-to-right order.
 */
package com.zalvevio.api.clc.gui.framework;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This component display a JLabel and a GUI component next to each other in
 * a GridBagLayout.
 */
public class ParameterPair extends JPanel {

    private static final long serialVersionUID = -831303710598570962L;
    
    protected String label;
    protected JComponent comp = null, labelComp = null;
    
    public ParameterPair (String labelString, JComponent comp) {
		this(labelString,comp,false);
    }
    
    public ParameterPair(String labelString,JComponent c,boolean isRight) {
		label = labelString;
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		/*
		When the label goes on the right, an empty JLabel takes up the space to its left
		 */
		if (labelString != null&&isRight) {
			labelComp = new JLabel("");
			gbc.weightx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			add(labelComp,gbc);
			gbc.gridx++;
		}
		if (labelString != null) {
			labelComp = new JLabel(labelString);
			// Only one cell absorbs extra width: the filler when isRight, otherwise the label
			// itself.
			if (isRight) gbc.weightx = 0;
			else gbc.weightx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			add(labelComp,gbc);
			gbc.gridx++;
		}
		if (c != null) {
			comp = c;
			// labelComp is still null when labelString is null, so no label is linked to the
			// component in that case.
			if (labelComp instanceof JLabel) {
				((JLabel)labelComp).setLabelFor(c);			
			}
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			// With a label, the component keeps its preferred size at the east edge. Without one,
			// it stretches across the whole row.
			if (labelString!=null) gbc.anchor = GridBagConstraints.EAST;
			else {
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 1;
			}
			add(c,gbc);
		}
    }


    public String getLabel() {
    	return label;
    }

    public JComponent getLabelComponent() {
    	return labelComp;
    }
	    
	public JComponent getComponent () {
		return comp;
	}
	public void setEnabled(boolean isEnabled) {
		if (labelComp!=null) labelComp.setEnabled(isEnabled);
		if (comp!=null) comp.setEnabled(isEnabled);
	}
}
