package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.util.parallel.ParallelStreamHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Template for one Neighbour Joining run; subclasses supply the pair score, the branch split and
 * the value conversion. All run state lives in fields, so one instance must not build two trees at
 * once.
 */
public abstract class NeighbourJoinCalculator {

    private Sequence[] sequences;
    private Matrix distances;
    private boolean isBootstrapCopy;

    private PhyloTree tree;
    private List<Integer> aliveIdxs;
    private Map<Integer, PhyloNode> idx2cluster;
    private double[] idx2rvalue;

    /**
     * The given distance matrix is working storage and is modified in place: rows of merged
     * clusters are overwritten.
     */
    public PhyloTree getTree(Sequence[] sequences, Matrix distances, boolean isBootstrapCopy) {
        initialize(sequences, distances, isBootstrapCopy);
        buildTree();
        return tree;
    }

    /**
     * Validation runs before any state is stored. The matrix must be n x n for n sequences and
     * free of NaN; infinities pass.
     */
    private void initialize(Sequence[] sequences, Matrix distances, boolean isBootstrapCopy) {
        checkForSquareMatrix(sequences, distances);
        checkForNanElements(distances);

        this.sequences = sequences;
        this.distances = distances;
        this.isBootstrapCopy = isBootstrapCopy;
    }

    private void buildTree() {
        initializeDatastructures();

        // Stops at three clusters because r-values divide by (alive - 2). addRoot handles the last
        // three.
        while (idx2cluster.size() > 3) {
            computeRvalues();

            DoubleInt ij = findClustersToJoin();
            join(ij);
        }

        addRoot();

        tree.endNoUndoBlock();
    }

    private void initializeDatastructures() {
        //Start with an empty tree:
        tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
        tree.startNoUndoBlock();
        aliveIdxs = new ArrayList<>();
        idx2cluster = new HashMap<>();
        for (int i = 0; i < sequences.length; i++) {
            Sequence sequence = sequences[i];
            PhyloNode n = new PhyloNode(tree);
            // Bootstrap copies get only a unique id as name, so no sequence is attached or
            // annotated.
            if (!isBootstrapCopy) {
                n.setSeq(sequence);
                n.getSeq().addAnnotation("original_index", i);
            } else {
                n.setSeqName(PhyloTools.getUniqueSequenceId(sequence));
            }
            // Leaves start at length 0, which addRoot subtracts when only two clusters remain.
            n.setBranchLength(0.0);
            aliveIdxs.add(i);
            idx2cluster.put(i, n);
        }
        // Indexes never grow because a merged cluster reuses index i, so n slots suffice.
        idx2rvalue = new double[idx2cluster.size()];
    }

    /**
     * Computes the R-values for all alive indexes' clusters.
     * Each r-value depends only on its own row of the distance matrix,
     * so they are computed in parallel.
     */
    private void computeRvalues() {
        // Each task writes only its own slot of idx2rvalue.
        ParallelStreamHelper.foreach(aliveIdxs, i -> idx2rvalue[i] = r(i));
    }

    private void setRvaluesToZero() {
        for (Integer i : aliveIdxs) {
            idx2rvalue[i] = 0;
        }
    }

    /**
     * This method is used to calculate the r-value of a cluster denoted by the
     * specified index. See Saitou & Nei 1987.
     *
     * @param i Index of some cluster.
     *
     * @return The r-value of the cluster.
     */
    private double r(int i) {
        double sum = 0;
        for (int col : aliveIdxs) {
            sum += getValue(distances.getEntry(i, col));
        }
        // The divisor is at least 2 here, since buildTree calls this only with more than three
        // alive clusters. The row's own diagonal is included in the sum. Example: five alive
        // clusters and a row sum of 8 give 8/3 ≈ 2.67.
        return sum / (aliveIdxs.size() - 2);
    }

