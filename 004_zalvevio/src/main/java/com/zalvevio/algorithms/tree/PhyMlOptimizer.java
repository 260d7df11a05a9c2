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
import com.zalvevio.base.algo.alignment.StateJoiner;
import com.zalvevio.base.algo.alignment.VectorState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class is the tree topology optimization core in a PhyML tree search.
 * It performs rounds of branch swaps and branch length optimizations on the tree of a likelihood calculator.
 */

public class PhyMlOptimizer extends AbstractProgressMeasurable implements PhyMlCalculator {

    /**
     * The likelihood calculator this optimizer is responsible for advancing.
     * Must be set up correctly on beforehand
     */
    private final TreeLogLikelihoodCalculator likelihoodCalculator;
    /**
     * The tree calculator attached to the likelihood calculator
     */
    private TreeCalculator treeCalculator;
    /**
     * The tree we optimize, initially equal to the tree in the likelihood calculator
     */
    private PhyloTree tree;
    /**
     * The alignment used in the likelihood calculation, used in initialization only
     */
    private final Alignment alignment;
    /**
     * The number of expectation maximization rounds performed on every SPR/tree iteration.
     * Defaults to 10
     */
    public int expMaxRounds = 10;
    /**
     * The number of iterations used to optimize a single branch.
     * Defaults to 5
     */
    public int singleBranchIterations = 5;
    /**
     * A map holding the best SPR moves for each subtree, this is a class field as it is filled during every tree
     * iteration
     */
    public Map<PhyloNode, ConfigurationAndScoreHolder> candidateHolders;
    /**
     * The size of the alphabet currently in use, allowing the sequences to vary in size
     */
    private int alphabetSize;
    /**
     * The threshold for performing SPRs on more than the best subtree
     */
    private double swapFraction = 0.75;
    /**
     * The local optimal time for three configurations in every branch, used for SPR calculations.
     */
    private ReversibleRatePropagator[][] childPropagators = null;
    /**
     * The down state likelihoods, involving sequences in the subtree in a subtree rooted at each branch child
     */
    private double[][][][][] downLikelihoods = null;
    /**
     * The up state likelihoods, involving the likelihoods of the rest of the tree
     */
    private double[][][][][] upLikelihoods = null;
    /**
     * A map between Pattern objects and the pattern number, as well as its first alignment position
     */
    private Map<Pattern, PatternAndAlignmentPositionProvider> patternPositions;
    /**
     * An array of nodes used for easy iterations
     */
    private PhyloNode[] nodes;
    /**
     * The maximum number of PhyML runs which the optimizer should normally do; it can skip some if the
     * current optimal tree is not changed after a number of rounds.
     */
    private final int maxPhyMlRuns = 10;
    /**
     * The number of categories for gamma distributed rates
     */
    private int rateCategories = 1;
    /**
     * Should we use gamma distributed rates?
     */
    private boolean useRateVariation;
    /**
     * The number of nodes in the tree we are trying to optimize
     */
    private int nodeCount;

    /**
     * Constructs an optimizer for the sequences, likelihood calculator, and tree calculator already used in the
     * likelihood calculator.
     *
     * @param currentLikelihoodCalculator the likelihood calculator we optimize for
     */
    public PhyMlOptimizer(TreeLogLikelihoodCalculator currentLikelihoodCalculator) {
        likelihoodCalculator = currentLikelihoodCalculator;
        tree = currentLikelihoodCalculator.getTree();
        alignment = currentLikelihoodCalculator.getAlignment();
        //Reset likelihood calculator
        currentLikelihoodCalculator.setAlignment(alignment);
        currentLikelihoodCalculator.setSequences(currentLikelihoodCalculator.getSequences());
        currentLikelihoodCalculator.setTree(tree);
        treeCalculator = currentLikelihoodCalculator.getTreeCalculator();
        alphabetSize = likelihoodCalculator.getAlphaSize();
        candidateHolders = new HashMap<PhyloNode, ConfigurationAndScoreHolder>();
        nodeCount = tree.getNodeCount();
        useRateVariation = likelihoodCalculator.isUseRateVariation();
        // Without rate variation the category count is forced to 1, so every per-category array
        // has a single slot.
        rateCategories = useRateVariation ? likelihoodCalculator.getRateCategories() : 1;
    }

    /**
     * Create a new optimizer based on an already existing optimizer.
     *
     * @param likelihoodCalc the likelihood calculator the old one used
     */
    public PhyMlOptimizer(PhyMlOptimizer likelihoodCalc) {
        // Only the tree, alignment and likelihood calculator are copied. Other fields keep their
        // defaults: treeCalculator and candidateHolders are null, nodeCount is 0 and
        // rateCategories is 1.
        tree = likelihoodCalc.tree;
        alignment = likelihoodCalc.alignment;
        likelihoodCalculator = likelihoodCalc.likelihoodCalculator;
    }

    /**
     * Runs a quick PhyML search for the current tree and optimizes both topology and parameters.
     *
     * @throws CloneNotSupportedException               never
     * @throws InterruptedException                     if user stopped
     */
    @Override
    public void runAlgorithm() throws CloneNotSupportedException, InterruptedException {

        assert progressMeasurer != null : "progressMeasurer not initialised on PhyMlCalgulator when run";
        patternPositions = likelihoodCalculator.getPatternNumberToAlignmentPosition();
        //Initialise variables to be used in multiple phyML runs
        int[] ranges = null;
        // The progress split is 10% for the single runs, 45% for the loop and 45% for the final
        // EM. The loop share is handed to the likelihood calculator.
        Activity phyMlActivity = progressMeasurer.getChildActivity(0.1);
        Activity loopActivity = progressMeasurer.getChildActivity(0.45);
        Activity finalActivity = progressMeasurer.getChildActivity(0.45);
        likelihoodCalculator.setActivity(loopActivity);

        // Try different spr run starting points
        for (int i = 0; i < maxPhyMlRuns; i++) {
            checkStop();

            //Every fourth round, stop early if the last rounds found no candidate moves
            if (i % 4 == 0) {
                if (i == 0) {
                    ranges = new int[4];
                } else {
                    int sum = 0;
                    for (int j = 0; j < ranges.length; j++) {
                        sum += ranges[j];
                    }
                    if (sum == 0) {
                        runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
                        return;
                    }
                }
            }
            // Each run reports to a tenth of the run activity, which matches the limit of 10 runs.
            doSinglePhyMlRun(i, ranges, phyMlActivity.getChildActivity(0.1));
        }
        likelihoodCalculator.setActivity(finalActivity);
        //Calculate parameters for model on final run.
        runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
    }

