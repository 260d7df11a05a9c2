/*
 * Stacks the added components in one GridBagLayout column, one per row, each stretched to the full
 * width. The row index comes from the current child count, so rows follow call order.
 * removeLastPair removes the newest child.
 */
package com.zalvevio.api.clc.gui.framework;

import com.zalvevio.api.free.gui.focus.ClcFocusPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class ParameterPanel extends ClcFocusPanel {

    private static final long serialVersionUID = -420902034053830631L;
    
    public ParameterPanel() {
        super();
        setLayout(new GridBagLayout());
    }
    
	public ParameterPanel(String title) {
		this();
		// A null or empty title leaves the panel with no titled border.
		if (title != null && !title.equals("")) {
			setBorder(BorderFactory.createTitledBorder(title));
		}
	}
    
    private void addPair(JComponent parameter,int indent,boolean hasSpace) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		// The row equals the child count; for example, the third addition lands at gridy 2. Rows
		// stay consecutive only while children are added through these methods.
		gbc.gridy = getComponentCount();
		// The top inset is 3 pixels when spaced and 0 otherwise. The left inset is 3 plus 15 per
		// indent level, so indent 2 gives 33.
		gbc.insets = new Insets(hasSpace?3:0,3+indent*15,0,3);
		add(parameter,gbc);    
    }

    /**
     * Add a component using spacing and indentation
     * @param parameter component to add
     * @param indent amount of indentation
     */
    public void addPair(JComponent parameter,int indent) {
    	addPair(parameter,indent,true);
    }

    public void addPair(JComponent parameter) {
    	addPair(parameter,0,true);
    }

    public void addPairNoSpace(JComponent parameter,int indent) {
    	addPair(parameter,indent,false);
    }
    public void addPairNoSpace(JComponent parameter) {
    	addPair(parameter,0,false);
    }
    
    public void removeLastPair() {
		// The panel needs at least one child here; on an empty panel the index would be -1.
		remove(getComponentCount()-1);
    }
	
	public synchronized void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
	}
}
