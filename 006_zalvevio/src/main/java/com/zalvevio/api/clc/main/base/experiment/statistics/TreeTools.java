package com.zalvevio.api.clc.main.base.experiment.statistics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A cluster tree is collection of merges like there is made when making
 * agglomerative or divisive hierarchical clusterings. These trees are stored
 * internally as a single integer arrays.
 *
 */
public final class TreeTools {

    private TreeTools() {
        // Only static methods
    }

    /**
     * Create a balanced tree over the given number of leaves. Each value in the
     * returned array is the index of the parent node of the node at that index.
     * The leaves are at indices 0 to numberOfLeaves-1, the internal nodes
     * follow, and the root is the last element, pointing to itself.
     *
     * @param numberOfLeaves
     * @return the parent array
     */
    public static int[] createTree(int numberOfLeaves) {
        // Entries are appended in node order, so a list index equals a node index. For n ≥ 1
        // leaves the result has 2n-1 entries.
        List<Integer> tree = new ArrayList<>();
        int newNode = numberOfLeaves;
        // Index of the one node still waiting for a parent, or -1. It is always the last element
        // of its level and is paired with the last new node of a later level.
        int dangler = -1;

        int oldLevel = numberOfLeaves;
        while (1 < oldLevel) {
            int newLevel = 0;
            for (int i = 0; i < oldLevel; newLevel++) {
                // If a dangler is already waiting, this last slot is that dangler carried up, so
                // nothing is added. Otherwise the last node becomes the dangler with a placeholder
                // parent of 0.
                if (i == oldLevel - 1) {
                    if (dangler < 0) {
                        // This is there is an odd number of elements in the previous level
                        // So the found element will get a parent 2 levels up
                        dangler = tree.size();
                        tree.add(0);
                    }
                    i++;
                } else {
                    newNode++;

                    // The pair is the last new node and the waiting dangler. Both get the same
                    // parent, the dangler by overwriting its placeholder.
                    if (i == oldLevel - 2 && 0 <= dangler) {
                        // Only one left in the array from last time
                        tree.add(newNode - 1);
                        tree.set(dangler, newNode - 1);
                        dangler = -1;
                    } else {
                        tree.add(newNode - 1);
                        tree.add(newNode - 1);
                    }
                    i += 2;
                }
            }
            oldLevel = newLevel;
        }

        // The root is its own parent. With 3 leaves the result is [3, 3, 4, 4, 4]; with 5 leaves
        // it is [5, 5, 6, 6, 8, 7, 7, 8, 8]. With 0 or 1 leaf it is [0].
        tree.add(tree.size());

        int[] treeArr = new int[tree.size()];
        for (int i = 0; i < tree.size(); i++) {
            treeArr[i] = tree.get(i);
        }

        return treeArr;
    }

    public static int getLeafCount(int[] tree) {
        // A binary tree with n leaves has n-1 internal nodes, so its length is 2n-1. For example,
        // length 7 gives 4 leaves.
        return (tree.length + 1) / 2;
    }

    /**
     *
     * @param tree [IN] A tree structure where each node at index i of the
     * argument points to its parent node. The root node always points to
     * itself. A tree with no internal nodes (e.g. only one node) has length 1
     * with tree[0]=0.
     * @return The total number of levels in this tree. A tree with a single
     * leaf has 1 level.
     */
    public static int getLevelCount(int[] tree) {
        /*
           The first nRemainingLeaves entries of the copy hold the parents of
           the nodes on the current level. Two adjacent nodes with the same
           parent are merged into that parent, and the parent's own parent
           is stored in their place.

           For instance the tree might be
           ((AB)(CD)) where A,B,C,D are leaves in 0, 1, 2 and 3.
           The array of parents is
              4, 4, 5, 5, 6, 6, 6
           After the first round the level holds
              6, 6
           and after the second round
              6
           The level is now only of length 1 so we are done and return 3
           as the number of levels.
         */
        int[] tree_ = tree.clone();
        // Siblings must be adjacent on every level, as createTree produces them. A round that
        // merges no pair leaves nRemainingLeaves unchanged.
        int nLeaves = getLeafCount(tree_);
        int nLevels = 1;
        int nRemainingLeaves = nLeaves;
        while (1 < nRemainingLeaves) {
            int nDeletes = 0;
            for (int i = 0; i < nRemainingLeaves; i++) {
                int parent = tree_[i];
                if (i != nRemainingLeaves - 1 && tree_[i + 1] == tree_[i]) {
                    // Skip the current leaf and also the next leaf
                    // since they are merged together on the next level.
                    tree_[i - nDeletes] = tree_[parent];
                    nDeletes++;
                    i++;
                } else {
                    // Save the parent
                    tree_[i - nDeletes] = parent;
                }
            }
            // Move along to the next level
            nRemainingLeaves -= nDeletes;
            nLevels++;
        }
        return nLevels;
    }

