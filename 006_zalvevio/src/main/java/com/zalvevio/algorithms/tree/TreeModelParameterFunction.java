package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.clc.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.numeric.Gamma;
import com.zalvevio.api.clc.math.numeric.RateWeights;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityState;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A numerical function for optimizing the parameters of the branch lengths and the rate matrix of a phylogenetic tree.
 * You can choose to optimize the branch lengths or the model parameters only if needed.
 */
public class TreeModelParameterFunction extends NumericalFunction {
    /**
     * The likelihood calculator of the tree that's being optimized.
     */
    private TreeLogLikelihoodCalculatorImpl calculator;
    /**
     * If this value is true during the optimization, the branch lengths in the tree will be changed.
     */
    private boolean optimizeBranchLengths;
    /**
     * If this value is true, the parameters of the model will be changed.
     */
    private boolean optimizeModelParameters;
    /**
     * Receives progress updates during evaluation; may be null.
     */
    private Activity progressMeasurer;
    /**
     * This is the previous value of the arguments.
     */
    private double[] previousValue;
    /**
     * The tree calculator of <code> calculator </code>.
     */
    private TreeCalculator treeCalc;
    /**
     * The tree being optimized.
     */
    private PhyloTree tree;
    /**
     * Cached bottom-down distributions.
     * The first index is for the rate categories.
     * The second is for the column indexes in the alignment.
     * The third is for the node indexes in the tree.
     */
    private double[][][][] bottomDown;
    /**
     * Cached top-up distributions.
     * The first index is for the rate categories.
     * The second is for the column indexes in the alignment.
     * The third is for the node indexes in the tree.
     */
    private double[][][][] topUp;
    /**
     * True when the cached <code> bottomDown </code> and <code> topUp </code> distributions must be recomputed.
     *
     * <p>In the <code> evaluate </code>, <code> shouldBeUpdated </code> will be set to false after a step in which
     * only a single branch length has been changed.</p>
     */
    private boolean shouldBeUpdated = true;
	private int alphaSize;
	private RateWeights rateWeights;


    /**
     * Create a function object.
     * @param functionArity The number of variables the function can handle.
     * @param optimizeBranchLengths Set to true if the branch lengths should be optimized.
     * @param optimizeModelParameters Set to true if the model parameters should be optimized.
     * @param progressMeasurer Used to get a progress measurement for evaluate().
     */
    public TreeModelParameterFunction(TreeLogLikelihoodCalculatorImpl calculator, int functionArity, boolean optimizeBranchLengths, boolean optimizeModelParameters, Activity progressMeasurer) {
        super(functionArity);
        this.calculator = calculator;
        this.alphaSize = calculator.getAlphaSize();
        this.treeCalc = calculator.getTreeCalculator();
        tree = calculator.tree;
        this.optimizeBranchLengths = optimizeBranchLengths;
        this.optimizeModelParameters = optimizeModelParameters;
        this.progressMeasurer = progressMeasurer;

        // Rate weights are computed once here from the gamma parameter, so a later change to the
        // calculator's gamma parameter is not seen by this object.
        rateWeights = Gamma.getGammaRateWeights(calculator.getGammaDistributionParameter(), calculator.getRateCategories());
        // Caches are indexed by alignment position, not pattern number, so they span the whole
        // alignment even though only one position per pattern is filled. Without rate variation
        // only category 0 is filled.
        bottomDown = new double[calculator.getRateCategories()][calculator.alignment.getLength()][tree.getNodeCount()][alphaSize];
        topUp = new double[calculator.getRateCategories()][calculator.alignment.getLength()][tree.getNodeCount()][alphaSize];

    }

