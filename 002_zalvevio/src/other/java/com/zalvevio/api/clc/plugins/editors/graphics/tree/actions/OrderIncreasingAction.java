/*
 * Reorders the children of each internal node in the subtree under one selected node by the
 * average depth of their leaves, shallowest first, and exposes the same recursive order method for
 * the decreasing action. order walks the subtree post-order, and for each subtree returns its leaf
 * count and summed leaf depth in SubtreeStats. AverageDepthComparator turns those figures into
 * averages to rank siblings, and an insertion sort then moves children with moveChild. Execute
 * runs all of this inside an event block and an undo block.
 */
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

	public OrderIncreasingAction(List<PhyloNode> selection) {
		if (selection.size() != 1) {
			setEnabled(false);
			node = null;
		} else {
			this.node = selection.get(0);
		}
		if (node != null && node.isLeaf()) {
			setEnabled(false);
		}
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

	public static class SubtreeStats {
		/**
		 * Counts leaves only: a leaf contributes 1 and an internal node adds up its children's
		 * counts, so the count is never zero.
		 */
		int nodes;
		/**
		 * Sum of the leaf depths, each depth being the branch lengths added up from the node on
		 * which order was first called.
		 */
		double totalDepth;

		public SubtreeStats(int nodes, double totalDepth) {
			this.nodes = nodes;
			this.totalDepth = totalDepth;
		}
	}

	public static class AverageDepthComparator implements Comparator<Integer> {

		private SubtreeStats[] stats;
		private boolean increasing;

		/**
		 * @param stats
		 *            thiw will have to be given in the context where it is
		 *            used.
		 */
		public AverageDepthComparator(boolean increasing, SubtreeStats[] stats) {
			// The array is copied, so the comparator keeps the stats references as they were when
			// it was built.
			this.stats = stats.clone();
			this.increasing = increasing;
		}

		/**
		 * Compares original child indices by mean leaf depth. For example, leaves at 1.0 and 3.0
		 * average 2.0, against a single leaf at 0.5; when increasing, the 0.5 child sorts first,
		 * and the sign flips when decreasing.
		 */
		public int compare(Integer o1, Integer o2) {
			double avg1 = stats[o1].totalDepth / stats[o1].nodes;
			double avg2 = stats[o2].totalDepth / stats[o2].nodes;
			return (avg1 < avg2 ? -1 : (avg1 > avg2 ? 1 : 0)) * (increasing ? 1 : -1);
		}

	}

	/**
	 * Sorts all subtrees attached where the node youngest child has the lowest
	 * average depth.
	 */
	public static SubtreeStats order(PhyloNode node, double depth, boolean increasing) {
		// sort all subtrees

		if (node.isLeaf())
			return new SubtreeStats(1, depth);

		// Children are ordered recursively first, so each subtree is sorted bottom-up before its
		// parent's children are ranked.
		PhyloNode[] children = new PhyloNode[node.getChildCount()];
		SubtreeStats[] stats = new SubtreeStats[node.getChildCount()];
		double totaldepth = 0;
		int nodes = 0;
		// indices holds the original child index, as used in stats, for each current position.
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < children.length; i++) {
			children[i] = node.getChildAt(i);
			stats[i] = order(children[i], depth + children[i].getBranchLength(), increasing);
			totaldepth += stats[i].totalDepth;
			nodes += stats[i].nodes;
			indices.add(i);
		}
		AverageDepthComparator com = new AverageDepthComparator(increasing, stats);

		// Insertion sort: scanning back from position i while the entry at i compares lower, the
		// last such j becomes the insert position.
		for (int i = 1; i < node.getChildCount(); i++) {
			int insertIndex = i;
			for (int j = i - 1; j >= 0; j--) {
				if (com.compare(indices.get(i), indices.get(j)) < 0) {
					insertIndex = j;
					continue;
				}
				break;
			}
			if (insertIndex < i) {
				int index = indices.get(i);
				node.moveChild(node.getChildAt(index), insertIndex);
				indices.remove(i);
				indices.add(insertIndex, index);
			}
		}

		// The children's totals are returned so that the parent can rank this subtree against its
		// siblings.
		return new SubtreeStats(nodes, totaldepth);
	}

	@Override
	protected void execute(ActionEvent e) {
		node.getTree().attendEventStart("order increasingly");
		node.getTree().startUndoBlock("order increasingly");
		OrderIncreasingAction.order(node, 0.0, true);
		node.getTree().endUndoBlock();
		node.getTree().attendEventEnd();
	}

}
