/*
 * Builds a rooted phylogenetic tree from a square distance matrix by repeated neighbour joining.
 * build validates the input and makes one leaf per sequence. While more than three clusters
 * remain, it recomputes net divergences, picks the best-scoring pair and replaces that pair with a
 * new parent. Subclasses supply the pair score, the split of a join's length between two branches
 * and the transform used in divergence sums. All working state sits in fields that each build call
 * resets, and the matrix passed in is overwritten as clusters merge.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DistanceTreeBuilder {

    private Sequence[] sequences;
    private Matrix distances;
    private boolean uniqueNames;

    private PhyloTree tree;
    /**
     * Ids of clusters not yet joined. Their list order decides which pair wins a tie in
     * findClosestPair.
     */
    private List<Integer> activeIds;
    /**
     * Maps each active id to the root of the subtree it currently stands for.
     */
    private Map<Integer, PhyloNode> nodes;
    /**
     * Per-id divergence values. They are rebuilt before every join and read by both
     * findClosestPair and joinPair.
     */
    private Map<Integer, Double> netDivergence;

    public PhyloTree build(Sequence[] sequences, Matrix distances,
                           boolean uniqueNames) {
        storeInput(sequences, distances, uniqueNames);
        joinAll();
        return tree;
    }

    private void storeInput(Sequence[] sequences, Matrix distances,
                            boolean uniqueNames) {
        checkShape(sequences, distances);
        checkNoNaN(distances);

        this.sequences = sequences;
        this.distances = distances;
        this.uniqueNames = uniqueNames;
    }

    private void joinAll() {
        createLeaves();
        // Each join removes one cluster, so the loop stops with exactly three clusters, or fewer
        // if the input had three or fewer sequences.
        while (nodes.size() > 3) {
            computeNetDivergence();
            DoubleInt closest = findClosestPair();
            joinPair(closest);
        }
        finishTree();
        // Closes the no-undo block opened in createLeaves, after the root has been set.
        tree.endNoUndoBlock();
    }

    private void createLeaves() {
        tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
        tree.startNoUndoBlock();
        activeIds = new ArrayList<>();
        nodes = new HashMap<>();
        for (int i = 0; i < sequences.length; ++i) {
            Sequence sequence = sequences[i];
            PhyloNode node = new PhyloNode(tree);
            if (!uniqueNames) {
                node.setSeq(sequence);
                // Records the leaf's row index in the distance matrix on its sequence.
                node.getSeq().addAnnotation("original_index", i);
            } else {
                node.setSeqName(PhyloTools.getUniqueSequenceId(sequence));
            }
            node.setBranchLength(0.0);
            activeIds.add(i);
            nodes.put(i, node);
        }
    }

    private void computeNetDivergence() {
        netDivergence = new HashMap<>();
        for (int id : activeIds) {
            netDivergence.put(id, averageDistance(id));
        }
    }

    private void resetNetDivergence() {
        netDivergence = new HashMap<>();
        for (int id : activeIds) {
            netDivergence.put(id, 0d);
        }
    }

    private double averageDistance(final int n) {
        double dist = 0;
        for (int node : activeIds) {
            dist += transform(distances.getEntry(n, node));
        }
        // The sum includes the diagonal entry for n itself. With four active ids and transformed
        // entries summing to 10, the result is 10 / 2 = 5. The divisor is at least 2 whenever this
        // runs inside the main loop.
        return dist / (activeIds.size() - 2.0);
    }

    private DoubleInt findClosestPair() {
        double best = Double.POSITIVE_INFINITY;
        DoubleInt nodes = DoubleInt.with(-1, -1);
        for (int n1 : activeIds) {
            for (int n2 : activeIds) {
                if (n1 == n2) {
                    // n2 only ranges over ids listed before n1, so each pair is scored once.
                    break; // only visit each unordered pair once
                }
                double cur = pairDistance(distances, n1, n2)
                        - (netDivergence.get(n1) + netDivergence.get(n2));
                // An equal score replaces the current best, so the last tied pair in scan order
                // wins. An infinite score is still chosen, because infinity > infinity is false.
                if (cur > best) {
                    continue;
                }
                best = cur;
                nodes.n1 = n1;
                nodes.n2 = n2;
            }
        }
        return nodes;
    }

    private void joinPair(DoubleInt pair) {
        int p1 = pair.n1;
        int p2 = pair.n2;
        // The parent takes over p1's id, so p1's row and column become the parent's distances.
        // Because p2 leaves activeIds first, the update loop below skips it.
        int rem = p1;
        activeIds.remove((Integer) p2);
        PhyloNode parent = new PhyloNode(tree);
        PhyloNode n1 = nodes.get(p1);
        PhyloNode n2 = nodes.get(p2);
        // Raw length for p1. With d(p1,p2)=6, divergence 4 for p1 and 2 for p2, raw is (6+4-2)/2 =
        // 4.
        double raw = (distances.getEntry(p1, p2) +
                netDivergence.get(p1) - netDivergence.get(p2)) / 2;
        DoubleDouble distances = branchLengths(this.distances, p1, p2, raw);
        n1.setBranchLength(distances.d1);
        n2.setBranchLength(distances.d2);
        parent.addChild(n1);
        parent.addChild(n2);
        nodes.remove(p1);
        nodes.remove(p2);
        nodes.put(rem, parent);
        for (int i : activeIds) {
            if (i == rem) {
                continue;
            }
            // With d(p1,i)=5, d(p2,i)=7 and d(p1,p2)=4, the new entry is (5+7-4)/2 = 4. Infinite
            // entries can produce NaN, which is stored as infinity instead.
            double entry = (this.distances.getEntry(p1, i) + this.distances.getEntry(p2, i) -
                    this.distances.getEntry(p1, p2)) / 2;
            if (Double.isNaN(entry)) {
                entry = Double.POSITIVE_INFINITY;
            }
            this.distances.setEntry(i, rem, entry);
            this.distances.setEntry(rem, i, entry);
        }
    }

    private void finishTree() {
        // Divergences are zeroed here, so the last join is chosen by pairDistance alone.
        if (nodes.size() == 3) {
            resetNetDivergence();
            DoubleInt closestPair = findClosestPair();
            joinPair(closestPair);
        }
        PhyloNode root = new PhyloNode(tree);
        // Each of the two remaining subtrees gets half the larger of the two matrix entries, minus
        // its current branch length. A single-sequence input takes the one-child branch instead.
        if (nodes.size() == 2) {
            int p1 = activeIds.get(0);
            int p2 = activeIds.get(1);

            PhyloNode n1 = nodes.get(p1);
            PhyloNode n2 = nodes.get(p2);

            double a = distances.getEntry(p1, p2);
            double b = distances.getEntry(p2, p1);

            double c = Math.max(a, b);
            n2.setBranchLength((c) / 2 - n2.getBranchLength());
            n1.setBranchLength((c) / 2 - n1.getBranchLength());

            root.addChild(n1);
            root.addChild(n2);
        } else if (nodes.size() == 1) {
            root.addChild(nodes.values().iterator().next());
        }
        tree.setRoot(root);
    }

    private static void checkShape(Sequence[] sequences, Matrix distances) {
        // Both dimensions must equal the number of sequences, because ids double as row and column
        // indices.
        if (distances.numRows() != sequences.length || distances.numColumns() != sequences.length) {
            throw new IllegalArgumentException("distances must be a square matrix with a row for each sequence. " +
                    "Expected: " + sequences.length + "x" + sequences.length + " was " + distances.numRows() + "x" +
                    distances.numColumns());
        }
    }

    private static void checkNoNaN(Matrix distances) {
        for (int i = 0; i < distances.numRows(); ++i) {
            for (int j = 0; j < distances.numColumns(); ++j) {
                if (Double.isNaN(distances.getEntry(i, j))) {
                    throw new IllegalArgumentException("NaN elements given");
                }
            }
        }
    }

    /**
     * Score for a candidate pair before net divergences are subtracted. The lowest score is
     * joined.
     */
    protected abstract double pairDistance(Matrix dist, int n1, int n2);

    /**
     * Splits a join into lengths for p1 and p2, given p1's raw length.
     */
    protected abstract DoubleDouble branchLengths(Matrix dist, int p1,
                                                  int p2, double raw);

    /**
     * Applied to each entry summed in averageDistance.
     */
    protected abstract double transform(double element);

}
