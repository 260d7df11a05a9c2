/*
 * Searches for a higher-likelihood tree topology by nearest-neighbour interchange around internal
 * branches. For each branch it scores the current arrangement of the four surrounding subtrees and
 * two alternatives, each with its own optimised branch length, then applies the best
 * non-conflicting swaps and rolls back when the likelihood drops. runAlgorithm drives up to ten
 * rounds of doSinglePhyMlRun, mixed with expectation-maximization on the wrapped
 * TreeLogLikelihoodCalculator. Each round calls computeAllModifications, which fills bottomDownV
 * and topUpU through setBottomVAndTopUpU and then runs the two inner optimizer classes on
 * childPropagators. The tree, the id-indexed node array, the propagator arrays, the partial
 * distributions and the pattern map are shared mutable state, so ids must be valid and setNodes
 * must run before swaps are applied.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.clc.base.algo.tree.ConfigurationAndScoreHolder;
import com.zalvevio.api.clc.base.algo.tree.Pattern;
import com.zalvevio.api.clc.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.clc.base.algo.tree.PhyMlCalculator;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.clc.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.numeric.Gamma;
import com.zalvevio.api.clc.math.numeric.RateWeights;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityJoiner;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Edits the tree held by the wrapped calculator in place; when a round is rejected, the tree field
 * is replaced by the copy taken before that round, and getOptimizedTree returns whichever tree
 * object is current.
 */
public class PhyMlCalculatorImpl extends AbstractProgressMeasurable implements PhyMlCalculator {

    private static final int PARAMETER_ITERATIONS = 1;

    /**
     * Source of the tree, alignment, propagators, pattern map and expectation-maximization; every
     * likelihood that decides whether to accept a round is read from it.
     */
    private final TreeLogLikelihoodCalculator logLikelihoodCalculator;

    /**
     * Must be given the same tree as logLikelihoodCalculator after every change to the tree, which
     * is why their setTree calls always appear in pairs.
     */
    private TreeCalculator treeCalculator;
    private PhyloTree tree;
    private final Alignment alignment;
    /**
     * Iteration count passed to every doExpMax call made through doOverallExpectationMaximization.
     */
    public int expMaxIterations = 10;
    /**
     * Only read through getSingleBranchIterations.
     */
    public int singleBranchIterations = 5;
    /**
     * Candidate swaps keyed by the node below the rearranged branch (the entry is stored under
     * tree.getNode(childId)), so there is at most one swap per branch.
     */
    public Map<PhyloNode, ConfigurationAndScoreHolder> allModifications;
    private int alphaSize;
    /**
     * Fraction of the sorted swaps applied in one attempt, and the weight used to blend untouched
     * branch lengths toward their optimised values; reset to 0.75 at the start of each round and
     * halved after each failed attempt.
     */
    private double proportion = 0.75;
    /**
     * Indexed [type][nodeId]: type 0 is the current arrangement, and types 1 and 2 are the two
     * interchanges; each propagator's time ends up holding that type's optimised branch length.
     */
    private ReversibleRatePropagator[][] childPropagators = null;
    /**
     * Layout [type][nodeId][category][alignmentPosition][state]: the conditional distribution on
     * the lower side of a node's branch for each arrangement. It is filled only at positions that
     * represent a pattern and is set back to null when computeAllModifications finishes.
     */
    private double[][][][][] bottomDownV = null;
    /**
     * Same layout as bottomDownV, but holding the distribution on the upper side of the branch for
     * each arrangement.
     */
    private double[][][][][] topUpU = null;
    /**
     * Each value gives one representative alignment position and the number of columns sharing
     * that pattern; likelihoods add the count times the log at that position.
     */
    private Map<Pattern, PatternAndAlignmentPositionProvider> patternNumberToAlignmentPosition;
    /**
     * Nodes indexed by id; it is rebuilt by setNodes whenever ids are renumbered or the tree
     * object is replaced.
     */
    private PhyloNode[] nodes;
    /**
     * Maximum number of rounds in runAlgorithm; it also sets the give-up threshold 0.75 / 2^9 on
     * proportion inside a round.
     */
    private final int numberOfMlPhylIterations = 10;

    /**
     * Number of gamma rate categories; it stays 1 when rate variation is off, so every
     * per-category array has a single slice.
     */
    private int categories = 1;
    private boolean useRateVariation;
    /**
     * Captured once in the constructor; interchanges only move subtrees, so the node count, and
     * every array sized from it, stays the same across rounds.
     */
    private int nodeCount;

    /**
     * Takes the tree, alignment, tree calculator, alphabet size and rate settings from the given
     * calculator; the alignment, sequences and tree are handed back to the calculator through its
     * own setters before the tree calculator is fetched.
     */
    public PhyMlCalculatorImpl(TreeLogLikelihoodCalculator logLikelihoodCalculator) {
        this.logLikelihoodCalculator = logLikelihoodCalculator;
        tree = logLikelihoodCalculator.getTree();
        alignment = logLikelihoodCalculator.getAlignment();
        logLikelihoodCalculator.setAlignment(alignment);
        logLikelihoodCalculator.setSequences(logLikelihoodCalculator.getSequences());
        logLikelihoodCalculator.setTree(tree);
        treeCalculator = logLikelihoodCalculator.getTreeCalculator();
        alphaSize = logLikelihoodCalculator.getAlphaSize();
        allModifications = new HashMap<PhyloNode, ConfigurationAndScoreHolder>();
        nodeCount = tree.getNodeCount();
        useRateVariation = logLikelihoodCalculator.isUseRateVariation();
        // With rate variation off, categories is forced to 1 even if the calculator reports more.
        categories = useRateVariation ? logLikelihoodCalculator.getRateCategories() : 1;
    }

    /**
     * Copies only the tree, alignment and calculator references from the source; every other field
     * keeps its declared initial value or null.
     */
    public PhyMlCalculatorImpl(PhyMlCalculatorImpl calc) {
        tree = calc.tree;
        alignment = calc.alignment;
        logLikelihoodCalculator = calc.logLikelihoodCalculator;
    }