    /**
     * What it does:
     * <ul>
     *  <li>Update the branch lengths and rates in the tree.</li>
     *  <li>Update the propagator in the <code> calculator </code></li>
     * <li>Return the likelihood of the tree.</li>
     * </ul>
     *
     * @param arg The parameter array for changing the tree parameter; each entry is squared before use.
     * @return The negated log-likelihood of the tree.
     */
    @Override
    public double evaluate(double[] arg) {
        // Arguments are squared so the minimizer can search over all reals while branch lengths
        // and rates stay nonnegative. For example, -0.5 and 0.5 both become 0.25.
        double[] sqrtArg = new double[arg.length];

        for (int i = 0; i < arg.length; ++i)
            sqrtArg[i] = arg[i] * arg[i];

        // This fast path needs a previous full evaluation and at least one entry per node. Only
        // the first getNodeCount() entries, the branch lengths, are compared; the model parameter
        // entries are not checked here.
        if (optimizeBranchLengths && sqrtArg.length >= tree.getNodeCount() && previousValue != null) {
            int z = 0;
            int branchIdChanged = -1;
            double newBranchLength = -1;

            // The scan stops once a second changed branch is found, because the fast path no
            // longer applies. Values are compared exactly, so any change in bits counts.
            for (int i = 0; i < tree.getNodeCount() && z <= 1; ++i) {
                if (sqrtArg[i] != previousValue[i]) {                    
                    ++z;
                    branchIdChanged = i;
                    newBranchLength = sqrtArg[i];
                }
            }

            // previousValue is not updated on this path, so later calls still compare against the
            // last full evaluation. Clearing shouldBeUpdated lets later calls reuse the caches
            // filled here.
            if (z == 1) {
                double logLikelihood = getLogLikelihood(branchIdChanged, newBranchLength, tree, shouldBeUpdated);
                shouldBeUpdated = false;
                return logLikelihood;
            }
        }

        // Progress advances by 0.01 per full evaluation and stops before it would pass 1.
        if (progressMeasurer != null && progressMeasurer.getProgress() + 0.01 <= 1) {
            progressMeasurer.setProgress(progressMeasurer.getProgress() + 0.01);
        }


        ReversibleRatePropagator propagators[] = (ReversibleRatePropagator [])calculator.propagators;
        // Layout of arg: when branch lengths are optimized, entries 0 to nodeCount-1 are branch
        // lengths by node id and the rest are model parameters. With 7 nodes, a length of 8 means
        // one rate parameter at index 7; otherwise the last five entries go to GTR, e.g. indexes 7
        // to 11 for a length of 12.
        int nodeCount = optimizeBranchLengths ? tree.getNodeCount() : 0;
        int numberOfModelParameters = sqrtArg.length;

        if (optimizeModelParameters && numberOfModelParameters > nodeCount) {
            Matrix rateMatrix = null;
            // Every branch gets the same rate matrix, built from the equilibrium frequencies of
            // propagator 0.
            double[] equiFreq = propagators[0].getEquiFreq();

            if (numberOfModelParameters == nodeCount + 1) {
                rateMatrix = OneParameterRateMatrix.getRateMatrix(sqrtArg[numberOfModelParameters - 1], equiFreq);
                for (int i = 0; i < propagators.length; ++i) {
                    propagators[i].setProbMatrix(rateMatrix);
                }
            } else {
                rateMatrix = GTRRateMatrix.getRateMatrix(
                        sqrtArg[numberOfModelParameters - 5],
                        sqrtArg[numberOfModelParameters - 4],
                        sqrtArg[numberOfModelParameters - 3],
                        sqrtArg[numberOfModelParameters - 2],
                        sqrtArg[numberOfModelParameters - 1],
                        equiFreq);
                for (int i = 0; i < propagators.length; ++i) {
                    propagators[i].setProbMatrix(rateMatrix);
                }
            }
        }

        if (optimizeBranchLengths) {
            for (int nodeId = 0; nodeId < nodeCount; ++nodeId) {
                tree.getNode(nodeId).setBranchLength(sqrtArg[nodeId]);
                // Propagators are indexed by node id, the same as the tree nodes, so the two are
                // updated together.
                propagators[nodeId].setTime(sqrtArg[nodeId], false);
            }
        }

        // The squared values are stored, since those are what the fast path compares.
        previousValue = sqrtArg;
        // A full evaluation may change the model or several branches, so the cached distributions
        // are marked stale.
        shouldBeUpdated = true;

        return -calculator.getLogLikelihood();
    }

    /**
     * Find the optimized parameters by minimizing this function.
     * All the other work is done in <code>evaluate</code>.
     *
     * @param parameters The parameters that should be changed.
     * @return The optimized parameters.
     */
    public double[] getOptimizedTreeModelParameters(double[] parameters) {
        // An empty array is returned unchanged, without running the minimizer.
        if (parameters.length == 0)
            return parameters;

        // Square roots are taken in place, overwriting the caller's array, because evaluate
        // squares its arguments; 0.25 goes in as 0.5. Negative entries would give NaN.
        for (int i = 0; i < parameters.length; ++i) {
            parameters[i] = Math.sqrt(parameters[i]);
        }

        Minimizer minimizer = new Minimizer();
        double[] x = minimizer.minimize(this, parameters);
        // Squaring brings the result back to the caller's scale.
        for (int i = 0; i < x.length; i++) {
        	x[i] = x[i] * x[i];
		}
        return x;
    }

