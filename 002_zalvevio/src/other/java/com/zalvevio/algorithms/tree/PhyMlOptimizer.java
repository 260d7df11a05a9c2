/*
 * Searches for a higher-likelihood tree by exchanging subtrees around internal branches. For each
 * non-root branch above an internal node it computes, per alignment pattern and rate category,
 * partial-likelihood vectors on both sides of the branch for three child arrangements: the current
 * one and two exchanges with a neighbouring subtree. It then fits a branch length to each
 * arrangement by numerically minimising negative log likelihood and keeps arrangements that beat
 * the current one. doSinglePhyMlRun applies a sorted share of those swaps, compares the tree's log
 * likelihood with a backup copy, and retries with half the share when it drops. The up/down arrays
 * and childPropagators are shared by computeLikelihoodStates, the two inner optimiser classes and
 * the scoring loop, so all fitting happens before computeAllModifications clears the arrays.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.algo.tree.ConfigurationAndScoreHolder;
import com.zalvevio.api.base.algo.tree.Pattern;
import com.zalvevio.api.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.base.algo.tree.PhyMlCalculator;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.numeric.Gamma;
import com.zalvevio.api.clc.math.numeric.RateWeights;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.ProbabilityState;
import com.zalvevio.base.algo.alignment.ProductJoiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one tree, its likelihood calculator and the per-node search state. The tree field is
 * replaced by a backup copy whenever an attempt is reverted, so results must be read through
 * getOptimizedTree.
 */
public class PhyMlOptimizer extends AbstractProgressMeasurable implements PhyMlCalculator {
    /**
     * Iteration count handed to the calculator's doExpMax on every runExpMax call.
     */
    public int expMaxIterations = 10;
    public int singleBranchIterations = 5;
    /**
     * Candidate swaps of the current run, keyed by the node whose branch was scored; cleared at
     * the start of doSinglePhyMlRun and refilled by computeAllModifications.
     */
    public Map<PhyloNode, ConfigurationAndScoreHolder> modificationsByNode;

    private final TreeLogLikelihoodCalculator likelihoodCalculator;
    private TreeCalculator treeCalculator;
    private PhyloTree tree;

    private final Alignment alignment;
    private int alphabetSize;

    /**
     * Share of the sorted swap list applied per attempt, and also the weight used to pull
     * untouched branch lengths toward their fitted values; reset to 0.75 per run and halved at the
     * end of every pass of the retry loop.
     */
    private double swapFraction = 0.75;

    /**
     * First index is the child arrangement (0 current, 1 and 2 the two exchanges), second the node
     * id; each propagator's time holds the branch length fitted for that arrangement.
     */
    private ReversibleRatePropagator[][] childPropagators = null;
    /**
     * Indexed [arrangement][node id][rate category][alignment position] to a state vector; only
     * the representative position of each pattern is filled, and the array holds data only while
     * computeAllModifications runs.
     */
    private double[][][][][] upLikelihoods = null;
    /**
     * Vectors for the other side of each branch, with the same indexing and lifetime as
     * upLikelihoods.
     */
    private double[][][][][] downLikelihoods = null;

    /**
     * Each distinct pattern maps to one alignment position and its multiplicity; likelihood sums
     * iterate over its values rather than over every column.
     */
    private Map<Pattern, PatternAndAlignmentPositionProvider> patternToAlignmentPosition;
    /**
     * Snapshot of tree.getNode(i) by position; applyModificationsToCurrentTree looks nodes up here
     * by id, so it must be refreshed whenever tree is replaced.
     */
    private PhyloNode[] nodes;

    /**
     * Upper bound on the search iterations in runAlgorithm.
     */
    private final int maxPhyMlRuns = 10;

    /**
     * Stays 1 when rate variation is off, so every rate-category array then has a single slot.
     */
    private int rateCategories = 1;
    private boolean useRateVariation;
    /**
     * Taken once from the constructor's tree and used to size nodes and the swapped-branch flags;
     * interchanges only move existing nodes, so the count does not change.
     */
    private int nodeCount;

    /**
     * Takes the calculator's tree, alignment and sequences and passes them back through the
     * calculator's own setters before reading its tree calculator, alphabet size and rate
     * settings.
     */
    public PhyMlOptimizer(TreeLogLikelihoodCalculator likelihoodCalculator) {
        this.likelihoodCalculator = likelihoodCalculator;

        tree = likelihoodCalculator.getTree();
        alignment = likelihoodCalculator.getAlignment();
        likelihoodCalculator.setAlignment(alignment);
        likelihoodCalculator.setSequences(likelihoodCalculator.getSequences());
        likelihoodCalculator.setTree(tree);
        treeCalculator = likelihoodCalculator.getTreeCalculator();
        alphabetSize = likelihoodCalculator.getAlphaSize();
        modificationsByNode = new HashMap<PhyloNode, ConfigurationAndScoreHolder>();
        nodeCount = tree.getNodeCount();

        useRateVariation = likelihoodCalculator.isUseRateVariation();
        // Example: with rate variation on and four categories from the calculator, every
        // per-category array gets four slots; with it off, one.
        rateCategories = useRateVariation ? likelihoodCalculator.getRateCategories() : 1;
    }

    /**
     * Shares the other optimiser's tree, alignment and calculator instances; every other field
     * keeps its declared initial value.
     */
    public PhyMlOptimizer(PhyMlOptimizer other) {
        tree = other.tree;
        alignment = other.alignment;
        this.likelihoodCalculator = other.likelihoodCalculator;
    }


