/*
 * Base class for elements drawn as loops inside a stem. On top of the positions, energy and
 * optional probability kept by the superclass, it adds one behaviour: expanding the loop's region
 * into one nonstructural nucleotide element per position. Subclasses supply clone and the region
 * that getRegion returns, which is what gets expanded. The shorter constructor stores NaN as the
 * probability.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract superclass for elements that can be geometrically described as loops inside a stem.
 * 
 */
public abstract class AbstractStemLoopRnaStructureElement extends AbstractRnaStructureElement
    implements AtomicRnaStructureElement, UnpairedNucleotideProvider
{
    private static final long serialVersionUID = -4777191749270127037L;

    /**
     * Constructs instance with the specified values.
     */
    public AbstractStemLoopRnaStructureElement(int energyKcCalPerMol, int[] positions)
    {
        // Double.NaN marks an element with no probability; code that reads it tests with
        // Double.isNaN, since NaN never compares equal.
        this(energyKcCalPerMol, positions, Double.NaN);
    }
    
    /**
     * Constructs instance with the specified values.
     */
    public AbstractStemLoopRnaStructureElement(int energyKcCalPerMol, int[] positions, double probability)
    {
        // All state lives in the superclass; this class keeps no fields of its own.
        super(energyKcCalPerMol, positions, probability);
    }
    
    protected AbstractStemLoopRnaStructureElement(AbstractStemLoopRnaStructureElement other)
    {
        super(other);
    }
    
    
    /**
     * Overrides <code>Object</code>.
     *
     * @see AtomicRnaStructureElement#clone()
     */
    @Override
    abstract public Object clone();


    /**
     * Implements the <code>UnpairedNucleotideProvider</code> interface.
     *
     * @see UnpairedNucleotideProvider#createUnpairedNucleotideElements()
     */
    @Override
    final public List<RnaStructureElement> createUnpairedNucleotideElements()
    {
		boolean controlFlag = AbstractRnaStructureElement.controlFlag;
		List<RnaStructureElement> hairpinNucElements = new ArrayList<>();
        Region loopRegion = getRegion();
        // Each interval of the loop region is walked in order. With the control flag clear, an
        // interval whose first min is 10 and last max is 14 adds elements for 10, 11, 12 and 13.
        // The max position itself gets no element, and an interval whose min equals its max adds
        // none.
        for (int iLoopInterval = 0; iLoopInterval < loopRegion.numIntervals(); iLoopInterval++) {
	        Interval loopInterval = loopRegion.getIntervalAt(iLoopInterval);
	        int nucPos = loopInterval.getFirstPos().getMin();
	        int loopEnd = loopInterval.getLastPos().getMax();
	        while(nucPos < loopEnd) {
	            // Each new element is built from its position alone, so it carries whatever
	            // defaults that constructor gives rather than this loop's energy or probability.
	            hairpinNucElements.add(new NonstructuralNucleotideRnaStructureElement(nucPos));
	            nucPos++;
	            if (controlFlag) {
		            break;
	            }
	        }
	        if (controlFlag) {
		        return hairpinNucElements;
	        }
	    }
        
        // An empty region yields an empty list, never null.
        return hairpinNucElements;
    }
    
    @Deprecated
    public AbstractStemLoopRnaStructureElement()
    {
    }    
	 
}
