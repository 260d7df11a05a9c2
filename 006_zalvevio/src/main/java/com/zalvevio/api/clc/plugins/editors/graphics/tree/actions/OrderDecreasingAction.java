/*
 * Reorders the children of the selected inner node, and recursively those of every inner node
 * below it, by decreasing average leaf depth. It calls OrderIncreasingAction.order with increasing
 * set to false, which flips the comparator's sign. The action is enabled only for exactly one node
 * that is not a leaf.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class OrderDecreasingAction extends DefaultClcAction {
	private static final long serialVersionUID = -8720902528869474209L;
	private final PhyloNode node;
	
	public OrderDecreasingAction(List<PhyloNode> nodes) {
		if (nodes.size() == 1)
			node = nodes.get(0);
		else {
			setEnabled(false);
			node = null;
		}
		if (node != null && node.isLeaf())
			setEnabled(false);
	}

	@Override
	public String getName() {
	    return "Order Decreasingly";
	}
	
	@Override
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public String getClassKey() {
	    return "OrderDecreasingAction";
	}
	
	@Override
	public boolean isInMenu() {
		return true;
	}
	
	@Override
	public int getPreferredMenuLocation() {
		return 22;
	}

	protected void execute(ActionEvent e) {
		node.getTree().attendEventStart("order increasingly");
		node.getTree().startUndoBlock("order increasingly");
		// Starting depth 0 measures leaf depths from this node, by summing branch lengths. Each
		// subtree's average is its total leaf depth divided by its leaf count.
		OrderIncreasingAction.order(node, 0, false);
		node.getTree().endUndoBlock();
		node.getTree().attendEventEnd();
	}
	
	
}
