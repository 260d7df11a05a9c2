package com.zalvevio.api.clc.main.base.experiment.statistics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Utility functions for dealing with binary trees.
 *
 * Trees are represented by the node indices:
 * a node with index k points to its parent at node index {@code tree[k]}.
 *
 * Nodes without parents point to themselves.
 * Leaf nodes must be located first in the array, with the root last.
 * A correctly formatted tree with two leaves looks like this: {2, 2, 2}.
 *
 */
public final class TreeTools {

    private TreeTools() {
        // It doesn't make sense to have an instance of this class
    }

    /**
     * Create a balanced binary tree with the specified number of leaves.
     * Take care to use the expected type of the tree representation (see above).
     *
     * For examples:
     * {@code createTree(5)} will return the tree {5, 5, 6, 6, 8, 7, 7, 8, 8}.
     *
     * @param leaves Number of leaves in the balanced tree
     * @return A balanced tree
     */
    public static int[] createTree(int leaves) {
        // coInds.get(k) is the parent of node k. Parent indices are handed out upward from the
        // leaf count, so list position and node index stay aligned.
        List<Integer> coInds = new ArrayList<>();
        int leavesLeft = leaves;
        // Slot of a node carried up unpaired from an earlier level, or -1 when none is waiting; it
        // is filled once that node gets paired.
        int freeParentInd = -1;

        int nodes = leaves;
        // Each pass pairs neighbours within one level, and an odd last node moves up as the last
        // node of the next level. For 5 leaves the levels hold 5, 3, 2 and 1 nodes.
        while (1 < nodes) {
            int newNodes = 0;
            int k = 0;
            while (k < nodes) {
                if (k == nodes - 1) {
                    if (freeParentInd < 0) {
                        // The last node has no partner; reserve a slot for its parent.
                        freeParentInd = coInds.size();
                        coInds.add(0);
                    }
                    ++k;
                } else {
                    int parent = leavesLeft++;
                    // The carried node is always last, so the node at nodes-2 is the one paired
                    // with it.
                    if (k == nodes - 2 && 0 <= freeParentInd) {
                        // Use this parent for the reserved slot as well.
                        coInds.add(parent);
                        coInds.set(freeParentInd, parent);
                        freeParentInd = -1;
                    } else {
                        coInds.add(parent);
                        coInds.add(parent);
                    }
                    k += 2;
                }
                ++newNodes;
            }
            nodes = newNodes;
        }

        // The root points to itself at index 2n-2 for n leaves. Passing 0 or 1 leaves yields {0}.
        coInds.add(coInds.size());

        int[] ret = new int[coInds.size()];
        for (int k = 0; k < coInds.size(); ++k) {
            ret[k] = coInds.get(k);
        }

        return ret;
    }

    /**
     * Gets the number of leaves represented by the specified tree.
     *
     * @param tree Tree representation of interest
     * @return The number of leaves in {@code tree}
     */
    public static int getLeafCount(int[] tree) {
        // A full binary tree with n leaves has 2n-1 nodes, so length 9 gives 5.
        return (tree.length + 1) / 2;
    }


    /**
     * Get the number of levels of the specified tree.
     * @param tree Tree of interest
     * @return Number of levels in the tree
     */
    public static int getLevelCount(int[] tree) {
        // Compaction overwrites entries, so the caller's array is left unchanged.
        tree = tree.clone();
        int leavesLeft = getLeafCount(tree);
        int levels = 1;
        while (1 < leavesLeft) {
            // Merge sibling pairs into their parents, compacting the current level
            int newIndex = 0;
            int oldIndex = 0;
            while (oldIndex < leavesLeft) {
                int pointedTo = tree[oldIndex];
                // Adjacent entries with the same parent are siblings and merge into one entry
                // holding the grandparent. Other entries are copied down unchanged, so siblings
                // must be adjacent.
                if (oldIndex == leavesLeft - 1 || tree[oldIndex + 1] != tree[oldIndex]) {
                    tree[oldIndex - newIndex] = pointedTo;
                    ++oldIndex;
                    continue;
                }
                // Internal node indices are at least the original leaf count, and only slots below
                // leavesLeft are overwritten, so tree[pointedTo] still holds the original parent.
                // The root points to itself.
                tree[oldIndex - newIndex] = tree[pointedTo];
                ++newIndex;
                oldIndex += 2;
            }
            leavesLeft -= newIndex;
            ++levels;
        }

        // For createTree(5), the entries {5,5,6,6,8} become {7,7,8}, then {8,8}, then {8}, giving
        // 4 levels.
        return levels;
    }

