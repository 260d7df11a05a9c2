/*
 * Reorders the children below one selected node so that subtrees with the greatest average leaf
 * depth come first, by calling OrderIncreasingAction.order with increasing set to false. The
 * action is disabled for empty or multiple selections and for leaves. The reordering runs inside
 * an event block and an undo block, which are closed in the reverse order of opening.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.List;

public class OrderDecreasingAction extends DefaultClcAction {

	private static final long serialVersionUID = -8720902528869474209L;

	private final PhyloNode node;

	public OrderDecreasingAction(List<PhyloNode> selection) {
		if (selection.size() != 1) {
			setEnabled(false);
			this.node = null;
		} else {
			this.node = selection.get(0);
		}
		if (node != null && node.isLeaf()) {
			setEnabled(false);
		}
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

	@Override
	protected void execute(ActionEvent e) {
		node.getTree().attendEventStart("order increasingly");
		node.getTree().startUndoBlock("order increasingly");
		// Depth starts at 0.0, so leaf depths are measured from the selected node.
		OrderIncreasingAction.order(node, 0.0, false);
		node.getTree().endUndoBlock();
		node.getTree().attendEventEnd();
	}

}
