/*
 * Represents one base pair that opens a helix inside a multi loop, stored as two positions in
 * either order. getFirstPosition and getLastPosition normalise the order with min and max. The
 * region, the lookup-array entry and the text output all use these normalised positions, so a pair
 * given as (20, 5) acts the same as (5, 20). The region is cached lazily and is not carried over
 * by the copy constructor.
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

/**
 * A basepair that opens a multi loop.
 * 
 */
public final class MultiLoopBasePairRnaStructureElement extends AbstractRnaStructureElement implements
        AtomicRnaStructureElement, Colocatable {
    private static final long serialVersionUID = 4964374409534174047L;
    /**
     * Transient cache for getRegion. A clone or a restored instance starts with null and builds
     * its own.
     */
    private transient Region region;

    public MultiLoopBasePairRnaStructureElement(final int energyContribution, final int startPosition,
            final int endPosition) {
        super(energyContribution, new int[] { startPosition, endPosition });
    }

    /**
     * Copies only the superclass state. The region cache is rebuilt on demand.
     */
    private MultiLoopBasePairRnaStructureElement(final MultiLoopBasePairRnaStructureElement element) {
        super(element);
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
     * min and max make the result independent of which end was passed as the start.
     */
    public int getFirstPosition() {
        return Math.min(getPositions()[0], getPositions()[1]);
    }

    public int getLastPosition() {
        return Math.max(getPositions()[0], getPositions()[1]);
    }

    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] elements,
            final RnaStructureElement[] residueElements, final RnaStructureElement[] otherElements) {
        // Registers only at the lower position in the elements array, not in residueElements.
        // COLOCATE_OR_FAIL governs what happens when that slot is already taken.
        setAtResiduePosition(elements, getFirstPosition(), AbstractRnaStructureElement.CollisionMode.COLOCATE_OR_FAIL);
    }

    @Override
    public Region getRegion() {
        if (region == null) {
            // Two one-residue intervals, one at each paired position. For positions 20 and 5 these
            // are (5, 6) and (20, 21).
            final SimpleInterval pos1 = new SimpleInterval(getFirstPosition(), getFirstPosition() + 1);
            final SimpleInterval pos2 = new SimpleInterval(getLastPosition(), getLastPosition() + 1);
            region = new Region(Arrays.asList(new Interval[] { pos1, pos2 }));
        }
        return region;
    }

    @Override
    public String getDescription() {
        return "Helix opened in multi loop";
    }

    @Override
    public String getEnergyContributionDescription(final Sequence s) {
        // Adds one to each stored position for display, so positions 4 and 19 are shown as "(5,
        // 20)".
        return "Helix opened in multi loop" + " at (" + (getFirstPosition() + 1) + ", " + (getLastPosition() + 1)
                + "): " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getEnergyContributionForColocation(final Colocation col, final Sequence s) {
        return "Helix opened in multi loop" + ": " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String toString() {
        return "Multi-loop opening helix base pair" + "[" + super.toString() + "]";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/multiloop_basepair.png");
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Deprecated
    public MultiLoopBasePairRnaStructureElement() {
        // nothing to do
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Deprecated
    public Object writeReplace() {
        final MultiLoopBasePairRnaStructureElementValue value = new MultiLoopBasePairRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Override
    @Deprecated
    public void restoreState(final Object state) {
        super.restoreState((MultiLoopBasePairRnaStructureElementValue) state);
    }
}
