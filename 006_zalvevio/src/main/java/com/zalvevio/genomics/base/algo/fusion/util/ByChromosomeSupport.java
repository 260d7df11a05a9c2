/*
 * Groups the elements this object iterates by the chromosome name returned for either the base or
 * the unaligned end, with each grouping kept separately. Each grouping is computed lazily on first
 * request and cached, and nothing here rebuilds it.
 */
package com.zalvevio.genomics.base.algo.fusion.util;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.genomics.genomics.base.fusion.util.MultiMapFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Allows splitting a collection of objects into lists with items that refer to a specific chromosome.
 * To be functional one have to use instances of this class as the backing collection in another collection.
 */
public abstract class ByChromosomeSupport<T> implements Iterable<T> {
    private Map<String, Collection<T>> baseChromosomeToObjects;
    private Map<String, Collection<T>> unalignedChromosomeToObjects;

    protected abstract String getBaseChromosome(T object);

    protected abstract String getUnalignedEndChromosome(T object);

    public Collection<T> getByBaseChromosome(Chromosome chr) {
        if (baseChromosomeToObjects == null) {
            // The split iterates this object, so its elements must be in place before the first
            // lookup.
            baseChromosomeToObjects = MultiMapFactory.split(this, new Function<T, String>() {
                @Override
                public String apply(T t) {
                    return getBaseChromosome(t);
                }
            });
        }

        // Looked up by chromosome name, so getBaseChromosome must return names in the same form
        // Chromosome.getName gives.
        Collection<T> forChromosome = baseChromosomeToObjects.get(chr.getName());

        if (forChromosome != null) {
            return forChromosome;
        } else {
            // A chromosome with no elements gets an immutable empty set rather than null.
            return Collections.emptySet();
        }
    }

    public Collection<T> getByUnalignedEndChromosome(Chromosome chr) {
        if (unalignedChromosomeToObjects == null) {
            unalignedChromosomeToObjects = MultiMapFactory.split(this, new Function<T, String>() {
                @Override
                public String apply(T t) {
                    return getUnalignedEndChromosome(t);
                }
            });
        }

        Collection<T> forChromosome = unalignedChromosomeToObjects.get(chr.getName());

        if (forChromosome != null) {
            return forChromosome;
        } else {
            return Collections.emptySet();
        }
    }
}
