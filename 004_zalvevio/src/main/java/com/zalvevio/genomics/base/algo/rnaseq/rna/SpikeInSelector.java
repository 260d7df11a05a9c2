package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.process.Activity;

import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Choose a random integer for a spike-in.
 */
interface SpikeInSelector {
    Integer chooseIndex(Set<Integer> availableSpikeIns);

    Integer chooseAlternative(Set<Integer> availableIndexes);

    /**
     * Marks the progress of the index calculations as complete
     *
     * @param activity the activity to update
     */
    default void completeProgress(Activity activity) {
        // Progress 1.0 marks the activity as complete.
        activity.setProgress(1.0);
    }

    /**
     * Builds a selector for one set of spike-in loci and genes from the given random source.
     */
    interface Factory {
        SpikeInSelector create(List<AbstractRnaReference.Locus> spikeins, List<AbstractRnaReference.Gene> spikeinGenes, Random random);
    }
}
