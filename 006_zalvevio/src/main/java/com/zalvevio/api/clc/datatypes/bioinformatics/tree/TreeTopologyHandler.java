/*
 * Stores a tree's node layout once, as a nested-list annotation on the tree holding each node's
 * invariant id, branch length and bootstrap value, and can later rebuild the tree to that layout.
 * The constructor walks the tree depth-first to build a map from invariant id to current node, and
 * both the reset and the deleted-node query find current nodes only through that map.
 * saveInitialTree writes the annotation only when no List-typed one exists. resetTree and
 * getDeletedNodesIfResetTree read it back and throw IllegalStateException when it is absent. In
 * the stored form, the first element of each list is the node's data array and the remaining
 * elements are its children's lists, in child order.
 */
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
 * Class for saving the initial topology of a {@link PhyloTree}, getting/setting bootstrap values and getting
 * deleted subtrees.
 */
public class TreeTopologyHandler {
    /**
     * Annotation key under which the saved topology lives on the tree itself, so the snapshot
     * travels with the tree.
     */
    private final static String KEY_ORIGINAL_TREE_TOPOLOGY = "originalTreeTopology";
    private final PhyloTree tree;
    /**
     * Filled at construction and refilled by resetTree; if two nodes report the same invariant id,
     * the one visited later in the depth-first walk replaces the earlier entry.
     */
    private final Map<Integer, PhyloNode> invariantIdToPhyloNode;

    /**
     * Constructor setting the tree to handle.
     * 
     * @param tree the tree whose topology is handled
     */
    public TreeTopologyHandler(final PhyloTree tree) {
        this.tree = tree;
        this.invariantIdToPhyloNode = new HashMap<Integer, PhyloNode>();
        calculateInvariantIds();
    }

