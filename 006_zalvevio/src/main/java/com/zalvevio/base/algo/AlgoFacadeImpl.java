/*
 * Supplies the concrete algorithm objects behind the abstract AlgoFacade. Each getter builds a new
 * instance bound to the ApplicationContext it is given, so instances are never cached or shared
 * between calls. Callers get back only the general Algo type and configure or run it themselves.
 * The factory holds no state, so its getters can be called in any order and any number of times.
 */
package com.zalvevio.base.algo;

import com.zalvevio.algorithms.tree.TreeConstructionAlgo;
import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.base.algo.alignment.AlignmentAlgo;
import com.zalvevio.base.algo.assemblesequences.AssembleSequencesAlgo;
import com.zalvevio.base.algo.assemblesequences.ReferenceAssembleAlgo;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.base.algo.nucleotide.ConvertToDnaAlgo;
import com.zalvevio.base.algo.nucleotide.ConvertToRnaAlgo;
import com.zalvevio.base.algo.nucleotide.ReverseComplementAlgo;
import com.zalvevio.base.algo.orf.OpenReadingFramesAlgo;
import com.zalvevio.base.algo.pfam.PfamDomainSearchAlgo;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo;
import com.zalvevio.base.algo.spc.SecondaryPeakCallingAlgo;
import com.zalvevio.base.algo.translation.TranslateToProteinAlgo;

public class AlgoFacadeImpl extends AlgoFacade {

    /**
     * The context goes to the constructor unchecked; AlignmentAlgoFacadeImpl in this code also
     * creates AlignmentAlgo with a null context.
     */
    public Algo getAlignmentAlgo(ApplicationContext context) {
        return new AlignmentAlgo(context);
    }

    public Algo getOpenReadingFramesAlgo(ApplicationContext context) {
        return new OpenReadingFramesAlgo(context);
    }

    public Algo getTranslateToProteinAlgo(ApplicationContext context) {
        return new TranslateToProteinAlgo(context);
    }

    public Algo getSecondaryPeakCallingAlgo(ApplicationContext context) {
        return new SecondaryPeakCallingAlgo(context);
    }

    public Algo getAssembleSequencesAlgo(ApplicationContext context) {
        return new AssembleSequencesAlgo(context);
    }

    public Algo getAssembleSequencesToReferenceAlgo(ApplicationContext context) {
        // The reference-based assembly algorithm is a separate class from the one returned by
        // getAssembleSequencesAlgo, though both share a package.
        return new ReferenceAssembleAlgo(context);
    }

    public Algo getConvertToDnaAlgo(ApplicationContext context) {
        return new ConvertToDnaAlgo(context);
    }

    public Algo getConvertToRnaAlgo(ApplicationContext context) {
        return new ConvertToRnaAlgo(context);
    }

    public Algo getReverseComplementAlgo(ApplicationContext context) {
        return new ReverseComplementAlgo(context);
    }

    public Algo getExtractConsensusSequenceAlgo(ApplicationContext context) {
        return new ExtractConsensusSequenceAlgo(context);
    }

    public Algo getTreeConstructionAlgo(ApplicationContext context) {
        return new TreeConstructionAlgo(context);
    }

    public Algo getPfamDomainSearchAlgo(ApplicationContext context) {
        return new PfamDomainSearchAlgo(context);
    }

    public Algo getSequenceStatisticsAlgo(ApplicationContext context) {
        // Unlike every other getter here, this one passes a second constructor argument, fixed at
        // false.
        return new SequenceStatisticsAlgo(context, false);
    }

}
