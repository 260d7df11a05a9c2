/*
 * Holds the fusions found and exposes iteration, streaming and count, and tells
 * ByChromosomeSupport to group each fusion by its base and unaligned-end breakpoint chromosomes.
 */
package com.zalvevio.genomics.base.algo.fusion.fusion;

import com.zalvevio.genomics.base.algo.fusion.util.ByChromosomeSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

public class Fusions extends ByChromosomeSupport<Fusion> implements Iterable<Fusion> {
    private final Collection<Fusion> fusions;

    public Fusions(Collection<Fusion> fusions) {
        this.fusions = fusions;
    }

    @Override
    public Iterator<Fusion> iterator() {
        return fusions.iterator();
    }

    public Stream<Fusion> stream() {
        return fusions.stream();
    }

    public int getCount() {
        return fusions.size();
    }

    @Override
    protected String getBaseChromosome(Fusion o) {
        return o.getBaseBreakPoint().getChromosome();
    }

    @Override
    protected String getUnalignedEndChromosome(Fusion o) {
        return o.getUnalignedBreakPoint().getChromosome();
    }

    /**
     * Backed by an immutable empty set, so its count is zero.
     */
    public static Fusions empty() {
        return new Fusions(Collections.emptySet());
    }
}
