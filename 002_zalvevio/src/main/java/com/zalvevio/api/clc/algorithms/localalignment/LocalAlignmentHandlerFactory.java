package com.zalvevio.api.clc.algorithms.localalignment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

/**
 * @see LocalAlignmentHandler
 *
 */
public interface LocalAlignmentHandlerFactory {
    /**
     * Called at the start of a chromosome.
     *
     * After this call only calls to LocalAlignmentHandler created by this
     * factory will be made until the the corresponding call to endChromosome is
     * made.
     *
     * ONLY MAKE SEQUENTIAL CALLS TO startChromosome AND endChromosome
     *
     * @param chromosome the chromosome that starts
     * @return the handler for this chromosome
     */
    LocalAlignmentHandler startChromosome(Chromosome chromosome, Activity activity);

    /**
     * End of chromosome
     *
     * ONLY MAKE SEQUENTIAL CALLS TO startChromosome AND endChromosome
     *
     * @param chromosome the chromosome that ends
     */
    void endChromosome(Chromosome chromosome, Activity activity) throws InterruptedException;
}
