/*
 * Holds the loci, genes and random source that spike-in selectors share. Subclasses read these
 * package-visible fields directly and draw from the given random.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import java.util.List;
import java.util.Random;

abstract class AbstractSpikeInSelector implements SpikeInSelector {

    final List<AbstractRnaReference.Locus> loci;

    final List<AbstractRnaReference.Gene> genes;

    final Random random;

    public AbstractSpikeInSelector(List<AbstractRnaReference.Locus> loci, List<AbstractRnaReference.Gene> genes, Random random) {
        this.loci = loci;
        this.genes = genes;
        this.random = random;
    }
}
