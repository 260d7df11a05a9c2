/*
 * Atomic, colocatable element that records the energy penalty of a base pair ending a helix that
 * is not G-C. It stores the two paired positions through AbstractRnaStructureElement and reads
 * them back in min/max order, so the direction of the pair does not matter. It registers itself in
 * the per-residue structure array only at the lower position. Region and texts are derived from
 * those two positions, and serialization goes through a
 * TerminalNonGCBasePairRnaStructureElementValue that the superclass fills and reads.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.TerminalNonGCBasePairRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

/**
 * This is a class that implements a penalty found at helix terminal non-GC pairs in ss-RNA structures.
 * 
 */
public final class TerminalNonGCBasePairRnaStructureElement extends AbstractRnaStructureElement
 implements AtomicRnaStructureElement, Colocatable {

    
	private static final long serialVersionUID = -7735672745863713547L;
	
	/**
	 * startPos and endPos may come in either order; they are kept as given, so getStartPosition
	 * and getEndPosition return them unchanged while getFirstPosition and getLastPosition sort
	 * them.
	 */
	public TerminalNonGCBasePairRnaStructureElement(int minimumFreeEnergy, int startPos,int endPos) {
        super(minimumFreeEnergy, new int[]{startPos,endPos});
    }

    private TerminalNonGCBasePairRnaStructureElement(TerminalNonGCBasePairRnaStructureElement original) {
        super(original);
    }

    /**
     * The copy goes through the private copy constructor; the region field is not set there, so
     * the copy rebuilds it on its first getRegion call.
     */
    @Override public Object clone() {
        return new TerminalNonGCBasePairRnaStructureElement(this);
    }

    public int getStartPosition() {
        return this.getPositions()[0];
    }

    public int getEndPosition() {
        return this.getPositions()[1];
    }

    public int getFirstPosition() {
        return Math.min(getPositions()[0], getPositions()[1]);
    }

    public int getLastPosition() {
        return Math.max(getPositions()[0], getPositions()[1]);
    }

    /**
     * With startPos 12 and endPos 3 the element is placed at index 3 only, using collision mode
     * COLOCATE_OR_FAIL.
     */
    public void addReferenceToStructureLists(final RnaStructureElement[] structures,
                                             final RnaStructureElement[] structuresUnique,
                                             final RnaStructureElement[] probabilityProviders) {
        // Only add at the first position
        setAtResiduePosition(structures, getFirstPosition(), AbstractRnaStructureElement.CollisionMode.COLOCATE_OR_FAIL);
    }


    /**
     * Builds two one-residue intervals and reuses them afterwards; positions 12 and 3 give
     * SimpleInterval(3, 4) and SimpleInterval(12, 13). The field is transient, so after
     * deserialization it is null and gets rebuilt here.
     */
    public Region getRegion() {
        if (region==null) {
            Interval start = new SimpleInterval(getFirstPosition(), getFirstPosition() + 1);
            Interval end = new SimpleInterval(getLastPosition(), getLastPosition() + 1);
            region = new Region(Arrays.asList(start, end));
        }
        return region;
    }


    public String getDescription() {
        return "Non-GC helix end";
    }

    /**
     * Positions are printed one-based, so positions 3 and 12 show as (4, 13); the pair label comes
     * from getSymbolPairString on the given sequence.
     */
    public String getEnergyContributionDescription(Sequence sequence) {
        return getSymbolPairString(sequence, getFirstPosition(), getLastPosition(), "Non-GC") + " helix end at (" + (getFirstPosition() + 1) + ", " + (getLastPosition() + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution());
    }
    
    /**
     * Shorter text for a colocation listing; neither argument is used.
     */
    public String getEnergyContributionForColocation(Colocation element, Sequence sequence) {
    	return "Non-GC helix end: " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    public String toString() {
        return("Helix terminal non GC base pair with penalty["+super.toString()+"]");
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/au_penalty.png");
    }


    // Lazily built region covering both positions of the pair.
    private transient Region region;


    // Serialization below this line //

    public TerminalNonGCBasePairRnaStructureElement() {}

    /**
     * The superclass copies its shared state into the value object, and that object is serialized
     * in place of this element.
     */
    public Object writeReplace() {
        TerminalNonGCBasePairRnaStructureElementValue value = new TerminalNonGCBasePairRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    /**
     * Expects the value type that writeReplace produces; any other object fails the cast.
     */
    public void restoreState(Object o) {
        TerminalNonGCBasePairRnaStructureElementValue value = (TerminalNonGCBasePairRnaStructureElementValue) o;
        super.restoreState(value);
    }
}