    /**
     * Runs up to ten PhyML iterations, stopping early when none of the last four iterations found a swap,
     * and finishes with a final expectation maximisation run.
     */
    @Override
    public void runAlgorithm() throws CloneNotSupportedException, InterruptedException {
        assert progressMeasurer != null : "progressMeasurer not initialised on PhyMlCalgulator when run";
        // Fetched before any run because computeAllModifications and the log-likelihood sums
        // iterate over this map.
        patternToAlignmentPosition = likelihoodCalculator.getPatternNumberToAlignmentPosition();
        //Counter for the number of swaps found in each of the 4 last iterations. If all 4 are 0, the search stops.
        int[] swapsFramework = null;
        // Progress budget is 10% for the swap search and 45% for each of the two
        // expectation-maximisation phases.
        Activity swapOptimisationActivity = progressMeasurer.getChildActivity(0.10);
        Activity expMax1Activity = progressMeasurer.getChildActivity(0.45);
        Activity expMax2Activity = progressMeasurer.getChildActivity(0.45);

        likelihoodCalculator.setActivity(expMax1Activity);

        for (int i = 0; i < maxPhyMlRuns; i++) {
            checkStop();
            // At iterations 4 and 8 the four slots of swapsFramework hold the counts of the
            // previous four runs. If all are zero, for example runs 0 to 3 found no swap, one
            // final EM run replaces the remaining iterations and the method returns while the
            // first EM activity is still attached.
            if (i % 4 == 0) {
                if (i == 0) {
                    // Created only at iteration 0; later runs overwrite slot i % 4 in place, so it
                    // always holds the latest four counts.
                    swapsFramework = new int[4];
                } else {
                    boolean finished = true;
                    for (int j = 0; j < swapsFramework.length; j++) {
                        if (swapsFramework[j] != 0) {
                            finished = false;
                            break;
                        }
                    }
                    if (finished) {
                        runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
                        return;
                    }
                }
            }
            // Each run reports into its own tenth of the swap-search activity.
            doSinglePhyMlRun(i, swapsFramework, swapOptimisationActivity.getChildActivity(0.10d));
        }
        // Reached only when all ten runs completed; the closing EM run then reports to the second
        // activity.
        likelihoodCalculator.setActivity(expMax2Activity);

        runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
    }

