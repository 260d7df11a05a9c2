/*
 * Fits branch lengths and substitution-model rates by minimizing the negated log-likelihood from a
 * ModelLikelihoodCalculator. optimize hands square roots to a Minimizer, whose trials reach
 * evaluate. evaluate squares them, writes branch lengths and a rebuilt rate matrix into the
 * calculator's shared propagators and the tree, then asks the calculator for the likelihood. When
 * only one branch length has changed since the last full evaluation, per-node vectors cached by
 * full passes through rootLikelihood are used to score just that branch.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;
import com.zalvevio.api.clc.math.numeric.Gamma;
import com.zalvevio.api.clc.math.numeric.RateWeights;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.VectorState;

import java.util.Arrays;

public class ModelParameterOptimizer extends NumericalFunction {

	private ModelLikelihoodCalculator calculator;
	private boolean optimizeBranchLengths;
	private boolean optimizeModel;

	private Activity progressActivity;

	/**
	 * Squared vector of the last full evaluation; the single-branch shortcut compares against it
	 * but never updates it.
	 */
	private double[] lastParameters;

	private TreeCalculator treeCalculator;

	private PhyloTree tree;
	/**
	 * Per-node vectors filled by the full likelihood passes and reused by the single-branch
	 * shortcut; upStates has the same layout.
	 */
	private double[][][][] downStates; //[rateIndex][position][nodeNumber][stateNumber]
	private double[][][][] upStates;
	/**
	 * When true, the next single-branch evaluation first rebuilds the caches with a full pass;
	 * that clears it, and every full evaluation sets it again.
	 */
	private boolean cacheValid = true;
	private int alphaSize;
	private RateWeights rateWeights;

	public ModelParameterOptimizer(ModelLikelihoodCalculator calculator,
			int numberOfParams, boolean optimizeBranchLengths,boolean optimizeModel, Activity progress) {
		super(numberOfParams);
		this.calculator = calculator;
		this.alphaSize = calculator.getAlphaSize();
		this.treeCalculator = calculator.getTreeCalculator();
		this.tree = calculator.tree;
		this.optimizeBranchLengths = optimizeBranchLengths;
		this.optimizeModel = optimizeModel;
		this.progressActivity = progress;
		this.rateWeights = Gamma.getGammaRateWeights(calculator.getGammaDistributionParameter(), calculator.getRateCategories());
		// Each cache holds categories × columns × nodes × alphabet doubles, e.g. 4 × 1000 × 20 × 4
		// = 320,000.
		downStates = new double[calculator.getRateCategories()][calculator.alignment.getLength()][tree.getNodeCount()][alphaSize];
		upStates = new double[calculator.getRateCategories()][calculator.alignment.getLength()][tree.getNodeCount()][alphaSize];
	}

	@SuppressWarnings("unchecked")
	@Override
	public double evaluate(double[] param) {
		// Squaring keeps every applied value non-negative, e.g. -0.3 becomes 0.09.
		double[] newParam = new double[param.length];
		for (int i=0; i<param.length; i++) {
			newParam[i] = param[i]*param[i];
		}

		// Only the branch-length entries are compared with the last full evaluation, and the scan
		// stops once a second change is seen.
		if (optimizeBranchLengths && newParam.length >= tree.getNodeCount() && lastParameters != null) {
			int nChanges = 0;
			int changedBranch = -1;
			double branchLength = -1;
			for (int i=0; i<tree.getNodeCount() && nChanges <= 1; i++) {
				if (newParam[i] != lastParameters[i]) {
					nChanges++;
					changedBranch = i;
					branchLength = newParam[i];
				}
			}
			

			
			// A single changed branch is scored from the caches; any other count takes the full
			// path.
			if (nChanges == 1) {
				double res =  branchLikelihood(changedBranch, branchLength, tree, cacheValid);
				cacheValid = false;
				
				return res;
			}


		}
		//some extra fraction of progress to indicate action is taking place.
		if (progressActivity != null && progressActivity.getProgress() + 0.01 <= 1.0) {
			progressActivity.setProgress(progressActivity.getProgress() + 0.01);
		}

		ReversibleRatePropagator[] prop = (ReversibleRatePropagator[]) calculator.propagators;

		// With branch optimization the first getNodeCount() entries are branch lengths by node id
		// and the rest are model rates, e.g. with 7 nodes, 8 values end in one kappa rate and 12
		// values end in five GTR rates.
		int nBranchParams = optimizeBranchLengths ? tree.getNodeCount() : 0;
		int nParam = newParam.length;
		if (optimizeModel && nParam > nBranchParams) {
			double[] equiFreq = prop[0].getEquiFreq();
			if (nParam == nBranchParams + 1) {
				Matrix kappaMatrix = RateMatrixFactory.buildRateMatrix(newParam[nParam-1], equiFreq);
				for (int i=0; i<prop.length; i++) {
					prop[i].setProbMatrix(kappaMatrix);

				}

			}

			else {
				Matrix gtrMatrix = GtrMatrixFactory.buildGtrMatrix(newParam[nParam-5], newParam[nParam-4], newParam[nParam-3], newParam[nParam-2], newParam[nParam-1], equiFreq);
				for (int i=0; i<prop.length; i++) {
					prop[i].setProbMatrix(gtrMatrix);
				}
			}
		}
		
		// Propagator i and tree node i both get entry i, so propagators follow node id order.
		if (optimizeBranchLengths) {
			for (int i = 0; i<nBranchParams; i++) {
				this.tree.getNode(i).setBranchLength(newParam[i]);
				prop[i].setTime(newParam[i], false);
			}
		}
		
		lastParameters = newParam;
		cacheValid = true;
		return -calculator.getLogLikelihood();
	}

	/**
	 * Takes square roots in the caller's own array, minimizes through evaluate, and squares the
	 * optimum back; an empty array is returned unchanged.
	 */
	public double[] optimize(double[] param) {
		if (param.length == 0) {
			return param;
		}

		for (int i=0; i<param.length; i++) {
			param[i] = Math.sqrt(param[i]);
		}

		Minimizer min = new Minimizer();

		double[] newParam = min.minimize(this, param);

		for (int i=0; i<newParam.length; i++) {
			newParam[i] = newParam[i]*newParam[i];
		}

		return newParam;

	}


	/**
	 * When valid is set, the caches are first refilled by a full pass over the current
	 * propagators, and that pass's negated log-likelihood is returned because the cacheValid field
	 * is still true here.
	 */
	private double branchLikelihood(int branch, double time, PhyloTree tree, boolean valid) {
		if (valid) {
			if (calculator.isUseRateVariation()) {
				double likelihood = -logLikelihoodWithRates();
				if (cacheValid) {
					return likelihood;
				}
			}
			else {
				double likelihood = -initialLogLikelihood();
				if (cacheValid) {
					return likelihood;
				}
			}
		}


		@SuppressWarnings("unchecked")
		ReversibleRateModel prop = (ReversibleRateModel) calculator.propagators[branch];

		// Sets the shared propagator's time, then builds one transition matrix per category at
		// that time times the category rate, e.g. 0.1 × 2.0 = 0.2.
		prop.setTime(time, false);
		double[][][] probMatrix = new double[calculator.getRateCategories()][alphaSize][alphaSize];
		for (int i=0; i<probMatrix.length; i++) {
			probMatrix[i] = prop.getProbMatrix(time*rateWeights.rate[i]);
		}
		return -(patternLogLikelihood(probMatrix, prop.equiFreq, branch));
	}

	/**
	 * Each pattern mixes the categories with equal weight, 0.25 each for four, and adds its count
	 * times the log of the mix.
	 */
	private double patternLogLikelihood(double[][][] probMatrix, double[] equiFreq, int branch) {
		double likelihood = 0.0;
		for (PatternAndAlignmentPositionProvider p : calculator.getPatternNumberToAlignmentPosition().values()) {
			int alignmentPosition = p.getAlignmentPosition();
			int nPatterns = p.getNumberOfPatterns();
			double patternProb = 0.0;
			for (int r=0;r<calculator.getRateCategories();r++) {
				double v = siteLikelihood(downStates[r][alignmentPosition][branch], upStates[r][alignmentPosition][branch], probMatrix[r], equiFreq);
				patternProb += ((double)1)/((double)calculator.getRateCategories()) * v;

			}
			// Any non-positive mix yields negative infinity, which the caller turns into an
			// infinite cost.
			if (patternProb <= 0.0) {
				return Double.NEGATIVE_INFINITY;
			}
			likelihood += nPatterns*Math.log(patternProb);
		}
		return likelihood;
	}

	/**
	 * Sums first[parent] × second[child] × equiFreq[parent] × P[parent][child] over all state
	 * pairs, 16 terms for four states; callers pass the down vector first.
	 */
	private double siteLikelihood(double[] upState, double[] downState, double[][] probMatrix, double[] equiFreq) {
		double total =0;
		for (int parent=0; parent<equiFreq.length; parent++) {
			for (int child=0; child<equiFreq.length; child++) {
				total += upState[parent] * downState[child] * equiFreq[parent]*probMatrix[parent][child];
			}
		}
		return total;
	}

	/**
	 * Full pass without rate variation: link factor 1, and only category 0 of the caches is
	 * filled.
	 */
	private double initialLogLikelihood() {
		double logLikelihood = 0;

		double like;
		for (PatternAndAlignmentPositionProvider p : calculator.getPatternNumberToAlignmentPosition().values()) {
			like = rootLikelihood(p.getAlignmentPosition(), 1);
			logLikelihood += p.getNumberOfPatterns()*Math.log(like);
			for (int b = 0; b < tree.getNodeCount(); b++) {
				downStates[0][p.getAlignmentPosition()][b] = ((VectorState) treeCalculator.getBottomDownState(b)).getValues();
				upStates[0][p.getAlignmentPosition()][b] = ((VectorState) treeCalculator.getTopUpState(b)).getValues();
			}
		}

		return logLikelihood;
	}

	/**
	 * Each pattern sums rootLikelihood over categories at link factor 1/categories and refills
	 * every category's caches; afterwards the calculator keeps the last category's propagators.
	 */
	public double logLikelihoodWithRates() {
		double logLikelihood = 0;
		double like;
		double rate;
		ReversibleRateModel[][] propArray = new ReversibleRateModel[calculator.getRateCategories()][tree.getNodeCount()];

		boolean firstRun = true;
		for (PatternAndAlignmentPositionProvider p : calculator.getPatternNumberToAlignmentPosition().values()) {
			int alignmentPosition = p.getAlignmentPosition();
			like = 0;
			for (int c = 0; c < calculator.getRateCategories(); c++) {
				rate = rateWeights.rate[c];
				// Copies at branch length times category rate are built on the first pattern and
				// reused for the rest.
				if (firstRun) {
					for (int n=0; n<tree.getNodeCount(); n++) {
						propArray[c][n] = new ReversibleRateModel((ReversibleRateModel) calculator.propagators[n]);
						propArray[c][n].setTime(tree.getNode(n).getBranchLength()*rate, false);

					}
				}
				calculator.setPropagators(propArray[c]);
				like += rootLikelihood(alignmentPosition, 1.0 / calculator.getRateCategories());
				for (int b = 0; b < tree.getNodeCount(); b++) {
					downStates[c][alignmentPosition][b] = ((VectorState) treeCalculator.getBottomDownState(b)).getValues();
					upStates[c][alignmentPosition][b] = ((VectorState) treeCalculator.getTopUpState(b)).getValues();
				}
			}
			logLikelihood += p.getNumberOfPatterns()*Math.log(like);
			firstRun = false;
		}

		return logLikelihood;
	}


	/**
	 * Resets every node to all-ones vectors, loads the column's states, and reads the scaled root
	 * value after calcUp, then runs calcDown so the bottom-down and top-up vectors the caches copy
	 * are filled.
	 */
	public double rootLikelihood(int alignmentPosition,double linkFactor) {
		// start every node state with all residues equally possible
		double[] initialValues = new double[((ReversibleRateModel) calculator.propagators[0]).equiFreq.length];
		Arrays.fill(initialValues, 1.0);
		treeCalculator.fillStates(new VectorState(initialValues));
		State[] states = calculator.inititalizeStates(alignmentPosition);
		treeCalculator.calcUp(states);
		double likelihood = linkFactor * calculator.terminator.terminate(treeCalculator.getTopDownState(tree.getRoot().getId()));
		treeCalculator.calcDown(states);
		return likelihood;
	}

}
