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
 * This class can store and reset the topology,
 * branch lengths and bootstrap-values of a tree.
 */
public class TreeTopologyHandler {

    /**
     * The key to use for saving the initial tree 
     * to the tree's annotations. There can only
     * be one entry with this key.
     */
    private static final String KEY_ORIGINAL_TREE_TOPOLOGY = "originalTreeTopology";
    
    /**
     * The tree to track
     */
    private final PhyloTree tree;
    
    /**
     * The backing field for getNodeByInvariantId
     */
    private final Map<Integer, PhyloNode> invariantIdToPhyloNode;

    
    /**
     * Builds the id-to-node map from the tree as it is now. Lookups stay tied to that snapshot
     * until resetTree rebuilds it.
     */
    public TreeTopologyHandler(PhyloTree tree) {
        this.tree = tree;
        this.invariantIdToPhyloNode = new HashMap<Integer, PhyloNode>();
        calculateInvariantIds();
    }

    /**
     * Calculates the invariantIds of the nodes of the tree
     * and stores them in the private member this.invariantIdToPhyloNode.
     * <p>
     * The field is cleared first.
     */
    private void calculateInvariantIds() {
        // Clear
        this.invariantIdToPhyloNode.clear();
        
        // Calculate 
        for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
            // If two nodes report the same invariant id, the one visited later in depth-first
            // order replaces the earlier one in the map.
            Integer id = TreeInvariantIdTools.getInvariantId(node);
            this.invariantIdToPhyloNode.put(id, node);
        }
    }
    
    /**
     * Returns true if this tree has a valid initial tree topology.
     */
    private boolean haveValidInitialTreeTopology() {
        // Does the tree have an annotation with the correct key?
        if (!tree.hasAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY)) {
            return false;
        }
        
        // Is the annotation a list?
        Object annotation = tree.getAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY); 
        if (!(annotation instanceof List)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns the initial tree topology as a BasicTreeNode<NodeData>.
     * @return invariantIds, branch lengths and bootstrap values of the initial tree.
     * If no initial tree is stored, null is returned.
     */
    private BasicTreeNode<NodeData> getInitialTree() {
        // Do we have a valid initial tree topology?
        if (!haveValidInitialTreeTopology()) {
            return null;
        }
        
        // Read the initial tree topology
        return BasicTreeNode.loadNodeDataTree(
                (List)tree.getAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY));
    }
    
    /**
     * Saves the initial tree to an annotation on this tree.
     * <p>
     * If the tree already has an initial tree, nothing is done.
     */
    public void saveInitialTree() {
        // If we have a saved-initial-tree, then nothing must be saved
        if (haveValidInitialTreeTopology()) { return; }
        
        // Save the initial tree to an annotation
        // Don't create an undo control
        tree.startNoUndoBlock();
        // The dirty flag is restored after adding the annotation, so saving the initial tree does
        // not on its own mark the tree as modified.
        boolean wasDirty = tree.isDirty();
        BasicTreeNode<NodeData> initialTreeTopology = getTreeTopology(tree);
        // Stored as nested lists. Each list holds its node's NodeData state at index 0 and one
        // nested list per child after it, e.g. [root, [a], [b, [c]]].
        tree.addAnnotation(KEY_ORIGINAL_TREE_TOPOLOGY, initialTreeTopology.saveNodeDataTree());
        tree.setDirty(wasDirty);
        tree.endNoUndoBlock();
    }
    
    /**
     * Returns the nodes that will be deleted if the tree
     * is reset to the initialTree.
     */
    public Set<PhyloNode> getDeletedNodesIfResetTree() {
        // Do we have an initial tree to reset to?
        BasicTreeNode<NodeData> initialTree = getInitialTree();
        if (initialTree == null) { 
            throw new IllegalStateException("No initial tree to reset to");
        }

        // Create a set with all nodes that the reset
        // operation will results in
        Set<PhyloNode> newNodes = getPhyloNodes(initialTree);
        
        // Find the current set
        Set<PhyloNode> currentNodes = new HashSet<PhyloNode>();
        for (int i=0; i<tree.getNodeCount(); i++) {
            currentNodes.add(tree.getNode(i));
        }
        
        // Get deleted nodes
        Set<PhyloNode> deadNodes = new HashSet<PhyloNode>(currentNodes);
        // A node is dead when no id in the initial tree maps to it. Initial ids with no current
        // node map to null in newNodes, and that null matches none of the current nodes.
        deadNodes.removeAll(newNodes);
        return deadNodes;        
    }
    
    /**
     * Resets the tree to the initial tree.
     * <p>
     * The bootstrap values are set from the initial tree, and sub-trees
     * that do not exist yet will be created.
     * <p>
     * Name of the sequences are NOT set by this method.
     * However, dummy sequences are added to the tree.
     */
    public void resetTree() {
        // Do we have an initial tree to reset to?
        BasicTreeNode<NodeData> initialTree = getInitialTree();
        if (initialTree == null) { 
            throw new IllegalStateException("No initial tree to reset to");
        }
        
        // Handle old sequence-nodes
        // Giv sekvenserne nogle dummy-navne
        setTreeTopology(initialTree);
        // Order matters here. Invariant ids must be set before the map is rebuilt, since the map
        // is keyed on the ids read back from the nodes. Bootstrap values come last because they
        // are matched by child position on the rebuilt topology.
        tree.validateIds();
        TreeMetadataTools.addDummySequences(tree);
        
        // Invariant ids need to be re-marked, since the tree is 
        // largely different after setTreeTopology
        TreeInvariantIdTools.setInvariantIds(tree);
        
        // Needed, since invariant ids have changed...
        calculateInvariantIds();
        
        // id-Valider
        tree.validateIds();
        
        // Set bootstrap values
        setTreeBootstrapValues(initialTree);
    }
    
    /**
     * Sets the bootstrap values of the current tree, as
     * defined by the initial tree. 
     * @param initialTree the tree holding the bootstrap values
     */
    private void setTreeBootstrapValues(BasicTreeNode<NodeData> initialTree) {
        setTreeBootstrapValuesRec(tree.getRoot(), initialTree);
    }
    
    /**
     * Pairs children by position, not by id. It is only meaningful once setTreeTopology has given
     * every node the same children, in the same order, as the initial tree.
     */
    private void setTreeBootstrapValuesRec(PhyloNode node, BasicTreeNode<NodeData> initialTreeNode) {
        PhyloTools.setBootstrapValue(node, initialTreeNode.getValue().bootstrapValue);
        int i = 0;
        for (BasicTreeNode<NodeData> initialChildNode : initialTreeNode.children()) {
            setTreeBootstrapValuesRec(node.getChildAt(i), initialChildNode);
            i++;
        }
    }
    
    /**
     * Sets the topology of the tree, as defined by 'topology'
     * @param topology The target. The current tree will be changed to get into this topology.
     */
    private void setTreeTopology(BasicTreeNode<NodeData> topology) {

        // Get the node corresponding to the root-node of the topology.
        //
        // If there is no such node in the current tree, it is created,
        // inserted above the current root and made the new root
        // before anything else in the tree changes.
        PhyloNode rootReplacement = getNodeByInvariantId(topology.getValue().invariantId);
        // The initial root's id is not in the current tree, so a fresh node becomes the root
        // before any children are moved.
        if (rootReplacement == null) {
            rootReplacement = new PhyloNode(tree);
            tree.getRoot().insertNodeAbove(rootReplacement);
            rootReplacement.setRootHere();
        }
        
        // Set that node to be new root, since other changes may cause
        // "active-nodes" to get new parents and thus it would be really
        // hard to make the correct node the root later.
        if (tree.getRoot() != rootReplacement) {
            rootReplacement.setRootHere();
        }        
        
        // Set the topology
        setTreeTopologyRec(rootReplacement, topology);
    }
    
    /**
     * Recursively sets the topology of the node, as defined by 'topology'
     * @param node The node to change
     * @param topology The target. The current tree will be changed to get into this topology.
     */
    private void setTreeTopologyRec(PhyloNode node, BasicTreeNode<NodeData> topology) {

        // Branch lengths
        if (node.getBranchLength() != topology.getValue().branchLength) {
            node.setBranchLength(topology.getValue().branchLength);
        }
        
        // Check if we need to add / remove / update children for this node        
        boolean childrenAreOk = true;
        int activeChildCount, targetChildCount;
        activeChildCount = node.getChildCount();
        targetChildCount = topology.getChildCount();
        // Children count as correct only if the count matches and each position holds the node
        // mapped from the target child's id. The order counts too, and an unknown id (null) never
        // matches an actual child.
        if (activeChildCount != targetChildCount) {
            childrenAreOk = false;
        }
        else {
            int i = 0;
            for (BasicTreeNode<NodeData> targetChild : topology.children()) {
                PhyloNode corrTargetChild = getNodeByInvariantId(targetChild.getValue().invariantId);
                PhyloNode actualChild = node.getChildAt(i);
                if (corrTargetChild != actualChild) {
                    childrenAreOk = false;
                    break;
                }
                i++;
            }
        }
        
        // Children
        if (!childrenAreOk) {
            // Remove children
            for (PhyloNode child : IteratorTools.getList(node.getChildIterator())) {
                node.removeChild(child);
            }

            // Add target children
            for (BasicTreeNode<NodeData> child : topology.children()) {
                PhyloNode corrTargetChild = getNodeByInvariantId(child.getValue().invariantId);
                // A target id with no node in the map gets a new node. That node is not added to
                // the map here; ids are assigned afterwards in resetTree.
                if (corrTargetChild == null) {
                    corrTargetChild = new PhyloNode(tree);
                }
                node.addChild(corrTargetChild);
            }
        }// if !childrenAreOk
        // Recursive call
        int i = 0;
        // Recurses by position. This relies on the children now being in the same order as
        // topology.children(), whether they were kept or re-added.
        for (BasicTreeNode<NodeData> targetChild : topology.children()) {
            setTreeTopologyRec(node.getChildAt(i), targetChild);
            i++;
        }
    }
    
    /**
     * Returns a set of all the corresponding phylo-nodes of the basic-tree-nodes in the tree.
     * @param treeTopology the tree to collect from
     */
    private Set<PhyloNode> getPhyloNodes(BasicTreeNode<NodeData> treeTopology) {
        Set<PhyloNode> nodes = new HashSet<PhyloNode>();
        getBasicTreeNodesValuesRec(treeTopology, nodes);
        return nodes;
    }
    
    /**
     * Adds the phylo-nodes of 'topologyNode' to 'nodes'
     * @param topologyNode The tree to add to nodes
     * @param nodes the set to add to
     */
    private void getBasicTreeNodesValuesRec(BasicTreeNode<NodeData> topologyNode, Set<PhyloNode> nodes) {
        // Adds null for an id that has no node in the current map.
        nodes.add(getNodeByInvariantId(topologyNode.getValue().invariantId));
        for (BasicTreeNode<NodeData> child : topologyNode.children()) {
            getBasicTreeNodesValuesRec(child, nodes);
        }
    }

    /**
     * Returns a BasicTreeNode objects with NodeData values
     * identical to the topology of the tree.
     */
    private BasicTreeNode<NodeData> getTreeTopology(PhyloTree tree) {
        return getTreeTopologyRec(tree.getRoot());
    }
    
    /**
     * Returns a BasicTreeNode objects with NodeData values
     * identical to the topology of the node and it's children.
     */
    private BasicTreeNode<NodeData> getTreeTopologyRec(PhyloNode node) {
        // Captures invariant id, branch length and bootstrap value of the node as they are at this
        // moment.
        BasicTreeNode<NodeData> res = new BasicTreeNode<NodeData>(new NodeData(node));
        if (!node.isLeaf()) {
            for (PhyloNode child : IteratorTools.foreach(node.getChildIterator())) {
                res.addChild(getTreeTopologyRec(child));
            }
        }
        return res;
    }
    
    /**
     * Stores invariant id, bootstrap-value and branch length for each node
     * in a BasicTreeNode.
     * 
     * Is read-only.
     */
    private static class NodeData implements Serializable {
        private static final long serialVersionUID = 6625399194460555531L;
        public final int invariantId;
        public final double branchLength;
        public final Integer bootstrapValue;
        public NodeData(PhyloNode node) {
            // The bootstrap value is kept as an Integer and may be null. The id and branch length
            // are primitives.
            this(TreeInvariantIdTools.getInvariantId(node), node.getBranchLength(), 
                    PhyloTools.getBootstrapValue(node));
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
         * The layout is {Integer invariantId, Double branchLength, Integer bootstrapValue}. load
         * reads the same positions back.
         */
        public Object save() {
            return new Object[] {
                invariantId,
                branchLength,
                bootstrapValue
            };
        }
        public static NodeData load(Object state) {
            Object[] v = (Object[])state;
            // The first two entries are unboxed, so a null there throws NullPointerException. A
            // null bootstrap value is kept as null.
            return new NodeData(
                    (Integer)v[0],
                    (Double)v[1],
                    (Integer)v[2]);
        }
    } // NodeData
    
    /**
     * BasicTree objects can events be used to store bootstrap-values and
     * tree topologies of trees.
     * <p>
     * Manipulation of the tree-object is the responsibility of the caller.
     * <p>
     * Is not thread-safe unless you synchronize the the addChild method or
     * unless the users of the tree also use explicit synchronization.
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
            StringBuffer res = new StringBuffer();
            toStringRec(this, res);
            return res.toString();
        }
        private void toStringRec(BasicTreeNode<T> node, StringBuffer res) {
            if (node.isLeaf()) {
                res.append(node.getValue());
            }
            else {
                // Produces e.g. "a(b,c)". A non-leaf always has at least one child, so there is
                // always a trailing comma to delete at the end.
                res.append(String.format("%s(", node.getValue()));
                for (BasicTreeNode<T> child : node.children()) {
                    toStringRec(child, res);
                    res.append(',');
                }
                res.deleteCharAt(res.length()-1);
                res.append(')');
            }
        }
        
        /**
         * Index 0 must hold the node's own state and every later entry is a child list. An empty
         * list throws IndexOutOfBoundsException.
         */
        public static BasicTreeNode<NodeData> loadNodeDataTree(List<?> state) {
            BasicTreeNode<NodeData> res = new BasicTreeNode<NodeData>(NodeData.load(state.get(0)));
            for (int i=1; i<state.size(); i++) {
                res.addChild(loadNodeDataTree((List)state.get(i)));
            }
            return res;
        }
        public List<Object> saveNodeDataTree() {
            
            // The value of this node must be of NodeData type
            if (!getValue().getClass().equals(NodeData.class)) {
                throw new IllegalStateException("Cannot saveNodeDataTree() on a tree that does not have NodeData values");
            }
            
            // Create result
            List<Object> res = new ArrayList<Object>();
            
            // Add our own data
            res.add(((NodeData)getValue()).save());
            
            // Recusively add children
            for (BasicTreeNode<T> child : children()) {
                res.add(child.saveNodeDataTree());
            }
            
            return res;
        }
        
    } // BasicTreeNode

    public int getInvariantId(PhyloNode node) {
        return TreeInvariantIdTools.getInvariantId(node);
    }

    /**
     * Returns null for ids not present when the map was last built, either in the constructor or
     * in resetTree.
     */
    public PhyloNode getNodeByInvariantId(int invariantId) {
        return this.invariantIdToPhyloNode.get(invariantId);
    }
 
}
