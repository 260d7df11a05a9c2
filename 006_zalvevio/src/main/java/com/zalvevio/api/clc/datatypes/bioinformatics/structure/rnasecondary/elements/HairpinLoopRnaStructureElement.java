/*
 * Models a hairpin loop closed by one base pair, kept in the inherited positions array as start
 * then end, in whichever order the caller gave them. The loop span runs from one past the smaller
 * position to the larger one, and both getRegion and addReferenceToStructureLists use this span.
 * Description, feature type and icon are fixed values. Serialization builds a
 * HairpinLoopRnaStructureElementValue and lets the superclass copy the shared state into and out
 * of it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.HairpinLoopRnaStructureElementValue;

import javax.swing.Icon;

public final class HairpinLoopRnaStructureElement extends AbstractStemLoopRnaStructureElement {
    private static final long serialVersionUID = -6069669098240591356L;

    public HairpinLoopRnaStructureElement(int energyContribution, int startPosition, int endPosition) {
        super(energyContribution, new int[] { startPosition, endPosition });
    }

    private HairpinLoopRnaStructureElement(HairpinLoopRnaStructureElement original) {
        super(original);
    }

    @Override
    public Object clone() {
        return new HairpinLoopRnaStructureElement(this);
    }

    /**
     * Start and end are returned as stored, so start may exceed end; the first/last getters below
     * put them in order.
     */
    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }

    /**
     * Example: start 20 and end 5 give first 5 and last 20, whatever order the constructor
     * received them in.
     */
    public int getFirstPosition() {
        return Math.min(getPositions()[0], getPositions()[1]);
    }

    public int getLastPosition() {
        return Math.max(getPositions()[0], getPositions()[1]);
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structureUnique, RnaStructureElement[] probabilityProviders) {
        // The whole loop span is marked in structures with IGNORE as the collision mode.
        setAtAllPositions(structures, getFirstPosition() + 1, getLastPosition(), CollisionMode.IGNORE);
        
        // In structureUnique only the first loop residue is registered, with FAIL, so the loop has
        // one unique anchor there.
        setAtResiduePosition(structureUnique, getFirstPosition() + 1, CollisionMode.FAIL);
    }

    @Override
    public String toString() {
        return "Hairpin loop[" + super.toString() + "]";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/hairpin.png");
    }

    @Override
    public Region getRegion() {
        // Same span as the registration above; for a closing pair at 5 and 20 this is Region(6,
        // 20).
        return new Region(getFirstPosition() + 1, getLastPosition());
    }

    @Override
    public String getFeatureType() {
        return FeatureTypes.HAIRPIN_LOOP;
    }

    @Override
    public String getDescription() {
        return "Hairpin loop";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        // Uses the same region as getRegion and formats the inherited energy through RnaStructure.
        return "Hairpin loop at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
    }
    
    /**
     * Creates an empty instance that restoreState then fills from a value object.
     */
    public HairpinLoopRnaStructureElement() {
        
    }

    public Object writeReplace() {
        final HairpinLoopRnaStructureElementValue v = new HairpinLoopRnaStructureElementValue();

        super.writeReplace(v );

        return v;
    }

    /**
     * The cast fails with ClassCastException if the value object is of another type.
     */
    public void restoreState( Object o ) {
        final HairpinLoopRnaStructureElementValue v = (HairpinLoopRnaStructureElementValue)o;

        super.restoreState( v );
    }
}