    /**
     * Compute (n1, n2) of leaves that are covered by the node in index
     * coordinate.
     *
     * @param tree [IN] A tree structure.
     * @param node [IN] The index of the node. A leaf covers only itself and the
     * root covers all leaves.
     * @return The half-open range (n1, n2) of leaves covered by the node.
     * @throws IllegalArgumentException if the node index is out of bounds.
     */
    public static DoubleInt getLeafCoverage(int[] tree, int node) {
        if (node < 0 || tree.length <= node) {
            throw new IllegalArgumentException("Node index out of bounds");
        }
        int nLeaves = getLeafCount(tree);
        if (node == tree.length - 1) {
            return new DoubleInt(0, nLeaves);
        }
        if (node < nLeaves) {
            return new DoubleInt(node, node + 1);
        }
        // Like tree_, this array is compacted in place each round. Entry k covers the k-th node on
        // the current level.
        DoubleInt[] coverages = new DoubleInt[nLeaves];
        for (int i = 0; i < coverages.length; i++) {
            coverages[i] = new DoubleInt(i, i + 1);
        }
        int[] tree_ = tree.clone();
        int nRemainingLeaves = nLeaves;
        // Counts internal nodes in the order they are met, level by level and left to right,
        // starting at nLeaves. This matches node numbering for trees built as createTree builds
        // them. For example, node 5 of [4, 4, 5, 5, 6, 6, 6] returns (2, 4).
        int nNodes = nRemainingLeaves;
        while (1 < nRemainingLeaves) {
            int nDeletes = 0;
            for (int i = 0; i < nRemainingLeaves; i++) {
                int parent = tree_[i];
                if (i != nRemainingLeaves - 1 && tree_[i + 1] == tree_[i]) {
                    // Skip the current leaf and also the next leaf
                    // since they are merged together on the next level.
                    tree_[i - nDeletes] = tree_[parent];

                    // Slots i and i+1 are read before either is overwritten, because the write
                    // index i-nDeletes is never above i.
                    coverages[i - nDeletes].n1 = coverages[i].n1;
                    coverages[i - nDeletes].n2 = coverages[i + 1].n2;

                    if (nNodes == node) {
                        return coverages[i - nDeletes];
                    }

                    nDeletes++;
                    i++;
                    nNodes++;
                } else {
                    // Save the parent
                    tree_[i - nDeletes] = parent;
                    coverages[i - nDeletes].n1 = coverages[i].n1;
                    coverages[i - nDeletes].n2 = coverages[i].n2;
                }
            }
            // Move along to the next level

            nRemainingLeaves -= nDeletes;
        }
        // Reached only when node is not an internal node met by the merge walk.
        throw new AssertionError();
    }

    /**
     * Compute a Permutation of the leaves from the order in which they are
     * visited by a depth first traversal that visits the left subtree before
     * the right subtree.
     *
     * @param tree [IN] A tree.
     * @return The ordering permutation of the leaf nodes
     */
    public static Permutation getChildPermutation(int[] tree) {
        List<Integer> orderedLeaves = getOrderedChildren(tree);
        // Same as getLeafCount(tree).
        int nLeaves = (tree.length + 1) / 2;
        int[] permutation = new int[nLeaves];
        for (int i = 0; i < nLeaves; i++) {
            permutation[i] = orderedLeaves.get(i);
        }
        return PermutationTools.getRearrangement(permutation).getInverse();
    }

    /**
     * Start at the root and walk down all nodes to get the list of leaf nodes in
     * increasing order (left before right).
     *
     * @param tree The tree.
     * @return The correctly ordered list of leaf numbers.
     */
    public static List<Integer> getOrderedChildren(int[] tree) {

        /*
         * A tree always points up. Now as we may not have information from both
         * left and right child before we decide the parent we must first turn the
         * tree structure upside down
         */
        DoubleInt[] downLinks = new DoubleInt[tree.length];
        for (int i = 0; i < tree.length; i++) {
            int child = i;
            int parent = tree[i];
            // Skips the root's link to itself.
            if (child != parent) {
                DoubleInt links = downLinks[parent];
                if (links == null) {
                    links = new DoubleInt(child, -1);
                    downLinks[parent] = links;
                } else if (links.n1 < child) {
                    links.n2 = child;
                } else {
                    links.n2 = links.n1;
                    links.n1 = child;
                }
            }
        }
        /*
         * Descend the upside down tree. The root is the last node of the tree
         */
        List<Integer> orderedLeaves = new ArrayList<>();
        Stack<Integer> stack = new Stack<>();
        stack.push(tree.length - 1);
        orderChildren(downLinks, stack, orderedLeaves);
        return orderedLeaves;
    }

    private static void orderChildren(
            final DoubleInt[] downLinks,
            final Stack<Integer> stack,
            final List<Integer> orderedLeaves) {
        while (!stack.isEmpty()) {
            int currentParent = stack.pop();
            DoubleInt children = downLinks[currentParent];
            if (children == null) {
                // A node with no down links is a leaf.
                orderedLeaves.add(currentParent);
            } else {
                int leftChild = children.n1;
                int rightChild = children.n2;
                if (0 <= rightChild) {
                    // Right is pushed before left, so the left subtree is popped and finished
                    // first.
                    stack.push(rightChild);
                }
                stack.push(leftChild);
            }
        }
    }
}
