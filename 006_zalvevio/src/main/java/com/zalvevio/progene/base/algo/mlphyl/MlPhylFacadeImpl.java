/*
 * Implements the maximum-likelihood phylogeny facade. Compatibility checks and equilibrium
 * frequencies are passed on to static helpers in MlPhylAlgo. The class also builds the pieces of a
 * likelihood calculation. Propagators, a joiner and a terminator are combined into a
 * TreeLogLikelihoodCalculator, which is then wrapped in a PhyMlCalculator. It also gives a rough
 * memory estimate from the alignment's size.
 */
package com.zalvevio.progene.base.algo.mlphyl;

import com.zalvevio.algorithms.tree.PhyMlCalculatorImpl;
import com.zalvevio.algorithms.tree.TreeLogLikelihoodCalculatorImpl;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.clc.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.clc.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.clc.base.algo.tree.PhyMlCalculator;
import com.zalvevio.api.clc.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.clc.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.emodel.rate.FrequencyTerminator;
import com.zalvevio.base.algo.alignment.emodel.rate.ProbabilityJoiner;

public class MlPhylFacadeImpl extends MlPhylFacade
{
    @Override
    public boolean checkAlignmentAndTreeSeqNameCompatibility(Alignment alignment, PhyloTree tree)
    {
        return MlPhylAlgo.checkCompatibility(alignment,tree);
    }

    @Override
    public long estimateMemoryUsageForMlPhyl(Alignment alignment)
    {
        // The first 2L makes the product use long arithmetic, so large alignments cannot overflow
        // int. The alphabet is read from sequence 0, so the alignment needs at least one sequence.
        // Example: length 1000, 10 sequences and an alphabet of size 4 give 2*1000*10*2*3*(4*5*4)
        // = 9,600,000.
        return 2L*alignment.getLength()*alignment.getSequenceCount()*2L*3L*
                (alignment.getSequence(0).getAlphabet().size()*5L*4L);
    }


    @Override
    public double[] getEquiFreq(Alignment alignment, Sequence[] emissions, ReversibleRatePropagator[] propagators, MlPhylParameters p, double nGaps)
    {
        return MlPhylAlgo.getEquiFreq(alignment,emissions,propagators,p,nGaps);
    }

    @Override
    public Terminator createFrequencyTerminator(double[] probabilities)
    {
        return new FrequencyTerminator(probabilities);
    }

    @Override
    public Joiner createProbabilityJoiner()
    {
        return new ProbabilityJoiner();
    }

    @Override
    public TreeLogLikelihoodCalculator createTreeLogLikelihoodCalculator(Propagator[] propagators, Joiner joiner, Terminator terminator)
    {
        // The calculator keeps the arrays and objects it is given; they are not copied here.
        return new TreeLogLikelihoodCalculatorImpl(propagators, joiner, terminator);
    }

    @Override
    public PhyMlCalculator createPhyMlCalculator(TreeLogLikelihoodCalculator calculator)
    {
        PhyMlCalculatorImpl phyMlCalculatorImpl = new PhyMlCalculatorImpl(calculator);
        // Both calculators end up with an activity. If the inner one has none, both get
        // NullActivity; otherwise the new calculator shares the inner one's activity.
        if (calculator.getActivity() == null)
        {
            calculator.setActivity(NullActivity.INSTANCE);
            phyMlCalculatorImpl.setActivity(NullActivity.INSTANCE);
        }
        else
        {
            phyMlCalculatorImpl.setActivity(calculator.getActivity());
        }
        return phyMlCalculatorImpl;
    }

    @Override
    public double[] getEquiFreq(Alignment alignment, Sequence[] emissions, ReversibleRatePropagator[] propagators, MlPhylParameters.SubstitutionModelEnum model, double gapCost)
    {
        // Builds a parameter set from empty AlgoParameters and sets only the substitution model,
        // so the call can reuse the MlPhylParameters overload. The gapCost value is passed on as
        // nGaps.
        MlPhylParameters parameters = new MlPhylParameters(new AlgoParameters());
        parameters.substitutionModel.put(model);
        return getEquiFreq(alignment,emissions,propagators,parameters,gapCost);
    }
}
