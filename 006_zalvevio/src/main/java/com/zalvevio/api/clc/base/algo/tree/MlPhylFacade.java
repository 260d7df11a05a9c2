/*
 * Exposes one shared instance of this abstract facade, created by reflection when the class is
 * first initialized and returned by getInstance. The factory methods chain: a frequency terminator
 * and a probability joiner, together with propagators, build a TreeLogLikelihoodCalculator, which
 * in turn builds a PhyMlCalculator.
 */
package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

public abstract class MlPhylFacade {

    /**
     * If createInstance throws here, class initialization fails with ExceptionInInitializerError,
     * and every later use of the class fails as well.
     */
    private static final MlPhylFacade INSTANCE = createInstance();

    private static MlPhylFacade createInstance() {
        try {
            // The named class needs an accessible no-argument constructor, and it must extend this
            // class. Otherwise the cast throws ClassCastException, which the catch below does not
            // handle.
            return (MlPhylFacade) Class.forName("com.zalvevio.progene.base.algo.mlphyl.MlPhylFacadeImpl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("", e);
            throw new AssertionError("Could not instantiate MlPhylFacade implementation", e);
        }
    }

    public static final MlPhylFacade getInstance() {
        return INSTANCE;
    }

    /**
     * @return false, if tree does not match alignment
     */
    public abstract boolean checkAlignmentAndTreeSeqNameCompatibility(Alignment alignment, PhyloTree tree);

    /**
     * @return frequencies as double[]
     */
    public abstract double[] getEquiFreq(Alignment alignment, Sequence[] seqs, ReversibleRatePropagator[] rcps, MlPhylParameters param, double epsilon);

    /**
     * @return frequencies
     */
    public abstract double[] getEquiFreq(Alignment alignment, Sequence[] seqs, ReversibleRatePropagator[] rcps, MlPhylParameters.SubstitutionModelEnum subst, double epsilon);

    public abstract Terminator createFrequencyTerminator(double[] frequencies);

    public abstract Joiner createProbabilityJoiner();

    public abstract TreeLogLikelihoodCalculator createTreeLogLikelihoodCalculator(Propagator[] props, Joiner joiner, Terminator term);

    public abstract PhyMlCalculator createPhyMlCalculator(TreeLogLikelihoodCalculator calculator);

    public abstract long estimateMemoryUsageForMlPhyl(Alignment alignment);
}
