/*
 * Represents one unpaired nucleotide dangling from a neighbouring position, stored as
 * (danglerPosition, danglingAtPosition). Its region combines the dangler's single-base interval
 * with a zero-width between-interval at the larger of the two positions, ordered by position.
 * addReferenceToStructureLists registers the element at the dangler residue and at that between
 * position. Colocated elements are held in a ColocationSupport and appended to the energy
 * description, and createUnpairedNucleotideElements supplies one nonstructural nucleotide at the
 * dangler. Serialization uses a value object that carries only the superclass state.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.DanglingNucleotideRnaStructureElementValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 A {@link com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement} representing the occurrence of a dangling nucleotide.
 */
public final class DanglingNucleotideRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, UnpairedNucleotideProvider, Colocation {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final long serialVersionUID = 936290696648659870L;

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------

    private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
    /**
     * Cached by getRegion on the first call and never reset.
     */
    private transient Region region;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     @param minimumFreeEnergy the energy of this dangling nucleotide.
     @param danglerPosition the position of the dangling nucleotide.
     @param danglingAtPosition the sequence position from which this nucleotide
     is dangling.
     */
    public DanglingNucleotideRnaStructureElement(int minimumFreeEnergy, int danglerPosition, int danglingAtPosition) {
        // The order matters: the getters read index 0 as the dangler and index 1 as the position
        // it dangles from.
        super(minimumFreeEnergy, new int[] {danglerPosition, danglingAtPosition});
    }

    /**
     * Used by clone; the copy gets a fresh ColocationSupport, so colocations are not carried over,
     * and its region is rebuilt lazily.
     */
    private DanglingNucleotideRnaStructureElement(DanglingNucleotideRnaStructureElement opponent) {
        super(opponent);
    }

    @Override public Object clone() {
        return new DanglingNucleotideRnaStructureElement(this);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @Override public Region getRegion() {
        // Orders the two intervals by position. A dangler at 9 hanging from 10 gives a between
        // position of 10, so [9, 10) comes first and the zero-width interval at 10 second. A
        // dangler at 10 hanging from 9 also gives 10, and the zero-width interval comes first.
        if (region == null) {
            Interval danglerInterval   = new SimpleInterval(getDanglerPosition(), getDanglerPosition() + 1);
            Interval danglerAtInterval = new BetweenInterval(getBetweenPosition(), getBetweenPosition());
            // The test is strict, so the case where the between position equals the dangler
            // position takes the else branch and puts the zero-width interval first.
            if (getBetweenPosition() > getDanglerPosition()) region = new Region(Arrays.asList(danglerInterval, danglerAtInterval));
            else                                             region = new Region(Arrays.asList(danglerAtInterval, danglerInterval));
        }
        return region;
    }

    /**
     The sequence position of the dangling nucleotide.
     @return the sequence position.
     */
    public int getDanglerPosition() {
        return getPositions()[0];
    }

    /**
     The between position of the dangling nucleotide and the nucleotide it dangles from.
     @return the larger of the two positions.
     */
    public int getBetweenPosition() {
        // Depends only on the larger position, so dangler 9 from 10 and dangler 10 from 9 both
        // give 10.
        return Math.max(getPositions()[0], getPositions()[1]);
    }

    /**
     The sequence position from which this nucleotide is dangling.
     @return the position from which this nucleotide is dangling.
     */
    public int getDanglerAtPosition() {
        return getPositions()[1];
    }

    @Override public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
		// Set this element at the dangling nucleotide and at the between position next to it
        setAtResiduePosition(structures, getDanglerPosition(), CollisionMode.FAIL);
        // The between position is registered through setAtPosition rather than
        // setAtResiduePosition. Only the dangler goes into structuresUnique, and
        // probabilityProviders is left untouched.
        setAtPosition(structures, getBetweenPosition(), CollisionMode.FAIL);
        setAtResiduePosition(structuresUnique, getDanglerPosition(), CollisionMode.FAIL);
    }

    @Override
    public String getDescription() {
        return "Dangling nucleotide";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        // Adds 1 to the stored positions so the text shows 1-based positions, and adds the
        // colocation descriptions only when some exist.
        return "Dangling " + getSymbolString(sequence, getDanglerPosition(), "nucleotide") + " at " + (getDanglerPosition() + 1) + ", dangling from position " + (getDanglerAtPosition()+1) + ": " + RnaStructure.formatEnergy(getEnergyContribution()) +
        (colocationSupport.hasColocatedElements()? Platform.getLineSeparator() + colocationSupport.getEnergyContributionDescription(sequence) : "");
    }

    @Override public String toString() {
        return "Dangling nucleotide[" + super.toString() + "]";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/dangler.png");
    }

    @Override
    public List<RnaStructureElement> createUnpairedNucleotideElements() {
        // Returns a single element for the dangler position only; the position it dangles from is
        // not included, and the singleton list cannot be modified.
        return Collections.<RnaStructureElement>singletonList(new NonstructuralNucleotideRnaStructureElement(getDanglerPosition()));
    }

    @Override public void addColocatedElement(Colocatable element) {
        colocationSupport.addColocatedElement(element);
    }

    @Override public List<Colocatable> getColocatedElements() {
        return colocationSupport.getColocatedElements();
    }
    
    public DanglingNucleotideRnaStructureElement() { }


	@Override
	public Object writeReplace() {
		// No fields of this class are written, so the value carries only the superclass state, and
		// the region cache is rebuilt after restore.
		DanglingNucleotideRnaStructureElementValue value = new DanglingNucleotideRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(Object o) {
		// Throws ClassCastException if given any other value type.
		DanglingNucleotideRnaStructureElementValue value = (DanglingNucleotideRnaStructureElementValue)o;
		super.restoreState(value);
	}

}