    /**
     * Performs a single phyml tree search optimization round.
     *
     * @param currentRound the current iteration
     * @param treeIncrease an array keeping track of the number of candidate moves found in recent rounds
     * @param activity the activity calculating the optimal time loop
     * @throws CloneNotSupportedException never
     * @throws InterruptedException       if user stopped
     */
    @Override
    public void doSinglePhyMlRun(int currentRound, int[] treeIncrease, Activity activity) throws CloneNotSupportedException, InterruptedException {
        // Ids are renumbered before each run. The arrays below are indexed both by position in the
        // tree and by node id, treating the two as the same.
        tree.invalidateIds();
        tree.validateIds();
        setNodes();
        likelihoodCalculator.setTree(tree);
        treeCalculator.setTree(tree);
        swapFraction = 0.75;
        //Every fourth round starts by re-estimating the parameters
        if (currentRound % 4 == 0) {
            if (currentRound != 0) {
                if (likelihoodCalculator.isEstimateModelParameters() || likelihoodCalculator.isEstimateGammaParameter()) {
                    runExpMax(false, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
                } else {
                    runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
                }

            } else {
                //Calculate parameters for initial tree and optimize tree for initial iteration
                runExpMax(true, likelihoodCalculator.isEstimateModelParameters(), likelihoodCalculator.isEstimateGammaParameter());
            }
        }

        Propagator[] startingPropagators = treeCalculator.getPropagators();


        //Save sequences and remove them from the nodes while copying the tree
        Sequence[] nodeSequences = new Sequence[tree.getNodeCount()];

        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode node = tree.getNode(i);
            nodeSequences[i] = node.getSeq();
            if (nodeSequences[i] == null) continue;
            nodeSequences[i].addAnnotation("containing node", node);
            node.setSeq(null);
            // The node keeps the sequence's local id as its name while the sequence itself is
            // detached.
            node.setSeqName(nodeSequences[i].getLocalId());
        }

        // This copy is the fallback tree used if applying moves lowers the likelihood.
        PhyloTree currentBestTree = (PhyloTree) tree.createObject();

        //Consider individual moves that could increase the likelihood without modifying the tree in any way
        candidateHolders.clear();
        computeAllModifications(activity);
        // Slot round % 4 records how many candidate moves this round found. runAlgorithm sums the
        // four slots to decide whether to stop early.
        treeIncrease[currentRound % 4] = candidateHolders.size();
        Collection<ConfigurationAndScoreHolder> coll = candidateHolders.values();
        List<ConfigurationAndScoreHolder> sortedCands = new ArrayList<ConfigurationAndScoreHolder>(coll.size());
        for (ConfigurationAndScoreHolder one : coll) {
            sortedCands.add(one);
        }
        //Sort to try the most beneficial configurations first
        Collections.sort(sortedCands, new Comparator<ConfigurationAndScoreHolder>() {
            @Override
            public int compare(ConfigurationAndScoreHolder first, ConfigurationAndScoreHolder second) {
                // Arguments are reversed to sort in descending order, so the largest likelihood
                // gain comes first.
                return Double.compare(second.getScore(), first.getScore());
            }
        });

        double startingTreeScore = likelihoodCalculator.getLogLikelihood();
        // Starting at negative infinity guarantees that the loop body runs at least once.
        double currentLikelihood = Double.NEGATIVE_INFINITY;
        // The unmodified candidate list, restored whenever a pass is reverted.
        List<ConfigurationAndScoreHolder> savedHolders = new ArrayList<ConfigurationAndScoreHolder>(sortedCands);

        // Halve the swap fraction until the likelihood no longer decreases
        boolean[] changedNode = new boolean[nodeCount];
        // Repeats while the modified tree scores more than 1e-7 below the starting tree. Each pass
        // either keeps the changes or reverts to the saved copy and halves the swap fraction.
        while (currentLikelihood < startingTreeScore - 1e-7) {

            checkStop();
            // Exits when there are no candidates and the fraction has been halved at least ten
            // times. For example, 0.75 / 2^10 is about 0.00073, which is below 0.75 / 2^9, about
            // 0.00146.
            if (sortedCands.isEmpty() && swapFraction < 0.75 / Math.pow(2, 9)) {
                runExpMax(true, false, likelihoodCalculator.isEstimateGammaParameter());
                // Restore sequences
                for (Sequence seq : nodeSequences) {
                    if (seq == null) continue;
                    PhyloNode orig = ((PhyloNode) seq.getAnnotation("containing node"));
                    orig.setSeq(seq, false);
                    seq.removeAnnotation("containing node");
                }
                activity.setProgress(1.0);
                return;
            }
            //Apply most beneficial swaps, if any
            int numAppliedModifications = 0;
            if (!sortedCands.isEmpty()) {
                // If the fraction covers more than one candidate, several moves are applied in
                // score order; otherwise only the single best move is applied.
                if ((swapFraction * sortedCands.size()) > 1) {
                    for (ConfigurationAndScoreHolder modification : sortedCands) {
                        // The counter starts at 0 and the test is inclusive, so (int)(fraction *
                        // size) + 1 moves are applied. For example, 0.75 * 8 = 6, so 7 of the 8
                        // sorted candidates are applied. The loop continues over the remaining
                        // entries without applying them.
                        if (numAppliedModifications <= (int) (swapFraction * sortedCands.size())) {
                            applyModificationsToCurrentTree(modification);
                            changedNode[modification.getChildId()] = true;
                            numAppliedModifications++;
                        }
                    }
                } else {
                    ConfigurationAndScoreHolder modification = sortedCands.get(0);
                    applyModificationsToCurrentTree(modification);
                    changedNode[modification.getChildId()] = true;
                    numAppliedModifications++;
                }
            }
            //Move the branch lengths of unchanged nodes towards their locally optimal times
            if (numAppliedModifications > 1 || sortedCands.isEmpty()) {
                for (int i = 0; i < changedNode.length; i++) {
                    if (!changedNode[i]) {
                        PhyloNode node = nodes[i];
                        // Orphan nodes, and nodes for which no configuration propagator was
                        // created, keep their length.
                        if (node.isOrphan() || childPropagators[0][i] == null) continue;
                        // Moves the length a fraction of the way towards the locally optimal time
                        // found for configuration 0. For example, with fraction 0.5, length 0.1
                        // and optimum 0.3, the new length is 0.2.
                        node.setBranchLength(((1 - swapFraction) * node.getBranchLength() + swapFraction * childPropagators[0][i].getTime()));
                    }
                }
            }

            likelihoodCalculator.setTree(tree);
            treeCalculator.setTree(tree);
            // Propagator times are brought in line with the edited branch lengths before the
            // likelihood is recomputed. Without this, the score would reflect the old lengths.
            for (int i = 0; i < nodeCount; i++) {
                PhyloNode updateNode = tree.getNode(i);
                ((ReversibleRatePropagator) startingPropagators[i]).setTime(updateNode.getBranchLength(), false);
            }
            likelihoodCalculator.setPropagators(startingPropagators);
            currentLikelihood = likelihoodCalculator.getLogLikelihood();
            if (currentLikelihood < startingTreeScore - 1e-7) {
                // Reverts to the copy taken before the changes. Sequence i is put back on node i
                // of the copy, which assumes the copy keeps the original node order.
                tree = currentBestTree;
                for (int i = 0; i < currentBestTree.getNodeCount(); i++) {
                    PhyloNode node = currentBestTree.getNode(i);
                    node.setSeq(nodeSequences[i], false);
                    if (nodeSequences[i] != null) {
                        nodeSequences[i].addAnnotation("containing node", node);
                    }
                }
                setNodes();
                likelihoodCalculator.setTree(tree);
                treeCalculator.setTree(tree);
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    PhyloNode updateNode = tree.getNode(i);
                    ((ReversibleRatePropagator) startingPropagators[i]).setTime(updateNode.getBranchLength(), false);
                }
                sortedCands = savedHolders;
                // If the halved candidate list would yield at most one move, the search stops
                // here. It finishes with a branch-length EM round instead of retrying.
                if ((swapFraction * sortedCands.size()) <= 1) {
                    runExpMax(true, false, likelihoodCalculator.isEstimateGammaParameter());
                    activity.setProgress(1.0);
                    for (int i = 0; i < tree.getNodeCount(); i++) {
                        if (nodeSequences[i] == null) continue;
                        nodeSequences[i].removeAnnotation("containing node");
                    }
                    return;
                }

                //Else we save the current tree and remove sequences while copying it
                nodeSequences = new Sequence[tree.getNodeCount()];

                for (int i = 0; i < tree.getNodeCount(); i++) {
                    PhyloNode node = tree.getNode(i);
                    nodeSequences[i] = node.getSeq();
                    if (nodeSequences[i] == null) continue;
                    nodeSequences[i].addAnnotation("containing node", node);
                    node.setSeq(null);
                    node.setSeqName(nodeSequences[i].getLocalId());
                }
                // A fresh copy is taken so that the next revert can return to this restored state.
                // The sequences are detached first so that the copy is made without them.
                currentBestTree = (PhyloTree) tree.createObject();
                savedHolders = new ArrayList<ConfigurationAndScoreHolder>(sortedCands);
            }
            // The fraction sequence is 0.75, 0.375, 0.1875 and so on, so each retry applies
            // roughly half as many moves.
            swapFraction = swapFraction / 2;
        }
        //Restore the sequences on their nodes
        for (int i = 0; i < tree.getNodeCount(); i++) {
            if (nodeSequences[i] == null) continue;
            PhyloNode orig = ((PhyloNode) nodeSequences[i].getAnnotation("containing node"));
            orig.setSeq(nodeSequences[i], false);
            nodeSequences[i].removeAnnotation("containing node");
        }
        activity.setProgress(1.0);
    }

    /**
     * Sets the instance nodes field to allow easy iteration
     */
    @Override
    public void setNodes() {
        // Sized by the node count fixed at construction. setNodes must be called again whenever
        // the tree object is replaced.
        nodes = new PhyloNode[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodes[i] = tree.getNode(i);
        }
    }

    /**
     * Applies the candidate tree model, swapping the holder's subtrees and assigning it a new branch time length
     *
     * @param currentHolder the ConfigurationAndScoreHolder instance containing the information about the candidate
     *                      SPR model
     */
    @Override
    public void applyModificationsToCurrentTree(ConfigurationAndScoreHolder currentHolder) {
        // Exchanges two subtrees between their parents and gives the receiving parent the
        // optimized branch length. Both are detached before either is inserted, so the stored
        // indices refer to the child lists after removal.
        PhyloNode nodeBranchMovedTo = nodes[currentHolder.getInterchangingChildId()];
        PhyloNode subTreeNode = nodes[currentHolder.getParentsOriginalChildId()];

        int nodeSubtreeIndex = currentHolder.getChildInterchangingIndex();
        int originalOldChildIndex = currentHolder.getParentsOriginalChildIndex();
        PhyloNode nodeBranchParent = nodeBranchMovedTo.getParent();
        PhyloNode subTreeParent = subTreeNode.getParent();
        nodeBranchParent.setBranchLength(currentHolder.getOptimizedBranchLength());
        subTreeParent.removeChild(subTreeNode);
        nodeBranchParent.removeChild(nodeBranchMovedTo);
        nodeBranchParent.addChild(nodeSubtreeIndex, subTreeNode);
        subTreeParent.addChild(originalOldChildIndex, nodeBranchMovedTo);
    }

    /**
     * Builds a list of the most favourable conformations and branch adjustments for every branch in the tree, consisting
     * of both SPR option and single branch length changes
     *
     * @throws InterruptedException if the relevant activity has been terminated
     */
    @Override
    public final void computeAllModifications() throws InterruptedException {
        computeAllModifications(null);
    }

    /**
     * Builds a list of the most favourable conformations and branch adjustments for every branch in the tree, consisting
     * of both SPR option and single branch length changes
     *
     * @param activity a progress reporting activity
     * @throws InterruptedException if the relevant activity has been terminated
     */
    @Override
    public void computeAllModifications(Activity activity) throws InterruptedException {
        // A null activity is replaced by NullActivity.INSTANCE, so progress calls need no null
        // checks.
        if (activity == null)
            activity = NullActivity.INSTANCE;

        //The sqrtFactors field of the calculator may not be initialized yet
        if (likelihoodCalculator.getSqrtFactors() == null) {
            likelihoodCalculator.setSqrtFactors();
        }
        if (patternPositions == null) {
            setPatternNumberToAlignmentPosition(likelihoodCalculator.getPatternNumberToAlignmentPosition());
        }


        Propagator[] propagators = treeCalculator.getPropagators();
        // Gets information on current state of the system
        ReversibleRateModel nodePropagator = (ReversibleRateModel) propagators[propagators.length - 1];
        Matrix rateMatrix = nodePropagator.rateMatrix;
        double[] equiFreq = ((ReversibleRateModel) propagators[propagators.length - 1]).equiFreq;
        double[][][][] sqrtFactors = ((ReversibleRateModel) propagators[propagators.length - 1]).sqrtFactors;

        //Initialize objects to re-use for all available configurations and their propagators
        ReversibleRateModel alt = new ReversibleRateModel(rateMatrix);
        alt.setEquiFreq(equiFreq);
        alt.setSqrtFactors(sqrtFactors);
        // Three propagators are kept per node, one per configuration, indexed by node id.
        // Configuration 0 is the current topology.
        childPropagators = new ReversibleRateModel[3][tree.getNodeCount()];

        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode modifiedNode = tree.getNode(i);
            initChildPropagators(alt, modifiedNode);
        }
        //Calculate down and up values for each node, pattern in sequences and current branch length.
        computePartials(propagators, activity);

        //Calculate the optimal branch time of each node for every configuration
        for (int i = 0; i < tree.getNodeCount(); i++) {
            checkStop();
            PhyloNode node = tree.getNode(i);
            // Orphans and zero-length branches get no optimized time, and their configuration
            // propagators keep the current length. Leaves have only configuration 0.
            if (node.isOrphan() || node.getBranchLength() == 0.0) continue;
            if (node.isLeaf()) {
                LeafBranchOptimizer branchOpt = new LeafBranchOptimizer(node);
                childPropagators[0][node.getId()].setTime(branchOpt.optimizeBranch(), false);
                continue;
            }
            PhyloNode parent = node.getParent();
            // When the parent is an orphan and the other child is a leaf, no configurations are
            // scored. computePartials skips the same case, so its partials stay zero.
            if (parent.isOrphan()) {
                PhyloNode otherChild = parent.getChildAt(0);
                if (otherChild.getId() == node.getId()) otherChild = parent.getChildAt(1);
                if (otherChild.isLeaf()) continue;
            }
            for (int j = 0; j < 3; j++) {
                NodeBranchOptimizer branchOpt = new NodeBranchOptimizer(node, j);
                childPropagators[j][node.getId()].setTime(branchOpt.optimizeBranch(), false);
            }
        }

        RateWeights rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);

        // Tests every configuration around each internal branch
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode node = tree.getNode(i);

            //Leaves and orphans cannot be moved
            if (node.isLeaf() || node.isOrphan()) continue;

            // Internal branches shorter than 1e-10 are not considered for rearrangement.
            if (node.getBranchLength() < 1e-10) {
                continue;
            }

            PhyloNode sibling = node.getChildAt(0);
            PhyloNode siblingOriginalChild = node.getChildAt(1);
            PhyloNode parentsOriginalChild = null;

            PhyloNode parent = node.getParent();

            boolean isParentOrphaned = false;
            boolean swappedChilds = false;
            // At an orphan parent, the other child of the orphan stands in as the parent, so the
            // two branches at the orphan act as one branch.
            if (parent.isOrphan()) {
                PhyloNode otherChild = parent.getChildAt(0);
                if (otherChild.getId() == node.getId()) otherChild = parent.getChildAt(1);
                if (otherChild.isLeaf()) continue;
                else {
                    isParentOrphaned = true;
                    parent = otherChild;
                    parentsOriginalChild = parent.getChildAt(0);
                }
            } else {
                parentsOriginalChild = parent.getChildAt(0);
                if (parentsOriginalChild.getId() == node.getId()) {
                    parentsOriginalChild = parent.getChildAt(1);
                }
            }

            //Make sure that parentsOriginalChild.getId() != node.getId() - For easier iterations
            if (parentsOriginalChild.getId() == node.getId()) {
                parentsOriginalChild = parent.getChildAt(1);
                swappedChilds = true;
            }
            ConfigurationAndScoreHolder currentHolder = null;
            int number = node.getId();


            double[] configurationScores = new double[3];
            for (int j = 0; j < 3; j++) {
                if (useRateVariation) {
                    //Gamma distributed rates used, different site likelihood calculated for each rate category
                    double[][][] probMatrices = new double[rateCategories][][];
                    for (int k = 0; k < rateCategories; k++) {
                        // Under gamma rates, each category uses the branch time scaled by that
                        // category's rate.
                        probMatrices[k] = childPropagators[j][number].getProbMatrix(childPropagators[j][number].getTime() * rateWeights.rate[k]);
                    }
                    configurationScores[j] = rateLogLikelihood(downLikelihoods[j][number], upLikelihoods[j][number], probMatrices,
                            childPropagators[j][number].getEquiFreq());
                } else {
                    configurationScores[j] = patternLogLikelihood(downLikelihoods[j][number], upLikelihoods[j][number], childPropagators[j][number]);
                }
            }
            // A configuration qualifies only if it beats both others by more than 1e-5. The stored
            // score is its gain over configuration 0. For example, scores (-100, -98, -99) give a
            // holder with score 2 for configuration 1.
            if ((configurationScores[1] - configurationScores[0]) > 1e-5 && (configurationScores[1] - configurationScores[2]) > 1e-5) {

                // Configuration 1 exchanges siblingOriginalChild with parentsOriginalChild,
                // matching how its partials were joined in computePartials.
                currentHolder = new ConfigurationAndScoreHolder(configurationScores[1] - configurationScores[0], childPropagators[1][number].getTime(),
                        node.getId(), parent.getId(), siblingOriginalChild.getId(), parentsOriginalChild.getId(),
                        node.getIndexOfChild(siblingOriginalChild), swappedChilds);
            } else if ((configurationScores[2] - configurationScores[0]) > 1e-5 && (configurationScores[2] - configurationScores[1]) > 1e-5) {
                // Configuration 2 exchanges sibling with parentsOriginalChild.
                currentHolder = new ConfigurationAndScoreHolder(configurationScores[2] - configurationScores[0], childPropagators[2][number].getTime(),
                        node.getId(), parent.getId(), sibling.getId(), parentsOriginalChild.getId(),
                        node.getIndexOfChild(sibling), swappedChilds);
            }
            //No alternative configuration is clearly better, so no move occurs
            if (currentHolder == null) continue;
            ConfigurationAndScoreHolder highestScore = currentHolder;

            //If we already have candidates between these areas, only add the best one to the list of candidates
            if (candidateHolders.containsKey(parentsOriginalChild)) {
                highestScore = bestHolder(candidateHolders.get(parentsOriginalChild), highestScore);
                candidateHolders.remove(parentsOriginalChild);
            }
            if (candidateHolders.containsKey(siblingOriginalChild)) {
                highestScore = bestHolder(candidateHolders.get(siblingOriginalChild), highestScore);
                candidateHolders.remove(siblingOriginalChild);
            }
            if (candidateHolders.containsKey(parent)) {
                highestScore = bestHolder(candidateHolders.get(parent), highestScore);
                candidateHolders.remove(parent);
            }
            if (candidateHolders.containsKey(sibling)) {
                highestScore = bestHolder(candidateHolders.get(sibling), highestScore);
                candidateHolders.remove(sibling);
            }
            if (isParentOrphaned) {
                if (candidateHolders.containsKey(parent.getChildAt(0))) {
                    highestScore = bestHolder(candidateHolders.get(parent.getChildAt(0)), highestScore);
                    candidateHolders.remove(parent.getChildAt(0));
                }
                if (candidateHolders.containsKey(parent.getChildAt(1))) {
                    highestScore = bestHolder(candidateHolders.get(parent.getChildAt(1)), highestScore);
                    candidateHolders.remove(parent.getChildAt(1));
                }
            }
            candidateHolders.put(tree.getNode(highestScore.getChildId()), highestScore);
        }
        // Release the partial likelihoods for the garbage collector
        downLikelihoods = null;
        upLikelihoods = null;


        //If a node has a candidate move to it and one of its siblings does as well, we need to choose the most
        // beneficial of the two movements
        boolean conflict = true;
        // Repeats until a full pass over the candidates records no conflict. Losing candidates are
        // removed after each pass, not during iteration, to avoid modifying the map while it is
        // being traversed.
        while (conflict) {
            conflict = false;
            Map<PhyloNode, PhyloNode> subtrees = new HashMap<PhyloNode, PhyloNode>();
            //These nodes have a candidate move to them and will be deleted from the candidates list
            HashSet<PhyloNode> tempCandidates = new HashSet<PhyloNode>();
            for (Map.Entry<PhyloNode, ConfigurationAndScoreHolder> entry : candidateHolders.entrySet()) {
                PhyloNode currentKey = entry.getKey();
                //Ask if entry is immediately one of the siblings, the parent or a parent's other child (sibling).
                if (subtrees.containsKey(currentKey)) {
                    ClcLogger.Algo.debug("computeAllModifications() initially created a conflicting list of swaps");
                    conflict = true;
                    PhyloNode currentEntry = subtrees.get(currentKey);
                    double bestHolderScore = candidateHolders.get(currentEntry).getScore();
                    double currentScore = entry.getValue().getScore();
                    if (bestHolderScore <= currentScore) {
                        subtrees.remove(currentEntry);
                        subtrees.remove(currentEntry.getParent());
                        tempCandidates.add(currentEntry);
                        subtrees.put(currentKey, currentKey);
                        if (!currentKey.isOrphan()) {
                            subtrees.put(currentKey.getParent(), currentKey);
                        }

                    } else {
                        tempCandidates.add(currentKey);
                    }
                    continue;
                }
                if (!currentKey.isOrphan()) {
                    //Test for already present parent within subtree
                    if (subtrees.containsKey(currentKey.getParent())) {
                        PhyloNode currentEntry = subtrees.get(currentKey.getParent());
                        ClcLogger.Algo.debug("computeAllModifications() initially created a conflicting list of swaps");
                        conflict = true;
                        double bestHolderScore = candidateHolders.get(currentEntry).getScore();
                        double currentScore = entry.getValue().getScore();
                        if (bestHolderScore <= currentScore) {
                            subtrees.remove(currentEntry);
                            subtrees.remove(currentEntry.getParent());
                            tempCandidates.add(currentEntry);
                            subtrees.put(currentKey, currentKey);
                            subtrees.put(currentKey.getParent(), currentKey);
                        } else {
                            tempCandidates.add(currentKey);
                        }
                    }
                }
            }
            for (PhyloNode node : tempCandidates) {
                candidateHolders.remove(node);
            }
        }
    }

    /**
     * Calculate down and up values for each node and pattern in sequences, as well as each rate category.
     *
     * @param propagators  the propagators for each node of the tree, using the current parameters on
     *                     the model, and the current times.
     * @param activity     the progress reporting activity
     * @throws InterruptedException if the process was interrupted
     */
    private void computePartials(Propagator[] propagators, Activity activity) throws InterruptedException {
        //Calculate down and up values for each node and pattern in sequences, as well as each rate category

        downLikelihoods = new double[3][tree.getNodeCount()][rateCategories][likelihoodCalculator.getAlignmentLength()][alphabetSize];
        upLikelihoods = new double[3][tree.getNodeCount()][rateCategories][likelihoodCalculator.getAlignmentLength()][alphabetSize];

        StateJoiner joiner = new StateJoiner();

        double progress = 1;
        final int size = patternPositions.size();

        RateWeights rateWeights;
        // A single category uses rate 1 with weight 1, so times are not scaled.
        if (rateCategories > 1) {
            rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
        } else {
            rateWeights = new RateWeights(new double[]{1.0}, new double[]{1.0});
        }
        for (PatternAndAlignmentPositionProvider patternAndAlignment : patternPositions.values()) {
            if (activity != null) {
                activity.setProgress(progress / size);
                progress += 1.0;
            }

            final int alignmentPosition = patternAndAlignment.getAlignmentPosition();

            for (int i = 0; i < rateCategories; i++) {
                double rate = rateWeights.rate[i];
                // Scales the time of each propagator by the rate of the category
                if (useRateVariation && rate != 1.0) {
                    for (int j = 0; j < tree.getNodeCount(); j++) {
                        ((ReversibleRatePropagator) propagators[j]).setTime(tree.getNode(j).getBranchLength() * rate, false);
                    }
                }
                //Set this according to correct times for all nodes
                likelihoodCalculator.setPropagators(propagators);

                //Calculate the initial states at this alignment position
                State[] startBelowStates = likelihoodCalculator.inititalizeStates(alignmentPosition);
                // An all-ones top state places no constraint above the top of the tree.
                final double[] allOnes = new double[alphabetSize];
                Arrays.fill(allOnes, 1.0);
                VectorState topState = new VectorState(allOnes);
                treeCalculator.fillStates(topState);
                //Calculate down and up values for the pattern, that are used to find each subtree's new optimal position
                //and length
                treeCalculator.calcUp(startBelowStates);
                treeCalculator.calcDown(startBelowStates);
                for (int j = 0; j < tree.getNodeCount(); j++) {
                    checkStop();
                    PhyloNode node = tree.getNode(j);
                    if (node.getBranchLength() == 0.0 || node.isOrphan()) continue;

                    if (node.isLeaf()) {
                        int nodeIndex = node.getId();
                        // Leaves store only configuration 0: their own bottom state below and the
                        // tree's up state above.
                        downLikelihoods[0][nodeIndex][i][alignmentPosition] = ((VectorState) startBelowStates[nodeIndex]).getValues();
                        upLikelihoods[0][nodeIndex][i][alignmentPosition] = ((VectorState) treeCalculator.getTopUpState(nodeIndex)).getValues();
                    } else {
                        PhyloNode child0 = node.getChildAt(0);
                        PhyloNode child1 = node.getChildAt(1);
                        PhyloNode oldSibling = null;
                        PhyloNode parentOldChild = null;
                        PhyloNode parent = node.getParent();
                        boolean isParentOrphaned = false;
                        double[] parentUp;
                        // When the parent is an orphan, the other child of the orphan acts as the
                        // parent. That child's two children then supply the old sibling and the
                        // parent side.
                        if (parent.isOrphan()) {
                            PhyloNode otherChild = parent.getChildAt(0);
                            if (otherChild.getId() == node.getId()) otherChild = parent.getChildAt(1);
                            if (otherChild.isLeaf()) continue;
                            isParentOrphaned = true;

                            parent = otherChild;
                            oldSibling = parent.getChildAt(0);
                            parentOldChild = parent.getChildAt(1);
                            parentUp = ((VectorState) treeCalculator.getBottomDownState(parentOldChild.getId())).getValues();
                        } else {
                            parentOldChild = parent.getParent();
                            oldSibling = parent.getChildAt(0);
                            if (oldSibling.getId() == node.getId()) oldSibling = parent.getChildAt(1);
                            parentUp = ((VectorState) treeCalculator.getTopUpState(parent.getId())).getValues();
                        }
                        double[] child0CP = ((VectorState) treeCalculator.getBottomDownState(child0.getId())).getValues();
                        double[] child1CP = ((VectorState) treeCalculator.getBottomDownState(child1.getId())).getValues();
                        double[] oldSiblingCP = ((VectorState) treeCalculator.getBottomDownState(oldSibling.getId())).getValues();
                        //Calculate the profiles to up and down combine in every state
                        VectorState child1Mult = (VectorState) ((ReversibleRateModel) propagators[child1.getId()]).propagate(new VectorState(child1CP));
                        VectorState child0Mult = (VectorState) ((ReversibleRateModel) propagators[child0.getId()]).propagate(new VectorState(child0CP));
                        VectorState oldSiblingMult = (VectorState) ((ReversibleRateModel) propagators[oldSibling.getId()]).propagate(new VectorState(oldSiblingCP));
                        VectorState parentMult = null;

                        if (isParentOrphaned) {
                            parentMult = (VectorState) ((ReversibleRateModel) propagators[parentOldChild.getId()]).propagate(new VectorState(parentUp));
                        } else {
                            parentMult = (VectorState) ((ReversibleRateModel) propagators[parent.getId()]).propagate(new VectorState(parentUp));
                        }

                        //Calculate values for each tree branch configuration
                        //First configuration (originalParent, originalSibling), child0, child1
                        int nodeNum = node.getId();
                        // Configuration 0 is the current topology: both children below, and the
                        // old sibling plus the parent side above.
                        downLikelihoods[0][nodeNum][i][alignmentPosition] = ((VectorState) joiner.join(child1Mult, child0Mult)).getValues();
                        // When there is no node above the parent, the up side consists of the old
                        // sibling alone.
                        if (parentOldChild == null) {
                            upLikelihoods[0][nodeNum][i][alignmentPosition] = oldSiblingMult.getValues();
                        } else {
                            upLikelihoods[0][nodeNum][i][alignmentPosition] = ((VectorState) joiner.join(oldSiblingMult, parentMult)).getValues();
                        }

                        //Second configuration (originalSibling, originalParent), child0, parent
                        downLikelihoods[1][nodeNum][i][alignmentPosition] = ((VectorState) joiner.join(oldSiblingMult, child0Mult)).getValues();
                        if (parentOldChild == null) {
                            upLikelihoods[1][nodeNum][i][alignmentPosition] = child1Mult.getValues();
                        } else {
                            upLikelihoods[1][nodeNum][i][alignmentPosition] = ((VectorState) joiner.join(child1Mult, parentMult)).getValues();
                        }

                        //Third configuration (child1, oldSibling), parent, child 0
                        downLikelihoods[2][nodeNum][i][alignmentPosition] = ((VectorState) joiner.join(child1Mult, oldSiblingMult)).getValues();
                        if (parentOldChild == null) {
                            upLikelihoods[2][nodeNum][i][alignmentPosition] = child0Mult.getValues();
                        } else {
                            upLikelihoods[2][nodeNum][i][alignmentPosition] = ((VectorState) joiner.join(child0Mult, parentMult)).getValues();
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes the initial time branch lengths to be optimized in childPropagators.
     *
     * @param toBeChanged the existing model that we want to change the time of
     * @param node        the node that requires update
     */
    private void initChildPropagators(ReversibleRateModel toBeChanged, PhyloNode node) {
        int i = node.getId();
        //All three configurations start from the current branch length
        toBeChanged.setTime(node.getBranchLength(), false);
        childPropagators[0][i] = new ReversibleRateModel(toBeChanged);
        childPropagators[0][i].expMaxClear();
        childPropagators[1][i] = new ReversibleRateModel(toBeChanged);
        childPropagators[1][i].expMaxClear();
        childPropagators[2][i] = new ReversibleRateModel(toBeChanged);
        childPropagators[2][i].expMaxClear();
    }

    /**
     * Comparator between two candidate swaps moving to the same subtree checks which one has the highest likelihood increase
     *
     * @param first the first candidate swap
     * @param second the second candidate swap
     * @return the swap with a highest associated likelihood increase
     */
    private ConfigurationAndScoreHolder bestHolder(ConfigurationAndScoreHolder first, ConfigurationAndScoreHolder second) {
        // On equal scores the second holder wins.
        if (first.getScore() > second.getScore()) return first;
        return second;
    }

    /**
     * Calculates the likelihood of the existing alignment with another propagator, which represents a different
     * configuration.
     *
     * @param downLikelihoods   the down values in all states for every node in the tree.
     * @param upLikelihoods     the up values in all states for every node in the tree.
     * @param propagator the desired propagator to use in the branch
     * @return the likelihood of the configuration using the given propagator (likely using different current values)
     */
    private double patternLogLikelihood(double[][][] downLikelihoods, double[][][] upLikelihoods, ReversibleRatePropagator propagator) {
        double tmpScore = 0.0;
        double[][] propMat = propagator.getProbMatrix(propagator.getTime());
        for (PatternAndAlignmentPositionProvider patternAndAlignment : patternPositions.values()) {
            final int alignmentPosition = patternAndAlignment.getAlignmentPosition();
            int multiplicity = patternAndAlignment.getNumberOfPatterns();
            double siteLikelihood = siteLikelihood(downLikelihoods[0][alignmentPosition], upLikelihoods[0][alignmentPosition], propMat, propagator.getEquiFreq());
            // A non-positive site likelihood makes the whole configuration score negative
            // infinity, which avoids taking the log of zero or a negative number.
            if (siteLikelihood <= 0) {
                return Double.NEGATIVE_INFINITY;
            }

            // Each pattern is evaluated once and weighted by its count. For example, a pattern
            // seen 3 times with site likelihood 0.01 adds 3 * ln(0.01), about -13.8.
            tmpScore += multiplicity * Math.log(siteLikelihood);
        }
        return tmpScore;
    }

    /**
     * A site likelihood into which rate categories are integrated
     *
     * @param downLikelihoods   the down values in all states for every node in the tree.
     * @param upLikelihoods     the up values in all states for every node in the tree.
     * @param propMats the probability matrices attached to each rate in the alignment
     * @param equiFreq the equilibrium frequencies used.
     * @return the likelihood of the configuration supposing the given up and down values
     */
    private double rateLogLikelihood(double[][][] downLikelihoods, double[][][] upLikelihoods, double[][][] propMats,
                                     double[] equiFreq) {
        double tmpScore = 0.0;
        for (PatternAndAlignmentPositionProvider patternAndAlignment : patternPositions.values()) {
            final int alignmentPosition = patternAndAlignment.getAlignmentPosition();
            int multiplicity = patternAndAlignment.getNumberOfPatterns();
            double tmpSiteLikelihood = 0.0;
            for (int i = 0; i < rateCategories; i++) {
                double siteLikelihood = siteLikelihood(downLikelihoods[i][alignmentPosition], upLikelihoods[i][alignmentPosition], propMats[i],
                        equiFreq);
                // Categories have equal weight. For example, with 4 categories each site
                // likelihood contributes a quarter.
                tmpSiteLikelihood += 1.0 / rateCategories * siteLikelihood;
            }

            if (tmpSiteLikelihood <= 0.0) {
                return Double.NEGATIVE_INFINITY;
            }

            tmpScore += multiplicity * Math.log(tmpSiteLikelihood);
        }
        return tmpScore;
    }

    /**
     * A basic site likelihood function, given the calculated down and up values, as well as a probability matrix
     *
     * @param downSite   the down values for all states in a site
     * @param upSite     the up values for all states in a site
     * @param matrix the probability matrix from down to up values
     * @param equiFreq the models equilibrium frequencies
     * @return the likelihood of the site
     */
    private double siteLikelihood(double[] downSite, double[] upSite, double[][] matrix, double[] equiFreq) {
        double result = 0.0;

        for (int i = 0; i < alphabetSize; i++) {

            for (int j = 0; j < alphabetSize; j++) {

                // The sum is down_i * pi_i * P(i -> j) * up_j over all state pairs. Both vectors
                // must have at least alphabetSize entries.
                result += downSite[i] * upSite[j] * equiFreq[i] * matrix[i][j];
            }
        }
        return result;
    }

    /**
     * Runs the expectation maximization optimization on the current likelihood calculator.
     *
     * @param branch                a boolean telling if the branch should also be optimized
     * @param estimateModelParams   a boolean telling if model parameters would be optimized
     * @param estimateGammaGParam   for estimating the gamma parameter
     * @throws InterruptedException if user stopped
     */
    private void runExpMax(boolean branch, boolean estimateModelParams, boolean estimateGammaGParam) throws InterruptedException {
        likelihoodCalculator.doExpMax(expMaxRounds, 1, branch, estimateModelParams, estimateGammaGParam);
    }

    /**
     * Getter for the number of single branch optimization rounds used in an iteration
     *
     * @return the number of maximum rounds used in single BranchOptimization
     */
    @Override
    public int getSingleBranchIterations() {
        return singleBranchIterations;
    }


    /**
     * Returns the best possible propagator for every configuration and node for local optimal likelihoods
     *
     * @return a shallow copy of childPropagators
     */
    @Override
    public ReversibleRatePropagator[][] getChildPropagators() {
        // The clone is shallow: the per-configuration arrays and the propagators are still shared
        // with this optimizer.
        return childPropagators.clone();
    }

    /**
     * Returns the optimal topology for the current tree
     *
     * @return the topology that should be kept moving forward
     */
    @Override
    public PhyloTree getOptimizedTree() {
        return tree;
    }

    /**
     * Returns the value of the likelihood of the optimized tree
     *
     * @return the likelihood in log-space of the optimized tree
     */
    @Override
    public double getOptimizedLogLikelihood() {
        return likelihoodCalculator.getLogLikelihood();
    }

    /**
     * Calculates the Ts/Tv Ratio of the current model.
     *
     * @return the transitions/transversions ratio in the current tree model (assumes HKY nucleotide replacement matrix)
     */
    @Override
    public double getTransitionTransversionRatio() {
        Propagator[] propagators = likelihoodCalculator.getPropagators();
        double[] eqFreqs = ((ReversibleRateModel) propagators[propagators.length - 1]).equiFreq;
        return (((ReversibleRateModel) propagators[propagators.length - 1]).rateMatrix.getEntry(0, 2)) / eqFreqs[2];
    }

    /**
     * Sets the map between each pattern and the alignment index position.
     *
     * @param patternToAlignmentPosition a map between Patterns and the pattern order, as well as its first appearing
     *                                   alignment position.
     */
    @Override
    public void setPatternNumberToAlignmentPosition(Map<Pattern, PatternAndAlignmentPositionProvider> patternToAlignmentPosition) {
        this.patternPositions = patternToAlignmentPosition;
    }

    /**
     * Performs a single branch optimization on the time of the node's parental branch for one configuration.
     */
    public class NodeBranchOptimizer extends NumericalFunction {
        private final PhyloNode node;
        private final int childIndex;
        private final double[][][] mat;
        private RateWeights rateWeights;

        /**
         * Creates an optimizer for the parent of node.
         *
         * @param currentNode the node whose parental branch we want to optimize
         * @param i           the index of the configuration we are considering
         */
        public NodeBranchOptimizer(PhyloNode currentNode, int i) {
            super(1);
            node = currentNode;
            childIndex = i;
            mat = new double[rateCategories][][];
            rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
        }

        /**
         * Evaluates the function at a square of the given length.
         *
         * @param parentTimes a candidate time given by the method
         * @return the negated log-likelihood of the tree given this combination.
         */
        @Override
        public double evaluate(double[] parentTimes) {
            // The minimizer works on the square root of the branch length, so any real parameter
            // maps to a non-negative length. For example, a parameter of 0.3 gives a length of
            // 0.09, and -0.3 gives the same 0.09.
            double candidateBranchLength = parentTimes[0] * parentTimes[0];
            int index = node.getId();
            if (useRateVariation) {
                for (int i = 0; i < rateCategories; i++) {
                    mat[i] = childPropagators[childIndex][index].getProbMatrix(candidateBranchLength * rateWeights.rate[i]);
                }
                // This reads the partial likelihoods filled by computePartials. These are set to
                // null at the end of computeAllModifications, so this optimizer can only be
                // evaluated inside that method.
                return -1 * rateLogLikelihood(downLikelihoods[childIndex][index], upLikelihoods[childIndex][index], mat, childPropagators[childIndex][node.getId()].getEquiFreq());
            } else {
                // Without rate variation the propagator's time is changed on every evaluation, so
                // after minimizing it holds the last time evaluated. optimizeBranch then
                // overwrites it with the optimum.
                childPropagators[childIndex][node.getId()].setTime(candidateBranchLength, false);
                return -1 * patternLogLikelihood(downLikelihoods[childIndex][index], upLikelihoods[childIndex][index], childPropagators[childIndex][node.getId()]);
            }

        }

        /**
         * Finds a (locally) optimal time for the branch parental to node.
         *
         * @return the optimal branch length
         */
        public double optimizeBranch() {
            // Gamma rate weights are recomputed here because the gamma parameter may have been
            // re-estimated after this optimizer was constructed.
            rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
            Minimizer minimizer = new Minimizer();
            double initialGuess = 0.0;
            if (node.getBranchLength() < 0.0) {
                initialGuess = 0.0;
            } else {
                initialGuess = node.getBranchLength();
            }

            // The search starts from the square root of the current length. Negative lengths are
            // first clamped to 0 so that Math.sqrt does not return NaN.
            double[] optimalGuess = minimizer.minimize(this, new double[]{Math.sqrt(initialGuess)});
            // Squares the result back into a branch length. For example, a minimizer answer of 0.2
            // becomes a time of 0.04.
            for (int i = 0; i < optimalGuess.length; i++) optimalGuess[i] *= optimalGuess[i];
            childPropagators[childIndex][node.getId()].setTime(optimalGuess[0], false);
            return optimalGuess[0];
        }
    }

    /**
     * Performs a single branch optimization of the branch time of a leaf node.
     */
    public class LeafBranchOptimizer extends NumericalFunction {
        private final PhyloNode node;
        private final double[][][] mat;
        private final RateWeights rateWeights;

        /**
         * Creates an optimizer for node.
         *
         * @param currentNode the node whose parental branch we want to optimize
         */
        public LeafBranchOptimizer(PhyloNode currentNode) {
            super(1);
            node = currentNode;
            mat = new double[rateCategories][][];
            rateWeights = Gamma.getGammaRateWeights(likelihoodCalculator.getGammaDistributionParameter(), rateCategories);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double evaluate(double[] parentTimes) {
            double candidateBranchLength = parentTimes[0] * parentTimes[0];
            int index = node.getId();
            if (useRateVariation) {
                for (int i = 0; i < rateCategories; i++) {
                    mat[i] = childPropagators[0][index].getProbMatrix(candidateBranchLength * rateWeights.rate[i]);
                }
                return -1 * rateLogLikelihood(downLikelihoods[0][index], upLikelihoods[0][index], mat, childPropagators[0][index].getEquiFreq());
            } else {
                childPropagators[0][node.getId()].setTime(candidateBranchLength, false);
                return -1 * patternLogLikelihood(downLikelihoods[0][index], upLikelihoods[0][index], childPropagators[0][index]);
            }

        }

        /**
         * Finds a (locally) optimal time for the branch between node and its parent
         *
         * @return the optimal branch length
         */
        public double optimizeBranch() {
            Minimizer minimizer = new Minimizer();
            double initialGuess = 0.0;
            if (node.getBranchLength() < 0.0) {
                initialGuess = 0.0;
            } else {
                initialGuess = node.getBranchLength();
            }

            // The result is returned without being stored in a propagator; the caller at the leaf
            // branch assigns the time.
            double[] optimalGuess = minimizer.minimize(this, new double[]{Math.sqrt(initialGuess)});
            for (int i = 0; i < optimalGuess.length; i++) optimalGuess[i] *= optimalGuess[i];
            return optimalGuess[0];
        }
    }
}
