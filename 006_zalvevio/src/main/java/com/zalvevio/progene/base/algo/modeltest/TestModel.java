/*
 * Computes the optimized log-likelihood of one substitution model on one alignment, as a Runnable
 * that shares a CountDownLatch with others. The constructor takes the tree from
 * tree.createObject(), tags each tree sequence with its position in the caller's array and
 * collects the sequences from that tree. run builds propagators, equilibrium frequencies and a
 * likelihood calculator, then optimizes it and stores the log-likelihood in result. Its success,
 * interrupt and failure paths each count the latch down and set progress to 1.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.clc.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.clc.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.clc.base.algo.tree.PhyMlCalculator;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.clc.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

/**
 * Tests a substitution model using maximum likelihood.
 * 
 */
class TestModel implements Runnable {

	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TestModel");

	private final PhyloTree tree;

	private final Alignment alignment;

	private final Sequence[] sequences;

	private final Activity activity;

	private SubstitutionModel modelParameters;

	/**
	 * Written only on run's success path, before latch.countDown(), so a thread returning from
	 * await on that latch sees it.
	 */
	TestResult result;

	private CountDownLatch latch;

	/**
	 * Filled only by run's Throwable handler; an interrupted run leaves this list empty and result
	 * null, so callers must check result too.
	 */
	public final List<Throwable> exceptions = new ArrayList<Throwable>();

	public TestModel(PhyloTree tree, Alignment alignment, Sequence[] sequences, Activity activity, SubstitutionModel modelParameters, CountDownLatch latch)
			throws CloneNotSupportedException {
		super();

		this.activity = activity;
		this.alignment = alignment;
		this.modelParameters = modelParameters;
		this.latch = latch;

		// Later steps use this object, not the tree argument: the index annotations and the
		// collected sequences both come from it.
		this.tree = (PhyloTree) tree.createObject();

		// Remember the original sequence index
		HashMap<String, Integer> indices = new HashMap<String, Integer>();
		for (int i = 0; i < sequences.length; ++i) {
			indices.put(sequences[i].getName(), i);
		}

		for (int i = 0; i < this.tree.getNodeCount(); ++i) {
			PhyloNode node = this.tree.getNode(i);
			Sequence seq = node.getSeq();
			if (seq != null) {
				// Every sequence on the tree needs a name present in the array: a missing name
				// makes get return null, and unboxing it to int throws NullPointerException.
				int index = indices.get(seq.getName());
				seq.addTransientAnnotation("original_index", index);
			}
		}

		// The sequences argument serves only the name index above; from here on the sequences
		// collected from the tree are used.
		this.sequences = PhyloTools.collectSequencesForBootstrapping(this.tree);
	}

	@Override
	public void run() {
		try {
			// Set up the joiner
			final Joiner joiner = MlPhylFacade.getInstance().createProbabilityJoiner();

			final ReversibleRatePropagator[] prop = new ReversibleRatePropagator[tree.getNodeCount()];

			MlPhylParameters p = new MlPhylParameters(new AlgoParameters());
			p.substitutionModel.put(modelParameters.modelName.get());
			// prop is passed in unfilled, and the loop below calls setTime on each entry, so this
			// relies on getEquiFreq filling every slot.
			double[] equiFreq = MlPhylFacade.getInstance().getEquiFreq(alignment, sequences, prop, p, 2.0);

			for (int i = 0; i < tree.getNodeCount(); ++i) {
				prop[i].setTime(tree.getNode(i).getBranchLength(), true);
			}

			TreeLogLikelihoodCalculator calc = MlPhylFacade.getInstance().createTreeLogLikelihoodCalculator(prop, joiner,
					MlPhylFacade.getInstance().createFrequencyTerminator(equiFreq));
			calc.setAlignment(alignment);
			calc.setSequences(sequences);
			calc.setTree(tree);
			calc.setSqrtFactors();

			calc.setEstimateSubstitutionRateParameters(true);

			// Four rate categories and a gamma parameter starting at 1.0 are set, but different
			// rates and gamma optimization are enabled only when varRate is true.
			calc.setUseDifferentRates(modelParameters.varRate.get());
			calc.setRateCategories(4);
			calc.setGammaDistributionParameter(1.0);
			calc.setOptimizeGammaParameter(modelParameters.varRate.get());

			// varTopo picks a PhyMlCalculator built around calc; otherwise doExpMax runs on the
			// fixed tree. Either way the log-likelihood is then read from calc.
			if (modelParameters.varTopo.get()) {
				PhyMlCalculator phyCalc = MlPhylFacade.getInstance().createPhyMlCalculator(calc);
				try {
					phyCalc.setActivity(activity);
					phyCalc.runAlgorithm();
				} catch (InterruptedException e) {
					// An interrupt ends the run without a result and without recording an
					// exception, but still releases the latch.
					LOGGER.error("", e);
					activity.setProgress(1);
					latch.countDown();
					return;
				}
			} else {
				try {
					calc.setActivity(activity);
					calc.doExpMax(10, 1);
				} catch (InterruptedException e) {
					LOGGER.error("", e);
					activity.setProgress(1);
					latch.countDown();
					return;
				}
			}

			double lnL = calc.getLogLikelihood();

			result = new TestResult(lnL, modelParameters);
			activity.setProgress(1);
			latch.countDown();
		} catch (Throwable t) {
			LOGGER.error("", t);
			exceptions.add(t);
			latch.countDown();
			activity.setProgress(1);
			return;
		}

	}

}
