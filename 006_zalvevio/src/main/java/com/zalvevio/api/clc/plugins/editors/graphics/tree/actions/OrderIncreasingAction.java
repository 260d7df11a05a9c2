package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OrderIncreasingAction extends DefaultClcAction {
	private static final long serialVersionUID = -8720902528869474209L;
	private final PhyloNode node;
	
	public OrderIncreasingAction(List<PhyloNode> nodes) {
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
	    return "Order Increasingly";
	}
	
	@Override
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public String getClassKey() {
	    return "OrderIncreasingAction";
	}
	
	@Override
	public boolean isInMenu() {
		return true;
	}
	
	@Override
	public int getPreferredMenuLocation() {
		return 22;
	}

	/**
	 * Holds a subtree's leaf count and the sum of its leaf depths. totalDepth/nodes is the
	 * subtree's average leaf depth.
	 */
	public static class SubtreeStats {
		int nodes;
		double totalDepth;
		
		public SubtreeStats(int n, double d) {
			nodes = n;
			totalDepth = d;
		}
	}
	
	/**
	 * Compares children by their index into stats, using average leaf depth. For decreasing order
	 * the sign is flipped, and ties compare as equal.
	 */
	public static class AverageDepthComparator implements Comparator<Integer>{

		private SubtreeStats[] stats;
		private boolean increasing;
		
		public AverageDepthComparator(boolean increasing, SubtreeStats[] stats) {
			this.stats = (SubtreeStats[])stats.clone();
			this.increasing = increasing;
		}
		
		@Override
		public int compare(Integer arg0, Integer arg1) {
			// nodes is never below 1, because each leaf counts 1 and inner nodes sum their
			// children. For example, leaves at depths 2 and 4 give 6/2 = 3.
			double avr1 = stats[arg0].totalDepth/stats[arg0].nodes;
			double avr2 = stats[arg1].totalDepth/stats[arg1].nodes;
			return ((avr1 < avr2) ? -1 : ((avr1 > avr2) ? 1 : 0)) * (increasing ? 1 : -1);
		}		
	}
	
	/**
	 * This function calculates the average distance to the leaves in the subtrees,
	 * and puts the subtrees in increasing/decreasing order based on this value.
	 * @param n A PhyloNode which is to have his children ordered
	 * @param curDepth The depth of n
	 * @param increasing Whether the subtrees are put in increasing order
	 * @return A SubtreeStats containing the number of leaves and total depth so far
	 */
	public static SubtreeStats order(PhyloNode n, double curDepth, boolean increasing) {
		if (n.isLeaf()) return new SubtreeStats(1, curDepth);
		
		PhyloNode[] children = new PhyloNode[n.getChildCount()];
		SubtreeStats[] stats = new SubtreeStats[n.getChildCount()];
		
		double newTotalDepth = 0;
		int newNodes = 0;
		// Holds original child indices in their current order, so stats can still be looked up
		// after children move.
		ArrayList<Integer> oldIndices = new ArrayList<Integer>();
		for (int i = 0; i < children.length; i++) {
			children[i] = n.getChildAt(i);
			// A child's depth is its parent's depth plus its branch length. Each child subtree is
			// ordered before its siblings are compared.
			stats[i] = order(children[i], curDepth + children[i].getBranchLength(), increasing);
			newTotalDepth += stats[i].totalDepth;
			newNodes += stats[i].nodes;
			oldIndices.add(i);
		}
		
		//Sorted subtrees by average depth
		AverageDepthComparator d = new AverageDepthComparator(increasing,stats);
		int i = 1;
		//Insertion sort of node - this requires the least amount of moving children around since they are far more expensive to handle
		while (i < n.getChildCount()) {
			int j = i - 1;
			int moveTo = i;
			// The strict < leaves equal-average children in their original relative order.
			while (j >= 0 && d.compare(oldIndices.get(i),oldIndices.get(j)) < 0) {
				moveTo = j;
				j--;
			}
			
			//There was an element to the left,
			if (moveTo < i) {
				int index = oldIndices.get(i);
				n.moveChild(n.getChildAt(index), moveTo);
				oldIndices.remove(i);
				oldIndices.add(moveTo,index);
			}
			//both continue with next iteration, the elements up to i are now sorted.
			i++;
		}


		// The sums cover all children, so the caller averages over the whole subtree and not over
		// per-child averages.
		return new SubtreeStats(newNodes, newTotalDepth);
	}
	
	protected void execute(ActionEvent e) {
		node.getTree().attendEventStart("order increasingly");
		node.getTree().startUndoBlock("order increasingly");
		order(node, 0, true);
		node.getTree().endUndoBlock();
		node.getTree().attendEventEnd();
	}
	
	
}
