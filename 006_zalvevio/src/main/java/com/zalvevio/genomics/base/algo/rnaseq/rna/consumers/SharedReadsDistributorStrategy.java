package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.process.Activity;

import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Decides which single gene or transcript gets a read that is shared between several candidates.
 * The caller supplies the Random.
 */
interface SharedReadsDistributorStrategy {


    /**
     * Pick an index from candidates for a read that can be mapped to all genes.
     * @return index of a gene.
     */
    int getLuckyGene(Set<Integer> candidates, Random random);

    /**
     * Pick an index from candidates for a read that can be mapped to all transcripts
     */
    int getLuckyTranscript(Set<Integer> candidates, Random random);

    /**
     * Gets called when counting of shared reads are done. Please do all cleanup in here.
     * 
     * @param activity the activity.
     * @param threadCount the number of threads.
     */
    default void doneCounting(final Activity activity, final int threadCount){
        // The default only completes progress and ignores threadCount. Implementations that hold
        // state override this to clean up.
        activity.setProgress(1.0);
    }

    interface SharedReadsDistributorStrategyBuilder{
        SharedReadsDistributorStrategy build(List<AbstractRnaExpression.GeneInfo> genes, List<AbstractRnaExpression.TranscriptInfo> transcripts); 
    }
    
}