    private void calculateInvariantIds() {
        // Clearing first drops entries for nodes that left the tree, for example after a reset
        // replaced parts of the layout.
        invariantIdToPhyloNode.clear();
        for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
            Integer id = TreeInvariantIdTools.getInvariantId(n);
            invariantIdToPhyloNode.put(id, n);
        }
    }

    private boolean haveValidInitialTreeTopology() {
        if (!tree.hasAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY)) {
            return false;
        }
        Object treeTopology = tree.getAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY);
        // An annotation under the key that is not a List counts as no saved topology, so
        // saveInitialTree will write over it.
        if (!(treeTopology instanceof List<?>)) {
            return false;
        }
        return true;
    }

    private BasicTreeNode<NodeData> getInitialTree() {
        if (!haveValidInitialTreeTopology()) {
            return null;
        }
        Object treeTopology = tree.getAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY);
        return BasicTreeNode.loadNodeDataTree((List<?>) treeTopology);
    }

    /**
     * If no initial tree is set, keep a copy of the initial topology.
     */
    public void saveInitialTree() {
        if (!haveValidInitialTreeTopology()) {
            // The snapshot is added inside a no-undo block and the dirty flag is put back
            // afterwards, so storing it is not an undoable edit and leaves the tree's modified
            // state as it was.
            tree.startNoUndoBlock();
            boolean wasDirty = tree.isDirty();
            BasicTreeNode<NodeData> treeTopology = getTreeTopology(tree);
            tree.addAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY, treeTopology.saveNodeDataTree());
            tree.setDirty(wasDirty);
            tree.endNoUndoBlock();
        }
    }

    /**
     * Returns the nodes that would be deleted if the tree were reset to the initial tree.
     * 
     * @return the current nodes that are not part of the initial tree
     */
    public Set<PhyloNode> getDeletedNodesIfResetTree() {
        BasicTreeNode<NodeData> treeTopology = getInitialTree();
        if (treeTopology == null) {
            throw new IllegalStateException("No initial tree to reset to");
        }

        // Stored invariant ids are turned into current nodes through the map; an id with no
        // current node adds null, which matches no real node. Example: current nodes A, B, C with
        // stored ids mapping to A and B gives the result {C}.
        Set<PhyloNode> knownPhyloNodesSet = getPhyloNodes(treeTopology);
        Set<PhyloNode> currentPhyloNodesSet = new HashSet<PhyloNode>();
        // Current nodes are collected by index rather than from the map, so nodes added since the
        // map was last built are still counted.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            currentPhyloNodesSet.add(tree.getNode(i));
        }
        Set<PhyloNode> phyloNodesToDelete = new HashSet<PhyloNode>(currentPhyloNodesSet);
        phyloNodesToDelete.removeAll(knownPhyloNodesSet);
        return phyloNodesToDelete;
    }

    /**
     * Resets topology of current tree, dummy nodes, bootstrap values and invariant ids.
     */
    public void resetTree() {
        BasicTreeNode<NodeData> treeTopology = getInitialTree();
        if (treeTopology == null) {
            throw new IllegalStateException("No initial tree to reset to");
        }
        // The layout is rebuilt first, because the later steps work on the rebuilt nodes.
        setTreeTopology(treeTopology);
        tree.validateIds();
        TreeMetadataTools.addDummySequences(tree);
        TreeInvariantIdTools.setInvariantIds(tree);
        // The map is rebuilt only after invariant ids are set, so that nodes created during the
        // rebuild become reachable by id.
        calculateInvariantIds();
        tree.validateIds();
        // Bootstrap values are matched by child position, not by id, so this runs last, once every
        // node's children are in stored order.
        setTreeBootstrapValues(treeTopology);
    }

    private void setTreeBootstrapValues(BasicTreeNode<NodeData> treeTopology) {
        setTreeBootstrapValuesRec(tree.getRoot(), treeTopology);
    }

    /**
     * Walks the tree and the stored topology in parallel, pairing the i-th stored child with the
     * i-th current child.
     */
    private void setTreeBootstrapValuesRec(PhyloNode phyloNode, BasicTreeNode<NodeData> topologyNode) {
        PhyloTools.setBootstrapValue(phyloNode, topologyNode.getValue().bootstrapValue);
        int childIndex = 0;
        for (BasicTreeNode<NodeData> topologyChild : topologyNode.children()) {
            setTreeBootstrapValuesRec(phyloNode.getChildAt(childIndex), topologyChild);
            childIndex++;
        }
    }

    private void setTreeTopology(BasicTreeNode<NodeData> topologyTreeRoot) {
        // Null when no current node carries the stored root's id.
        PhyloNode topologyRoot = getNodeByInvariantId(topologyTreeRoot.getValue().invariantId);
        if (topologyRoot == null) {
            // No existing node for the stored root: insert a new one above the current root
            topologyRoot = new PhyloNode(tree);
            tree.getRoot().insertNodeAbove(topologyRoot);
            topologyRoot.setRootHere();
        }
        // Also reroots when the stored root already exists but is not the current root.
        if (tree.getRoot() != topologyRoot) {
            topologyRoot.setRootHere();
        }
        setTreeTopologyRec(topologyRoot, topologyTreeRoot);
    }

    private void setTreeTopologyRec(PhyloNode node, BasicTreeNode<NodeData> topologyTreeNode) {
        // The branch length is written only when it differs, which avoids needless setter calls
        // for unchanged nodes.
        if (node.getBranchLength() != topologyTreeNode.getValue().branchLength) {
            node.setBranchLength(topologyTreeNode.getValue().branchLength);
        }
        // Children count as unchanged only if the counts match and each stored child id maps to
        // the node at the same index. Example: current [X, Y] against stored [Y, X] differs at
        // index 0 and triggers a rebuild.
        boolean nodeChildrenAreDifferent = node.getChildCount() != topologyTreeNode.getChildCount();
        if (!nodeChildrenAreDifferent) {
            int childIndex = 0;
            for (BasicTreeNode<NodeData> topologyTreeChild : topologyTreeNode.children()) {
                PhyloNode topologyChild = getNodeByInvariantId(topologyTreeChild.getValue().invariantId);
                if (topologyChild != node.getChildAt(childIndex)) {
                    nodeChildrenAreDifferent = true;
                    break;
                }
                childIndex++;
            }
        }
        // Rebuild the child list from the stored topology when it differs from the current one
        if (nodeChildrenAreDifferent) {
            // The children are gathered into a list before removal, rather than removed while
            // walking the child iterator.
            for (PhyloNode child : IteratorTools.getList(node.getChildIterator())) {
                node.removeChild(child);
            }
            for (BasicTreeNode<NodeData> topologyTreeChild : topologyTreeNode.children()) {
                PhyloNode topologyChild = getNodeByInvariantId(topologyTreeChild.getValue().invariantId);
                // A stored id with no current node gets a fresh node; resetTree gives it an
                // invariant id later through setInvariantIds.
                if (topologyChild == null) {
                    topologyChild = new PhyloNode(tree);
                }
                node.addChild(topologyChild);
            }
        }
        // After any rebuild the child order equals the stored order, so recursion can pair
        // children by index.
        int childIndex = 0;
        for (BasicTreeNode<NodeData> topologyTreeChild : topologyTreeNode.children()) {
            setTreeTopologyRec(node.getChildAt(childIndex), topologyTreeChild);
            childIndex++;
        }
    }

    /**
     * May contain null for stored ids that have no current node.
     */
    private Set<PhyloNode> getPhyloNodes(BasicTreeNode<NodeData> node) {
        Set<PhyloNode> nodeValues = new HashSet<PhyloNode>();
        getBasicTreeNodesValuesRec(node, nodeValues);
        return nodeValues;
    }

    private void getBasicTreeNodesValuesRec(BasicTreeNode<NodeData> node, Set<PhyloNode> nodeValues) {
        nodeValues.add(getNodeByInvariantId(node.getValue().invariantId));
        for (BasicTreeNode<NodeData> child : node.children()) {
            getBasicTreeNodesValuesRec(child, nodeValues);
        }
    }

    private BasicTreeNode<NodeData> getTreeTopology(PhyloTree tree) {
        return getTreeTopologyRec(tree.getRoot());
    }

    /**
     * Children are recorded in child-iterator order, and the index-based restore and bootstrap
     * steps depend on that order.
     */
    private BasicTreeNode<NodeData> getTreeTopologyRec(PhyloNode node) {
        BasicTreeNode<NodeData> outNode = new BasicTreeNode<NodeData>(new NodeData(node));
        if (!node.isLeaf()) {
            for (PhyloNode child : IteratorTools.foreach(node.getChildIterator())) {
                outNode.addChild(getTreeTopologyRec(child));
            }
        }
        return outNode;
    }

    public int getInvariantId(final PhyloNode n) {
        return TreeInvariantIdTools.getInvariantId(n);
    }

    /**
     * Returns null for an unknown id or for a node created after the map was last built.
     */
    public PhyloNode getNodeByInvariantId(final int id) {
        return invariantIdToPhyloNode.get(id);
    }

    /**
     * Per-node snapshot. bootstrapValue is boxed, so a node without a bootstrap value keeps null
     * here.
     */
    private static class NodeData implements Serializable {
        private static final long serialVersionUID = 6625399194460555531L;
        public final int invariantId;
        public final double branchLength;
        public final Integer bootstrapValue;

        public NodeData(final PhyloNode node) {
            this(TreeInvariantIdTools.getInvariantId(node), node.getBranchLength(), PhyloTools.getBootstrapValue(node));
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
         * The array order id, branch length, bootstrap must match the index casts in load;
         * autoboxing gives Integer, Double and Integer.
         */
        public Object save() {
            return new Object[] {invariantId, branchLength, bootstrapValue};
        }

        public static NodeData load(final Object obj) {
            Object[] arr = (Object[]) obj;
            // A null bootstrap value in slot 2 survives the cast and stays null.
            return new NodeData(((Integer) arr[0]), ((Double) arr[1]).doubleValue(), ((Integer) arr[2]));
        }
    }

    /**
     * Minimal ordered tree used only to hold and persist the snapshot, so the saved form is plain
     * lists and arrays.
     */
    private static class BasicTreeNode<T> implements Serializable {
        private static final long serialVersionUID = 7540223453701843452L;
        private final T value;
        private List<BasicTreeNode<T>> children;

        public BasicTreeNode(T value) {
            this.value = value;
            this.children = new ArrayList<BasicTreeNode<T>>();
        }

        public boolean isLeaf() {
            return children.size() == 0;
        }

        public T getValue() {
            return this.value;
        }

        public void addChild(BasicTreeNode<T> child) {
            this.children.add(child);
        }

        public int getChildCount() {
            return this.children.size();
        }

        public Iterable<BasicTreeNode<T>> children() {
            return this.children;
        }

        @Override
        public String toString() {
            // Produces nested parenthesised text; a root R with leaves A and B gives "R(A,B)".
            StringBuffer sb = new StringBuffer();
            toStringRec(this, sb);
            return sb.toString();
        }

        private void toStringRec(BasicTreeNode<T> node, StringBuffer sb) {
            if (node.isLeaf()) {
                sb.append(node.getValue());
            }
            else {
                sb.append(String.format("%s(", node.getValue()));
                for (BasicTreeNode<T> child : node.children()) {
                    toStringRec(child, sb);
                    sb.append(',');
                }
                // Removes the comma appended after the last child.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(')');
            }
        }

        /**
         * Element 0 is the node's data and each later element is a child's list. Example: [d0,
         * [d1], [d2, [d3]]] becomes root d0 with children d1 and d2, and d2 has child d3.
         */
        public static BasicTreeNode<NodeData> loadNodeDataTree(List<?> tree) {
            BasicTreeNode<TreeTopologyHandler.NodeData> out = new BasicTreeNode<NodeData>(NodeData.load(tree.get(0)));
            for (int i = 1; i < tree.size(); i++) {
                out.addChild(BasicTreeNode.loadNodeDataTree((List<?>) tree.get(i)));
            }
            return out;
        }

        public List<Object> saveNodeDataTree() {
            // Only this node's value is checked here; each child is checked when the recursion
            // reaches it.
            if (!this.getValue().getClass().equals(NodeData.class)) {
                throw new IllegalStateException("Cannot saveNodeDataTree() on a tree that does not have NodeData values");
            }
            List<Object> out = new ArrayList<Object>();
            out.add(((NodeData) this.getValue()).save());
            for (BasicTreeNode<T> child : this.children()) {
                out.add(child.saveNodeDataTree());
            }
            return out;
        }
    }
}
