package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.tools.StringWithNumbers;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Tools for handling groups of sequence nodes in a phylogenetic trees
 */
public final class TreeGroupsTools {

	/**
	 * Annotation key on the node's sequence under which its set of group names is stored.
	 */
	private static final String SEQUENCE_GROUPSDATA_ANNOTATION_KEY = "PhyloTreeGroupData";

	private TreeGroupsTools() {
		// Empty
	}

	/**
	 * Every public method here calls this, so getGroups and getGroupNodes throw if any node in the
	 * tree lacks a sequence.
	 */
	private static void checkNodeHaveSequence(PhyloNode node) {
		if (node.getSeq() == null)
			throw new IllegalStateException("Nodes without attached sequences cannot be grouped");
	}

	private static Set<String> getNodeGroupsRaw(PhyloNode node) {
		checkNodeHaveSequence(node);
		if (node.getSeq() == null)
			return null;
		// addNodeToGroup and removeNodeFromGroup change the returned set in place and then only
		// mark the sequence dirty.
		@SuppressWarnings("unchecked")
		Set<String> groups = (Set<String>) node.getSeq().getAnnotation(SEQUENCE_GROUPSDATA_ANNOTATION_KEY);
		return groups;
	}

	/**
	 * Returns true if the specified node is part of the group
	 * 
	 * @param node
	 *            the node to search in
	 * @param group
	 *            the name of the group to search for
	 * @return true if the group is present, otherwise false
	 */
	public static boolean isNodeInGroup(PhyloNode node, String group) {
		checkNodeHaveSequence(node);
		Set<String> nodeGroupsRaw = getNodeGroupsRaw(node);
		return nodeGroupsRaw != null && nodeGroupsRaw.contains(group);
	}

	/**
	 * Gets the names of the groups that a phylogenetic node is member of
	 * 
	 * @param node
	 *            the node
	 * @return A list of group names, the list will be empty if the node is not
	 *         part of any groups. The list is sorted.
	 */
	public static List<String> getNodeGroups(PhyloNode node) {
		checkNodeHaveSequence(node);
		Set<String> groupsData = getNodeGroupsRaw(node);
		if (groupsData == null)
			return Collections.emptyList();
		// Sorting a copy leaves the stored set as it is; StringWithNumbers.COMPARATOR sets the
		// order.
		ArrayList<String> sortedGroupsData = new ArrayList<>(groupsData);
		Collections.sort(sortedGroupsData, StringWithNumbers.COMPARATOR);
		return sortedGroupsData;
	}

	/**
	 * Add a node to a group
	 * 
	 * @param node
	 *            the node to add to the group
	 * @param group
	 *            the name of the group
	 */
	public static void addNodeToGroup(PhyloNode node, String group) {

		checkNodeHaveSequence(node);
		Set<String> nodeGroups = getNodeGroupsRaw(node);
		// The first group creates the annotation; later groups go into the existing set. Adding a
		// group already present leaves the set the same but still marks the sequence dirty.
		if (nodeGroups == null) {
			nodeGroups = new HashSet<>();
			nodeGroups.add(group);
			node.getSeq().addAnnotation(SEQUENCE_GROUPSDATA_ANNOTATION_KEY, nodeGroups);
		} else {
			nodeGroups.add(group);
			node.getSeq().setDirty(true);
		}
	}

	/**
	 * Removes a node from a group
	 * 
	 * @param node
	 *            the node to remove
	 * @param group
	 *            the name of the group
	 */
	public static void removeNodeFromGroup(PhyloNode node, String group) {
		checkNodeHaveSequence(node);
		Set<String> nodeGroups = getNodeGroupsRaw(node);
		// A missing group returns without marking dirty. Removing the last group leaves an empty
		// set stored, which isNodeInGroup treats the same as no annotation.
		if (nodeGroups == null || !nodeGroups.contains(group))
			return;
		nodeGroups.remove(group);
		node.getSeq().setDirty(true);
	}