    /**
     * When only one branch length changed, the propagator of that branch is updated and the likelihood is computed
     * from the cached bottomDown and topUp distributions.
     *
     * @param branchIdChanged tha branch whose branch length has been changed
     * @param newBranchLength The branch length after change.
     * @param tree The tree that contains the branch of which the branch length has been changed
     * @param hasChanged True if the cached bottomDown and topUp distributions should be recomputed first.
     * @return The negated log-likelihood for the current tree.
     */
    private double getLogLikelihood(int branchIdChanged, double newBranchLength, PhyloTree tree, boolean hasChanged) {
        // Stale caches are refilled by a full pass over the calculator's current propagators, and
        // that pass's negated log-likelihood is returned. evaluate passes the field itself, so the
        // single-branch update below runs only when the caches were already current.
        if (hasChanged) {
            if (calculator.isUseRateVariation()) {
                double d = -getLogLikelihoodIncludingRateVariation();
                if (shouldBeUpdated)
                    return d;
            } else {
                double d = -getLogLikelihoodExRateVariation();
                if (shouldBeUpdated)
                    return d;
            }
        }


        // setTime gets the unscaled branch length. After a rate-variation pass,
        // calculator.propagators holds the copies for the last category.
        ReversibleRatePropagatorImpl propagator = (ReversibleRatePropagatorImpl)calculator.propagators[branchIdChanged];
        propagator.setTime(newBranchLength, false);

        double[][][] probMatrices = new double[calculator.getRateCategories()][alphaSize][alphaSize];
        for (int k = 0; k < probMatrices.length; k++) {
			// Each category uses the branch length scaled by its rate; a length of 0.2 at rate 1.5
			// gives the matrix for 0.3.
			probMatrices[k] = propagator.getProbMatrix(newBranchLength * rateWeights.rate[k]);
		}
        // The cached distributions at this node still hold because only this branch changed, so
        // only this branch's matrices need recomputing.
        return -getLogLikelihood(probMatrices, propagator.equiFreq, branchIdChanged);
    }

    /**
     *
     * @param probMatrices the probability matrices which are needed to know the likelihood of the current model
     * @param equiFreq the equilibrium frequencies of the CTMC model of the state alphabet
     * @param id the current tree node id
     * @return the sum of the log-likelihoods of all the positions that contain different patterns
     */
    private double getLogLikelihood(double[][][] probMatrices, double[] equiFreq, int id) {
        double logLikelihood = 0;
        Iterator<PatternAndAlignmentPositionProvider> iter = calculator.getPatternNumberToAlignmentPosition().values().iterator();
        while (iter.hasNext()) {
            PatternAndAlignmentPositionProvider info = iter.next();
            int alignmentPosition = info.getAlignmentPosition();
            int numberOfPatterns = info.getNumberOfPatterns();
            double likelihood = 0;
            // Categories are weighted equally at 1/getRateCategories() each, the same weight used
            // in getLogLikelihoodIncludingRateVariation.
            for (int cat = 0; cat < calculator.getRateCategories(); cat++) {
	            double positionLikelihood = getPositionLikelihood(bottomDown[cat][alignmentPosition][id], topUp[cat][alignmentPosition][id], probMatrices[cat], equiFreq);
	            likelihood += 1.0/calculator.getRateCategories() * positionLikelihood;
			}
            // A zero or negative position likelihood ends the sum at once with negative infinity.
            if (likelihood <= 0) {
                return Double.NEGATIVE_INFINITY;
            }
            // Each distinct pattern is computed once and counted as many times as it occurs.
            logLikelihood += numberOfPatterns * Math.log(likelihood);
        }
        return logLikelihood;
    }

    /**
     * Get the likelihood of a certain position in an alignment.
     * 
     * @param bottomDownDist the probability distribution that comes to this position at the end
     * @param topUpDist the probability distribution that goes away from this position at the beginning
     * @param probMatrix a matrix that contains the probabilities when pass through a certain branch (may be corrected if using rate variation)
     * @param freq the equilibrium frequencies of the CTMC model of the state alphabet
     * @return the likelihood of a certain position in an alignment
     */
    private double getPositionLikelihood(double[] bottomDownDist, double[] topUpDist, double[][] probMatrix, double[] freq) {
        double likelihood = 0;
        for (int j = 0; j < freq.length; ++j) {
            for (int k = 0; k < freq.length; ++k) {
                // Sums over state j at one end and state k at the other: freq[j] times the chance
                // of going from j to k on this branch, weighted by bottomDownDist[j] and
                // topUpDist[k].
                likelihood += bottomDownDist[j] * topUpDist[k] * freq[j] * probMatrix[j][k];
            }
        }
        return likelihood;
    }

