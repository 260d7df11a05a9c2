/*
 * Models one base pair that opens a helix inside a multi loop, stored as two positions, with its
 * energy passed to the superclass. Its region is two one-residue intervals, one at each paired
 * position, built on first use and cached in a transient field. It registers itself only at its
 * smaller position, in the structures array, with COLOCATE_OR_FAIL, and it is Colocatable. Its
 * colocation text therefore reports only the energy. Serialization goes through a
 * MultiLoopBasePairRnaStructureElementValue, with the superclass copying the shared state.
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
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopBasePairRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class MultiLoopBasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable {
    private static final long serialVersionUID = 4964374409534174047L;
    
    /**
     * Cache filled by the first getRegion call; it is transient, so it is rebuilt after
     * deserialization.
     */
    private transient Region region;

    /**
     * The minimumFreeEnergy argument becomes the inherited energy contribution that
     * getEnergyContribution and the descriptions report.
     */
    public MultiLoopBasePairRnaStructureElement(int minimumFreeEnergy, int startPos, int endPos) {
        super(minimumFreeEnergy, new int[] { startPos, endPos });
    }

    private MultiLoopBasePairRnaStructureElement(MultiLoopBasePairRnaStructureElement original) {
        super(original);
    }

    @Override
    public Object clone() {
        return new MultiLoopBasePairRnaStructureElement(this);
    }

    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }

    /**
     * Positions are stored in caller order, so min and max give the ordered pair; for example,
     * start 12 and end 3 give first 3 and last 12.
     */
    public int getFirstPosition() {
        return Math.min(getPositions()[0], getPositions()[1]);
    }

    public int getLastPosition() {
        return Math.max(getPositions()[0], getPositions()[1]);
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structureUnique, RnaStructureElement[] probabilityProviders) {
        // Only the smaller position is written, only into structures, with COLOCATE_OR_FAIL;
        // structureUnique and probabilityProviders stay untouched.
        setAtResiduePosition(structures, getFirstPosition(), CollisionMode.COLOCATE_OR_FAIL);
    }

    @Override
    public Region getRegion() {
        if (region == null) {
            // For a pair at 3 and 12 the region holds SimpleInterval(3, 4) and SimpleInterval(12,
            // 13), one interval per paired residue.
            final SimpleInterval interval1 = new SimpleInterval(getFirstPosition(), getFirstPosition() + 1);
            final SimpleInterval interval2 = new SimpleInterval(getLastPosition(), getLastPosition() + 1);
            region = new Region(Arrays.asList(new Interval[] { interval1, interval2 }));
        }
        return region;
    }

    @Override
    public String getDescription() {
        return "Helix opened in multi loop";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        // Both positions are shown shifted by one, so a pair stored as 3 and 12 prints as (4, 12 +
        // 1) = (4, 13).
        return "Helix opened in multi loop at (" + (getFirstPosition() + 1) + ", " + (getLastPosition() + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getEnergyContributionForColocation(Colocation element, Sequence sequence) {
        return "Helix opened in multi loop: " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String toString() {
        return "Multi-loop opening helix base pair[" + super.toString() + "]";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/multiloop_basepair.png");
    }
    
    /**
     * Creates an empty instance for restoreState to fill.
     */
    public MultiLoopBasePairRnaStructureElement() {
        
    }

    public Object writeReplace() {
        final MultiLoopBasePairRnaStructureElementValue v = new MultiLoopBasePairRnaStructureElementValue();

        super.writeReplace( v );

        return v;
    }

    /**
     * A value object of any other type makes the cast throw ClassCastException.
     */
    public void restoreState( Object o ) {
        final MultiLoopBasePairRnaStructureElementValue v = (MultiLoopBasePairRnaStructureElementValue)o;

        super.restoreState( v );
    }
}
