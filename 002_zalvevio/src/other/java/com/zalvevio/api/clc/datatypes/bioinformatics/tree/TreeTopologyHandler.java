package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records the tree's topology (invariant id, branch length and bootstrap value per node) as a tree
 * annotation, and can later rebuild the tree to that shape, reusing existing nodes matched by
 * invariant id.
 */
public class TreeTopologyHandler {
	
	private static final String KEY_ORIGINAL_TREE_TOPOLOGY = "originalTreeTopology";
	
	private final PhyloTree phyloTree;
	/**
	 * Filled at construction and rebuilt only by resetTree. If two nodes share an invariant id,
	 * the one visited last in depth-first order wins.
	 */
	private final Map<Integer, PhyloNode> invariantIdToPhyloNode;
	
	public TreeTopologyHandler(PhyloTree phyloTree) {
		this.phyloTree = phyloTree;
		invariantIdToPhyloNode = new HashMap<Integer, PhyloNode>();
		calculateInvariantIds();
	}
	
	private void calculateInvariantIds() {
		invariantIdToPhyloNode.clear();
		for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(phyloTree.getRoot()))) {
			Integer invariantId = TreeInvariantIdTools.getInvariantId(node);
			invariantIdToPhyloNode.put(invariantId, node);
		}
	}
	
	private boolean haveValidInitialTreeTopology() {
		/* check if initial Tree is saved as annotation */
		if (!phyloTree.hasAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY))
			return false;
		
		/* fetch the annotation and check it is a valid tree topology */
		Object o = phyloTree.getAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY);
		// Only the type is checked here. A list with the wrong content fails later, when
		// loadNodeDataTree casts its elements.
		if (!(o instanceof List<?>))
			return false;
		
		return true;
	}
	
	private BasicTreeNode<NodeData> getInitialTree() {
		if (!haveValidInitialTreeTopology()) {
			return null;
		} else {
			return BasicTreeNode.loadNodeDataTree((List<?>) phyloTree.getAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY));
		}
	}
	
	/**
	 * Only the first call stores a snapshot. Later calls keep it, even if the tree has changed
	 * since.
	 */
	public void saveInitialTree() {
		if (!haveValidInitialTreeTopology()) {
			/* no original tree is saved, save the tree as it current is as the original tree */
			phyloTree.startNoUndoBlock(); /* to make sure the below annotation is not undone when doing an undo on this operation */
			// Adding the annotation would otherwise leave the tree marked dirty, although no user
			// edit happened.
			boolean oldDirty = phyloTree.isDirty();
			BasicTreeNode<NodeData> topology = getTreeTopology(phyloTree);
			phyloTree.addAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY, topology.saveNodeDataTree());
			phyloTree.setDirty(oldDirty);
			phyloTree.endNoUndoBlock();
		}
	}
	
	public Set<PhyloNode> getDeletedNodesIfResetTree() {
		BasicTreeNode<NodeData> originalTreeTopology = getInitialTree();
		if (originalTreeTopology == null)
			throw new IllegalStateException("No initial tree to reset to");
		/* get nodes in initial tree */
		Set<PhyloNode> initialNodes = getPhyloNodes(originalTreeTopology);
		/* get nodes in current tree */
		Set<PhyloNode> currentNodes = new HashSet<PhyloNode>();
		for (int i = 0; i < phyloTree.getNodeCount(); i++)
			currentNodes.add(phyloTree.getNode(i));
		/* calculate the difference between the two */
		Set<PhyloNode> result = new HashSet<PhyloNode>(currentNodes);
		// Nodes that exist now but not in the snapshot. Snapshot ids with no known node add null
		// to initialNodes, which removeAll tolerates.
		result.removeAll(initialNodes);
		return result;
	}
	
	public void resetTree() {
		/* get original tree topology */
		BasicTreeNode<NodeData> originalTreeTopology = getInitialTree();
		if (originalTreeTopology == null)
			throw new IllegalStateException("No initial tree to reset to");
		
		/* construct a new tree with the same topology as the original */
		setTreeTopology(originalTreeTopology);
		/* validate ids after setting topology */
		phyloTree.validateIds();
		
		/* add dummy sequence to all leaf nodes that does not have a sequence */
		TreeMetadataTools.addDummySequences(phyloTree);
		/* regenerate node metadata, and ids, whether we removed nodes or not */
		TreeInvariantIdTools.setInvariantIds(phyloTree);
		/* we need to recalculate invariant ids after the invariant ids are potentially set on the nodes */
		calculateInvariantIds();
		// Checked again because setInvariantIds may have changed the nodes after the first
		// validation.
		phyloTree.validateIds();
		
		/* set the bootstrap values of the nodes, as in the tree */
		setTreeBootstrapValues(originalTreeTopology);
	}
	
	private void setTreeBootstrapValues(BasicTreeNode<NodeData> originalTreeTopology) {
		setTreeBootstrapValuesRec(phyloTree.getRoot(), originalTreeTopology);
	}
	
	private void setTreeBootstrapValuesRec(PhyloNode currentNode, BasicTreeNode<NodeData> originalTreeTopology) {
		// Relies on setTreeTopologyRec having put child i of each node in the same place as child
		// i of the topology.
		PhyloTools.setBootstrapValue(currentNode, originalTreeTopology.getValue().bootstrapValue);
		int i = 0;
		for (BasicTreeNode<NodeData> child : originalTreeTopology.children())
			setTreeBootstrapValuesRec(currentNode.getChildAt(i++), child);
	}
	
	private void setTreeTopology(BasicTreeNode<NodeData> topology) {
		
		/* if the topology root node is missing from the tree, create it above the current root */
		PhyloNode topologyRootNode = getNodeByInvariantId(topology.getValue().invariantId);
		// The snapshot's root is not in the tree. A fresh node is placed above the current root
		// and made the root, so the whole current tree hangs below it.
		if (topologyRootNode == null) {
			topologyRootNode = new PhyloNode(phyloTree);
			phyloTree.getRoot().insertNodeAbove(topologyRootNode);
			topologyRootNode.setRootHere();
		}
		
		// The snapshot's root exists but is not the root, so the tree is re-rooted there before
		// children are rearranged.
		if (phyloTree.getRoot() != topologyRootNode)
			topologyRootNode.setRootHere();
		
		setTreeTopologyRec(topologyRootNode, topology);
	}
	
	private void setTreeTopologyRec(PhyloNode treeNode, BasicTreeNode<NodeData> topology) {
		/* set the branch length of the current tree node */
		if ((double) treeNode.getBranchLength() != topology.getValue().branchLength)
			treeNode.setBranchLength(topology.getValue().branchLength);
		
		/* if the current node does not have the same number of child nodes as in the topology, we need to reconstruct it */
		boolean needReconstruction = (treeNode.getChildCount() != topology.getChildCount());
		/* otherwise, check that all the children of the two are the same */
		if (!needReconstruction) {
			int i = 0;
			for (BasicTreeNode<NodeData> child : topology.children()) {
				// Both identity and order must match. Any single difference rebuilds this node's
				// whole child list.
				if (getNodeByInvariantId(child.getValue().invariantId) != treeNode.getChildAt(i++)) {
					needReconstruction = true;
					break;
				}
			}
		}
		
		if (needReconstruction) {
			/* the current tree node does not match the topology (has wrong children)
			 * reconstruct it so it has the correct children, in the correct order */
			/* remove all the current children */
			for (PhyloNode child : IteratorTools.getList(treeNode.getChildIterator()))
				treeNode.removeChild(child);
			/* insert the children we need in correct order */
			for (BasicTreeNode<NodeData> child : topology.children()) {
				// Nodes created here are not added to invariantIdToPhyloNode and get ids only
				// later, in resetTree.
				PhyloNode phyloTreeNodeChild = getNodeByInvariantId(child.getValue().invariantId);
				/* if no node with this invariant id is known, it will be null,
				 * in that case, create a node of it */
				if (phyloTreeNodeChild == null)
					phyloTreeNodeChild = new PhyloNode(phyloTree);
				/* attach the current child */
				treeNode.addChild(phyloTreeNodeChild);
			}
		}
		
		/* set the topology and branch lengths on all the children */
		int i = 0;
		for (BasicTreeNode<NodeData> child : topology.children())
			setTreeTopologyRec(treeNode.getChildAt(i++), child);
	}
	
	private Set<PhyloNode> getPhyloNodes(BasicTreeNode<NodeData> rootNodeOfSubTree) {
		Set<PhyloNode> result = new HashSet<PhyloNode>();
		getBasicTreeNodesValuesRec(rootNodeOfSubTree, result);
		return result;
	}
	
	private void getBasicTreeNodesValuesRec(BasicTreeNode<NodeData> currentNode, Set<PhyloNode> result) {
		// An invariant id with no known node adds null to the result.
		result.add(getNodeByInvariantId(currentNode.getValue().invariantId));
		for (BasicTreeNode<NodeData> child : currentNode.children())
			getBasicTreeNodesValuesRec(child, result);
	}

	private BasicTreeNode<NodeData> getTreeTopology(PhyloTree phyloTree) {
		return getTreeTopologyRec(phyloTree.getRoot());
	}
	
	private BasicTreeNode<NodeData> getTreeTopologyRec(PhyloNode treeNode) {
		// Built in pre-order, and children keep the tree's order. This order is what
		// setTreeTopologyRec and setTreeBootstrapValuesRec later match by index.
		BasicTreeNode<NodeData> topology = new BasicTreeNode<NodeData>(new NodeData(treeNode));
		if (!treeNode.isLeaf()) {
			for (PhyloNode treeNodeChild : IteratorTools.foreach(treeNode.getChildIterator())) {
				topology.addChild(getTreeTopologyRec(treeNodeChild));
			}
		}
		return topology;
	}
	
	public int getInvariantId(PhyloNode n) {
		return TreeInvariantIdTools.getInvariantId(n);
	}
	
	public PhyloNode getNodeByInvariantId(int invariantId) {
		return invariantIdToPhyloNode.get(invariantId);
	}
	
	/**
	 * Minimal ordered n-ary tree, used to hold a topology snapshot.
	 */
	private static class BasicTreeNode<T> implements Serializable {
		private static final long serialVersionUID = 7540223453701843452L;
		
		private final T value;
		private List<BasicTreeNode<T>> children;
		
		public BasicTreeNode(T value) {
			this.value = value;
			children = new ArrayList<BasicTreeNode<T>>();
		}
		
		public boolean isLeaf() {
			return children.size() == 0;
		}
		
		public T getValue() {
			return value;
		}
		
		public void addChild(BasicTreeNode<T> child) {
			children.add(child);
		}
		
		public int getChildCount() {
			return children.size();
		}
		
		public Iterable<BasicTreeNode<T>> children() {
			return children;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			toStringRec(this, sb);
			return sb.toString();
		}
		
		private void toStringRec(BasicTreeNode<T> node, StringBuffer sb) {
			if (node.isLeaf()) {
				sb.append(node.getValue());
			} else {
				sb.append(String.format("%s(", node.getValue()));
				for (BasicTreeNode<T> child : node.children()) {
					toStringRec(child, sb);
					sb.append(',');
				}
				// Drops the trailing comma. A non-leaf always has at least one child, so one is
				// there: a node A with children B and C prints "A(B,C)".
				sb.deleteCharAt(sb.length()-1);
				sb.append(')');
			}
		}
		
		/**
		 * Format: element 0 is the node's saved NodeData, elements 1..n are the children's lists.
		 * For example, [d0, [d1], [d2, [d3]]] is a root with two children, the second having one
		 * child.
		 */
		public static BasicTreeNode<NodeData> loadNodeDataTree(List<?> nodeList) {
			BasicTreeNode<NodeData> root = new BasicTreeNode<NodeData>(NodeData.load(nodeList.get(0)));
			for (int i = 1; i < nodeList.size(); i++) {
				root.addChild(loadNodeDataTree((List<?>) nodeList.get(i)));
			}
			return root;
		}
		
		/**
		 * Converts the tree to a list hierarchy.
		 */
		public List<Object> saveNodeDataTree() {
			// Exact class check: only NodeData values have a save form.
			if (!getValue().getClass().equals(NodeData.class)) {
				throw new IllegalStateException("Cannot saveNodeDataTree() on a tree that does not have NodeData values");
			}
			List<Object> v = new ArrayList<Object>();
			v.add(((NodeData) getValue()).save());
			for (BasicTreeNode<T> child : children())
				v.add(child.saveNodeDataTree());
			return v;
		}
	}
	
	/* a simple data structure to store node invariant id, bootstrap value, and branch length for a tree topology
	 * topologies are represented as a BasicTreeNode<NodeData> */
	private static class NodeData implements Serializable {
		private static final long serialVersionUID = 6625399194460555531L;
		
		public final int invariantId;
		public final double branchLength;
		public final Integer bootstrapValue; 
		
		public NodeData(PhyloNode treeNode) {
			this(TreeInvariantIdTools.getInvariantId(treeNode), treeNode.getBranchLength(), PhyloTools.getBootstrapValue(treeNode));
		}
		
		public NodeData(int invariantId, double branchLength, Integer bootstrapValue) {
			this.invariantId = invariantId;
			this.branchLength = branchLength;
			this.bootstrapValue = bootstrapValue;
		}
		
		@Override
		public String toString() {
			return String.format("NodeData[invariantId=%s, bootstrapValue=%s]", invariantId, bootstrapValue);
		}
		
		/**
		 * Field order invariantId, branchLength, bootstrapValue must match load. The bootstrap
		 * value may be null.
		 */
		public Object save() {
			Object[] v = new Object[3];
			v[0] = invariantId;
			v[1] = branchLength;
			v[2] = bootstrapValue;
			return v;
		}
		
		public static NodeData load(Object v) {
			Object[] w = (Object[]) v;
			// A null invariant id or branch length in the array throws on unboxing. A null
			// bootstrap value passes through.
			return new NodeData((Integer) w[0], (Double) w[1], (Integer) w[2]);
		}
	}
}