    /**
     * calculate the log-likelihood ignoring the rate variation
     * @return the log-likelihood ignoring the rate variation
     */
    private double getLogLikelihoodExRateVariation() {
        double logLikelihoodValue = 0;
        Iterator<PatternAndAlignmentPositionProvider> iter = calculator.getPatternNumberToAlignmentPosition().values().iterator();
        while (iter.hasNext()) {
            PatternAndAlignmentPositionProvider info = iter.next();
            // The weight is 1 because there is a single rate.
            double likelihood = getLikelihood(info.getAlignmentPosition(), 1);
            if (likelihood <= 0) {
                return Double.NEGATIVE_INFINITY; // We've reached a degenerate position
            }
            logLikelihoodValue += info.getNumberOfPatterns() * Math.log(likelihood);
            for (int i = 0; i < tree.getNodeCount(); ++i) {
                // getLikelihood has already run both passes, so these states belong to this
                // position.
                bottomDown[0][info.getAlignmentPosition()][i] = ((ProbabilityState) treeCalc.getBottomDownState(i)).getDist();
                topUp[0][info.getAlignmentPosition()][i] = ((ProbabilityState) treeCalc.getTopUpState(i)).getDist();
            }
        }
        return logLikelihoodValue;
    }

    /**
     * calculate the log-likelihood when counting in the rate variation model
     * @return the log-likelihood when counting in the rate variation model
     */
    public double getLogLikelihoodIncludingRateVariation() {
        ReversibleRatePropagatorImpl[][] propa = new ReversibleRatePropagatorImpl[calculator.getRateCategories()][tree.getNodeCount()];
        boolean isFirst = true;
        double logLikelihood = 0;
        Iterator<PatternAndAlignmentPositionProvider> iter = calculator.getPatternNumberToAlignmentPosition().values().iterator();
        while (iter.hasNext()) {
            PatternAndAlignmentPositionProvider info = iter.next();
            double patternLikelihood = 0;
            for (int i = 0; i < calculator.getRateCategories(); i++) {
                double rate = rateWeights.rate[i];
                // Propagator copies are built for the first pattern only, with each branch length
                // scaled by the category rate, and are reused for all later patterns.
                if (isFirst) {
                    for (int j = 0; j < tree.getNodeCount(); j++) {
                        propa[i][j] = new ReversibleRatePropagatorImpl((ReversibleRatePropagatorImpl)calculator.propagators[j]);
                        propa[i][j].setTime(tree.getNode(j).getBranchLength() * rate, false);
                    }
                }
                // This swaps in the category's propagators; after the method returns, the
                // calculator keeps those of the last category.
                calculator.setPropagators(propa[i]);
                patternLikelihood += getLikelihood(info.getAlignmentPosition(), 1.0/calculator.getRateCategories());
                for (int k = 0; k < tree.getNodeCount(); k++) {
                    bottomDown[i][info.getAlignmentPosition()][k] = ((ProbabilityState) treeCalc.getBottomDownState(k)).getDist();
                    topUp[i][info.getAlignmentPosition()][k] = ((ProbabilityState) treeCalc.getTopUpState(k)).getDist();
                }
            }

            if (patternLikelihood <= 0) {
                return Double.NEGATIVE_INFINITY;
            }
            logLikelihood += info.getNumberOfPatterns() * Math.log(patternLikelihood);
            isFirst = false;
        }
        return  logLikelihood;
    }
    /**
     * Initializes the tree calculator states for a position and runs the up and down passes.
     *
     * @param position the current position in the alignment
     * @param weight the factor applied to the likelihood
     * @return the weighted likelihood of a certain position in an alignment
     */
    public double getLikelihood(int position, double weight) {
        // Propagator 0 is used only for the alphabet size.
        final ReversibleRatePropagatorImpl propagator = (ReversibleRatePropagatorImpl)calculator.propagators[0];
        //// Initialize:
        double[] dist = new double[propagator.equiFreq.length];
        // Every node starts with an all-ones distribution before the position's own states are
        // set.
        Arrays.fill(dist, 1);
        treeCalc.fillStates(new ProbabilityState(dist));
        State [] states = calculator.inititalizeStates(position);

        //// Calculate:
        treeCalc.calcUp(states);
        double l = weight * calculator.terminator.terminate(treeCalc.getTopDownState(tree.getRoot().getId()));
        // The down pass runs after the result is read, so callers can cache the bottom-down and
        // top-up states for this position.
        treeCalc.calcDown(states);
        return l;
    }
}
