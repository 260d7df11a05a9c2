/*
 * Holds one implementation of a set of maximum-likelihood phylogeny operations, which is loaded by
 * reflection when the class is initialised and then served to every caller. If loading fails, the
 * error is logged and an AssertionError is thrown from the static initialiser, so the class cannot
 * be used at all. The factory methods chain by their signatures: a Joiner and a Terminator feed
 * createTreeLogLikelihoodCalculator, and its result feeds createPhyMlCalculator.
 */
package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

public abstract class MlPhylFacade {
	
	/**
	 * Set eagerly during class initialisation. An AssertionError from createInstance escapes the
	 * static initialiser as is, and later uses of the class then fail with NoClassDefFoundError.
	 */
	private static final MlPhylFacade INSTANCE = createInstance();
	
	private static MlPhylFacade createInstance() {
		try {
			Class<?> implClass = Class.forName("com.zalvevio.progene.base.algo.mlphyl.MlPhylFacadeImpl");
			// Needs a no-argument constructor on the named class. A missing class, a missing
			// constructor, denied access or a throwing constructor all arrive as
			// ReflectiveOperationException. A class that does not extend this one fails the cast
			// with a ClassCastException instead, which is not caught here.
			return (MlPhylFacade) implClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			ClcLogger.Core.error("", ex);
			throw new AssertionError("Could not instantiate MlPhylFacade implementation", ex);
		}
	}
	
	/**
	 * No lazy check is needed because INSTANCE is final and already set, so every call returns the
	 * same object.
	 */
	public static final MlPhylFacade getInstance() {
		return INSTANCE;
	}
	
	public abstract boolean checkAlignmentAndTreeSeqNameCompatibility(Alignment ali, PhyloTree tree);
	public abstract double[] getEquiFreq(Alignment aliased,
			Sequence[] multilocrate,
			ReversibleRatePropagator[] modelTestingPropagator,
			MlPhylParameters params,
			double equiFreqTerminateEps);
	
	/**
	 * Same result as the overload above, but it is driven by a single substitution model rather
	 * than a full MlPhylParameters object.
	 */
	public abstract double[] getEquiFreq(Alignment aliased,
			Sequence[] multilocrate,
			ReversibleRatePropagator[] modelTestingPropagator,
			MlPhylParameters.SubstitutionModelEnum subModel,
			double equiFreqTerminateEps);
	
	public abstract Terminator createFrequencyTerminator(double[] baseFrequenciesOrNull);
	public abstract Joiner createProbabilityJoiner();
	public abstract TreeLogLikelihoodCalculator createTreeLogLikelihoodCalculator(Propagator[] propagators, Joiner joiner, Terminator terminator);
	public abstract PhyMlCalculator createPhyMlCalculator(TreeLogLikelihoodCalculator llc);
	public abstract long estimateMemoryUsageForMlPhyl(Alignment alignment);
	

}
