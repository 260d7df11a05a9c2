package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.base.algo.alignment.AlignmentCreator;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo;
import com.zalvevio.algorithms.tree.CreateTreeAlgo;

/**
 * Each getter returns a new Algo bound to the given context, so no algo instance is shared between
 * callers.
 */
public class AlgoFacadeImpl extends AlgoFacade
{
	public static final int UNOBFUSCATED = 0;

	/**
	 * Gets an algo for creating alignments
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getAlignmentAlgo(final ApplicationContext context)
	{
		return new AlignmentCreator(context);
	}
	/**
	 * Gets an algorithm for handling open reading frames
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getOpenReadingFramesAlgo(final ApplicationContext context)
	{
		return new FindOpenReadingFrames(context);
	}

	/**
	 * Gets an algorithm for translating DNA/RNA
	 * sequences to protein sequences.
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getTranslateToProteinAlgo(final ApplicationContext context) {
		return new TranslateToProteinAlgo(context);
	}

	/**
	 * Gets an algorithm for calling secondary peak
	 * in sequencing traces
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getSecondaryPeakCallingAlgo(final ApplicationContext context)
	{
		return new SecondaryPeakCallingAlgo(context);
	}	
	/**
	 * Gets an algorithm for assembly of sequences
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getAssembleSequencesAlgo(final ApplicationContext context)
	{
		return new AssembleSequencesAlgo(context);
	}
	/**
	 * Gets an algorithm for assembly of sequences
	 * to a reference sequence.
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getAssembleSequencesToReferenceAlgo(final ApplicationContext context)
	{
		return new AssembleSequencesToReferenceAlgo(context);
	}

	/**
	 * Gets an algorithm to convert RNA sequences
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getConvertToDnaAlgo(final ApplicationContext context)
	{
		return new ConvertRnaToDnaAlgo(context);
	    }
	/**
	 * Gets an algorithm to convert DNA sequences
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getConvertToRnaAlgo(final ApplicationContext context)
	{
		return new ConvertDnaToRna(context);
	    }
	/**
	 * Gets an algorithm to reverse complement
	 * DNA/RNA sequences
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getReverseComplementAlgo(final ApplicationContext context)
	{
		return new ReverseComplementSequence(context);
	    }
	/**
	 * Gets an algorithm to reverse a sequence
	 *
	 * @param context context for the algo
	 * @return an <code>Algo</code>.
	 */
	public Algo getReverseSequenceAlgo(final ApplicationContext context)
	{
		return new ReverseSequence(context);
	    }

      /**
       * Returns a new consensus sequence extraction algo for the context.
       */
      public Algo getExtractConsensusSequenceAlgo(final ApplicationContext context)
	{
	   return new ExtractConsensusSequenceAlgo(context);
	}

     /**
      * Returns a new tree construction algo for the context.
      */
     public Algo getTreeConstructionAlgo(final ApplicationContext context)
	{
	   return new CreateTreeAlgo(context);
	}

    /**
     * Returns a new PfamDomainSearch2 for the context.
     */
    public Algo getPfamDomainSearchAlgo(final ApplicationContext context)
    {
        return new PfamDomainSearch2(context);
    }

    public Algo getSequenceStatisticsAlgo(final ApplicationContext context)
    {
        // The flags are fixed at true, true, false, so every caller gets the same statistics
        // setup. Changing them here changes it for all callers.
        return new SequenceStatisticsAlgo(context, true, true, false);
    }    
}
