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

/**
 * Builds phylogenetic trees using the neighbor-joining algorithm.
 */
public final class NeighborJoining {

    /**
     * Static utility; no instances are created.
     */
    private NeighborJoining() {

    }

    /**
     * Build a tree using the neighbor-joining algorithm.
     * @param sequences The sequences for the leafs of the tree
     * @param distances A matrix with the distances between the sequences. The matrix must be NxN where N is the number of sequences and
     * element (i, j) must equal the distance between sequence i and sequence j.
     * @return A tree with leafs corresponding to the sequences.
     * @throws IllegalArgumentException If the distance matrix does not have the dimensions NxN or contains NaN elements.
     */
    public static PhyloTree buildTree(final Sequence[] sequences, final Matrix distances) {
        return buildTree(sequences, distances, false);
    }

    /**
     * Build a tree using the neighbor-joining algorithm.
     * @param sequences The sequences for the leafs of the tree
     * @param distances A matrix with the distances between the sequences. The matrix must be NxN where N is the number of sequences and
     * element (i, j) must equal the distance between sequence i and sequence j.
     * @param setNames If set to true, the leafs only get a unique sequence id as name instead of the sequence itself.
     * @return A tree with leafs corresponding to the sequences.
     * @throws IllegalArgumentException If the distance matrix does not have the dimensions NxN or contains NaN elements.
     */
    public static PhyloTree buildTree(final Sequence[] sequences, final Matrix distances, final boolean setNames) {
        // Rows and columns must both match the sequence count, because row and column k stand for
        // sequences[k] and later for clusters.get(k).
        if(distances.numRows() != sequences.length || distances.numColumns() != sequences.length) {
            throw new IllegalArgumentException("distances must be a square matrix with a row for each sequence. Expected: " + sequences.length + "x" + sequences.length + " was " + distances.numRows() + "x" + distances.numColumns());
        }
        // Only NaN is rejected; infinite distances pass and are capped or absorbed later.
        for (int i = 0; i < distances.numRows(); i++) {
            for (int j = 0; j < distances.numColumns(); j++) {
                if(Double.isNaN(distances.getEntry(i,j))) {
                    throw new IllegalArgumentException("NaN elements given");
                }
            }
        }
        PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
        tree.startNoUndoBlock();
        List<PhyloNode> clusters = new ArrayList<PhyloNode>();
        for (int i = 0; i < sequences.length; i++) {
            Sequence sequence = sequences[i];
            PhyloNode cluster = new PhyloNode(tree);
            // The leaf either carries the sequence, annotated with its input position, or only the
            // unique sequence id as its name.
            if(!setNames){
                    cluster.setSeq(sequence);
                    cluster.getSeq().addAnnotation("original_index", i);
            }
            else
                cluster.setSeqName(PhyloTools.getUniqueSequenceId(sequence));
            // Starting at 0 matters: the final two-node join subtracts this value, so a leaf
            // joined there gets exactly half the final distance.
            cluster.setBranchLength(0);
            clusters.add(cluster);
        }

        //next iteration of tree
        Matrix current = distances;
        double offset = 0;
        // Each pass merges two clusters into one, so the matrix shrinks by one. netDivergence
        // divides by (n - 2), so it is only called while n > 2.
        while(clusters.size() > 2) {
            double criterionMin = Double.POSITIVE_INFINITY;
            int imin = -1;
            int jmin = -1;
            double[] netDivergence = new double[current.numColumns()];
            for (int i1 = 0; i1 < netDivergence.length; i1++) {
                netDivergence[i1] = netDivergence(i1, current);
            }

            //find the pair of clusters with the minimal criterion
            for (int i1 = 0; i1 < current.numRows(); i1++) {
                for (int j = 0; j < i1; j++) {
                    // Distances are capped at 4 here and in netDivergence, so infinite entries
                    // still give a finite criterion. With <=, ties go to the pair found last.
                    // Since j < i1, imin is always greater than jmin.
                    double criterion = Math.min(4, current.getEntry(i1,j)) - (netDivergence[i1] + netDivergence[j]);
                    if(criterion <= criterionMin) {
                        criterionMin = criterion;
                        imin = i1;
                        jmin = j;
                    }
                }
            }

            //add a new node for the two clusters with minimal distance
            PhyloNode newCluster = new PhyloNode(tree);
            PhyloNode child1 = clusters.get(imin);
            PhyloNode child2 = clusters.get(jmin);
            // Branch length to child1 is half of (d + r_i - r_j), using the uncapped d. Example: d
            // = 3, r_i = 2, r_j = 1 gives 2 for child1 and 3 - 2 = 1 for child2.
            double dix = (current.getEntry(imin, jmin) + netDivergence(imin, current) - netDivergence(jmin, current)) / 2.0;
            child1.setBranchLength(dix);
            child2.setBranchLength(current.getEntry(imin, jmin) - dix);
            newCluster.addChild(child1);
            newCluster.addChild(child2);
            // Removing both and appending the new node keeps the remaining clusters in the same
            // order as the rows copied into the reduced matrix. The new cluster lands last,
            // matching its last row and column.
            clusters.remove(child1);
            clusters.remove(child2);
            clusters.add(newCluster);

            //build the reduced distance matrix including the new cluster
            Matrix reduced = new SimpleMatrix(current.numRows() - 1, current.numColumns() - 1);
            int irow = 0;
            for (int i = 0; i < current.numRows(); i++) {
                if(i == imin || i == jmin) {
                    continue;
                }
                int icol = 0;
                for (int j = 0; j < current.numColumns(); j++) {
                    if(j == imin || j == jmin) {
                        continue;
                    }
                    //copy the capped distances between the remaining clusters
                    reduced.setEntry(irow, icol++, Math.min(4, current.getEntry(i,j)));
                }
                irow++;
            }
            int irow1 = 0;
            for (int i = 0; i < current.numRows(); i++) {
                if(i == imin || i == jmin) {
                    continue;
                }

                //calculate distance to new node
                double dk = (current.getEntry(imin, i) + current.getEntry(jmin, i) - current.getEntry(imin, jmin)) / 2;
                if(Double.isNaN(dk)) {
                    dk = Double.POSITIVE_INFINITY;
                }

                //the new cluster occupies the last row and column
                reduced.setEntry(irow1, reduced.numColumns() - 1, dk);
                reduced.setEntry(reduced.numRows() - 1, irow1, dk);
                irow1++;
            }
            current = reduced;
        }

        //add last nodes as children under the root
        PhyloNode root = new PhyloNode(tree);
        // Two clusters remain whenever at least two sequences were given. With exactly two
        // sequences, current is still the input matrix.
        if(clusters.size() == 2) {
            PhyloNode last1 = clusters.get(0);
            PhyloNode last2 = clusters.get(1);
            // The largest remaining distance is split evenly under the root, less each node's
            // existing branch length. Example: dtotal 3 gives two leaves 1.5 each.
            double dtotal = current.maxValue();
            last2.setBranchLength((dtotal / 2) - last2.getBranchLength());
            last1.setBranchLength((dtotal / 2) - last1.getBranchLength());
            root.addChild(last1);
            root.addChild(last2);

        }
        else if(clusters.size() == 1) {
            root.addChild(clusters.get(0));
        }
        tree.setRoot(root);
        tree.endNoUndoBlock();
        return tree;
    }

    /**
     * The sum includes the diagonal entry, and every entry is capped at 4. Example: row {0, 2, 3,
     * 5} with n = 4 gives (0 + 2 + 3 + 4) / 2 = 4.5. Requires n > 2.
     */
    private static double netDivergence(int i, Matrix distances) {
        double netDivergence = 0;
        for (int j = 0; j < distances.numColumns(); j++) {
            netDivergence += Math.min(4, distances.getEntry(i, j));
        }
        return netDivergence / (distances.numColumns() - 2);
    }
}
