/*
 * Holds a single integer energy as an atomic RNA structure element that has no positions. Besides
 * the energy getter, the usable calls are clone and the writeReplace/restoreState pair;
 * description, feature type, icon, probability and region getters throw
 * UnsupportedOperationException. Serialization copies the energy into a
 * DummyEnergyRnaStructureElementValue, and restoreState reads it back from one. Registration in
 * the structure lists does nothing, so no residue index ever refers to this element.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.DummyEnergyRnaStructureElementValue;

import javax.swing.Icon;

public class DummyEnergyRnaStructureElement implements AtomicRnaStructureElement, Replaceable {
    private static final long serialVersionUID = -5294256760647231947L;
    
    /**
     * The element's whole state: returned unchanged by getEnergyContribution and round-tripped
     * through the value object.
     */
    private int energy;

    public DummyEnergyRnaStructureElement(int energy) {
        this.energy = energy;
    }

    /**
     * Used by clone; the state is one primitive, so the copy shares nothing with the original.
     */
    private DummyEnergyRnaStructureElement(DummyEnergyRnaStructureElement original) {
        this.energy = original.energy;
    }

    @Override
    public Object clone() {
        return new DummyEnergyRnaStructureElement(this);
    }

    /**
     * Leaves all three arrays untouched, so code that looks elements up by residue index never
     * finds this one.
     */
    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structureUnique, RnaStructureElement[] probabilityProviders) {
        
    }

    /**
     * This and the other descriptive getters below throw, so any caller that builds labels, icons,
     * regions or probabilities for elements must not be handed this type.
     */
    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getEnergyContribution() {
        return energy;
    }

    public String getEnergyContributionDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        throw new UnsupportedOperationException();
    }

    public String getEnergyContributionForColocation(Colocation element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFeatureType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Icon getIcon() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getProbability() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Region getRegion() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Leaves energy at 0 until restoreState supplies the stored value.
     */
    public DummyEnergyRnaStructureElement() {
        
    }

    public Object writeReplace() {
        final DummyEnergyRnaStructureElementValue v = new DummyEnergyRnaStructureElementValue();

        v.energy = energy;

        return v;
    }

    /**
     * Any object other than a DummyEnergyRnaStructureElementValue makes the cast throw
     * ClassCastException.
     */
    public void restoreState( Object o ) {
        final DummyEnergyRnaStructureElementValue v = (DummyEnergyRnaStructureElementValue)o;

        energy = v.energy;
    }
}
