package com.zalvevio.baseimplementation;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

/**
 * A source of lists of variants for one chromosome.
 *
 *
 */
public interface ChromosomeVariantSource {

    /**
     * Name of the chromosome these variants belong to.
     */
    String getName();

    /**
     *
     * @return an iterator over lists of variants
     */
    Iterator<List<Variant>> getVariantLists();

    /**
     *
     * @return the length of this chromosome
     */
    Integer getLength();

}