    /**
     * This method is used to find the two indexes which are closest given a
     * starnet-decomposition method. See Saitou & Nei 1987.
     *
     * @return the indexes of the two cluster closest.
     */
    private DoubleInt findClustersToJoin() {
        Optional<DoubleInt> result = ParallelStreamHelper.invoke(() -> aliveIdxs.stream().parallel()
                .map(this::computeDistance)
                .filter(ij -> ij.n1 != -1)
                .min(this::distanceComparator));
        // A pair always exists when two or more clusters are alive. Only the first alive index
        // yields (-1,-1), and that is filtered out.
        return result.get();
    }

    /**
     * Meant to be used in stream.map() operation in findClustersToJoin().
     * <br>Returns the two indexes at which the value of a
     * star-decomposition distance between the cluster with index i
     * and index j is minimal
     * where j is some alive index preceding i in the list of alive indexes
     * <br>DoubleInt with values (-1,-1) will be returned if there is no valid j matching the description
     *
     * @return the minimum (i,j) pair
     */
    private DoubleInt computeDistance(Integer i) {
        double minDist = Double.POSITIVE_INFINITY;
        DoubleInt ij = DoubleInt.with(-1, -1);
        for (int j : aliveIdxs) {
            // Unboxed comparison. Stopping here limits j to indexes before i in the alive list, so
            // each pair is scored once.
            if (i == j) {
                break;
            }

            double temp = getBranchLengths(distances, i, j) - (idx2rvalue[i] + idx2rvalue[j]);
            // With <=, ties go to the later j.
            if (temp <= minDist) {
                minDist = temp;
                ij.n1 = i;
                ij.n2 = j;
            }
        }
        return ij;
    }

    private int distanceComparator(DoubleInt di1, DoubleInt di2) {
        // Re-scores each candidate the same way. The index tie-break gives a total order, so the
        // parallel min picks the same pair on every run.
        double d1 = getBranchLengths(distances, di1.n1, di1.n2) - (idx2rvalue[di1.n1] + idx2rvalue[di1.n2]);
        double d2 = getBranchLengths(distances, di2.n1, di2.n2) - (idx2rvalue[di2.n1] + idx2rvalue[di2.n2]);
        if (d2 < d1) {
            return 1;
        } else if (d1 < d2) {
            return -1;
        }
        //Distances are equal, try to be consistent by prioritizing larger indexes first
        return Integer.compare(di2.n1, di1.n1);
    }

    private void join(DoubleInt ij) {
        int i = ij.n1;
        int j = ij.n2;
        //Update the distance matrix by removing i and j and adding a new row and column representing
        //the cluster of i and j. Index the new row by i
        int newRowAndColumn = i;

        // j leaves the alive list first, so the loop below never writes into column j and the old
        // d(i,j) stays readable.
        aliveIdxs.remove((Integer) j);

        PhyloNode node = new PhyloNode(tree);
        PhyloNode phyloNodeI = idx2cluster.get(i);
        PhyloNode phyloNodeJ = idx2cluster.get(j);
        // Computed before row i is overwritten. Example: d(i,j) = 10, r(i) = 6, r(j) = 4 give (10
        // + 6 - 4)/2 = 6 for i.
        double branchLength = (distances.getEntry(i, j) + idx2rvalue[i] - idx2rvalue[j]) / 2;
        DoubleDouble branchLengths = setBranchLengths(distances, i, j, branchLength);
        phyloNodeI.setBranchLength(branchLengths.d1);
        phyloNodeJ.setBranchLength(branchLengths.d2);
        node.addChild(phyloNodeI);
        node.addChild(phyloNodeJ);
        //Renew the lookup, such that cluster_new = cluster_i + cluster_j
        idx2cluster.remove(i);
        idx2cluster.remove(j);
        idx2cluster.put(newRowAndColumn, node);

        //Create a new row for node that catches the new merged cluster i-j
        for (Integer l : aliveIdxs) {
            if (l != newRowAndColumn) {
                // Each l reads d(i,l) before writing it, so the old row i is used. Example: d(i,l)
                // = 5, d(j,l) = 7, d(i,j) = 4 give 4.
                double temp = (distances.getEntry(i, l) + distances.getEntry(j, l) - distances.getEntry(i, j)) / 2;
                // Infinite inputs can give inf - inf; such entries become +infinity instead of
                // NaN.
                if (Double.isNaN(temp)) {
                    temp = Double.POSITIVE_INFINITY;
                }
                distances.setEntry(l, newRowAndColumn, temp);
                distances.setEntry(newRowAndColumn, l, temp);
            }
        }
    }