    /**
     * For a node in the specified tree, determine the range of original leaves covered by
     * that node.
     *
     * @param tree Tree of interest
     * @param nodeInd Index of the node of interest
     * @return A {@code DoubleInt} object with start coverage index (inclusive) in {@code n1} and
     * end index (exclusive) as {@code n2}.
     * @throws IllegalArgumentException if {@code nodeInd} is out of the bounds for {@code tree}
     */
    public static DoubleInt getLeafCoverage(int[] tree, int nodeInd) {
        if (nodeInd < 0 || tree.length <= nodeInd) {
            throw new IllegalArgumentException("Node index out of bounds");
        }

        int leavesLeft = getLeafCount(tree);
        if (nodeInd == tree.length - 1) {
            return new DoubleInt(0, leavesLeft);
        }

        if (nodeInd < leavesLeft) {
            // nodeInd is a leaf index
            return new DoubleInt(nodeInd, nodeInd + 1);
        }

        // For each original leaf, we have the corresponding range of leaves.
        // As we merge nodes, we merge the corresponding leaf ranges.
        DoubleInt[] leaves = new DoubleInt[leavesLeft]; // No need for more ranges
        for (int k = 0; k < leaves.length; ++k) {
            leaves[k] = new DoubleInt(k, k + 1);
        }

        tree = tree.clone();
        // Numbers internal nodes in the order the merges create them. This matches the tree only
        // when internal nodes are numbered level by level from left to right, as createTree does.
        int nodeCount = leavesLeft;
        while (1 < leavesLeft) {
            // Merge sibling pairs into their parents, compacting the current level
            int newIndex = 0;
            int oldIndex = 0;
            while (oldIndex < leavesLeft) {
                int pointedTo = tree[oldIndex];
                if (oldIndex == leavesLeft - 1 || tree[oldIndex + 1] != tree[oldIndex]) {
                    tree[oldIndex - newIndex] = pointedTo;
                    // Fields are copied instead of references, so no two slots share one
                    // DoubleInt.
                    leaves[oldIndex - newIndex].n1 = leaves[oldIndex].n1;
                    leaves[oldIndex - newIndex].n2 = leaves[oldIndex].n2;
                    ++oldIndex;
                    continue;
                }
                tree[oldIndex - newIndex] = tree[pointedTo];
                leaves[oldIndex - newIndex].n1 = leaves[oldIndex].n1;
                // The merged range runs from the left sibling's start to the right sibling's end;
                // for example, [0,1) and [1,2) give [0,2).
                leaves[oldIndex - newIndex].n2 = leaves[oldIndex + 1].n2;

                if (nodeCount == nodeInd) {
                    return leaves[oldIndex - newIndex];
                }

                ++newIndex;
                ++nodeCount;
                oldIndex += 2;
            }
            leavesLeft -= newIndex;
        }

        // Reached only when the tree's internal nodes are not numbered in merge order.
        throw new AssertionError(); // Should always return in the loop above
    }

    /**
     * Get a permutation mapping the tree to the corresponding list. In the list representation
     * of the tree, nodes can has any number of children, while each node still as at most one
     * parent. each row representing a node having it children.
     *
     * The permutation {@code p = getChildPermutation(tree)} should be applied to a list of
     * objects as {@code rearrangedTree = PermutationTools.getRearrangedList(tree, p)}
     *
     * @param tree Tree to map to the list representation
     * @return A permutation used for applying the list representation of the tree
     */
    public static Permutation getChildPermutation(int[] tree) {
        List<Integer> order = getOrderedChildren(tree);
        // order holds only leaves, and a full tree has (length+1)/2 of them.
        int[] childInd = new int[(tree.length + 1) / 2];
        for (int k = 0; k < childInd.length; ++k) {
            childInd[k] = order.get(k);
        }

        return PermutationTools.getRearrangement(childInd).getInverse();
    }

    /**
     * Get indices of child nodes in the specified tree in the order they appear.
     *
     * @param tree The tree to be ordered
     * @return The indices of the children in the correct order
     */
    public static List<Integer> getOrderedChildren(int[] tree) {
        DoubleInt[] children = new DoubleInt[tree.length];
        for (int k = 0; k < tree.length; ++k) {
            if (k == tree[k]) {
                continue; // Skip root
            }
            // children[p] keeps the children of p with the smaller index in n1. n2 stays -1 while
            // p has only one child.
            DoubleInt parent = children[tree[k]];
            if (parent == null) {
                children[tree[k]] = new DoubleInt(k, -1);
                continue;
            }
            if (parent.n1 < k) {
                parent.n2 = k;
                continue;
            }
            parent.n2 = parent.n1;
            parent.n1 = k;
        }

        List<Integer> order = new ArrayList<>();
        Stack<Integer> stack = new Stack<>();
        // The root must be last, as the tree layout requires.
        stack.push(tree.length - 1); // Start with root

        orderChildren(children, stack, order);

        return order;
    }

    /**
     * Iterative method used for getting ordered children.
     *
     * @param children Children to order
     * @param stack Stack of children left to order
     * @param order List to which ordered leaves are appended
     */
    private static void orderChildren(DoubleInt[] children, Stack<Integer> stack, List<Integer> order) {
        while (!stack.isEmpty()) {
            int node = stack.pop();
            DoubleInt nodeChildren = children[node];
            if (nodeChildren == null) {
                order.add(node); // No children, so it's a leaf - add it
            } else {
                int c1 = nodeChildren.n1;
                int c2 = nodeChildren.n2;
                // c2 is pushed before c1, so c1 pops first and leaves come out left to right
                // depth-first. For example, {2,2,2} gives {0, 1}. An explicit stack avoids
                // recursion depth limits.
                if (0 <= c2) { // Second child present
                    stack.push(c2);
                }
                stack.push(c1);
            }
        }
    }
}
