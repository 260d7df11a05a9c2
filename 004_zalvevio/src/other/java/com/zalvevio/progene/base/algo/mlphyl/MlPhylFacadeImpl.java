/*
 * Implements the maximum-likelihood phylogeny facade by handing each request to concrete classes:
 * name checks and propagator setup to MlPhylAlgorithm, and terminator, joiner, likelihood
 * calculator and PhyML optimizer construction to their implementations. It also gives a rough
 * memory estimate for a run. ModelTestTask uses these factories in order: propagators and
 * frequencies first, then terminator, joiner and calculator, then optionally the PhyML optimizer.
 */
package com.zalvevio.progene.base.algo.mlphyl;

import com.zalvevio.algorithms.tree.ModelLikelihoodCalculator;
import com.zalvevio.algorithms.tree.PhyMlOptimizer;
import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.base.algo.tree.PhyMlCalculator;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.ProbabilityJoiner;
import com.zalvevio.base.algo.alignment.WeightedTerminator;

public class MlPhylFacadeImpl extends MlPhylFacade {

    public static final int UNOBFUSCATED = 0;

    @Override
    public boolean checkAlignmentAndTreeSeqNameCompatibility(Alignment alignment, PhyloTree tree) {
        return MlPhylAlgorithm.checkNameCompatibility(alignment, tree);
    }

    @Override
    public long estimateMemoryUsageForMlPhyl(Alignment alignment) {
        // The 2L at the start makes the whole product a long, so large alignments do not overflow
        // int; the alignment must contain at least one sequence. Example: length 1000, 10
        // sequences and a 4-letter alphabet give 2·1000·10·2·3·4·5·4 = 9,600,000 bytes.
        return ((2L * alignment.getLength()) * alignment.getSequenceCount()
        * 2L
        /*catL*/
        * 3L
        /*stateL*/
        * alignment.getSequence(0).getAlphabet().size()
        /*acgt*/
        * 5L
        /*for PhyML*/
        * 4 /*int bytes*/);
    }

    @Override
    public double[] getEquiFreq(Alignment aln, Sequence[] seqs, ReversibleRatePropagator[] props, MlPhylParameters params, double pSeqLength) {
        // Fills props with one propagator per node and returns the equilibrium frequencies.
        return MlPhylAlgorithm.createPropagators(aln, seqs, props, params, pSeqLength);
    }

    @Override
    public Terminator createFrequencyTerminator(double[] eFreqs) {
        return new WeightedTerminator(eFreqs);
    }

    @Override
    public Joiner createProbabilityJoiner() {
        return new ProbabilityJoiner();
    }

    @Override
    public TreeLogLikelihoodCalculator createTreeLogLikelihoodCalculator(Propagator[] props, Joiner joiner, Terminator terminator) {
        return new ModelLikelihoodCalculator(props, joiner, terminator);
    }

    @Override
    public PhyMlCalculator createPhyMlCalculator(TreeLogLikelihoodCalculator calculator) {
        PhyMlOptimizer calc = new PhyMlOptimizer(calculator);
        // Without an activity on the calculator, both objects get NullActivity, so neither has a
        // null activity; otherwise the optimizer shares the calculator's activity.
        if (calculator.getActivity() == null) {
            calculator.setActivity(NullActivity.INSTANCE);
            calc.setActivity(NullActivity.INSTANCE);
        } else {
            calc.setActivity(calculator.getActivity());
        }

        return calc;
    }

    @Override
    public double[] getEquiFreq(Alignment aln, Sequence[] seqs, ReversibleRatePropagator[] props, MlPhylParameters.SubstitutionModelEnum sme, double pSeqLength) {
        // Wraps the model choice in fresh parameters left at their defaults and calls the overload
        // above.
        MlPhylParameters params = new MlPhylParameters(new AlgoParameters());
        params.substitutionModel.put(sme);
        return getEquiFreq(aln, seqs, props, params, pSeqLength);
    }
}
