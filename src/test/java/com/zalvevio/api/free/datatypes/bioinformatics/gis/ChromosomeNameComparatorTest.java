package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Ordering of a genome's chromosomes by name, as the copy number variation reports list them.
 */
class ChromosomeNameComparatorTest {

    @Test
    void chromosomesSortInNaturalOrder() {
        TreeSet<Chromosome> chromosomes = new TreeSet<>(new ChromosomeNameComparator());
        for (String name : new String[] { "chrX", "chr10", "chr2", "chr1", "chr1_random" }) {
            chromosomes.add(new Chromosome(name, 100));
        }
        List<String> names = new ArrayList<>();
        chromosomes.forEach(c -> names.add(c.getName()));
        assertEquals(List.of("chr1", "chr1_random", "chr2", "chr10", "chrX"), names);
    }

    /** A shorter digit run is the smaller number; equal names fall back on the chromosome length, so none is lost from a set. */
    @Test
    void digitRunsAndEqualNames() {
        ChromosomeNameComparator comparator = new ChromosomeNameComparator();
        assertTrue(comparator.compare(new Chromosome("9", 1), new Chromosome("10", 1)) < 0);
        assertTrue(comparator.compare(new Chromosome("chr2", 500), new Chromosome("chr2", 100)) > 0);
        assertEquals(0, comparator.compare(new Chromosome("chr2", 100), new Chromosome("chr2", 100)));
    }
}