    /**
     * Runs up to ten search rounds and then a final expectation-maximization over branch lengths
     * and whichever parameters the calculator is set to estimate. progressMeasurer must be set
     * before the call; an interrupt surfaces through checkStop as InterruptedException.
     */
    public void runAlgorithm() throws CloneNotSupportedException, InterruptedException {

        assert progressMeasurer != null : "progressMeasurer not initialised on PhyMlCalgulator when run";

        patternNumberToAlignmentPosition = logLikelihoodCalculator.getPatternNumberToAlignmentPosition();
        // Slot j % 4 holds the number of swaps found in round j, so at round 4 the array holds the
        // counts for rounds 0 to 3.
        int lastFourStages[] = null;

        // Progress is split 10% for the search rounds (each round takes a tenth of that child) and
        // 45% for each of the calculator's two phases.
        final Activity phylIterationsActivity = progressMeasurer.getChildActivity(0.1);
        Activity logLikelihoodCalculatorActivity1 = progressMeasurer.getChildActivity(0.45);
        Activity logLikelihoodCalculatorActivity2 = progressMeasurer.getChildActivity(0.45);

        logLikelihoodCalculator.setActivity(logLikelihoodCalculatorActivity1);

        for (int j = 0; j < numberOfMlPhylIterations; j++) {
            checkStop();
            // At rounds 4 and 8, the four previous counts are summed; for example counts [3,1,0,0]
            // sum to 4 and the search goes on, while [0,0,0,0] triggers the final
            // expectation-maximization and an early return.
            if (j % 4 == 0) {
                if (j == 0) {
                    lastFourStages = new int[4];
                } else {
                    int sum = 0;
                    for (int i = 0; i < lastFourStages.length; i++) {
                        sum += lastFourStages[i];
                    }
                    if (sum == 0) {
                        doOverallExpectationMaximization(true, logLikelihoodCalculator.isEstimateModelParameters(),
                                logLikelihoodCalculator.isEstimateGammaParameter());
                        return;
                    }
                }
            }

            doSinglePhyMlRun(j, lastFourStages, phylIterationsActivity.getChildActivity(0.1));
        }

        // Reached only after all ten rounds; the calculator then reports to the second 45% share
        // during the closing expectation-maximization.
        logLikelihoodCalculator.setActivity(logLikelihoodCalculatorActivity2);
        doOverallExpectationMaximization(true, logLikelihoodCalculator.isEstimateModelParameters(),
                logLikelihoodCalculator.isEstimateGammaParameter());

    }

    /**
     * One search round: renumber ids, optionally run expectation-maximization, detach sequences,
     * snapshot the tree, collect swaps, then try applying a shrinking share of them until the
     * log-likelihood is no worse than at the start of the round. Sequences are put back on the
     * nodes before every return.
     */
    public void doSinglePhyMlRun(int iterationNumber, int lastFourStages[], Activity progressMeasurer) throws CloneNotSupportedException, InterruptedException {


        // Ids are revalidated so that every id-indexed array (nodes, propagators,
        // childPropagators) matches the current shape; setNodes must follow, because nodes[] is
        // indexed by these ids.
        tree.invalidateIds();
        tree.validateIds();
        setNodes();

        logLikelihoodCalculator.setTree(tree);
        treeCalculator.setTree(tree);

        proportion = 0.75;

        // Runs on rounds 0, 4 and 8; branch lengths are optimised on round 0, or whenever neither
        // model nor gamma parameters are estimated, and otherwise only the parameters are.
        if (iterationNumber % 4 == 0) {
            if (iterationNumber == 0
                    || (!logLikelihoodCalculator.isEstimateModelParameters()
                    && !logLikelihoodCalculator.isEstimateGammaParameter())) {
                doOverallExpectationMaximization(true, logLikelihoodCalculator.isEstimateModelParameters(),
                        logLikelihoodCalculator.isEstimateGammaParameter());
            } else {
                doOverallExpectationMaximization(false, logLikelihoodCalculator.isEstimateModelParameters(),
                        logLikelihoodCalculator.isEstimateGammaParameter());
            }
        }

        // Indexed by node id; after each attempt their times are overwritten from the node branch
        // lengths before the likelihood is read.
        Propagator[] propagators = treeCalculator.getPropagators();

        // Before the tree is copied, each node's sequence is taken off and the node keeps the
        // sequence's local id as its name; the node is stored in the "containing node" annotation
        // so the sequence can be put back at the end.
        Sequence sequences[] = new Sequence[tree.getNodeCount()];

        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode n = tree.getNode(i);
            sequences[i] = n.getSeq();
            if (sequences[i] != null) {
                sequences[i].addAnnotation("containing node", n);
                n.setSeq(null);
                n.setSeqName(sequences[i].getLocalId());
            }
        }

        // Snapshot used to roll back when an attempt lowers the log-likelihood.
        PhyloTree originalTree = (PhyloTree) tree.createObject();

        allModifications.clear();
        computeAllModifications(progressMeasurer);

        // Feeds the stop test in runAlgorithm.
        lastFourStages[iterationNumber % 4] = allModifications.size();

        Collection<ConfigurationAndScoreHolder> modSet = allModifications.values();
        List<ConfigurationAndScoreHolder> modifications = new ArrayList<ConfigurationAndScoreHolder>(
                modSet.size());
        Iterator<ConfigurationAndScoreHolder> iter = modSet.iterator();
        while (iter.hasNext()) {
            ConfigurationAndScoreHolder swap = iter.next();
            modifications.add(swap);

        }
        // Sorted by descending score, so the swaps with the largest likelihood gain are applied
        // first.
        Collections.sort(modifications, new Comparator<ConfigurationAndScoreHolder>() {

            public int compare(ConfigurationAndScoreHolder o1, ConfigurationAndScoreHolder o2) {
                return Double.compare(o2.getScore(), o1.getScore());
            }
        });

