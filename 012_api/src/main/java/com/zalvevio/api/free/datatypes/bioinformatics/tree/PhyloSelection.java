package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.math.permutation.Permutation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Selection is indexed by node id in two layers: isSelected for the lasting selection and
 * lastIsSelected for temporary selection. A node counts as selected if either flag is set.
 */
public final class PhyloSelection {

	private PhyloTree tree;
	private boolean[] isSelected, lastIsSelected;
	private List<PhyloListener> listeners;
	private int activeNode;

	public PhyloSelection(PhyloTree tree) {
		this.tree = tree;
		// Both arrays are sized to the node count at construction, so every node id used later
		// must be below it.
		int numNodes = tree.getNodeCount();
		isSelected = new boolean[numNodes];
		lastIsSelected = new boolean[numNodes];
		listeners = new ArrayList<PhyloListener>();
	}

	public void addListener(PhyloListener phyloListener) {
		listeners.add(phyloListener);
	}

	public void removeListener(PhyloListener phyloListener) {
		listeners.remove(phyloListener);
	}

	public void fireSelectionChanged() {
		Iterator<PhyloListener> i = listeners.iterator();
		while (i.hasNext()) {
			PhyloListener pl = i.next();
			pl.eventOccurred(new PhyloSelectionEvent(), false);
		}
	}

	public void clear() {
		Arrays.fill(lastIsSelected, false);
		Arrays.fill(isSelected, false);
		fireSelectionChanged();
	}

	public boolean isNodeSelected(int nodeNumber) {
		return isSelected[nodeNumber] | lastIsSelected[nodeNumber];
	}

	/**
	 * The difference between {@link #setSelection(int)} and {@code forceNodeSelected} is that the latter
	 * does not alter any other nodes' selection status, while the former will unselect other nodes.
	 * @param nodeNumber
	 * @param isSelected
	 */
	public void forceNodeSelected(int nodeNumber, boolean isSelected) {
		boolean fire = true;
		// Listeners are notified only when the combined state of the node actually changes.
		if (isNodeSelected(nodeNumber) == isSelected) {
			fire = false;
		}
		this.isSelected[nodeNumber] = isSelected;
		this.lastIsSelected[nodeNumber] = isSelected;
		if (fire) {
			fireSelectionChanged();
		}
	}

	public void setSelection(boolean[] isSelected) {
		// The array is stored as given, so later writes by the caller change the selection.
		this.isSelected = isSelected;
		fireSelectionChanged();
	}

	public void setSelection(int nodeNumber) {
		Arrays.fill(lastIsSelected, false);
		Arrays.fill(isSelected, false);
		isSelected[nodeNumber] = true;
		fireSelectionChanged();
	}

	/**
	 * Used for temporary selection - e.g. rubber band selection
	 */
	public void setLastSelection(boolean[] lastIsSelected) {
		this.lastIsSelected = lastIsSelected;
		fireSelectionChanged();
	}

	/**
	 * Used for temporary selection - e.g. rubber band selection
	 */
	public void setLastSelection(int nodeNumber) {
		Arrays.fill(lastIsSelected, false);
		lastIsSelected[nodeNumber] = true;
		fireSelectionChanged();
	}

	public void setActivePosition(int node) {
		this.activeNode = node;
	}

	public int getActiveNode() {
		return activeNode;
	}

	/**
	 * No selection event is fired here.
	 */
	public void rearrangeNodes(Permutation permutation) {
		isSelected = permutation.getPermuted(isSelected);
		lastIsSelected = permutation.getPermuted(lastIsSelected);
	}

	/**
	 * Only the lasting layer is checked here, unlike isNodeSelected, so a purely temporary
	 * selection still counts as empty.
	 */
	public boolean isEmpty() {
		for (boolean b: isSelected) {
			if (b)
				return false;
		}
		return true;
	}

	/**
	 * @return the topmost selected node, or the node below which selected nodes lie in
	 *         different subtrees; <code>null</code> if nothing is selected
	 */
	public PhyloNode getMostRecentCommonAncestor() {
		return getMrca(tree.getRoot());
	}

	private PhyloNode getMrca(PhyloNode node) {
		// A selected node is returned without searching below it. A second child subtree that also
		// holds a selection makes the current node the ancestor.
		if (isNodeSelected(node.getId()))
			return node;
		PhyloNode mrca = null;
		for (Iterator<PhyloNode> i = node.getChildIterator(); i.hasNext();) {
			PhyloNode child = i.next();
			PhyloNode childMrca = getMrca(child);
			if (childMrca != null) {
				if (mrca == null)
					mrca = childMrca;
				else
					return node;
			}
		}
		return mrca;
	}

}
