/*
 * Base for stem-loop structure elements that can expand into one unpaired-nucleotide element per
 * covered position. Construction passes energy, positions and probability to
 * AbstractRnaStructureElement, with NaN standing for no probability.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStemLoopRnaStructureElement extends AbstractRnaStructureElement implements
        AtomicRnaStructureElement, UnpairedNucleotideProvider
{
    private static final long serialVersionUID = -4777191749270127037L;

    public AbstractStemLoopRnaStructureElement(int minimumEnergy, int[] positions)
    {
        this(minimumEnergy, positions, Double.NaN);
    }

    public AbstractStemLoopRnaStructureElement(int minimumEnergy, int[] positions, double probability)
    {
        super(minimumEnergy, positions, probability);
    }

    protected AbstractStemLoopRnaStructureElement(AbstractStemLoopRnaStructureElement e)
    {
        super(e);
    }

    public abstract Object clone();

    /**
     * Final, so every subclass expands the same way and can shape the result only through
     * getRegion.
     */
    @Override
    public final List<RnaStructureElement> createUnpairedNucleotideElements()
    {
        // Walks each interval of the region in order. For each position from the interval's first
        // minimum up to, but not including, its last maximum, it adds a
        // NonstructuralNucleotideRnaStructureElement. For example, bounds 4 and 7 yield positions
        // 4, 5 and 6.
        final List<RnaStructureElement> rnaStructureElements = new ArrayList<RnaStructureElement>();
        final Region positions = getRegion();
        for (int i = 0; i < positions.numIntervals(); i++)
        {
            final Interval interval = positions.getIntervalAt(i);
            final int start = interval.getFirstPos().getMin();
            final int end = interval.getLastPos().getMax();
            for (int j = start; j < end; j++)
            {
                rnaStructureElements.add(new NonstructuralNucleotideRnaStructureElement(j));
            }
        }
        return rnaStructureElements;
    }

    @Deprecated
    public AbstractStemLoopRnaStructureElement()
    {
    }
}