	/**
	 * Gets a string representation of the groups that a phylogenetic node is
	 * part of
	 * 
	 * @param node
	 *            the node
	 * @return a string representation (a list of group names separated by
	 *         commas) of the groups the node is part of
	 */
	public static String getNodeGroupsString(PhyloNode node) {
		checkNodeHaveSequence(node);
		List<String> groups = getNodeGroups(node);
		// Empty string when the node has no groups; otherwise e.g. "A, B" in getNodeGroups order.
		StringBuffer sb = new StringBuffer();
		for (String group : groups) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(group);
		}
		return sb.toString();
	}

	/**
	 * Lists all the groups found in the phylogenetic tree
	 * 
	 * @param tree
	 *            the phylogenetic tree
	 * @return a list of group names
	 */
	public static List<String> getGroups(PhyloTree tree) {
		// The set merges groups shared by several nodes, so each name appears once.
		Set<String> groups = new HashSet<>();
		for (int i = 0; i < tree.getNodeCount(); i++) {
			Set<String> nodeGroups = getNodeGroupsRaw(tree.getNode(i));
			if (nodeGroups != null)
				groups.addAll(nodeGroups);
		}
		ArrayList<String> sortedGroups = new ArrayList<>(groups);
		Collections.sort(sortedGroups, StringWithNumbers.COMPARATOR);
		return sortedGroups;
	}

	/**
	 * Gets all the nodes that belong to a specific group in the tree
	 * 
	 * @param group
	 *            the group to find
	 * @param tree
	 *            the tree to search in
	 * @return A list of nodes that are part of the group, may be empty (but not
	 *         null)
	 */
	public static List<PhyloNode> getGroupNodes(String group, PhyloTree tree) {
		List<PhyloNode> groupNodes = new ArrayList<>();
		for (int i = 0; i < tree.getNodeCount(); i++) {
			PhyloNode node = tree.getNode(i);
			if (isNodeInGroup(node, group))
				groupNodes.add(node);
		}
		return groupNodes;
	}

	/**
	 * An undo implementation that works for one or more nodes for one group
	 * ticked on or off
	 */
	public static class TreeGroupsUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 1L;

		private final List<PhyloNode> nodes;
		private final String group;
		private final ActionListener actionListener;
		/**
		 * Indexed in parallel with nodes, so the nodes list must not change after recording.
		 */
		private boolean[] groupStateBefore;
		private boolean[] groupStateAfter;

		public TreeGroupsUndo(PhyloTree tree, List<PhyloNode> nodes, String group, ActionListener actionListener) {
			super(tree);
			this.nodes = nodes;
			this.group = group;
			this.actionListener = actionListener;
		}

		private boolean[] recordGroupState() {
			boolean[] groupState = new boolean[nodes.size()];
			for (int i = 0; i < nodes.size(); i++)
				groupState[i] = isNodeInGroup(nodes.get(i), group);
			return groupState;
		}

		/**
		 * Re-adding a node marks its sequence dirty even when it is already in the group.
		 */
		private void restoreGroupState(boolean[] groupState) {
			for (int i = 0; i < nodes.size(); i++) {
				if (groupState[i])
					addNodeToGroup(nodes.get(i), group);
				else
					removeNodeFromGroup(nodes.get(i), group);
			}
		}

		public void recordGroupStateBefore() {
			groupStateBefore = recordGroupState();
		}

		public void recordGroupStateAfter() {
			groupStateAfter = recordGroupState();
		}

		protected void performUndo() throws CannotUndoException {
			restoreGroupState(groupStateBefore);
			if (actionListener != null)
				actionListener.actionPerformed(null);
		}

		protected void performRedo() throws CannotRedoException {
			restoreGroupState(groupStateAfter);
			if (actionListener != null)
				actionListener.actionPerformed(null);
		}

	}

}