        // Baseline for this round; an attempt is accepted once the new value is within 1e-7 of it
        // or above it.
        double initialLogLikelihood = logLikelihoodCalculator.getLogLikelihood();
        double newLogLikelihood = Double.NEGATIVE_INFINITY;
        List<ConfigurationAndScoreHolder> originalModifications = new ArrayList<ConfigurationAndScoreHolder>(
                modifications);
        // Marks, by child id, the branches that received a swap so that length blending leaves
        // them alone.
        boolean[] appliedSwapIds = new boolean[nodeCount];
        while (newLogLikelihood < initialLogLikelihood - 1e-7) {
            checkStop();

            // With no swaps, every attempt only blends branch lengths. The threshold 0.75 / 512 ≈
            // 0.00146 is first crossed after ten halvings (0.75 / 1024), and then the round ends
            // with branch-length expectation-maximization and the sequences reattached.
            if (modifications.isEmpty() && proportion < 0.75 / Math.pow(2, numberOfMlPhylIterations - 1)) {
                doOverallExpectationMaximization(true, false, logLikelihoodCalculator
                        .isEstimateGammaParameter());
                for (Sequence sequence : sequences) {
                    if (sequence != null) {
                        PhyloNode n = (PhyloNode) sequence.getAnnotation("containing node");
                        n.setSeq(sequence, false);
                        sequence.removeAnnotation("containing node");
                    }
                }

                progressMeasurer.setProgress(1);
                return;
            }

            int appliedModifications = 0;
            if (!modifications.isEmpty()) {
                // If the current share covers more than one swap, the leading share is applied;
                // otherwise only the best swap is applied.
                if (proportion * modifications.size() > 1) {

                    Iterator<ConfigurationAndScoreHolder> iter1 = modifications.iterator();
                    while (iter1.hasNext()) {
                        ConfigurationAndScoreHolder tash = iter1.next();
                        // For example, with 20 swaps and proportion 0.75 the cap is (int) 15.0 =
                        // 15; the counter values 0 to 15 pass the test, so the first 16 swaps in
                        // sorted order are applied.
                        if (appliedModifications <= (int) (proportion * modifications.size())) {
                            applyModificationsToCurrentTree(tash);
                            appliedSwapIds[tash.getChildId()] = true;
                            appliedModifications += 1;
                        }
                    }
                } else {
                    ConfigurationAndScoreHolder tash = modifications.get(0);
                    applyModificationsToCurrentTree(tash);
                    appliedSwapIds[tash.getChildId()] = true;
                    appliedModifications += 1;
                }
            }
            // Each unswapped non-root branch with a type 0 propagator moves toward its optimised
            // length: new = (1 - p) * old + p * optimised. For example, old 0.10, optimised 0.20
            // and p 0.75 give 0.175.
            if (appliedModifications > 1 || modifications.isEmpty()) {
                for (int childId = 0; childId < appliedSwapIds.length; childId++) {
                    if (!appliedSwapIds[childId]) {
                        PhyloNode node = nodes[childId];
                        if (!node.isOrphan() && childPropagators[0][childId] != null) {
                            node
                                    .setBranchLength((1 - proportion) * node.getBranchLength()
                                            + proportion * childPropagators[0][childId].getTime());
                        }

                    }
                }
            }

            // Both calculators are resynchronised, and each propagator takes its node's branch
            // length, before the calculator recomputes the log-likelihood.
            logLikelihoodCalculator.setTree(tree);
            treeCalculator.setTree(tree);

            int id = 0;
            for (id = 0; id < nodeCount; id++) {
                PhyloNode node = tree.getNode(id);
                ((ReversibleRatePropagator) propagators[id]).setTime(node.getBranchLength(), false);
            }

            logLikelihoodCalculator.setPropagators(propagators);

            newLogLikelihood = logLikelihoodCalculator.getLogLikelihood();

            // Rollback: the snapshot becomes the current tree and snapshot node i receives
            // sequences[i]. The node array, calculators and propagator times are then rebuilt from
            // it.
            if (newLogLikelihood < initialLogLikelihood - 1e-7) {
                tree = originalTree;

                for (int i = 0; i < originalTree.getNodeCount(); i++) {
                    PhyloNode n = originalTree.getNode(i);
                    n.setSeq(sequences[i], false);
                    if (sequences[i] != null) {
                        sequences[i].addAnnotation("containing node", n);
                    }
                }

                setNodes();

                logLikelihoodCalculator.setTree(tree);
                treeCalculator.setTree(tree);

                for (id = 0; id < tree.getNodeCount(); id++) {
                    PhyloNode node = tree.getNode(id);
                    ((ReversibleRatePropagator) propagators[id]).setTime(node.getBranchLength(), false);
                }

                // The full sorted list is restored. If the current share would apply at most one
                // swap, the round ends with expectation-maximization, and the sequences stay
                // attached to the snapshot nodes with their annotations removed.
                modifications = originalModifications;
                if (proportion * modifications.size() <= 1) {
                    doOverallExpectationMaximization(true, false, logLikelihoodCalculator
                            .isEstimateGammaParameter());
                    progressMeasurer.setProgress(1);
                    for (int i = 0; i < tree.getNodeCount(); i++) {
                        if (sequences[i] != null) {
                            sequences[i].removeAnnotation("containing node");
                        }

                    }
                    return;
                }

                // Sequences are detached again and a fresh snapshot is taken, because the next
                // attempt will modify this tree.
                sequences = new Sequence[tree.getNodeCount()];

                for (int i = 0; i < tree.getNodeCount(); i++) {
                    PhyloNode n = tree.getNode(i);
                    sequences[i] = n.getSeq();
                    if (sequences[i] != null) {
                        sequences[i].addAnnotation("containing node", n);
                        n.setSeq(null);
                        n.setSeqName(sequences[i].getLocalId());
                    }
                }

                originalTree = (PhyloTree) tree.createObject();
                originalModifications = new ArrayList<ConfigurationAndScoreHolder>(modifications);
            }

            // The share is halved after every attempt, for example 0.75, 0.375, 0.1875.
            proportion /= 2;
        }
        // Successful exit: each sequence returns to the node recorded in its annotation, and the
        // annotation is removed.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            if (sequences[i] != null) {
                PhyloNode n = (PhyloNode) sequences[i].getAnnotation("containing node");
                n.setSeq(sequences[i], false);
                sequences[i].removeAnnotation("containing node");
            }

        }
        progressMeasurer.setProgress(1);
    }

    /**
     * Fills nodes[i] with tree.getNode(i) for every id below nodeCount; it must be rerun after ids
     * are revalidated or the tree object changes.
     */
    public void setNodes() {
        nodes = new PhyloNode[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodes[i] = tree.getNode(i);
        }
    }

    /**
     * Looks up two nodes by id in nodes[] and exchanges them between their parents. The parent of
     * the first node takes the optimised branch length, and each node is reattached under the
     * other's parent at the stored index.
     */
    public void applyModificationsToCurrentTree(ConfigurationAndScoreHolder modification) {
        PhyloNode interchangingChild = nodes[modification.getInterchangingChildId()];
        PhyloNode parentsOriginalChild = nodes[modification.getParentsOriginalChildId()];
        int childIndex = modification.getChildInterchangingIndex();
        int parentsOriginalChildIndex = modification.getParentsOriginalChildIndex();

        PhyloNode child = interchangingChild.getParent();
        PhyloNode parent = parentsOriginalChild.getParent();

        child.setBranchLength(modification.getOptimizedBranchLength());
        // Both removeChild calls run before either addChild, so the stored indexes are applied to
        // parents that have each lost one child.
        parent.removeChild(parentsOriginalChild);
        child.removeChild(interchangingChild);

        child.addChild(childIndex, parentsOriginalChild);
        parent.addChild(parentsOriginalChildIndex, interchangingChild);

    }

    /**
     * Runs the search for swaps without progress reporting.
     */
    public final void computeAllModifications() throws InterruptedException {
        this.computeAllModifications(null);
    }

    /**
     * Builds a candidate swap for every eligible internal branch and leaves the survivors in
     * allModifications. Along the way, type 0 propagators hold optimised lengths for every
     * non-root branch with a nonzero length (except root branches whose sibling is a leaf), which
     * doSinglePhyMlRun uses for blending.
     */
    public void computeAllModifications(Activity activity) throws InterruptedException {

        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }

        // Square-root factors and the pattern map are loaded from the calculator only if they have
        // not been set yet.
        if (logLikelihoodCalculator.getSqrtFactors() == null)
            logLikelihoodCalculator.setSqrtFactors();

        if (patternNumberToAlignmentPosition == null)
            setPatternNumberToAlignmentPosition(logLikelihoodCalculator
                    .getPatternNumberToAlignmentPosition());

        // The last propagator supplies the rate matrix, equilibrium frequencies and square-root
        // factors for a template that is copied for every node and type.
        Propagator[] propagators = treeCalculator.getPropagators();
        ReversibleRatePropagatorImpl propagator = (ReversibleRatePropagatorImpl) propagators[propagators.length - 1];

        Matrix rateMatrix = ((ReversibleRatePropagatorImpl) propagator).rateMatrix;
        double[] equiFreq = ((ReversibleRatePropagatorImpl) propagator).equiFreq;
        double[][][][] sqrtFactors = ((ReversibleRatePropagatorImpl) propagator).sqrtFactors;

        ReversibleRatePropagatorImpl reversibleRatePropagator = new ReversibleRatePropagatorImpl(
                rateMatrix);
        reversibleRatePropagator.setEquiFreq(equiFreq);
        reversibleRatePropagator.setSqrtFactors(sqrtFactors);

        childPropagators = new ReversibleRatePropagatorImpl[3][tree.getNodeCount()];
        for (int id = 0; id < tree.getNodeCount(); id++) {
            instantiateChildPropagators(reversibleRatePropagator, tree.getNode(id));
        }

        // The partial distributions must exist before any optimizer runs, because the optimizers
        // evaluate likelihoods from bottomDownV and topUpU.
        setBottomVAndTopUpU(propagators, activity);

        // Leaves are optimised only for type 0; internal branches are optimised for all three
        // types. A branch hanging from the root whose sibling is a leaf is skipped, because no
        // swap is scored for it.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            checkStop();
            PhyloNode child = tree.getNode(i);
            if (!child.isOrphan() && child.getBranchLength() != 0.0) {
                if (child.isLeaf()) {
                    SingleLeafBranchOptimizer opt = new SingleLeafBranchOptimizer(child);
                    childPropagators[0][child.getId()].setTime(opt.getOptimizedBranchLength(), false);

                } else {

                    PhyloNode parent = child.getParent();
                    if (parent.isOrphan()) {
                        PhyloNode otherChild = parent.getChildAt(0);
                        if (otherChild.getId() == child.getId()) {
                            otherChild = parent.getChildAt(1);
                        }
                        if (otherChild.isLeaf())
                            continue;
                    }
                    for (int type = 0; type < 3; type++) {
                        SingleBranchOptimizer opt = new SingleBranchOptimizer(child, type);
                        childPropagators[type][child.getId()].setTime(opt.getOptimizedBranchLength(),
                                false);
                    }
                }
            }
        }

        // Category rates for evaluating the optimised lengths when rate variation is on.
        RateWeights rateWeights = Gamma.getGammaRateWeights(logLikelihoodCalculator
                .getGammaDistributionParameter(), categories);

        for (int nodes = 0; nodes < tree.getNodeCount(); nodes++) {

            PhyloNode child = tree.getNode(nodes);

            // Only internal, non-root branches of length at least 1e-10 are candidates; shorter
            // ones keep their arrangement.
            if (!child.isLeaf() && !child.isOrphan() && !(child.getBranchLength() < 1e-10)) {

                // Z and Y are the two children below the branch, and X is the sibling across the
                // parent. When the parent is the root, the root's other child stands in as the
                // parent and X is its first child.
                PhyloNode subTreeNodeZ = child.getChildAt(0);
                PhyloNode subTreeNodeY = child.getChildAt(1);
                PhyloNode subTreeNodeX = null, parent = child.getParent();
                int parentsOriginalChildIndex = 0;
                boolean isOrphan = false;
                if (parent.isOrphan()) {

                    PhyloNode otherChild = parent.getChildAt(0);
                    if (otherChild.getId() == child.getId()) {
                        otherChild = parent.getChildAt(1);
                    }
                    if (otherChild.isLeaf())
                        continue;
                    isOrphan = true;
                    parent = otherChild;
                    subTreeNodeX = parent.getChildAt(0);
                } else {
                    subTreeNodeX = parent.getChildAt(0);
                    if (subTreeNodeX.getId() == child.getId()) {
                        subTreeNodeX = parent.getChildAt(1);
                    }
                }

                if (subTreeNodeX.getId() == child.getId()) {
                    subTreeNodeX = parent.getChildAt(1);
                    parentsOriginalChildIndex = 1;
                }
                int childId = child.getId();

                // Log-likelihood of each arrangement at its own optimised branch length.
                double[] logLikelihoddValues = new double[3];

                for (int i = 0; i < 3; i++) {

                    // Probability matrices are built at the optimised time times each category
                    // rate, and the category likelihoods are averaged with equal weights.
                    if (useRateVariation) {
                        double[][][] probMatrices = new double[categories][][];
                        for (int k = 0; k < categories; k++) {
                            probMatrices[k] = childPropagators[i][childId]
                                    .getProbMatrix(childPropagators[i][childId].getTime()
                                            * rateWeights.rate[k]);

                        }
                        logLikelihoddValues[i] = getLogLikelihood(bottomDownV[i][childId],
                                topUpU[i][childId], probMatrices, childPropagators[i][childId]
                                .getEquiFreq());
                    } else
                        logLikelihoddValues[i] = getLogLikelihood(bottomDownV[i][childId],
                                topUpU[i][childId], childPropagators[i][childId]);
                }

                ConfigurationAndScoreHolder swap = null;
                // A swap is recorded only when one alternative beats both other values by more
                // than 1e-5, and it scores its gain over type 0. For example, [-100.0, -98.5,
                // -99.0] picks type 1 with score 1.5, while [-100, -99, -99] ties and records
                // nothing.
                if (logLikelihoddValues[1] - logLikelihoddValues[0] > 1e-5
                        && logLikelihoddValues[1] - logLikelihoddValues[2] > 1e-5) {
                    // Type 1 exchanges Y with X and type 2 exchanges Z with X, which matches the
                    // subtree groupings built in setBottomVAndTopUpU; the moved child's index in
                    // child is stored for reinsertion.
                    swap = new ConfigurationAndScoreHolder(logLikelihoddValues[1]
                                    - logLikelihoddValues[0], childPropagators[1][childId].getTime(), child
                                    .getId(), parent.getId(), subTreeNodeY.getId(), subTreeNodeX.getId(),
                            child.getIndexOfChild(subTreeNodeY), parentsOriginalChildIndex);
                } else if (logLikelihoddValues[2] - logLikelihoddValues[0] > 1e-5
                        && logLikelihoddValues[2] - logLikelihoddValues[1] > 1e-5) {
                    swap = new ConfigurationAndScoreHolder(logLikelihoddValues[2]
                                    - logLikelihoddValues[0], childPropagators[2][childId].getTime(), child
                                    .getId(), parent.getId(), subTreeNodeZ.getId(), subTreeNodeX.getId(),
                            child.getIndexOfChild(subTreeNodeZ), parentsOriginalChildIndex);
                }

                if (swap != null) {
                    ConfigurationAndScoreHolder bestSwap = swap;
                    if (allModifications.containsKey(subTreeNodeX)) {
                        bestSwap = getBestTreeAndScoreHolder(allModifications
                                .get(subTreeNodeX), bestSwap);
                        allModifications.remove(subTreeNodeX);
                    }
                    if (allModifications.containsKey(subTreeNodeY)) {
                        bestSwap = getBestTreeAndScoreHolder(allModifications
                                .get(subTreeNodeY), bestSwap);
                        allModifications.remove(subTreeNodeY);
                    }
                    if (allModifications.containsKey(parent)) {
                        bestSwap = getBestTreeAndScoreHolder(allModifications.get(parent),
                                bestSwap);
                        allModifications.remove(parent);
                    }
                    if (allModifications.containsKey(subTreeNodeZ)) {
                        bestSwap = getBestTreeAndScoreHolder(allModifications
                                .get(subTreeNodeZ), bestSwap);
                        allModifications.remove(subTreeNodeZ);
                    }
                    if (isOrphan) {
                        if (allModifications.containsKey(parent.getChildAt(0))) {
                            bestSwap = getBestTreeAndScoreHolder(allModifications.get(parent
                                    .getChildAt(0)), bestSwap);
                            allModifications.remove(parent.getChildAt(0));

                        }
                        if (allModifications.containsKey(parent.getChildAt(1))) {
                            bestSwap = getBestTreeAndScoreHolder(allModifications.get(parent
                                    .getChildAt(1)), bestSwap);
                            allModifications.remove(parent.getChildAt(1));

                        }
                    }
                    allModifications.put(tree.getNode(bestSwap.getChildId()), bestSwap);
                }
            }
        }

        // The large partial-distribution arrays are released once all swaps are scored.
        bottomDownV = null;
        topUpU = null;

        // Repeats until a pass finds no conflict. An entry conflicts when its node, or its parent,
        // is already claimed in swaps; the lower-scoring swap of the pair is removed, and a tie
        // keeps the later entry.
        boolean neighboringBranches = true;
        while (neighboringBranches) {
            neighboringBranches = false;
            HashMap<PhyloNode, PhyloNode> swaps = new HashMap<PhyloNode, PhyloNode>();
            HashSet<PhyloNode> toRemove = new HashSet<PhyloNode>();
            for (Map.Entry<PhyloNode, ConfigurationAndScoreHolder> e : allModifications.entrySet()) {
                PhyloNode otherSwap;
                PhyloNode n = e.getKey();

                if (swaps.containsKey(n)) {
                    ClcLogger.Algo
                            .debug("computeAllModifications() initially created a conflicting list of swaps");
                    neighboringBranches = true;
                    otherSwap = swaps.get(n);
                    if (allModifications.get(otherSwap).getScore() <= e.getValue().getScore()) {
                        swaps.remove(otherSwap);
                        swaps.remove(otherSwap.getParent());
                        toRemove.add(otherSwap);
                        swaps.put(n, n);
                        if (!n.isOrphan()) {
                            swaps.put(n.getParent(), n);
                        }
                    } else {
                        toRemove.add(n);
                    }
                } else if (!n.isOrphan()) {
                    PhyloNode parent = n.getParent();
                    if (swaps.containsKey(parent)) {
                        otherSwap = swaps.get(parent);
                        ClcLogger.Algo
                                .debug("computeAllModifications() initially created a conflicting list of swaps");
                        neighboringBranches = true;
                        if (allModifications.get(otherSwap).getScore() <= e.getValue().getScore()) {
                            swaps.remove(otherSwap);
                            swaps.remove(otherSwap.getParent());

                            toRemove.add(otherSwap);
                            swaps.put(n, n);
                            swaps.put(n.getParent(), n);
                        } else {
                            toRemove.add(n);
                        }
                    }
                }
            }
            for (PhyloNode n : toRemove) {
                allModifications.remove(n);
            }
        }
    }

    /**
     * For each pattern position and rate category, runs the tree calculator's up and down passes,
     * then records, for every non-root branch with a nonzero length, the distributions on each
     * side under all three arrangements. Zero-length and root branches keep zero-filled entries.
     */
    private void setBottomVAndTopUpU(Propagator[] propagators, Activity progressMeasurer)
            throws InterruptedException {

        bottomDownV = new double[3][tree.getNodeCount()][categories][logLikelihoodCalculator
                .getAlignmentLength()][alphaSize];
        topUpU = new double[3][tree.getNodeCount()][categories][logLikelihoodCalculator
                .getAlignmentLength()][alphaSize];
        ProbabilityJoiner joiner = new ProbabilityJoiner();

        // Progress advances by one pattern out of the total each time the loop starts on a new
        // pattern.
        int total = patternNumberToAlignmentPosition.size();
        double progress = 1.0;

        RateWeights rateWeights;
        if (categories > 1) {
            rateWeights = Gamma.getGammaRateWeights(logLikelihoodCalculator
                    .getGammaDistributionParameter(), categories);
        } else {
            // Without gamma categories, a single category with rate 1 and weight 1 is used.
            rateWeights = new RateWeights(new double[] {1.0}, new double[] {1.0});
        }
        for (Iterator<?> iter = patternNumberToAlignmentPosition.values().iterator(); iter
                .hasNext();) {

            if (progressMeasurer != null) {
                progressMeasurer.setProgress(progress / total);
                progress += 1.0;
            }
            PatternAndAlignmentPositionProvider info = (PatternAndAlignmentPositionProvider) iter
                    .next();
            int alignmentPosition = info.getAlignmentPosition();
            for (int cat = 0; cat < categories; cat++) {

                double rate = rateWeights.rate[cat];
                // Each propagator's time becomes the branch length times the category rate, so the
                // following passes use scaled branches for this category.
                if (useRateVariation && rate != 1) {
                    for (int j = 0; j < tree.getNodeCount(); j++) {
                        ((ReversibleRatePropagator) propagators[j]).setTime(tree.getNode(j)
                                .getBranchLength() * rate, false);

                    }
                }
                logLikelihoodCalculator.setPropagators(propagators);
                // Leaf states for this position are set up, all other states are seeded with an
                // all-ones distribution, and then the upward and downward passes make bottom-down
                // and top-up states available for every node.
                State[] states = logLikelihoodCalculator.inititalizeStates(alignmentPosition);

                double[] dist = new double[alphaSize];
                Arrays.fill(dist, 1.0);

                treeCalculator.fillStates(new ProbabilityState(dist));

                treeCalculator.calcUp(states);

                treeCalculator.calcDown(states);

                for (int nodes = 0; nodes < tree.getNodeCount(); nodes++) {
                    checkStop();

                    PhyloNode child = tree.getNode(nodes);

                    if (child.getBranchLength() != 0.0 && !child.isOrphan()) {
                        // A leaf has no arrangements to swap, so only type 0 is stored: its own
                        // state below and the top-up state above.
                        if (child.isLeaf()) {
                            int id = child.getId();
                            bottomDownV[0][id][cat][alignmentPosition] = ((ProbabilityState) states[id])
                                    .getDist();

                            topUpU[0][id][cat][alignmentPosition] = ((ProbabilityState) treeCalculator
                                    .getTopUpState(id)).getDist();
                        } else {

                            PhyloNode subTreeNodeZ = child.getChildAt(0);
                            PhyloNode subTreeNodeY = child.getChildAt(1);
                            PhyloNode subTreeNodeW = null, subTreeNodeX = null;
                            double[] subTreeDistW;
                            PhyloNode parent = child.getParent();
                            boolean isOrphan = false;
                            // In the root case, X and W are the two children of the root's other
                            // child, and W's bottom-down state is used. Otherwise W is the
                            // grandparent side, represented by the parent's top-up state.
                            if (parent.isOrphan()) {

                                PhyloNode otherChild = parent.getChildAt(0);
                                if (otherChild.getId() == child.getId()) {
                                    otherChild = parent.getChildAt(1);
                                }
                                if (otherChild.isLeaf())
                                    continue;
                                isOrphan = true;
                                parent = otherChild;
                                subTreeNodeX = parent.getChildAt(0);
                                subTreeNodeW = parent.getChildAt(1);
                                subTreeDistW = ((ProbabilityState) treeCalculator
                                        .getBottomDownState(subTreeNodeW.getId())).getDist();
                            } else {
                                subTreeNodeW = parent.getParent();
                                subTreeNodeX = parent.getChildAt(0);
                                if (subTreeNodeX.getId() == child.getId()) {
                                    subTreeNodeX = parent.getChildAt(1);
                                }
                                subTreeDistW = ((ProbabilityState) treeCalculator.getTopUpState(parent
                                        .getId())).getDist();
                            }

                            double[] buttomDownZ = ((ProbabilityState) treeCalculator
                                    .getBottomDownState(subTreeNodeZ.getId())).getDist();
                            double[] buttomDownY = ((ProbabilityState) treeCalculator
                                    .getBottomDownState(subTreeNodeY.getId())).getDist();
                            double[] buttomDownX = ((ProbabilityState) treeCalculator
                                    .getBottomDownState(subTreeNodeX.getId())).getDist();
                            // Each neighbouring subtree's distribution is pushed through its own
                            // branch propagator. W uses its own branch in the root case and the
                            // parent's branch otherwise.
                            ProbabilityState propagationFromY = (ProbabilityState) ((ReversibleRatePropagatorImpl) propagators[subTreeNodeY
                                    .getId()]).propagate(new ProbabilityState(buttomDownY));
                            ProbabilityState propagationFromZ = (ProbabilityState) ((ReversibleRatePropagatorImpl) propagators[subTreeNodeZ
                                    .getId()]).propagate(new ProbabilityState(buttomDownZ));
                            ProbabilityState propagationFromX = (ProbabilityState) ((ReversibleRatePropagatorImpl) propagators[subTreeNodeX
                                    .getId()]).propagate(new ProbabilityState(buttomDownX));

                            ProbabilityState propagationFromW = null;
                            if (isOrphan) {
                                propagationFromW = (ProbabilityState) ((ReversibleRatePropagatorImpl) propagators[subTreeNodeW
                                        .getId()]).propagate(new ProbabilityState(subTreeDistW));
                            } else {
                                propagationFromW = (ProbabilityState) ((ReversibleRatePropagatorImpl) propagators[parent
                                        .getId()]).propagate(new ProbabilityState(subTreeDistW));
                            }
                            int childId = child.getId();
                            // Groupings below and above the branch: type 0 is {Y,Z} over {X,W},
                            // type 1 is {X,Z} over {Y,W}, and type 2 is {Y,X} over {Z,W}.
                            bottomDownV[0][childId][cat][alignmentPosition] = ((ProbabilityState) joiner
                                    .join(propagationFromY, propagationFromZ)).getDist();
                            if (subTreeNodeW == null) {
                                topUpU[0][childId][cat][alignmentPosition] = propagationFromX
                                        .getDist();
                            } else {
                                topUpU[0][childId][cat][alignmentPosition] = ((ProbabilityState) joiner
                                        .join(propagationFromX, propagationFromW)).getDist();
                            }
                            bottomDownV[1][childId][cat][alignmentPosition] = ((ProbabilityState) joiner
                                    .join(propagationFromX, propagationFromZ)).getDist();
                            if (subTreeNodeW == null) {
                                topUpU[1][childId][cat][alignmentPosition] = propagationFromY
                                        .getDist();
                            } else {
                                topUpU[1][childId][cat][alignmentPosition] = ((ProbabilityState) joiner
                                        .join(propagationFromY, propagationFromW)).getDist();
                            }
                            bottomDownV[2][childId][cat][alignmentPosition] = ((ProbabilityState) joiner
                                    .join(propagationFromY, propagationFromX)).getDist();
                            if (subTreeNodeW == null) {
                                topUpU[2][childId][cat][alignmentPosition] = propagationFromZ
                                        .getDist();
                            } else {
                                topUpU[2][childId][cat][alignmentPosition] = ((ProbabilityState) joiner
                                        .join(propagationFromZ, propagationFromW)).getDist();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The template's time is set to the node's current branch length and then copied three times,
     * each copy cleared with expMaxClear, so all three types start from the same length.
     */
    private void instantiateChildPropagators(
            ReversibleRatePropagatorImpl reversibleRatePropagator, PhyloNode child) {
        int childId = child.getId();
        reversibleRatePropagator.setTime(child.getBranchLength(), false);
        childPropagators[0][childId] = new ReversibleRatePropagatorImpl(reversibleRatePropagator);

        childPropagators[0][childId].expMaxClear();
        childPropagators[1][childId] = new ReversibleRatePropagatorImpl(reversibleRatePropagator);

        childPropagators[1][childId].expMaxClear();

        childPropagators[2][childId] = new ReversibleRatePropagatorImpl(reversibleRatePropagator);

        childPropagators[2][childId].expMaxClear();

    }

    /**
     * Keeps the current swap unless the adjacent one scores strictly higher.
     */
    private ConfigurationAndScoreHolder getBestTreeAndScoreHolder(
            ConfigurationAndScoreHolder adjacentSwap, ConfigurationAndScoreHolder current) {
        if (adjacentSwap.getScore() > current.getScore()) {
            return adjacentSwap;
        }
        return current;
    }

    /**
     * Single-rate likelihood: one probability matrix at the propagator's time and only the
     * category-0 slice. For example, a pattern seen 3 times with position likelihood 0.01 adds 3 ·
     * ln 0.01 ≈ -13.8, and any non-positive position likelihood returns negative infinity at once.
     */
    private double getLogLikelihood(double[][][] bottomDownV, double[][][] topUpU,
                                    ReversibleRatePropagator propagator) {

        double logLikelihood = 0;
        double[][] probMatrix = propagator.getProbMatrix(propagator.getTime());
        for (Iterator<?> iter = patternNumberToAlignmentPosition.values().iterator(); iter.hasNext();) {
            PatternAndAlignmentPositionProvider info = (PatternAndAlignmentPositionProvider) iter
                    .next();
            int alignmentPosition = info.getAlignmentPosition();
            int numberOfPatterns = info.getNumberOfPatterns();

            double positionLikelihood = getPositionLikelihood(bottomDownV[0][alignmentPosition],
                    topUpU[0][alignmentPosition], probMatrix, propagator.getEquiFreq());

            if (positionLikelihood <= 0.0) {
                return (Double.NEGATIVE_INFINITY);
            }

            logLikelihood += numberOfPatterns * Math.log(positionLikelihood);
        }
        return logLikelihood;
    }

    /**
     * Rate-variation likelihood: each position's likelihood is the average of the category
     * likelihoods with equal weight 1/categories, and that average is logged and multiplied by the
     * pattern count.
     */
    private double getLogLikelihood(double[][][] bottomDownV, double[][][] topUpU,
                                    double[][][] probMatrices, double[] equiFreq) {
        double logLikelihood = 0;
        for (Iterator<?> iter = patternNumberToAlignmentPosition.values().iterator(); iter.hasNext();) {
            PatternAndAlignmentPositionProvider info = (PatternAndAlignmentPositionProvider) iter
                    .next();
            int alignmentPosition = info.getAlignmentPosition();
            int numberOfPatterns = info.getNumberOfPatterns();
            double likelihood = 0;
            for (int cat = 0; cat < categories; cat++) {
                double positionLikelihood = getPositionLikelihood(bottomDownV[cat][alignmentPosition],
                        topUpU[cat][alignmentPosition], probMatrices[cat], equiFreq);
                likelihood += (1.0 / categories) * positionLikelihood;
            }
            if (likelihood <= 0.0) {
                return (Double.NEGATIVE_INFINITY);
            }

            logLikelihood += numberOfPatterns * Math.log(likelihood);
        }

        return logLikelihood;
    }

    /**
     * Sums V[j] · U[k] · freq[j] · P[j][k] over all state pairs, where j is the lower-side state
     * and k the upper-side state.
     */
    private double getPositionLikelihood(double[] bottomDownDist, double[] topUpDist,
                                         double[][] probMatrix, double[] freq) {
        double likelihood = 0.0;

        // compute the likelihood for this alignment position

        for (int j = 0; j < alphaSize; j++) {

            for (int k = 0; k < alphaSize; k++) {
                likelihood += bottomDownDist[j] * topUpDist[k] * freq[j] * probMatrix[j][k];
            }
        }
        return likelihood;
    }

    /**
     * Delegates to the calculator with expMaxIterations and a second argument of 1.
     */
    private void doOverallExpectationMaximization(boolean optimizeBranchLengths,
                                                  boolean optimizeModelParameters, boolean optimizeGammaParameter) throws InterruptedException {

        logLikelihoodCalculator.doExpMax(expMaxIterations, 1, optimizeBranchLengths,
                optimizeModelParameters, optimizeGammaParameter);
    }

    public int getSingleBranchIterations() {
        return singleBranchIterations;
    }

    /**
     * Cloning copies only the outer array; the per-type arrays and the propagators inside them are
     * shared with this object.
     */
    public ReversibleRatePropagator[][] getChildPropagators() {
        return childPropagators.clone();
    }

    public void setPatternNumberToAlignmentPosition(
            Map<Pattern, PatternAndAlignmentPositionProvider> patternNumberToAlignmentPosition) {
        this.patternNumberToAlignmentPosition = patternNumberToAlignmentPosition;
    }

    public PhyloTree getOptimizedTree() {
        return tree;
    }

    /**
     * Recomputed by the calculator for its current tree and propagators.
     */
    public double getOptimizedLogLikelihood() {
        return logLikelihoodCalculator.getLogLikelihood();
    }

    /**
     * Divides the rate-matrix entry at row 0, column 2 by the third equilibrium frequency, both
     * taken from the last propagator.
     */
    public double getTransitionTransversionRatio() {
        Propagator[] propagators = logLikelihoodCalculator.getPropagators();
        double[] freq = ((ReversibleRatePropagatorImpl) propagators[propagators.length - 1]).equiFreq;
        Matrix rateMatrix = ((ReversibleRatePropagatorImpl) propagators[propagators.length - 1]).rateMatrix;
        return rateMatrix.getEntry(0, 2) / freq[2];
    }

    /**
     * Treats the negative log-likelihood of one branch under one arrangement type as a
     * one-variable function for Minimizer; it reads bottomDownV, topUpU and childPropagators, so
     * it is valid only while computeAllModifications holds them.
     */
    public class SingleBranchOptimizer extends NumericalFunction {

        private final PhyloNode child;

        private final int type;

        private final double[][][] probMatrices;

        private RateWeights rateWeights;

        public SingleBranchOptimizer(PhyloNode child, int type) {
            super(1);
            this.child = child;
            this.type = type;
            // Buffer reused on every evaluation, with one matrix per category.
            probMatrices = new double[categories][][];
            rateWeights = Gamma.getGammaRateWeights(logLikelihoodCalculator
                    .getGammaDistributionParameter(), categories);
        }

        /**
         * The variable is the square root of the branch length, so any real trial value maps to a
         * non-negative length. With rate variation the propagator's time is left unchanged;
         * without it, the time is set to each trial length.
         */
        public double evaluate(double[] x) {

            double y = x[0] * x[0];
            int childId = child.getId();

            if (useRateVariation) {
                for (int i = 0; i < categories; i++) {
                    probMatrices[i] = childPropagators[type][childId].getProbMatrix(y
                            * rateWeights.rate[i]);
                }

                return -getLogLikelihood(bottomDownV[type][childId], topUpU[type][childId],
                        probMatrices, childPropagators[type][child.getId()].getEquiFreq());
            }
            childPropagators[type][child.getId()].setTime(y, false);

            return -getLogLikelihood(bottomDownV[type][childId], topUpU[type][childId],
                    childPropagators[type][child.getId()]);
        }

        /**
         * Starts the minimizer at the square root of the current length (negative lengths start at
         * 0), squares the result and stores it as the propagator's time. For example, a length of
         * 0.04 starts at 0.2, and a minimum at 0.3 gives 0.09.
         */
        public double getOptimizedBranchLength() {

            rateWeights = Gamma.getGammaRateWeights(logLikelihoodCalculator
                    .getGammaDistributionParameter(), categories);

            Minimizer minimizer = new Minimizer();
            double branchLength = child.getBranchLength() < 0.0 ? 0.0 : child.getBranchLength();
            double[] min = minimizer.minimize(this, new double[] {Math.sqrt(branchLength)});
            for (int i = 0; i < min.length; i++) {
                min[i] = min[i] * min[i];
            }

            childPropagators[type][child.getId()].setTime(min[0], false);

            return min[0];
        }
    }

    /**
     * Type 0 counterpart for leaf branches; getOptimizedBranchLength only returns the result, so
     * the caller must set the propagator's time itself.
     */
    public class SingleLeafBranchOptimizer extends NumericalFunction {

        private final PhyloNode child;

        private final double[][][] probMatrices;

        private final RateWeights rateWeights;

        public SingleLeafBranchOptimizer(PhyloNode child) {
            super(1);
            this.child = child;

            probMatrices = new double[categories][][];
            rateWeights = Gamma.getGammaRateWeights(logLikelihoodCalculator
                    .getGammaDistributionParameter(), categories);
        }

        /**
         * Same square-root parametrisation as SingleBranchOptimizer; with rate variation, the
         * category matrices are rebuilt at each trial length times the category rate.
         */
        public double evaluate(double[] x) {

            double y = x[0] * x[0];
            int childId = child.getId();

            if (useRateVariation) {
                for (int i = 0; i < categories; i++) {
                    probMatrices[i] = childPropagators[0][childId].getProbMatrix(y
                            * rateWeights.rate[i]);
                }

                return -getLogLikelihood(bottomDownV[0][childId], topUpU[0][childId], probMatrices,
                        childPropagators[0][childId].getEquiFreq());
            }
            childPropagators[0][child.getId()].setTime(y, false);

            return -getLogLikelihood(bottomDownV[0][childId], topUpU[0][childId],
                    childPropagators[0][childId]);
        }

        /**
         * Start point and squaring work as in SingleBranchOptimizer; for example, a start length
         * of 0.25 begins the search at 0.5.
         */
        public double getOptimizedBranchLength() {

            Minimizer minimizer = new Minimizer();
            double branchLength = child.getBranchLength() < 0.0 ? 0.0 : child.getBranchLength();
            double[] min = minimizer.minimize(this, new double[] {Math.sqrt(branchLength)});
            for (int i = 0; i < min.length; i++) {
                min[i] = min[i] * min[i];
            }

            return min[0];
        }
    }

}
