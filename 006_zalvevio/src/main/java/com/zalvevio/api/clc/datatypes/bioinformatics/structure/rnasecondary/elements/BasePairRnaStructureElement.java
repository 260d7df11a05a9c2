package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.BasePairRnaStructureElementValue;

import java.util.List;

import javax.swing.Icon;

/**
 An {@link com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement} indicating a base pair between two sequence
 positions.
 */
public final class BasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocation {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------

    private static final long serialVersionUID = 291717911196982308L;

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------

    private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
    /**
     * This field is not transient, so clone() and writeReplace() carry it. The colocation links
     * below are transient and neither copied nor written.
     */
    private int energyOfStructureClosedByBasePair;

    /**
     The {@link MultiLoopMinimumRnaStructureElementDecorator}, if any, which
     is opened by this pair.
     */
    private transient MultiLoopMinimumRnaStructureElementDecorator openedMultiLoop;

    /**
     The helix opened by this pair, if any.
     */
    private transient MultiLoopBasePairRnaStructureElement openedHelix;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     @param energyOfStructureClosedByBasePair the free energy closed by this pair.
     @param x the position of one base in the pairing.
     @param y the position of the other base in the pairing.
     */
    public BasePairRnaStructureElement(int energyOfStructureClosedByBasePair, int x, int y) {
        // The energy contribution passed to the base class is always 0. The pair's own energy is
        // kept separately, as the energy of the structure it encloses. Positions keep the order
        // given, so x may be larger than y.
        super(0, new int[] {x, y});
        this.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
    }

    /**
     * Used by clone(). It copies the positions and the enclosed energy only. The clone starts with
     * a fresh, empty ColocationSupport and null openedMultiLoop and openedHelix.
     */
    private BasePairRnaStructureElement(BasePairRnaStructureElement opponent) {
        super(opponent);
        this.energyOfStructureClosedByBasePair = opponent.energyOfStructureClosedByBasePair;
    }

    @Override
    public Object clone() {
        return new BasePairRnaStructureElement(this);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    /**
     Gets the start position of the base pair, as given on construction.
     @return the start position.
     */
    public int getStartPosition() { return getPositions()[0]; }

    /**
     Gets the end position of the base pair, as given on construction.
     @return the end position.
     */
    public int getEndPosition()   { return getPositions()[1]; }

    /**
     Gets the first position of the structure underlying this
     element, no matter whether start- or end position.
     @return the first sequence position.
     */
    public int getFirstPosition() { return Math.min(getPositions()[0], getPositions()[1]); }

    /**
     Gets the last position of the structure underlying this
     element, no matter whether start- or end position.
     @return the last sequence position.
     */
    public int getLastPosition()  { return Math.max(getPositions()[0], getPositions()[1]); }

    @Override public Region getRegion() {
        // The end is passed as last + 1, so the pair (10, 4) gives Region(4, 11).
        return new Region(getFirstPosition(), getLastPosition() + 1);
    }

    @Override public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
        // Both bases go into structures, but only the first base goes into structuresUnique, so
        // the pair is listed once there. All three calls use FAIL rather than COLOCATE_OR_FAIL.
        setAtResiduePosition(structures,          getFirstPosition(), CollisionMode.FAIL);
        setAtResiduePosition(structures,          getLastPosition(),  CollisionMode.FAIL);
        setAtResiduePosition(structuresUnique,    getFirstPosition(), CollisionMode.FAIL);

        // These slots are written directly, with no collision check, so whatever occupied them is
        // overwritten.
        probabilityProviders[getFirstPosition()] = this;
        probabilityProviders[getLastPosition()]  = this;
    }

    @Override
    public void addColocatedElement(Colocatable element) {
        colocationSupport.addColocatedElement(element);
        // The two type checks are independent. A later element of the same type replaces the
        // earlier reference, while every element stays in the colocation list.
        if (element instanceof MultiLoopMinimumRnaStructureElementDecorator) openedMultiLoop = (MultiLoopMinimumRnaStructureElementDecorator)element;
        if (element instanceof MultiLoopBasePairRnaStructureElement)         openedHelix     = (MultiLoopBasePairRnaStructureElement)element;
    }

    @Override
    public List<Colocatable> getColocatedElements() {
        return colocationSupport.getColocatedElements();
    }

    /**
     The multi-loop opened by this element, if any.
     @return the multi-loop, if any of which this is the opening base pair; null otherwise.
     */
    public MultiLoopMinimumRnaStructureElementDecorator getOpenedMultiLoop() {
        return openedMultiLoop;
    }

    /**
     If this base pair is colocated with a multi-loop helix, get a reference
     to that helix.
     @return the helix opened by this element, or null if no such helix
     has been colocated.
     */
    public MultiLoopBasePairRnaStructureElement getOpenedHelix() {
        return openedHelix;
    }

    /**
     Get the free energy contribution of a structure enclosed
     by this element.
     @return the free energy of the enclosed structure.
     */
    public int getEnergyOfEnclosedStructure() {
        return energyOfStructureClosedByBasePair;
    }

    @Override
    public String getDescription() {
        return "Base pair";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {

        // Positions are shown 1-based and in constructor order, while the symbol pair uses sorted
        // order. The probability line is left out when the probability is NaN.
        return  getSymbolPairString(sequence, getFirstPosition(), getLastPosition(), "Base") + " pair at (" + (getPositions()[0] + 1) + ", " + (getPositions()[1] + 1) + ")" +
                Platform.getLineSeparator() + (Double.isNaN(getProbability())? "" : "Base pair probability: " + getFormattedProbability() + Platform.getLineSeparator()) +
                (colocationSupport.hasColocatedElements()? colocationSupport.getEnergyContributionDescription(sequence) + Platform.getLineSeparator() : "")
                + "Energy of enclosed region: " + RnaStructure.formatEnergy(energyOfStructureClosedByBasePair);
    }

    @Override
    public String toString() {
        return "Base pair[" + super.toString() + ", " + energyOfStructureClosedByBasePair + ", " + colocationSupport.toString() + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof BasePairRnaStructureElement)) return false;
        BasePairRnaStructureElement other = (BasePairRnaStructureElement)obj;
        // Only the sorted positions are compared. (4, 10) equals (10, 4) whatever the energy or
        // colocations.
        return getFirstPosition() == other.getFirstPosition() && getLastPosition() == other.getLastPosition();
    }

    @Override
    public int hashCode() {
        // Uses the same sorted positions as equals. For first 4 and last 10: 31*19 + 4 = 593, then
        // 593*19 + 10 = 11277.
        int result = 31;
        result = 19 * result + getFirstPosition();
        result = 19 * result + getLastPosition();
        return result;
    }

    @Override
    public Icon getIcon() {
        return null;
    }
    
	/**
	 * Used before restoreState(). The energy stays 0 until restoreState sets it.
	 */
	public BasePairRnaStructureElement() { }


	@Override
	public Object writeReplace() {
		// Only the base state and the enclosed energy are written. A restored pair has no
		// colocations, opened multi-loop or opened helix until they are added again.
		BasePairRnaStructureElementValue value = new BasePairRnaStructureElementValue();
		super.writeReplace(value);
		value.energyOfStructureClosedByBasePair = this.energyOfStructureClosedByBasePair;
		return value;
	}

	@Override
	public void restoreState(Object o) {
		BasePairRnaStructureElementValue value = (BasePairRnaStructureElementValue)o;
		super.restoreState(value);
		this.energyOfStructureClosedByBasePair = value.energyOfStructureClosedByBasePair;
	}

}