    private void addRoot() {
        //Last iteration is special:
        if (idx2cluster.size() == 3) {
            // With three clusters the divisor would be 1; zeroing the r-values makes this join
            // depend on getBranchLengths alone.
            setRvaluesToZero();
            //Handle case of three remaining clusters:
            DoubleInt ij = findClustersToJoin();
            join(ij);
        }
        // With no sequences, the root is left without children.
        PhyloNode root = new PhyloNode(tree);
        //Special case for tree of two elements
        if (idx2cluster.size() == 2) {
            // The alive list keeps ascending order, because joins only remove entries.
            int i = aliveIdxs.get(0);
            int j = aliveIdxs.get(1);
            PhyloNode phyloNodeI = idx2cluster.get(i);
            PhyloNode phyloNodeJ = idx2cluster.get(j);
            // Uses the larger of both directions in case the input is not symmetric. Two leaves at
            // distance 0.6 each get 0.6/2 - 0 = 0.3.
            double lastDist = Math.max(distances.getEntry(i, j), distances.getEntry(j, i));
            phyloNodeJ.setBranchLength(lastDist / 2 - phyloNodeJ.getBranchLength());
            phyloNodeI.setBranchLength(lastDist / 2 - phyloNodeI.getBranchLength());
            root.addChild(phyloNodeI);
            root.addChild(phyloNodeJ);
        } else if (idx2cluster.size() == 1) {
            //Handle tree of one element...:
            root.addChild(idx2cluster.values().iterator().next());
        }
        //Set root:
        tree.setRoot(root);
    }

    private static void checkForSquareMatrix(Sequence[] sequences, Matrix distances) {
        if (distances.numRows() != sequences.length || distances.numColumns() != sequences.length) {
            throw new IllegalArgumentException("distances must be a square matrix with a row for each sequence. Expected: "
                    + sequences.length + "x" + sequences.length + " was " + distances.numRows() + "x" + distances.numColumns());
        }
    }

    private static void checkForNanElements(Matrix distances) {
        for (int i = 0; i < distances.numRows(); i++) {
            for (int j = 0; j < distances.numColumns(); j++) {
                // Any NaN is rejected, the diagonal included.
                if (Double.isNaN(distances.getEntry(i, j))) {
                    throw new IllegalArgumentException("NaN elements given");
                }
            }
        }
    }

    /**
     * This method is used to calculate the branch lengths of the two clusters associated with the specified rows i and j.
     * In this method you calculate the sum the branch lengths connecting them to their nearest parent.
     * See Saitou & Nei 1987.
     *
     * @param distances matrix values for all sequences
     * @param i         row of some cluster.
     * @param j         row of another cluster.
     *
     * @return the sum of the branch lengths connecting these two clusters to their parent
     */
    protected abstract double getBranchLengths(Matrix distances, int i, int j);

    /**
     * Splits the branch length between the two clusters.
     *
     * @param distances    matrix values for all sequences
     * @param i            row of some cluster.
     * @param j            row of another cluster.
     * @param branchLength the branch length computed for cluster i
     *
     * @return the individually computed branch lengths connecting these two clusters to their parent
     */
    protected abstract DoubleDouble setBranchLengths(Matrix distances, int i, int j, double branchLength);

    /**
     * Processes the raw value to something else if you so please.
     *
     * @param distance value to convert, if not done so, return same value
     */
    protected abstract double getValue(double distance);
}