    /**
     * Run a single iteration of swap, optimise all possible swaps and apply the best to the tree.
     *
     * @param phyMlIteration   The number of the current phyml iteration.
     * @param swapsFramework   An array of 4 elements containing the number of swaps found in the last 4 iterations.
     * @param swapOptimization A progress report for measuring the process of the swap optimisation.
     */
    @Override
    public void doSinglePhyMlRun(int phyMlIteration, int[] swapsFramework, Activity swapOptimization) throws CloneNotSupportedException, InterruptedException {
        // Ids are rebuilt from the current topology first, since setNodes, the propagator array
        // and all per-node arrays below are indexed both by position and by getId().
        tree.invalidateIds();
        tree.validateIds();
        setNodes();
        // The calculator and the tree calculator must see the same tree before the propagators are
        // fetched.
        likelihoodCalculator.setTree(tree);

        treeCalculator.setTree(tree);

        swapFraction = 0.75;

        // An EM run precedes every fourth iteration. Iteration 0 passes true as the first flag;
        // later ones pass true only when neither model nor gamma parameters are estimated, and
        // false whenever either estimate is on.
        if (phyMlIteration % 4 == 0) {
            if (phyMlIteration != 0) {
                if (!likelihoodCalculator.isEstimateModelParameters() && !likelihoodCalculator.isEstimateGammaParameter()) {
                    runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
                } else {
                    runExpMax(false, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
                }
            } else {
                runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
            }
        }
        // Entry i belongs to tree.getNode(i); these same objects get their times rewritten after
        // each attempt.
        Propagator[] propagators = treeCalculator.getPropagators();

        //Remove sequences from nodes.
        Sequence[] seqsBackup = new Sequence[tree.getNodeCount()];
        // Sequences are detached before the backup copy is made. The "containing node" annotation
        // records where each one belongs so it can be put back, and the node keeps the sequence's
        // local id as its name.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode node = tree.getNode(i);
            seqsBackup[i] = node.getSeq();
            if (seqsBackup[i] != null) {
                seqsBackup[i].addAnnotation("containing node", node);
                node.setSeq(null);
                node.setSeqName(seqsBackup[i].getLocalId());
            }
        }
        // Copy to restore if the likelihood drops; it is taken while sequences are detached.
        PhyloTree treeBackup = (PhyloTree) tree.createObject();
        modificationsByNode.clear();
        // Fills modificationsByNode and childPropagators from the tree as it was before any swap
        // in this call.
        computeAllModifications(swapOptimization);

        // Number of candidate swaps, read by the stopping test in runAlgorithm.
        swapsFramework[phyMlIteration % 4] = modificationsByNode.size();

        //Copy all the modifications, sort them in descending order by fitness increase, iterate it by the order
        Collection<ConfigurationAndScoreHolder> values = modificationsByNode.values();
        List<ConfigurationAndScoreHolder> swapsList = new ArrayList<ConfigurationAndScoreHolder>(values.size());
        for (ConfigurationAndScoreHolder x : values) {
            swapsList.add(x);
        }

        // Highest likelihood gain first, e.g. scores 0.4, 2.1, 1.3 become 2.1, 1.3, 0.4.
        Collections.sort(swapsList, new Comparator<ConfigurationAndScoreHolder>() {
            @Override
            public int compare(ConfigurationAndScoreHolder o1, ConfigurationAndScoreHolder o2) {
                return Double.compare(o2.getScore(), o1.getScore());
            }
        });

        // Baseline log likelihood of the unmodified tree; an attempt is kept only if it ends at
        // most 1e-7 below this value.
        double likelihood = likelihoodCalculator.getLogLikelihood();
        // Negative infinity forces at least one attempt.
        double newLikelihood = Double.NEGATIVE_INFINITY;
        /*
        Apply a fraction of the best swaps and move the remaining branch lengths towards their optimised values.
        If the likelihood drops, revert to the backup tree and retry with half the fraction.
         */

        List<ConfigurationAndScoreHolder> bestWorking = new ArrayList<ConfigurationAndScoreHolder>(swapsList);
        // Indexed by the scored node's id; flagged branches are left out of the length
        // interpolation below. Flags are not cleared between attempts within the call.
        boolean[] stillWorkingOnBranch = new boolean[nodeCount]; //Marks the nodes whose branch has been swapped
        while (newLikelihood < likelihood - 1e-7) {
            checkStop();
            if (swapsList.isEmpty() && swapFraction < (0.75 / Math.pow(2, 9))) { //No swaps left and the fraction has fallen below 0.75 / 2^9
                runExpMax(true, false, likelihoodCalculator.isEstimateGammaParameter());
                for (Sequence sequence : seqsBackup) {
                    if (sequence == null) {
                        continue;
                    }
                    ((PhyloNode) sequence.getAnnotation("containing node")).setSeq(sequence, false);
                    sequence.removeAnnotation("containing node");
                }
                swapOptimization.setProgress(1.0);
                return;
            }
            int treeModifications = 0;
            if (!swapsList.isEmpty()) {
                // When more than one swap fits the share, swaps are applied while the counter is
                // at most floor(fraction × size), so floor(f·n)+1 of them are applied. Example: 10
                // swaps at fraction 0.75 give floor(7.5) = 7, so the top 8 are applied; at 0.09
                // the product is 0.9 and only the best one is applied through the else branch.
                if (swapFraction * swapsList.size() > 1.0) {
                    for (ConfigurationAndScoreHolder configurationAndScoreHolder : swapsList) {
                        if (treeModifications <= (int) (swapFraction * swapsList.size())) {
                            applyModificationsToCurrentTree(configurationAndScoreHolder);
                            stillWorkingOnBranch[configurationAndScoreHolder.getChildId()] = true;
                            treeModifications++;
                        }
                    }
                } else {
                    // The list is sorted, so index 0 is the largest gain.
                    ConfigurationAndScoreHolder bestSwapChange = swapsList.get(0);
                    applyModificationsToCurrentTree(bestSwapChange);
                    stillWorkingOnBranch[bestSwapChange.getChildId()] = true;
                    treeModifications++;
                }
            }

            // Lengths are interpolated only when several swaps were applied or there were none;
            // after a single swap the other branches keep their lengths.
            if (treeModifications > 1 || swapsList.isEmpty()) {
                //Move the branch lengths of the nodes not involved in a swap towards their optimised lengths.
                for (int i = 0; i < stillWorkingOnBranch.length; i++) {
                    if (!stillWorkingOnBranch[i]) {
                        PhyloNode node = nodes[i];
                        if (!node.isOrphan() && childPropagators[0][i] != null) {
                            // New length is (1 − f)·old + f·fitted, using the arrangement-0 fit.
                            // Example: old 0.2, fitted 0.1, f 0.75 gives 0.05 + 0.075 = 0.125. The
                            // root is skipped.
                            node.setBranchLength((1.0 - swapFraction) * node.getBranchLength() + swapFraction * childPropagators[0][i].getTime());
                        }
                    }
                }
            }

            //Update the propagation times and calculate the new likelihood.
            likelihoodCalculator.setTree(tree);
            // Propagator times are copied from the branch lengths left by the swaps and the
            // interpolation, so the new log likelihood reflects both.
            treeCalculator.setTree(tree);
            for (int i = 0; i < nodeCount; i++) {
                PhyloNode node = tree.getNode(i);
                ((ReversibleRatePropagator) propagators[i]).setTime(node.getBranchLength(), false);
            }
            likelihoodCalculator.setPropagators(propagators);
            newLikelihood = likelihoodCalculator.getLogLikelihood();

            // A loss of more than 1e-7 counts as a drop; smaller losses are accepted.
            if (newLikelihood < likelihood - 1e-7) {
                //The likelihood dropped: revert to the backup tree.
                tree = treeBackup;
                // The backup becomes the live tree. Sequences go back onto its nodes by position,
                // their annotations now point at those nodes, and nodes is re-snapshotted so later
                // swaps act on this tree rather than on the discarded one.
                for (int i = 0; i < treeBackup.getNodeCount(); i++) {
                    PhyloNode node = treeBackup.getNode(i);
                    node.setSeq(seqsBackup[i], false);
                    if (seqsBackup[i] != null) {
                        seqsBackup[i].addAnnotation("containing node", node);
                    }
                }
                setNodes();
                likelihoodCalculator.setTree(tree);

                treeCalculator.setTree(tree);
                // Times are reset to the restored lengths so the propagators match the restored
                // tree.
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    PhyloNode node = tree.getNode(i);
                    ((ReversibleRatePropagator) propagators[i]).setTime(node.getBranchLength(), false);
                }

                // The sorted list from before the attempt; the same candidates are retried with a
                // smaller share.
                swapsList = bestWorking;
                // If the failed attempt was already the single-best-swap case (fraction × size at
                // most 1), there is no smaller attempt to make. One EM run without model
                // estimation follows, and the method returns with the restored tree and its
                // sequences attached. Example: with 3 swaps, the products are 2.25 at 0.75, 1.125
                // at 0.375 and 0.5625 at 0.1875, so the call ends if the single best swap fails at
                // 0.1875.
                if (swapFraction * swapsList.size() <= 1) {
                    runExpMax(true, false, likelihoodCalculator.isEstimateGammaParameter());
                    swapOptimization.setProgress(1.0);
                    for (int i = 0; i < tree.getNodeCount(); i++) {
                        if (seqsBackup[i] != null) {
                            seqsBackup[i].removeAnnotation("containing node");
                        }
                    }
                    return;
                }

                //Create a new backup to be used if the next attempt delivers a worse result.
                seqsBackup = new Sequence[tree.getNodeCount()];
                // The restored tree is now live, so a fresh backup is needed for the next attempt;
                // sequences are detached and annotated again, as at the start.
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    PhyloNode node = tree.getNode(i);
                    seqsBackup[i] = node.getSeq();
                    if (seqsBackup[i] != null) {
                        seqsBackup[i].addAnnotation("containing node", node);
                        node.setSeq(null);
                        node.setSeqName(seqsBackup[i].getLocalId());
                    }
                }
                treeBackup = (PhyloTree) tree.createObject();
                bestWorking = new ArrayList<ConfigurationAndScoreHolder>(swapsList);
            }
            // Halved after every pass; on success the loop ends right after.
            swapFraction /= 2;
        }

        // On success, each sequence goes back onto the node its annotation names, which is a node
        // of the live tree, and the annotation is removed.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            if (seqsBackup[i] != null) {
                ((PhyloNode) seqsBackup[i].getAnnotation("containing node")).setSeq(seqsBackup[i], false);
                seqsBackup[i].removeAnnotation("containing node");
            }
        }

        swapOptimization.setProgress(1.0);
    }

    /**
     * Called after ids are rebuilt and after each revert, since otherwise the array would still
     * point at nodes of a replaced tree.
     */
    @Override
    public void setNodes() {
        nodes = new PhyloNode[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodes[i] = tree.getNode(i);
        }
    }

    /**
     * Exchanges two subtrees between their parents at the child indices stored in the holder. The
     * parent of the interchanging child first receives the branch length fitted for the chosen
     * arrangement. Nodes are looked up through nodes, so setNodes must reflect the live tree.
     */
    @Override
    public void applyModificationsToCurrentTree(ConfigurationAndScoreHolder configurationAndScoreHolder) {
        PhyloNode child = nodes[configurationAndScoreHolder.getInterchangingChildId()];
        PhyloNode child1 = nodes[configurationAndScoreHolder.getParentsOriginalChildId()];

        int childOriginalIndex = configurationAndScoreHolder.getChildInterchangingIndex();
        int child1OriginalIndex = configurationAndScoreHolder.getParentsOriginalChildIndex();
        PhyloNode childParent = child.getParent();
        PhyloNode child1Parent = child1.getParent();

        childParent.setBranchLength(configurationAndScoreHolder.getOptimizedBranchLength());

        // Both removals happen before either insertion, so the stored indices are applied to
        // parents that each have one child fewer.
        child1Parent.removeChild(child1);
        childParent.removeChild(child);

        childParent.addChild(childOriginalIndex, child1);
        child1Parent.addChild(child1OriginalIndex, child);
    }

    /**
     * Optimises the branch lengths for the three child configurations of every node and stores the best
     * non-conflicting interchanges in modificationsByNode.
     */
    @Override
    public final void computeAllModifications() throws InterruptedException {
        // Runs the search without progress reporting.
        computeAllModifications(null);
    }

    @Override
    public void computeAllModifications(Activity progress) throws InterruptedException {
        // A null activity is replaced so that progress calls below need no null checks.
        if (progress == null) {
            progress = NullActivity.INSTANCE;
        }
        // Square-root factors are built on first use only.
        if (likelihoodCalculator.getSqrtFactors() == null) {
            likelihoodCalculator.setSqrtFactors();
        }

        // Filled here when the method is called without runAlgorithm having set the map.
        if (patternToAlignmentPosition == null) {
            setPatternNumberToAlignmentPosition(likelihoodCalculator.getPatternNumberToAlignmentPosition());
        }

        /*
        Copy the model propagator into three propagators per node, one for each child configuration.
        */
        Propagator[] propagators = treeCalculator.getPropagators();
        // The last propagator entry holds the model. Its rate matrix, equilibrium frequencies and
        // square-root factors seed a template whose time is set per node before three propagators
        // are built from it.
        ModelRatePropagator modelP = (ModelRatePropagator) propagators[propagators.length - 1];
        Matrix qMatrix = modelP.rateMatrix;
        double[] equiFreq = modelP.equiFreq;
        double[][][][] sqrtFactors = modelP.sqrtFactors;
        ModelRatePropagator basicDecomposer = new ModelRatePropagator(qMatrix);
        basicDecomposer.setEquiFreq(equiFreq);
        basicDecomposer.setSqrtFactors(sqrtFactors);

        // Rebuilt on every call, sized by the current node count.
        childPropagators = new ModelRatePropagator[3][tree.getNodeCount()];

        for (int i = 0; i < tree.getNodeCount(); i++) {
            initChildPropagators(basicDecomposer, tree.getNode(i));
        }

        // Must run before the fitting loop, which reads upLikelihoods and downLikelihoods through
        // the inner optimisers.
        computeLikelihoodStates(propagators, progress);

        for (int i = 0; i < tree.getNodeCount(); i++) {
            checkStop();
            PhyloNode node = tree.getNode(i);
            // The root has no branch of its own to fit.
            if (node.isOrphan()) {
                continue;
            }

            // Zero-length branches keep the time set in initChildPropagators.
            if (node.getBranchLength() == 0.0) {
                //no optimisation possible, it's a null branch.
                continue;
            }

            // A leaf has no children to exchange, so only arrangement 0 is fitted; its propagator
            // time is stored here because LeafBranchOptimizer.optimize does not store it.
            if (node.isLeaf()) {
                LeafBranchOptimizer branchOptimizer = new LeafBranchOptimizer(node);
                double optimalBranchLength = branchOptimizer.optimize();
                childPropagators[0][node.getId()].setTime(optimalBranchLength, false);
                continue;
            }

            PhyloNode parentnode = node.getParent();
            // Under the root the neighbour is the sibling, and a leaf sibling has no child to
            // exchange, so that branch is not fitted. Otherwise both cases fit all three
            // arrangements.
            if (parentnode.isOrphan()) {
                parentnode = parentnode.getChildAt(0);
                if (parentnode.getId() == node.getId()) {
                    parentnode = node.getParent().getChildAt(1);
                }
                if (parentnode.isLeaf()) {
                    continue;
                }
                for (int j = 0; j < 3; j++) {
                    InterchangeBranchOptimizer branchOptimizer = new InterchangeBranchOptimizer(node, j);
                    double optimalBranchLength = branchOptimizer.optimize();
                    childPropagators[j][node.getId()].setTime(optimalBranchLength, false);
                }
            } else {
                for (int j = 0; j < 3; j++) {
                    InterchangeBranchOptimizer branchOptimizer = new InterchangeBranchOptimizer(node, j);
                    double optimalBranchLength = branchOptimizer.optimize();
                    childPropagators[j][node.getId()].setTime(optimalBranchLength, false);
                }
            }
        }


        // Only the rates of these weights are used; categories are averaged with equal weight in
        // rateCategoryLogLikelihood.
        RateWeights rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
        // For each node, except leaf nodes
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode node = tree.getNode(i);
            // Skips leaves, the root and branches shorter than 1e-10, so an internal branch of
            // 1e-12 may have been fitted above but is never scored here.
            if (node.isLeaf() || node.isOrphan() || node.getBranchLength() < 1e-10) {
                continue;
            }

            // Nodes are treated as binary: only children 0 and 1 are considered.
            PhyloNode phymlChild1 = node.getChildAt(0);
            PhyloNode phymlChild2 = node.getChildAt(1);
            PhyloNode subtree2;
            PhyloNode parent = node.getParent();
            int subtree2Index = 0;
            boolean subIsRoot = false;

            //If the parent is the root, use the sibling subtree instead
            if (parent.isOrphan()) {
                // Across the root, the sibling takes the parent role and its first child is the
                // subtree to exchange; a leaf sibling gives nothing to exchange.
                parent = parent.getChildAt(0);
                if (parent.getId() == node.getId()) {
                    parent = node.getParent().getChildAt(1);
                }
                if (parent.isLeaf()) {
                    continue;
                }
                subIsRoot = true;
                subtree2 = parent.getChildAt(0);
            } else {
                // Otherwise the exchange partner is the node's sibling under the parent.
                subtree2 = parent.getChildAt(0);
                if (subtree2.getId() == node.getId()) {
                    subtree2 = parent.getChildAt(1);
                }
            }

            if (subtree2.getId() == node.getId()) {
                subtree2 = parent.getChildAt(1);
                subtree2Index = 1;
            }

            int id = node.getId();
            // Log likelihood of each arrangement at its fitted branch length.
            double[] finalScores = new double[3];

            for (int j = 0; j < 3; j++) {
                // With rate variation, one transition matrix is built per category, at the fitted
                // time scaled by that category's rate.
                if (useRateVariation) {
                    double[][][] probMatrices = new double[rateCategories][][];
                    for (int rateCategory = 0; rateCategory < rateCategories; rateCategory++) {
                        probMatrices[rateCategory] = childPropagators[j][id].getProbMatrix(childPropagators[j][id].getTime() * rateWeights.rate[rateCategory]);
                    }
                    finalScores[j] = rateCategoryLogLikelihood(upLikelihoods[j][id], downLikelihoods[j][id], probMatrices, childPropagators[j][id].getEquiFreq());
                } else {
                    finalScores[j] = patternLogLikelihood(upLikelihoods[j][id], downLikelihoods[j][id], childPropagators[j][id]);
                }
            }

            ConfigurationAndScoreHolder swapScorer = null;

            // An exchange is taken only when it beats both other arrangements by more than 1e-5,
            // and its score is the gain over arrangement 0. Example: scores −100, −97, −99 pick
            // arrangement 1 with score 3, while −100, −99.999995, −101 pick nothing.
            if (finalScores[1] - finalScores[0] > 1e-5 && finalScores[1] - finalScores[2] > 1e-5) {
                // Arrangement 1 pairs the partner with child 0 under the node, so child 1 is
                // exchanged; in arrangement 2 child 1 stays with the partner, so child 0 is
                // exchanged.
                swapScorer = new ConfigurationAndScoreHolder((finalScores[1] - finalScores[0]), childPropagators[1][id].getTime(), node.getId(), parent.getId(), phymlChild2.getId(), subtree2.getId(), node.getIndexOfChild(phymlChild2), subtree2Index);
            } else if (finalScores[2] - finalScores[0] > 1e-5 && finalScores[2] - finalScores[1] > 1e-5) {
                swapScorer = new ConfigurationAndScoreHolder((finalScores[2] - finalScores[0]), childPropagators[2][id].getTime(), node.getId(), parent.getId(), phymlChild1.getId(), subtree2.getId(), node.getIndexOfChild(phymlChild1), subtree2Index);
            }

            // Candidates stored under the partner, the node's children, the parent or, across the
            // root, the sibling's children compete with the new one. Each is removed and the
            // highest score survives, with ties going to the candidate already preferred. The
            // survivor is then stored under its own scored node.
            if (swapScorer != null) {
                ConfigurationAndScoreHolder preferable = swapScorer;

                if (modificationsByNode.containsKey(subtree2)) {
                    preferable = pickHigherScore(modificationsByNode.get(subtree2), preferable);
                    modificationsByNode.remove(subtree2);
                }

                if (modificationsByNode.containsKey(phymlChild2)) {
                    preferable = pickHigherScore(modificationsByNode.get(phymlChild2), preferable);
                    modificationsByNode.remove(phymlChild2);
                }

                if (modificationsByNode.containsKey(parent)) {
                    preferable = pickHigherScore(modificationsByNode.get(parent), preferable);
                    modificationsByNode.remove(parent);
                }
                if (modificationsByNode.containsKey(phymlChild1)) {
                    preferable = pickHigherScore(modificationsByNode.get(phymlChild1), preferable);
                    modificationsByNode.remove(phymlChild1);
                }

                if (subIsRoot) {
                    if (modificationsByNode.containsKey(parent.getChildAt(0))) {
                        preferable = pickHigherScore(modificationsByNode.get(parent.getChildAt(0)), preferable);
                        modificationsByNode.remove(parent.getChildAt(0));
                    }
                    if (modificationsByNode.containsKey(parent.getChildAt(1))) {
                        preferable = pickHigherScore(modificationsByNode.get(parent.getChildAt(1)), preferable);
                        modificationsByNode.remove(parent.getChildAt(1));
                    }
                }

                modificationsByNode.put(tree.getNode(preferable.getChildId()), preferable);
            }
        }
        // Releases the large arrays; the inner optimisers cannot be evaluated again until
        // computeLikelihoodStates rebuilds them.
        upLikelihoods = null;
        downLikelihoods = null;

        boolean conflicts = true;

        //All swaps have been computed. Still, some swaps may have conflicting origions or destinations.
        while (conflicts) {
            // Repeats until a pass records no conflict. Deletions are collected and applied after
            // the pass, because removing map entries while iterating entrySet would throw
            // ConcurrentModificationException.
            conflicts = false;
            HashSet<PhyloNode> toBeDeleted = new HashSet<PhyloNode>();
            // Maps each claimed node to the key of the swap that claimed it; a claiming swap
            // registers both its node and that node's parent.
            HashMap<PhyloNode, PhyloNode> swapsList = new HashMap<PhyloNode, PhyloNode>();

            Set<Map.Entry<PhyloNode, ConfigurationAndScoreHolder>> entrySet = modificationsByNode.entrySet();
            for (Map.Entry<PhyloNode, ConfigurationAndScoreHolder> entry : entrySet) {
                PhyloNode perhapsAnchor = entry.getKey();

                //If the swaps involves sub branches originating in an already registered destination, decidte which configuration is the best.
                if (swapsList.containsKey(perhapsAnchor)) {
                    ClcLogger.Algo.debug("computeAllModifications() initially created a conflicting list of swaps");
                    conflicts = true;
                }

                PhyloNode swapAnchor;
                if (swapsList.containsKey(perhapsAnchor)) {
                    swapAnchor = swapsList.get(perhapsAnchor);
                    // The higher-scoring swap keeps its claim; on equal scores the entry being
                    // visited wins.
                    if (modificationsByNode.get(swapAnchor).getScore() <= entry.getValue().getScore()) {
                        swapsList.remove(swapAnchor);
                        swapsList.remove(swapAnchor.getParent());
                        toBeDeleted.add(swapAnchor);

                        swapsList.put(perhapsAnchor, perhapsAnchor);
                        if (!perhapsAnchor.isOrphan()) {
                            swapsList.put(perhapsAnchor.getParent(), perhapsAnchor);
                        }
                    } else { //If the other guy scored higher, keep it
                        toBeDeleted.add(perhapsAnchor);
                    }
                } else if (!perhapsAnchor.isOrphan() && swapsList.containsKey((perhapsAnchor.getParent()))) //The parent is already involved in another swap
                {
                    swapAnchor = swapsList.get(perhapsAnchor.getParent());
                    ClcLogger.Algo.debug("computeAllModifications() initially created a conflicting list of swaps");
                    conflicts = true;

                    if (modificationsByNode.get(swapAnchor).getScore() <= entry.getValue().getScore()) {
                        swapsList.remove(swapAnchor);
                        swapsList.remove(swapAnchor.getParent());
                        toBeDeleted.add((PhyloNode) swapAnchor);

                        swapsList.put(perhapsAnchor, perhapsAnchor);
                        swapsList.put(perhapsAnchor.getParent(), perhapsAnchor);
                    } else { //If the other guy scored higher, keep it
                        toBeDeleted.add(perhapsAnchor);
                    }
                }
            }

            for (PhyloNode keyToRemove : toBeDeleted) {
                modificationsByNode.remove(keyToRemove);
            }
        }
    }


    /**
     * For every pattern and rate category, runs the tree calculator's up and down passes at the
     * pattern's representative column. It then builds, for each internal node, the vectors on both
     * sides of its branch for all three arrangements; leaves get arrangement 0 only.
     */
    private void computeLikelihoodStates(Propagator[] propagators, Activity progress) throws InterruptedException {

        // The last dimension is preallocated, but each filled slot is replaced by an array
        // returned from getValues.
        upLikelihoods = new double[3][tree.getNodeCount()][rateCategories][likelihoodCalculator.getAlignmentLength()][alphabetSize];
        downLikelihoods = new double[3][tree.getNodeCount()][rateCategories][likelihoodCalculator.getAlignmentLength()][alphabetSize];

        ProductJoiner join = new ProductJoiner();

        int patternCount = patternToAlignmentPosition.size();
        double counter = 1.0;

        // With a single category, one rate of 1 with weight 1 is used.
        RateWeights weights = rateCategories > 1 ? Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories) : new RateWeights(new double[]{1.0}, new double[]{1.0});

        for (PatternAndAlignmentPositionProvider patternProvider : patternToAlignmentPosition.values()) {

            if (progress != null) {
                // Progress counts patterns, e.g. the 50th of 200 patterns reports 0.25.
                progress.setProgress((counter++) / patternCount);
            }

            int position = patternProvider.getAlignmentPosition();

            for (int rateCategory = 0; rateCategory < rateCategories; rateCategory++) {
                double rateCategoryRate = weights.rate[rateCategory];
                // Times are scaled from the untouched branch lengths, so scaling does not compound
                // across categories; a rate of exactly 1.0 leaves the times unchanged.
                if (useRateVariation && rateCategoryRate != 1.0) {
                    for (int i = 0; i < tree.getNodeCount(); i++) {
                        ((ReversibleRatePropagator) propagators[i]).setTime(tree.getNode(i).getBranchLength() * rateCategoryRate, false);
                    }
                }

                likelihoodCalculator.setPropagators(propagators);
                // Leaf states for this column.
                State[] states = likelihoodCalculator.inititalizeStates(position);

                // Every state is filled with a vector of ones before the two passes.
                double[] ones = new double[alphabetSize];
                Arrays.fill(ones, 1.0);
                treeCalculator.fillStates(new ProbabilityState(ones));

                // The up pass runs before the down pass; the top-up and bottom-down states read
                // below come from these passes.
                treeCalculator.calcUp(states);
                treeCalculator.calcDown(states);

                for (int i = 0; i < tree.getNodeCount(); i++) {
                    checkStop();
                    PhyloNode node = tree.getNode(i);
                    if (node.getBranchLength() == 0.0) {
                        continue;
                    }
                    if (node.isOrphan()) //no optimisation is performed in orphaned branch
                    {
                        continue;
                    }

                    // For a leaf, arrangement 0 pairs the leaf's own state with the top-up state
                    // at its id.
                    if (node.isLeaf()) {
                        int id = node.getId();

                        upLikelihoods[0][id][rateCategory][position] = ((ProbabilityState) states[id]).getValues();
                        downLikelihoods[0][id][rateCategory][position] = ((ProbabilityState) treeCalculator.getTopUpState(id)).getValues();
                    } else {
                        PhyloNode child1 = node.getChildAt(0);
                        PhyloNode child2 = node.getChildAt(1);
                        PhyloNode phymlChild = null;
                        PhyloNode subTree2 = null;
                        PhyloNode parent = node.getParent();
                        boolean root = false;
                        double[] downUpTemp = null;

                        //If the parent is the root, use the sibling subtree instead
                        if (parent.isOrphan()) {
                            // Across the root, the sibling acts as parent: its first child is the
                            // exchange partner, and the bottom-down state of its second child
                            // stands for the rest of the tree. A leaf sibling is skipped.
                            parent = parent.getChildAt(0);
                            if (parent.getId() == node.getId()) {
                                parent = node.getParent().getChildAt(1);
                            }

                            if (parent.isLeaf()) {
                                continue;
                            }

                            root = true;
                            subTree2 = parent.getChildAt(0);
                            phymlChild = parent.getChildAt(1);
                            downUpTemp = ((ProbabilityState) treeCalculator.getBottomDownState(phymlChild.getId())).getValues();

                        } else {
                            // Otherwise the rest of the tree is the parent's top-up state, and the
                            // exchange partner is the node's sibling.
                            phymlChild = parent.getParent();
                            subTree2 = parent.getChildAt(0);
                            if (subTree2.getId() == node.getId()) {
                                subTree2 = parent.getChildAt(1);
                            }
                            downUpTemp = ((ProbabilityState) treeCalculator.getTopUpState(parent.getId())).getValues();
                        }

                        double[] downTemp1 = ((ProbabilityState) treeCalculator.getBottomDownState(child1.getId())).getValues();
                        double[] downTemp2 = ((ProbabilityState) treeCalculator.getBottomDownState(child2.getId())).getValues();
                        double[] downTemp3 = ((ProbabilityState) treeCalculator.getBottomDownState(subTree2.getId())).getValues();


                        // Each neighbour's vector is carried along its own branch: down1 comes
                        // from child 1, down2 from child 0, down3 from the exchange partner, and
                        // upTemp from the side above.
                        ProbabilityState down1 = (ProbabilityState) ((ModelRatePropagator) propagators[child2.getId()]).propagate(new ProbabilityState(downTemp2));
                        ProbabilityState down2 = (ProbabilityState) ((ModelRatePropagator) propagators[child1.getId()]).propagate(new ProbabilityState(downTemp1));
                        ProbabilityState down3 = (ProbabilityState) ((ModelRatePropagator) propagators[subTree2.getId()]).propagate(new ProbabilityState(downTemp3));

                        ProbabilityState upTemp;

                        if (root) {
                            upTemp = (ProbabilityState) ((ModelRatePropagator) propagators[phymlChild.getId()]).propagate(new ProbabilityState(downUpTemp));
                        } else {
                            upTemp = (ProbabilityState) ((ModelRatePropagator) propagators[parent.getId()]).propagate(new ProbabilityState(downUpTemp));
                        }

                        int id = node.getId();
                        // Arrangement 0 keeps both children below the branch. Arrangement 1 puts
                        // the partner with child 0 and joins child 1 with upTemp, and arrangement
                        // 2 puts child 1 with the partner and joins child 0 with upTemp.
                        upLikelihoods[0][id][rateCategory][position] = ((ProbabilityState) join.join(down1, down2)).getValues();
                        downLikelihoods[0][id][rateCategory][position] = phymlChild == null ? down3.getValues() : ((ProbabilityState) join.join(down3, upTemp)).getValues();

                        upLikelihoods[1][id][rateCategory][position] = ((ProbabilityState) join.join(down3, down2)).getValues();
                        downLikelihoods[1][id][rateCategory][position] = phymlChild == null ? down1.getValues() : ((ProbabilityState) join.join(down1, upTemp)).getValues();

                        upLikelihoods[2][id][rateCategory][position] = ((ProbabilityState) join.join(down1, down3)).getValues();
                        downLikelihoods[2][id][rateCategory][position] = phymlChild == null ? down2.getValues() : ((ProbabilityState) join.join(down2, upTemp)).getValues();
                    }
                }
            }
        }
    }

    /**
     * Each node's three propagators are built from the template after its time is set to the
     * node's current branch length.
     */
    private void initChildPropagators(ModelRatePropagator basicDecomposer, PhyloNode node) {
        int id = node.getId();
        basicDecomposer.setTime(node.getBranchLength(), false);
        childPropagators[0][id] = new ModelRatePropagator(basicDecomposer);
        childPropagators[0][id].expMaxClear();
        childPropagators[1][id] = new ModelRatePropagator(basicDecomposer);
        childPropagators[1][id].expMaxClear();
        childPropagators[2][id] = new ModelRatePropagator(basicDecomposer);
        childPropagators[2][id].expMaxClear();
    }


    /**
     * Returns the first holder only when strictly higher; on equal scores the second wins.
     */
    private ConfigurationAndScoreHolder pickHigherScore(ConfigurationAndScoreHolder swapScorer1, ConfigurationAndScoreHolder swapScorer2) {
        if (swapScorer1.getScore() > swapScorer2.getScore()) {
            return swapScorer1;
        }
        return swapScorer2;
    }

    /**
     * Sums multiplicity × ln(site likelihood) over patterns using rate category 0 only; any
     * non-positive site likelihood makes the total negative infinity. Example: a pattern seen 3
     * times with site likelihood 0.01 adds 3 × ln 0.01 ≈ −13.82.
     */
    private double patternLogLikelihood(double[][][] upLikelihoods, double[][][] downLikelihoods, ReversibleRatePropagator ratePropagator) {

        double likelihoodPerPattern = 0;
        double[][] probMatrices = ratePropagator.getProbMatrix(ratePropagator.getTime());

        for (PatternAndAlignmentPositionProvider q : patternToAlignmentPosition.values()) {
            int position = q.getAlignmentPosition();
            int positionMultiplicity = q.getNumberOfPatterns();

            double likelihood = siteLikelihood(upLikelihoods[0][position], downLikelihoods[0][position], probMatrices, ratePropagator.getEquiFreq());
            if (likelihood <= 0.0) {
                return Double.NEGATIVE_INFINITY;
            }
            likelihoodPerPattern += (positionMultiplicity * Math.log(likelihood));
        }
        return likelihoodPerPattern;
    }

    /**
     * Averages site likelihoods over categories with equal weights 1/rateCategories before taking
     * the log. Example: four categories at 0.02, 0.01, 0.005 and 0.001 average to 0.009.
     */
    private double rateCategoryLogLikelihood(double[][][] upLikelihoods, double[][][] downLikelihoods, double[][][] probMatrices, double[] equiFreq) {
        double likelihoodPerPattern = 0;
        for (PatternAndAlignmentPositionProvider q : patternToAlignmentPosition.values()) {
            int position = q.getAlignmentPosition();
            int alignmentPositionMultiplicity = q.getNumberOfPatterns();
            double weightedSumSiteLikelihood = 0.0;
            for (int rateCategory = 0; rateCategory < rateCategories; rateCategory++) {
                double likelihood = siteLikelihood(upLikelihoods[rateCategory][position], downLikelihoods[rateCategory][position], probMatrices[rateCategory], equiFreq);
                weightedSumSiteLikelihood += ((1.0 / rateCategories) * likelihood);
            }
            if (weightedSumSiteLikelihood <= 0.0) {
                return Double.NEGATIVE_INFINITY;
            }
            likelihoodPerPattern += (alignmentPositionMultiplicity * Math.log(weightedSumSiteLikelihood));
        }
        return likelihoodPerPattern;
    }

    /**
     * Sums up[i]·down[j]·π[i]·P[i][j] over all state pairs, so a four-letter alphabet gives 16
     * terms.
     */
    private double siteLikelihood(double[] upLikelihoods, double[] downLikelihoods, double[][] probMatrices, double[] equiFreq) {
        double likelihood = 0.0;
        for (int stateUp = 0; stateUp < alphabetSize; stateUp++) {
            for (int stateDown = 0; stateDown < alphabetSize; stateDown++) {
                likelihood += upLikelihoods[stateUp] * downLikelihoods[stateDown] * equiFreq[stateUp] * probMatrices[stateUp][stateDown];
            }
        }
        return likelihood;
    }

    /**
     * Passes expMaxIterations and the three flags straight to the calculator.
     */
    private void runExpMax(boolean estimateTopology, boolean estimateModel, boolean estimateGamma) throws InterruptedException {
        likelihoodCalculator.doExpMax(expMaxIterations, 1, estimateTopology, estimateModel, estimateGamma);
    }

    @Override
    public int getSingleBranchIterations() {
        return singleBranchIterations;
    }

    /**
     * clone copies only the outer array; the per-arrangement arrays and their propagators stay
     * shared with this object.
     */
    @Override
    public ReversibleRatePropagator[][] getChildPropagators() {
        return childPropagators.clone();
    }

    @Override
    public void setPatternNumberToAlignmentPosition(Map<Pattern, PatternAndAlignmentPositionProvider> patternNumberToAlignmentPosition) {
        patternToAlignmentPosition = patternNumberToAlignmentPosition;
    }

    /**
     * Returns optimised tree as calculated by this object's optimiser.
     *
     * @return the optimised tree
     */
    @Override
    public PhyloTree getOptimizedTree() {
        // After a reverted attempt this is the restored backup copy, not the tree obtained at
        // construction.
        return tree;
    }

    @Override
    public double getOptimizedLogLikelihood() {
        // Read from the calculator's current state, which doSinglePhyMlRun updates on every
        // attempt.
        return likelihoodCalculator.getLogLikelihood();
    }

    /**
     * Returns the transition/transversion ratio of the current model, computed from the rate matrix and the
     * equilibrium frequencies.
     *
     * @return tt  transition/transversion ratio
     */
    @Override
    public double getTransitionTransversionRatio() {
        // Ratio of rate-matrix entry (0, 2) to the equilibrium frequency of state 2, taken from
        // the last propagator; needs at least three states.
        Propagator[] propagators = likelihoodCalculator.getPropagators();
        ModelRatePropagator modelP = (ModelRatePropagator) propagators[propagators.length - 1];
        Matrix qMatrix = modelP.rateMatrix;
        double[] equiFreq = modelP.equiFreq;
        return qMatrix.getEntry(0, 2) / equiFreq[2];
    }

    /**
     * Optimises the length of the branch above a leaf node.
     */
    public class LeafBranchOptimizer extends NumericalFunction {
        /**
         * Reads its propagator and its up and down arrays through the outer object, so
         * computeLikelihoodStates must have filled them.
         */
        private final PhyloNode node;
        private final double[][][] probMatrices;
        private final RateWeights rateWeights;

        public LeafBranchOptimizer(PhyloNode node) {
            super(1);
            this.node = node;
            probMatrices = new double[rateCategories][][];
            // Rate weights are fixed when the optimiser is built.
            rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
        }

        @Override
        public double evaluate(double[] arg) {
            // The parameter is the square root of the branch length, so any value the minimizer
            // tries maps to a non-negative length; −0.3 and 0.3 both give 0.09.
            double t = arg[0] * arg[0];

            int id = node.getId();
            // Under rate variation the propagator time is left as is and matrices are built per
            // scaled time; otherwise the time is written first because patternLogLikelihood reads
            // it back.
            if (useRateVariation) {
                for (int i = 0; i < rateCategories; i++) {
                    probMatrices[i] = childPropagators[0][id].getProbMatrix(t * rateWeights.rate[i]);
                }
                // Negated so that minimising maximises the log likelihood.
                return -rateCategoryLogLikelihood(upLikelihoods[0][id], downLikelihoods[0][id], probMatrices, childPropagators[0][id].getEquiFreq());
            } else {
                childPropagators[0][node.getId()].setTime(t, false);
                return -patternLogLikelihood(upLikelihoods[0][id], downLikelihoods[0][id], childPropagators[0][id]);
            }
        }

        public double optimize() {
            Minimizer minimize = new Minimizer();
            // A negative starting length is clamped to 0 and its square root taken to match
            // evaluate's parameter; the result is squared back before being returned to the
            // caller, which stores it.
            double time = node.getBranchLength() < 0 ? 0 : node.getBranchLength();
            double[] ret = minimize.minimize(this, new double[]{Math.sqrt(time)});
            for (int k = 0; k < ret.length; k++) {
                ret[k] *= ret[k];
            }
            return ret[0];
        }
    }


    /**
     * Optimises the length of the branch above an internal node for one specific child configuration.
     */
    public class InterchangeBranchOptimizer extends NumericalFunction {
        private final PhyloNode node;
        private final int childIndex;
        private final double[][][] probMatrices;
        /**
         * Not final because optimize recomputes it from the current gamma parameter before every
         * fit.
         */
        private RateWeights rateWeights;

        public InterchangeBranchOptimizer(PhyloNode node, int interchangeIndex) {
            super(1);
            this.node = node;
            this.childIndex = interchangeIndex;
            probMatrices = new double[rateCategories][][];
            this.rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
        }

        @Override
        public double evaluate(double[] arg) {
            double t = arg[0] * arg[0];
            int id = node.getId();
            if (useRateVariation) {
                for (int i = 0; i < rateCategories; i++) {
                    probMatrices[i] = childPropagators[childIndex][id].getProbMatrix(t * rateWeights.rate[i]);
                }
                // Negated so that minimising maximises this arrangement's log likelihood.
                return -rateCategoryLogLikelihood(upLikelihoods[childIndex][id], downLikelihoods[childIndex][id], probMatrices, childPropagators[childIndex][node.getId()].getEquiFreq());
            } else {
                childPropagators[childIndex][node.getId()].setTime(t, false);
                return -patternLogLikelihood(upLikelihoods[childIndex][id], downLikelihoods[childIndex][id], childPropagators[childIndex][node.getId()]);
            }
        }

        public double optimize() {
            rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
            Minimizer minimize = new Minimizer();
            double time = node.getBranchLength() < 0 ? 0 : node.getBranchLength();
            double[] ret = minimize.minimize(this, new double[]{Math.sqrt(time)});
            for (int k = 0; k < ret.length; k++) {
                ret[k] *= ret[k];
            }
            // Unlike the leaf case, the fitted time is written to the propagator here, where later
            // scoring and interpolation read it.
            childPropagators[childIndex][node.getId()].setTime(ret[0], false);
            return ret[0];
        }
    }
}
