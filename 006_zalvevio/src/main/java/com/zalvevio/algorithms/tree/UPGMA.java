/*
 * Builds a rooted UPGMA tree from a distance matrix whose row order matches the sequences. Each
 * sequence starts as a cluster, and the two closest clusters are merged again and again until two
 * remain; these two are joined under a new root. The cluster list and the matrix rows stay in the
 * same order. While a node is still an unmerged cluster, its branch length holds its height, and
 * this is turned into a real branch length once the node gets a parent.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;

import java.util.ArrayList;
import java.util.List;

public final class UPGMA {
    private UPGMA() {
    }

    /**
     * Get a PhyloTree using Unweighted Pair Group Method with Arithmetic mean.
     */
    public static PhyloTree getTree(Sequence[] sequences, Matrix distances) {
        return getTree(sequences, distances, false);
    }

    /**
     * This returns a tree using the UPGMA method.
     *
     * @param sequences The sequences that should correspond to the distance matrix.
     * @param distance The distance matrix used in building the tree.
     * @param dontCopySequences Set this to true if you don't need to make a copy of the sequences which will become
     * nodes in the tree.
     * @return The resulting tree.
     */
    public static PhyloTree getTree(Sequence[] sequences, Matrix distance, boolean dontCopySequences) {
        PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();


        // Paired with endNoUndoBlock just before the tree is returned, so building the tree is not
        // recorded step by step.
        tree.startNoUndoBlock();

        List<PhyloNode> clusters = new ArrayList<PhyloNode>();
        for (int i = 0; i < sequences.length; ++i) {
            Sequence sequence = sequences[i];
            PhyloNode n = new PhyloNode(tree);

            // Either the sequence is attached with its input index as an annotation, or only its
            // unique id is kept as the node name.
            if (!dontCopySequences) {
                n.setSeq(sequence);
                n.getSeq().addAnnotation("original_index", i);
            } else {
                n.setSeqName(PhyloTools.getUniqueSequenceId(sequence));
            }
            // A leaf has height 0, which the merge step later subtracts from its parent's height.
            n.setBranchLength(0);
            clusters.add(n);
        }

        Matrix dist = distance;
        double minDist = 0;
        while (clusters.size() > 2) {
            minDist = Double.POSITIVE_INFINITY;
            int resultI = -1;
            int resultJ = -1;

            // Distances are capped at 4.0 when searching for the closest pair
            for (int i = 0; i < dist.numRows(); ++i) {
                // Only the lower triangle is scanned, so resultI is always greater than resultJ,
                // and the strict comparison keeps the first pair found on ties.
                for (int j = 0; j < i; ++j) {
                    if (Math.min(4.0, dist.getEntry(i, j)) < minDist) {
                        minDist = Math.min(4.0, dist.getEntry(i, j));
                        resultI = i;
                        resultJ = j;
                    }
                }
            }

            PhyloNode node = new PhyloNode(tree);
            PhyloNode phyloNodeI = clusters.get(resultI);
            PhyloNode phyloNodeJ = clusters.get(resultJ);

            // The new node stores its height, half the merge distance, for now; a child's branch
            // length becomes this height minus its own stored height. For example, merging a node
            // of height 0.3 at distance 1.0 gives it a branch length of 0.5 - 0.3 = 0.2.
            node.setBranchLength(minDist / 2.0);
            phyloNodeJ.setBranchLength(minDist / 2.0 - phyloNodeJ.getBranchLength());
            phyloNodeI.setBranchLength(minDist / 2.0 - phyloNodeI.getBranchLength());

            // The leaf counts are read before the children are attached; they weight the averaged
            // distances below.
            int clusterSizeI = phyloNodeI.getLeafCountBelow();
            int clusterSizeJ = phyloNodeJ.getLeafCountBelow();

            node.addChild(phyloNodeI);
            node.addChild(phyloNodeJ);
            // Removing the two clusters keeps the others in order and appends the merged node
            // last, matching the row order of newDist.
            clusters.remove(phyloNodeI);
            clusters.remove(phyloNodeJ);
            clusters.add(node);

            Matrix newDist = new SimpleMatrix(dist.numRows() - 1, dist.numColumns() - 1);
            int newI = 0;
            int newJ = 0;
            for (int i = 0; i < dist.numRows(); ++i) {
                if (i != resultI && i != resultJ) {
                    newJ = 0;
                    for (int j = 0; j < dist.numColumns(); ++j) {
                        if (j != resultI && j != resultJ)
                            newDist.setEntry(
                                    newI, newJ++, Math.min(4.0, dist.getEntry(i, j)));
                    }
                    ++newI;
                }
            }

            // The merged cluster goes in the last row and column, with size-weighted average distances
            int k = 0;
            for (int l = 0; l < dist.numRows(); ++l) {
                if (l != resultI && l != resultJ) {
                    // Clusters of sizes 2 and 1 at distances 0.6 and 0.9 give (1.2 + 0.9) / 3 =
                    // 0.7.
                    double temp = (dist.getEntry(resultI, l) * clusterSizeI + dist.getEntry(resultJ, l) * clusterSizeJ) / (clusterSizeI + clusterSizeJ);
                    newDist.setEntry(k, newDist.numColumns() - 1, temp);
                    newDist.setEntry(newDist.numRows() - 1, k, temp);
                    ++k;
                }
            }
            dist = newDist;
        }

        PhyloNode root = new PhyloNode(tree);
        if (clusters.size() == 2) {
            PhyloNode phyloNodeI = clusters.get(0);
            PhyloNode phyloNodeJ = clusters.get(1);
            // The largest entry of the remaining 2x2 matrix is taken as the distance between the
            // last two clusters.
            double lastDist = dist.maxValue();

            phyloNodeJ.setBranchLength(lastDist / 2.0 - phyloNodeJ.getBranchLength());
            phyloNodeI.setBranchLength(lastDist / 2.0 - phyloNodeI.getBranchLength());

            root.addChild(phyloNodeI);
            root.addChild(phyloNodeJ);
        }
        else if (clusters.size() == 1) {
            root.addChild(clusters.get(0));
        }

        tree.setRoot(root);
        tree.endNoUndoBlock();
        return tree;
    }
}
