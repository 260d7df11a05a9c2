/*
 * Models a coaxial stacking interaction between two helices as one structure element, storing four
 * base-pair positions, and optionally two intervening unpaired positions, in a single positions
 * array in constructor order. All the "first pair", "second pair" and intervening-nucleotide
 * getters read a lazily built sorted copy, so callers see the pairs in 5'-to-3' order whatever the
 * argument order was. getRegion, addReferenceToStructureLists and both description methods go
 * through those sorted getters. Colocated elements are kept in a ColocationSupport and appended to
 * the description. Serialization goes through writeReplace and restoreState with a value object,
 * and the transient caches are rebuilt on demand.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.CoaxialInteractionRnaStructureElementValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 A stacking interaction between two helices of a multi-loop.
 */
public final class CoaxialInteractionRnaStructureElement extends AbstractRnaStructureElement
                                                         implements AtomicRnaStructureElement, UnpairedNucleotideProvider, Colocation, Colocatable {

    private static final long serialVersionUID = -3607861516971812412L;

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------

    private final transient ColocationSupport colocationSupport = new ColocationSupport(this);

    /**
     The positions sorted, with the two base pairs
     moved as units.
     */
    private transient int[] sortedPos;

    /**
     * Cached result of getRegion, built on the first call and never cleared afterwards, so it
     * assumes the positions no longer change once it has been read.
     */
    private transient Region region;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     base pair 1  ------------------------  base pair 2
     There are no intervening nucleotides.
     @param minimumFreeEnergy the free energy used by the interaction.
     @param x11  first nucleotide of branch 1.
     @param x12  last  nucleotide of branch 1.
     @param x21  first nucleotide of branch 2.
     @param x22  last  nucleotide of branch 2.
     */
    public CoaxialInteractionRnaStructureElement(int minimumFreeEnergy, int x11, int x12, int x21, int x22) {
        // A four-entry array marks that there are no intervening nucleotides;
        // hasInterveningNucleotides and getInterveningNucleotidePositions tell the two
        // constructors apart by this length.
        super(minimumFreeEnergy, new int[] {x11, x12, x21, x22});
    }

    /**
     base pair 1  ------------------------  base pair 2
     u1SeqPos                               u2SeqPos
     There are intervening nucleotides.
     @param minimumFreeEnergy the free energy used by the interaction.
     @param x11  first  nucleotide of branch 1.
     @param x12  last   nucleotide of branch 1.
     @param x21  first  nucleotide of branch 2.
     @param x22  last   nucleotide of branch 2.
     @param u1SeqPos the position of the 5' intervening nucleotide.
     @param u2SeqPos the position of the 3' intervening nucleotide.
     */
    public CoaxialInteractionRnaStructureElement(int minimumFreeEnergy, int x11, int x12, int x21, int x22, int u1SeqPos, int u2SeqPos) {
        // The intervening positions go to indices 4 and 5, after the two pairs.
        super(minimumFreeEnergy, new int[] {x11, x12, x21, x22, u1SeqPos, u2SeqPos});
    }

    /**
     * Used by clone; this class's transient fields start fresh, so the copy has no colocated
     * elements and empty caches.
     */
    private CoaxialInteractionRnaStructureElement(CoaxialInteractionRnaStructureElement opponent) {
        super(opponent);
    }

    @Override public Object clone() {
        return new CoaxialInteractionRnaStructureElement(this);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public int[] getBasePairPositions() {
        // Returns the first four stored positions in constructor order, unsorted, as a new array
        // that callers may change without affecting this element.
        int[] result = new int[4];
        System.arraycopy(getPositions(), 0, result, 0, 4);
        return result;
    }

    public int[] getInterveningNucleotidePositions() {
        // Returns null rather than an empty array when there are no intervening nucleotides, so
        // callers must check for null.
        if (getPositions().length == 6) {
            int[] result = new int[2];
            System.arraycopy(getPositions(), 4, result, 0, 2);
            return result;
        }
        return null;
    }

    /**
     The 5'-most position in the 5'-most base pair.
     @return the 5' position of the 5' base pair.
     */
    public int getFirstPairStart() {
        initSortedPos();
        return sortedPos[0];
    }

    public int getFirstPairEnd() {
        initSortedPos();
        return sortedPos[1];
    }

    public int getSecondPairStart() {
        initSortedPos();
        return sortedPos[2];
    }

    public int getSecondPairEnd() {
        initSortedPos();
        return sortedPos[3];
    }

    /**
     * The sorted copy has the same length as the stored positions, so this is true only for the
     * six-position constructor.
     */
    public boolean hasInterveningNucleotides() {
        initSortedPos();
        return sortedPos.length > 4;
    }

    /**
     * Only valid when hasInterveningNucleotides is true; for a four-position element, index 4
     * throws ArrayIndexOutOfBoundsException. The same holds for the second intervening nucleotide.
     */
    public int getFirstInterveningNucleotide() {
        initSortedPos();
        return sortedPos[4];
    }

    public int getSecondInterveningNucleotide() {
        initSortedPos();
        return sortedPos[5];
    }

    /**
     * Only the 5' start of each pair is registered in structures, with COLOCATE_OR_FAIL, while the
     * intervening nucleotides use FAIL. structuresUnique and probabilityProviders are left
     * untouched.
     */
    @Override public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
        setAtResiduePosition(structures, getFirstPairStart(),  CollisionMode.COLOCATE_OR_FAIL);
        setAtResiduePosition(structures, getSecondPairStart(), CollisionMode.COLOCATE_OR_FAIL);
        if (hasInterveningNucleotides()) {
            setAtResiduePosition(structures, getFirstInterveningNucleotide(),    CollisionMode.FAIL);
            setAtResiduePosition(structures, getSecondInterveningNucleotide(),   CollisionMode.FAIL);
        }
    }

    /**
     * Orders each pair internally, then swaps the pairs as units so the one with the smaller start
     * comes first. For example, positions (20, 35, 5, 12) need no inner swaps; 20 > 5 swaps
     * indices 0 and 2, then 1 and 3, which gives (5, 12, 20, 35).
     */
    private void initSortedPos() {
        if (sortedPos == null) {
            sortedPos = (int[])getPositions().clone();
            if (sortedPos[0] > sortedPos[1]) swap(0, 1);
            if (sortedPos[2] > sortedPos[3]) swap(2, 3);
            // Both swaps are needed so that each start stays next to its own end when the pairs
            // trade places.
            if (sortedPos[0] > sortedPos[2]) {
                swap(0, 2);
                swap(1, 3);
            }
            // Intervening bases sorted if existing.
            if (sortedPos.length > 4 && sortedPos[4] > sortedPos[5]) swap(4, 5);
        }
    }

    /**
     * Acts on the sorted copy only; the stored positions are never reordered.
     */
    private void swap(int i, int j) {
        int tmp = sortedPos[i];
        sortedPos[i] = sortedPos[j];
        sortedPos[j] = tmp;
    }

    /**
     * Builds one single-base interval per position. The intervening nucleotides can lie between or
     * beside the pairs, so the list is unordered until the call below.
     */
    @Override public Region getRegion() {
        if (region == null) {
            initSortedPos();
            List<Interval> intervals = new ArrayList<Interval>(sortedPos.length);
            intervals.add(new SimpleInterval(getFirstPairStart(),  getFirstPairStart()  + 1));
            intervals.add(new SimpleInterval(getFirstPairEnd(),    getFirstPairEnd()    + 1));
            intervals.add(new SimpleInterval(getSecondPairStart(), getSecondPairStart() + 1));
            intervals.add(new SimpleInterval(getSecondPairEnd(),   getSecondPairEnd()   + 1));
            if (hasInterveningNucleotides()) {
                intervals.add(new SimpleInterval(getFirstInterveningNucleotide(), getFirstInterveningNucleotide() + 1));
                intervals.add(new SimpleInterval(getSecondInterveningNucleotide(), getSecondInterveningNucleotide() + 1));
            }
            region = new Region(intervals);

            // The intervals are not necessarily in order, so reorder them and remove overlaps:
            region = RegionTools.getOrderedRegionWithoutOverlaps(region);
        }
        return region;
    }

    @Override
    public String getDescription() {
        return "Coaxial interaction";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        // Adds 1 to each stored position so the text shows 1-based positions. The colocated
        // descriptions are added on a new line only when there are any.
        return "Coaxial interaction between " + "(" + (getFirstPairStart() + 1) + ", " + (getFirstPairEnd() + 1) + ")" +
                      " and " + "(" + (getSecondPairStart() + 1) + ", " + (getSecondPairEnd() + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution()) +
               (colocationSupport.hasColocatedElements()? Platform.getLineSeparator() + colocationSupport.getEnergyContributionDescription(sequence) : "");
    }

    @Override public String getEnergyContributionForColocation(Colocation element, Sequence sequence) {
        // Names the pair other than the colocation's own. For pairs (5, 12) and (20, 35), a
        // colocation whose region starts at 20 gets "(6, 13)", and any other gets "(21, 36)".
        boolean mentionFirstPair = element.getRegion().getFirstPos().getMin() == getSecondPairStart();
        return "Coaxial interaction with " +
               "(" + ((mentionFirstPair? getFirstPairStart() : getSecondPairStart()) + 1) + ", " +
                     ((mentionFirstPair? getFirstPairEnd()   : getSecondPairEnd())   + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/coaxial_stacking.png");
    }

    @Override public String toString() {
        return "Coaxial interaction[" + super.toString() + "]";
    }

    @Override
    public List<RnaStructureElement> createUnpairedNucleotideElements() {
        // Returns an empty list without intervening nucleotides. Otherwise it returns one
        // MultiLoopNucleotideRnaStructureElement per intervening position, created with 0 as the
        // first argument, in constructor order rather than sorted.
        if (!hasInterveningNucleotides()) return Collections.emptyList();
        int[] positions = getInterveningNucleotidePositions();
        List<RnaStructureElement> result = new ArrayList<RnaStructureElement>(positions.length);
        for (int i = 0; i < positions.length; i++) {
            result.add(new MultiLoopNucleotideRnaStructureElement(0, positions[i]));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Unlike the base pair element, this only records the element and keeps no typed reference to
     * it.
     */
    @Override public void addColocatedElement(Colocatable element) {
        colocationSupport.addColocatedElement(element);
    }

    @Override public List<Colocatable> getColocatedElements() {
        return colocationSupport.getColocatedElements();
    }
    
    public CoaxialInteractionRnaStructureElement() { }

	@Override
	public Object writeReplace() {
		// This class has no fields of its own to write, so the value carries only the superclass
		// state; the sorted positions and region are recomputed after restore.
		CoaxialInteractionRnaStructureElementValue value = new CoaxialInteractionRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(Object o) {
		// Throws ClassCastException if given any other value type.
		CoaxialInteractionRnaStructureElementValue value = (CoaxialInteractionRnaStructureElementValue)o;
		super.restoreState(value);
	}

}
