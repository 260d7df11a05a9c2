/*
 * Builds a four-sequence DNA alignment whose pairwise differences form two close pairs. It runs
 * TreeConstructionAlgo with UPGMA and with neighbour joining and checks the tree's shape and
 * branch lengths against Jukes-Cantor distances computed here. Each run starts from default
 * parameters, changes only the method, feeds the single alignment, and requires exactly one output
 * and no exceptions. leaf and leafNames walk the resulting PhyloNode tree recursively to find
 * leaves by sequence name.
 */
package com.zalvevio.algorithms.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.algo.tree.TreeConstructionParameters;
import com.zalvevio.api.base.algo.tree.TreeConstructionParameters.TreeConstructionAlgoEnum;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * The Create Tree tool (TreeConstructionAlgo) run by AlgoExecutor on an alignment, with Jukes-Cantor distances.
 */
class TreeConstructionAlgoTest {

    /** Jukes-Cantor distance for 1, 5 and 6 differences in 20 columns. */
    private static final double D1 = 0.75 * -Math.log(4.0 / 3 * (19.0 / 20 - 0.25));
    /**
     * Here p = 5/20 = 0.25, so 4/3 * (0.75 - 0.25) = 2/3 and D5 = 0.75 * ln 1.5, about 0.304.
     */
    private static final double D5 = 0.75 * -Math.log(4.0 / 3 * (15.0 / 20 - 0.25));
    /**
     * Here p = 6/20 = 0.3, so 4/3 * 0.45 = 0.6 and D6 = 0.75 * -ln 0.6, about 0.383.
     */
    private static final double D6 = 0.75 * -Math.log(4.0 / 3 * (14.0 / 20 - 0.25));

    /**
     * Shared by every test and built once in alignment().
     */
    private static Alignment alignment;

    @BeforeAll
    static void alignment() {
        // The alignment factory is reached through FactoryManager, so the manager is installed
        // first.
        FactoryManager.setInstance(new FactoryManagerImpl());
        // a-b and c-d differ in 1 column, a-c in 5, a-d, b-c and b-d in 6
        alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(AlphabetTools.getDnaAlphabet(),
                new String[] { "a", "b", "c", "d" },
                new String[] { "AAAAAAAAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAAAAAC", "CCCCCAAAAAAAAAAAAAAA", "CCCCCAAAAAAAAAAAAAAG" });
        // The output tree is named after this, giving aln_tree.
        alignment.setName("aln");
    }

    private static PhyloTree tree(TreeConstructionAlgoEnum method) throws Exception {
        TreeConstructionAlgo algo = new TreeConstructionAlgo(null);
        AlgoParameters parameters = algo.createNewDefaultParameterObject();
        // The wrapper writes into the default parameter object, so the chosen method is in place
        // before setParameters is called.
        new TreeConstructionParameters(parameters).algo.put(method);
        algo.setParameters(parameters);
        algo.setInputObjectsIteratorProvider(new KnownEndIteratorProvider<Alignment>(1) {
            @Override
            protected Iterator<Alignment> getNewIterator() {
                return Collections.singletonList(alignment).iterator();
            }
        });
        CollectingOutputHandler handler = new CollectingOutputHandler();
        List<Exception> exceptions = new ArrayList<>();
        AlgoExecutor.execute(algo, handler, null, exceptions, null);
        assertEquals(List.of(), exceptions);
        assertEquals(1, handler.getOutputObjects().size());
        return (PhyloTree) handler.getOutputObjects().get(0);
    }

    /**
     * Depth-first search that returns the first leaf whose sequence name equals name, or null if
     * none does.
     */
    private static PhyloNode leaf(PhyloNode node, String name) {
        if (node.isLeaf()) {
            return name.equals(node.getSeqName()) ? node : null;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            PhyloNode found = leaf(node.getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * An inner node adds only its children's names. The TreeSet keeps the set sorted and free of
     * duplicates.
     */
    private static Set<String> leafNames(PhyloNode node) {
        Set<String> names = new TreeSet<>();
        if (node.isLeaf()) {
            names.add(node.getSeqName());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            names.addAll(leafNames(node.getChildAt(i)));
        }
        return names;
    }

    @Test
    void upgmaJoinsTheClosestPairsAtHalfTheirDistance() throws Exception {
        PhyloTree tree = tree(TreeConstructionAlgoEnum.UPGMA);
        assertEquals("aln_tree", tree.getName());
        PhyloNode root = tree.getRoot();
        // UPGMA's last join merges the two pair clusters, so the root has exactly these two
        // children.
        assertEquals(2, root.getChildCount());
        assertEquals(Set.of("a", "b"), leafNames(root.getChildAt(0)));
        assertEquals(Set.of("c", "d"), leafNames(root.getChildAt(1)));
        // a and b are joined first at distance D1 and each hangs D1/2 below their cluster node; c
        // and d are joined the same way.
        assertEquals(D1 / 2, leaf(root, "a").getBranchLength(), 1e-9);
        assertEquals(D1 / 2, leaf(root, "d").getBranchLength(), 1e-9);
        // the two clusters meet at half their mean distance
        double mean = (D5 + 3 * D6) / 4;
        // The cluster nodes sit at height D1/2 and the root at mean/2, where mean averages the
        // four cross distances: a-c is D5, and a-d, b-c and b-d are D6. Each cluster's branch is
        // the difference of the two heights.
        assertEquals(mean / 2 - D1 / 2, root.getChildAt(0).getBranchLength(), 1e-9);
        assertEquals(mean / 2 - D1 / 2, root.getChildAt(1).getBranchLength(), 1e-9);
    }

    @Test
    void neighbourJoiningSplitsTheLeavesAndSumsToTheDistances() throws Exception {
        PhyloTree tree = tree(TreeConstructionAlgoEnum.NEIGHBOR_JOINING);
        PhyloNode a = leaf(tree.getRoot(), "a");
        PhyloNode b = leaf(tree.getRoot(), "b");
        // For n = 4 the criterion (n-2)d(i,j) - r_i - r_j gives -D5 - 3 D6 for both a-b and c-d,
        // which is below -2 D1 - 2 D6 for a-c. So a and b are joined as a pair.
        assertTrue(a.getParent() == b.getParent());
        // a's branch: d(a,b)/2 + (r_a - r_b) / (2(n-2)), r = sum of a leaf's distances
        assertEquals(D1 / 2 + (D5 - D6) / 4, a.getBranchLength(), 1e-9);
        // Here r_a - r_b = (D1 + D5 + D6) - (D1 + 2 D6) = D5 - D6 and 2(n-2) = 4. So b gets D1/2 -
        // (D5 - D6)/4, and the two branches add up to exactly D1.
        assertEquals(D1, a.getBranchLength() + b.getBranchLength(), 1e-9);
    }
}
