package com.zalvevio.plugins.primertrim.tools.importer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Represents a primer pair, i.e. two features of PRIMER_TYPE. This class is a container for a forward and reverse primer.
 *
 *
 */
public class PrimerPair {

    /**
     * Fields are final and set only in the constructor, so a pair never changes after it is built.
     * The importer resolves chrName against the genome later.
     */
    private final String chrName;
    private final Feature forwardPrimer;
    private final Feature reversePrimer;

    /**
     *
     * @param chrName The name of the chromosome the primer is on. This might not directly corresponds with the chromosome name in the reference genome.
     * @param forwardPrimer A feature on the forward strand, of PRIMER_TYPE.
     * @param reversePrimer A feature on the reverse strand, of PRIMER_TYPE.
     */
    public PrimerPair(String chrName, Feature forwardPrimer, Feature reversePrimer) {
        // No argument is checked. Nulls are stored as given.
        this.chrName = chrName;
        this.forwardPrimer = forwardPrimer;
        this.reversePrimer = reversePrimer;
    }

    /**
     *
     * @return The name of the chromosome the primer is on. This might not directly corresponds with the chromosome name in the reference genome.
     */
    public String getChrName() {
        return chrName;
    }

    /**
     *
     * @return The forward primer feature.
     */
    public Feature getForwardPrimer() {
        return forwardPrimer;
    }

    /**
     *
     * @return The reverse primer feature.
     */
    public Feature getReversePrimer() {
        return reversePrimer;
    }

}
