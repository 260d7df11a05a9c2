/*
 * Reorders the leaf rows of a binary clustering tree so that a heat map's values gather near its
 * diagonal, by choosing for each internal node which child is drawn first. reorder builds TreeNode
 * objects from a child-to-parent array. rotateTreeAtNodes then visits the internal nodes
 * breadth-first, flips each node's pivot flag, and keeps the flip only if TreeScorer reports a
 * lower score than any seen before. getOrderedLeaves turns the current pivot flags into a
 * left-to-right leaf list by giving each leaf its root path as booleans and sorting those paths,
 * packed into longs. reorder returns the parent array rewritten for the new leaf order, together
 * with the matching row permutation.
 */
package com.zalvevio.api.clc.graphics.heatmap;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class HeatMapRowOrderer {

    /**
     * Width of one long: paths of up to this many steps pack into a single long, and longer ones
     * are split across an array.
     */
    private static final int BOOLS_PER_LONG = 64;
    
    /**
     * Marks a TreeNode whose second child has not been added.
     */
    private static final int NOT_SET = -1;

    /**
     * rowsTree maps each child id at index i to its parent id, with the root id in the last slot.
     * Leaves are ids that never appear as a parent and are expected to be the row indexes 0 to
     * rowNames.size()-1. The returned array keeps this layout, with slot i holding the parent of
     * the leaf now shown at row i; rowsTree itself is only read.
     */
    public static Pair<int[], Permutation> reorder(ValueAccessor accessor, List<String> rowNames, int[] rowsTree,
            int columnCount) {

        // The child loop below stops before the last slot, so that slot only names the root; the
        // node array is sized to hold ids 0 through the root id.
        int rootNodeIndex = rowsTree[rowsTree.length - 1];

        TreeNode[] nodes = new TreeNode[1 + rootNodeIndex];
        //Create nodes
        for (int i = 0; i < rowsTree.length - 1; i++) {
            int parentIndex = rowsTree[i];
            // The first child seen for a parent becomes nodeLeft and the second becomes nodeRight;
            // a third child makes addChild throw. Ids left null here are leaves.
            if (nodes[parentIndex] == null) {
                nodes[parentIndex] = new TreeNode(i);
            } else {
                //guaranteed one of Left/Right is set, set the one that is not
                nodes[parentIndex].addChild(i);
            }
        }

        TreeScorer scorer = new TreeScorer(accessor, rowNames.size(), columnCount);
        TreeNode root = nodes[rootNodeIndex];

        // Changes only the pivot flags of the nodes in place; parent and child ids stay as built
        // above.
        rotateTreeAtNodes(root, nodes, scorer);
        
        // Leaf ids in display order after rotation; for example, [2, 0, 1] means old row 2 is now
        // drawn first.
        int[] rowIndexes = getOrderedLeaves(root, nodes).stream().mapToInt(x -> x).toArray();
        
        //follow indexes of rowIndexes and set from oldChildToOldParent
        int[] oldChildToOldParent = rowsTree;
        
        int[] newRowsTree = new int[rowsTree.length];
        
        // Rearranges the leaf entries so that slot i describes the leaf now at row i; with the
        // example above, newRowsTree[0] takes the parent of old row 2.
        for (int i = 0; i < rowIndexes.length; i++) {
            newRowsTree[i] = oldChildToOldParent[rowIndexes[i]];
        }
        
        //Copy the rest (id of the parents are unchanged)
        for (int i = rowIndexes.length; i < newRowsTree.length; i++) {
            // Internal node ids keep their slots, since pivoting only swaps child order and never
            // renumbers parents.
            newRowsTree[i] = oldChildToOldParent[i];
        }
        
        //Inverted order
        int[] rowPermutation = new int[rowIndexes.length]; 
        // Inverts the order so that the array maps each old row to its new position: rowIndexes
        // [2, 0, 1] gives rowPermutation [1, 2, 0].
        for(int i = 0; i< rowIndexes.length; i++) {
            rowPermutation[rowIndexes[i]] = i;
        }
        
        Permutation permutation = PermutationTools.getRearrangement(rowPermutation);
        
        return Pair.of(newRowsTree, permutation);
    }

    /**
     * Runs a greedy single pass. Each internal node is tried once flipped, and the flip is kept
     * only if the whole leaf order scores strictly below the best score so far; a tie reverts it.
     * Each trial rebuilds the full leaf order and rescores every cell.
     */
    private static void rotateTreeAtNodes(TreeNode root, TreeNode[] nodes, TreeScorer scorer) {
        
        List<Integer> leaves = getOrderedLeaves(root, nodes);
        // Sets the scorer's best score to the unrotated order's score, so the first flip must beat
        // the starting layout rather than Double.MAX_VALUE.
        scorer.calculateOffDiagonalScore(leaves);

        // add appends at the tail and pop takes from the head, so this deque acts as a FIFO queue
        // and parents are tried before their children, level by level.
        Deque<TreeNode> stack = new ArrayDeque<>();
        stack.add(root);

        while (!stack.isEmpty()) {
            TreeNode node = stack.pop();
            boolean oldPivotStatus = node.getPivoted();
            node.setPivoted(!oldPivotStatus);

            leaves = getOrderedLeaves(root, nodes);
            // When the score improves, the scorer also stores it as the new best.
            boolean isBetter = scorer.calculateOffDiagonalScore(leaves);
            if (!isBetter) {
                node.setPivoted(oldPivotStatus);
            }

            //Add children (may be leafs)
            if (nodes[node.nodeLeft] != null) {
                // Only internal nodes are queued; leaf ids have no TreeNode and carry no pivot
                // flag.
                stack.add(nodes[node.nodeLeft]);
            }

            // nodeRight stays NOT_SET for a node with a single child, so it is checked before
            // being used as an index.
            if (node.nodeRight != NOT_SET && nodes[node.nodeRight] != null) {
                stack.add(nodes[node.nodeRight]);
            }
        }
    }
    
    /**
     * Supplies the heat map value at an original row id and a column index; rows are addressed by
     * their ids before reordering.
     */
    public interface ValueAccessor {
        double getValue(int row, int column);
    }
    
    /**
     * Scores a row order by how far the value mass lies from the diagonal, and remembers the
     * lowest score seen across calls.
     */
    private static class TreeScorer {
        /**
         * Starts at the maximum so that the first finite score is accepted.
         */
        private double bestScore = Double.MAX_VALUE;
        private ValueAccessor values;
        private int rowCount;
        private int columnCount;

        TreeScorer(ValueAccessor accessor, int rowCount, int columnCount) {
            values = accessor;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
        }

        /**
         * Each cell adds its value times the distance between its display row position and its
         * column scaled to row units. With 4 rows and 2 columns the scaling is 2, so a value of 3
         * shown at row 1 in column 1 adds 3 * |1 - 2| = 3. Returns true only for a strictly lower
         * score than bestScore, which it then adopts.
         */
        boolean calculateOffDiagonalScore(List<Integer> rowIndexes) {
            double score = 0;
            // Stretches column indexes onto the row axis so that the diagonal runs corner to
            // corner even when the matrix is not square.
            double scaling = ((double)rowCount) / columnCount;
            if (rowCount != rowIndexes.size())
                throw new IllegalArgumentException("Mismatch in row count " + rowCount + " " + rowIndexes.size());
            for (int rowIndex = 0; rowIndex < rowIndexes.size(); rowIndex++) {
                int rowIndexIntoValues = rowIndexes.get(rowIndex);
                double weightedDistanceToDiagonal = 0;
                for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                    weightedDistanceToDiagonal += values.getValue(rowIndexIntoValues, colIndex) * Math.abs(rowIndex - scaling * colIndex);
                }
                score += weightedDistanceToDiagonal;
            }

            boolean isBetter = score < bestScore;
            if (isBetter) {
                bestScore = score;
            }
            return isBetter;
        }
    }
    
    /**
     * Walks the tree breadth-first and gives each reached node its path from the root: false for
     * the child visited first and true for the second. A pivoted node visits its right child
     * first. Leaves are recorded with that path and with the side of their parent they sit on,
     * then sorted by path to give the left-to-right leaf order.
     */
    private static List<Integer> getOrderedLeaves(TreeNode root, TreeNode[] nodes) {
        
        Queue<TreeNodeAndVisitOrder> toProcess = new LinkedList<>();
        boolean[] rootBinaryVisitOrders = new boolean[0];
        toProcess.add(new TreeNodeAndVisitOrder(root, rootBinaryVisitOrders));

        List<TreeNodeAndLeafListState> leafNodeList = new ArrayList<>();

        while (!toProcess.isEmpty()) {
            TreeNodeAndVisitOrder nodeAndOrder = toProcess.remove();
            TreeNode node = nodeAndOrder.getNode();
            // A child id with no TreeNode is a leaf.
            boolean hasLeftLeaf = nodes[node.nodeLeft] == null;
            boolean hasRightLeaf = nodes[node.nodeRight] == null;

            boolean[] binaryVisitOrders = nodeAndOrder.getBinaryVisitOrders();
            // Each child gets its own copy of the parent path, extended by one step, so sibling
            // paths share a prefix but never share an array.
            boolean[] firstChildBinaryVisitOrders = Arrays.copyOf(binaryVisitOrders, binaryVisitOrders.length + 1);
            firstChildBinaryVisitOrders[binaryVisitOrders.length] = false;
            boolean[] secondChildBinaryVisitOrders = Arrays.copyOf(binaryVisitOrders, binaryVisitOrders.length + 1);
            secondChildBinaryVisitOrders[binaryVisitOrders.length] = true;
            
            // Pivoting swaps which child receives the false (first) step; neither child's subtree
            // is altered.
            if (node.isPivoted) {

                if (hasRightLeaf) {
                    leafNodeList.add(new TreeNodeAndLeafListState(node, firstChildBinaryVisitOrders, LeafListState.USE_RIGHT));
                } else {
                    toProcess.add(new TreeNodeAndVisitOrder(nodes[node.nodeRight], firstChildBinaryVisitOrders));
                }

                if (hasLeftLeaf) {
                    leafNodeList.add(new TreeNodeAndLeafListState(node, secondChildBinaryVisitOrders, LeafListState.USE_LEFT));
                } else {
                    toProcess.add(new TreeNodeAndVisitOrder(nodes[node.nodeLeft], secondChildBinaryVisitOrders));
                }
            } else {

                if (hasLeftLeaf) {
                    leafNodeList.add(new TreeNodeAndLeafListState(node, firstChildBinaryVisitOrders, LeafListState.USE_LEFT));
                } else {
                    toProcess.add(new TreeNodeAndVisitOrder(nodes[node.nodeLeft], firstChildBinaryVisitOrders));
                }

                if (hasRightLeaf) {
                    leafNodeList.add(new TreeNodeAndLeafListState(node, secondChildBinaryVisitOrders, LeafListState.USE_RIGHT));
                } else {
                    toProcess.add(new TreeNodeAndVisitOrder(nodes[node.nodeRight], secondChildBinaryVisitOrders));
                }
            }
        }
        
        // The breadth-first list is grouped by depth, so it is re-sorted by path to get the
        // depth-first, left-to-right order.
        List<TreeNodeAndLeafListState> ordered = getInDepthFirstOrder(leafNodeList); 
        
        List<Integer> indexes = new ArrayList<>();
        for (TreeNodeAndLeafListState value : ordered) {
            TreeNode node = value.getNode();
            LeafListState state = value.getLeafListState();
            switch (state) {
                case USE_LEFT:
                    indexes.add(node.nodeLeft);
                    break;
                case USE_RIGHT:
                    indexes.add(node.nodeRight);
                    break;
                default:
                    break;
            }
        }
        
        return indexes;
    }
    
    /**
     * Sorts leaves lexicographically by path. Every path is padded with zero bits to the longest
     * length, so a shorter path compares as if followed by first-child steps. Because no leaf's
     * path is a prefix of another's, distinct leaves still differ at some step present in both
     * paths.
     */
    private static List<TreeNodeAndLeafListState> getInDepthFirstOrder(List<TreeNodeAndLeafListState> leafNodeList) {
        int maxBinaryVisitOrderLength = 0;
        for (TreeNodeAndLeafListState leafNode : leafNodeList) {
            maxBinaryVisitOrderLength = Math.max(maxBinaryVisitOrderLength, leafNode.getBinaryVisitOrders().length);
        }
        
        // Paths of up to 64 steps fit in one long; deeper trees use one long per 64 steps.
        if (maxBinaryVisitOrderLength <= BOOLS_PER_LONG) {
            List<SingleLongEntry> entries = new ArrayList<>(leafNodeList.size());
            
            for (TreeNodeAndLeafListState leafNode : leafNodeList) {
                long compressedVisitOrder = getCompressedVisitOrder(leafNode.getBinaryVisitOrders(), maxBinaryVisitOrderLength);
                entries.add(new SingleLongEntry(leafNode, compressedVisitOrder, maxBinaryVisitOrderLength));
            }
            Collections.sort(entries, new SingleLongEntryComparator());
            
            List<TreeNodeAndLeafListState> result = new ArrayList<>(entries.size());
            
            for (SingleLongEntry entry : entries) {
                result.add(entry.leafNode);
            }
            
            return result;
        } else {
            List<MultipleLongEntry> entries = new ArrayList<>(leafNodeList.size());
            
            for (TreeNodeAndLeafListState leafNode : leafNodeList) {
                long[] compressedVisitOrder = getCompressedVisitOrderMultiple(leafNode.getBinaryVisitOrders(), maxBinaryVisitOrderLength);
                entries.add(new MultipleLongEntry(leafNode, compressedVisitOrder, maxBinaryVisitOrderLength));
            }
            Collections.sort(entries, new MultipleLongEntryComparator());
            
            List<TreeNodeAndLeafListState> result = new ArrayList<>(entries.size());
            
            for (MultipleLongEntry entry : entries) {
                result.add(entry.leafNode);
            }
            
            return result;
        }
    }
    
    /**
     * Packs the path with its first step as the most significant bit. With
     * maxBinaryVisitOrderLength 4, [true, false, true] gives 0b1010 = 10 and [false, true] gives
     * 0b0100 = 4, so the latter sorts first.
     */
    static long getCompressedVisitOrder(boolean[] binaryVisitOrders, int maxBinaryVisitOrderLength) {
        long result = 0;
        
        for (int i = 0; i < binaryVisitOrders.length; i++) {
            if (binaryVisitOrders[i]) {
                result |= 1L << (maxBinaryVisitOrderLength - 1 - i);
            }
        }
        
        return result;
    }
    
    static long[] getCompressedVisitOrderMultiple(boolean[] binaryVisitOrders, int maxBinaryVisitOrderLength) {
        // Ceiling division: for 70 steps, floorDiv(-70, 64) is -2, which gives 2 longs.
        int bins = - Math.floorDiv(-maxBinaryVisitOrderLength, BOOLS_PER_LONG); //this is ceil
        long[] result = new long[bins];

        for (int i = 0; i < binaryVisitOrders.length; i++) {
            if (binaryVisitOrders[i]) {
                int position = (maxBinaryVisitOrderLength - 1 - i);
                // Higher positions go into lower array indexes, so index 0 holds the earliest
                // steps. For length 70, step 0 has position 69 and lands in bin 0 at bit 5, while
                // step 6 has position 63 and lands in bin 1 at bit 63.
                int bin = bins - 1 - (position / BOOLS_PER_LONG);
                int positionInBin = position % BOOLS_PER_LONG;
                result[bin] |= 1L << positionInBin;
            }
        }
        
        return result;
    }
    
    private static class SingleLongEntry {
        private final TreeNodeAndLeafListState leafNode;
        private final long compressedVisitOrder;
        private final int visitOrderLength;
        
        public SingleLongEntry(TreeNodeAndLeafListState leafNode, long compressedVisitOrder, int visitOrderLength) {
            this.leafNode = leafNode;
            this.compressedVisitOrder = compressedVisitOrder;
            this.visitOrderLength = visitOrderLength;
        }
    }
    
    private static class SingleLongEntryComparator implements Comparator<SingleLongEntry> {

        @Override
        public int compare(SingleLongEntry o1, SingleLongEntry o2) {
            long compressedVisitOrder1 = o1.compressedVisitOrder;
            long compressedVisitOrder2 = o2.compressedVisitOrder;
            
            // The unsigned comparison keeps the order correct when a path has 64 steps and its
            // first step occupies the sign bit.
            int byVisitOrder = Long.compareUnsigned(compressedVisitOrder1, compressedVisitOrder2);
            if (byVisitOrder != 0)
                return byVisitOrder;
            
            //Lower order first
            return Integer.compare(o1.visitOrderLength, o2.visitOrderLength);
        }

    }
    
    private static class MultipleLongEntry {
        private final TreeNodeAndLeafListState leafNode;
        private final long[] compressedVisitOrder;
        private final int visitOrderLength;
        
        public MultipleLongEntry(TreeNodeAndLeafListState leafNode, long[] compressedVisitOrder, int visitOrderLength) {
            this.leafNode = leafNode;
            this.compressedVisitOrder = compressedVisitOrder;
            this.visitOrderLength = visitOrderLength;
        }
    }
    
    private static class MultipleLongEntryComparator implements Comparator<MultipleLongEntry> {

        @Override
        public int compare(MultipleLongEntry o1, MultipleLongEntry o2) {
            long[] compressedVisitOrder1 = o1.compressedVisitOrder;
            long[] compressedVisitOrder2 = o2.compressedVisitOrder;
            
            // Bins are compared starting from index 0, which holds the earliest steps; both arrays
            // have the same length because every entry is packed with the same maximum length.
            for (int i = 0; i < compressedVisitOrder1.length; i++) {
                int byVisitOrder = Long.compareUnsigned(compressedVisitOrder1[i], compressedVisitOrder2[i]);
                if (byVisitOrder != 0)
                    return byVisitOrder;
            }

            //Lower order first
            return Integer.compare(o1.visitOrderLength, o2.visitOrderLength);
        }

    }
    
    /**
     * Tells whether the recorded leaf is its parent's nodeLeft or its nodeRight.
     */
    private static enum LeafListState {
        USE_LEFT,
        USE_RIGHT;
    }
    
    /**
     * Queue entry that pairs a node still to expand with its path from the root.
     */
    private static class TreeNodeAndVisitOrder {
        
        private final TreeNode node;
        private final boolean[] binaryVisitOrders;

        public TreeNodeAndVisitOrder(TreeNode node, boolean[] binaryVisitOrders) {
            this.node = node;
            this.binaryVisitOrders = binaryVisitOrders;
        }

        public TreeNode getNode() {
            return node;
        }

        public boolean[] getBinaryVisitOrders() {
            return binaryVisitOrders;
        }

        @Override
        public String toString() {
            return node + " in order " + Arrays.toString(binaryVisitOrders);
        }
    }
    
    /**
     * A leaf found during the walk, identified through its parent node and side, plus the leaf's
     * own root path used for sorting.
     */
    private static class TreeNodeAndLeafListState {

        private final TreeNode node;
        private final boolean[] binaryVisitOrders;
        private final LeafListState leafListState;

        public TreeNodeAndLeafListState(TreeNode node, boolean[] binaryVisitOrders, LeafListState leafListState) {
            this.node = node;
            this.binaryVisitOrders = binaryVisitOrders;
            this.leafListState = leafListState;
        }

        public TreeNode getNode() {
            return node;
        }

        public boolean[] getBinaryVisitOrders() {
            return binaryVisitOrders;
        }

        public LeafListState getLeafListState() {
            return leafListState;
        }

        @Override
        public String toString() {
            return node + " in state " + leafListState + " and orders " + Arrays.toString(binaryVisitOrders);
        }

    }

    /**
     * Represents a two legged node
     */
    private static class TreeNode {

        /**
         * nodeLeft is the first child id given for this parent and nodeRight the second; either id
         * may name a leaf or an internal node.
         */
        private final int nodeLeft;
        private int nodeRight = NOT_SET;

        /**
         * When true, the children are drawn right before left; this is the only state that
         * rotation changes.
         */
        private boolean isPivoted = false;

        TreeNode(int firstChild) {
            nodeLeft = firstChild;
        }

        /**
         * Accepts exactly one second child; any further call throws.
         */
        void addChild(int lastChild) {

            if (nodeRight != NOT_SET) {
                throw new IllegalArgumentException("Cannot add two right children " + nodeRight + " and " + lastChild);
            }
            nodeRight = lastChild;
        }

        public void setPivoted(boolean isPivoted) {
            this.isPivoted = isPivoted;
        }

        public boolean getPivoted() {
            return isPivoted;
        }

        @Override
        public String toString() {
            return "TreeNode [Left=" + nodeLeft + ", Right=" + nodeRight + ", isPivoted=" + isPivoted + "]";
        }

    }

}
