/*
 * Holds the data for one multi loop, its two closing positions plus three multiloop points and its
 * minimum free energy, as an atomic structure element. It carries values only. Region,
 * description, energy description and registration in the lookup arrays all throw
 * UnsupportedOperationException, so this element must not be handed to code that calls them. The
 * extra values are transient and are copied by the private copy constructor.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopMinimumRnaStructureElementValue;

import javax.swing.Icon;

/**
 * A scaffold for a multi loop that contains the points that determine the energy parameters
 * 
 */
public final class MultiLoopMinimumRnaStructureElement extends AbstractRnaStructureElement implements
        AtomicRnaStructureElement {
    private static final long serialVersionUID = 2585103275298394341L;
    /**
     * The three point fields and the energy are transient finals. They are set only by the
     * constructors and are zero on an instance made by the no-argument constructor.
     */
    private final transient int midMultiloopPoint;
    private final transient int startMultiloopPoint;
    private final transient int endMultiloopPoint;
    private final transient int minimumFreeEnergy;

    public MultiLoopMinimumRnaStructureElement(final int energyContribution, final int startPosition,
            final int endPosition, final int startMultiloopPoint, final int midMultiloopPoint,
            final int endMultiloopPoint, final int minimumFreeEnergy) {
        // Only the two closing positions go into the shared positions array. The multiloop points
        // are kept separately and are returned only by their getters.
        super(energyContribution, new int[] { startPosition, endPosition });
        this.endMultiloopPoint = endMultiloopPoint;
        this.midMultiloopPoint = midMultiloopPoint;
        this.minimumFreeEnergy = minimumFreeEnergy;
        this.startMultiloopPoint = startMultiloopPoint;
    }

    private MultiLoopMinimumRnaStructureElement(final MultiLoopMinimumRnaStructureElement element) {
        super(element);
        endMultiloopPoint = element.endMultiloopPoint;
        midMultiloopPoint = element.midMultiloopPoint;
        minimumFreeEnergy = element.minimumFreeEnergy;
        startMultiloopPoint = element.startMultiloopPoint;
    }

    @Override
    public Object clone() {
        return new MultiLoopMinimumRnaStructureElement(this);
    }

    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }

    @Override
    public Region getRegion() {
        // There is no region to compute, so any caller that builds regions for all elements must
        // skip this type.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] elements,
            final RnaStructureElement[] residueElements, final RnaStructureElement[] forcesElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEnergyContributionDescription(final Sequence s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "Multi loop[" + super.toString() + ", " + startMultiloopPoint + ", " + midMultiloopPoint + ", "
                + endMultiloopPoint + ", " + minimumFreeEnergy + "]";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/multiloop_opened.png");
    }

    public final int getEndMultiloopPoint() {
        return endMultiloopPoint;
    }

    public final int getMidMultiloopPoint() {
        return midMultiloopPoint;
    }

    public final int getMinimumFreeEnergy() {
        return minimumFreeEnergy;
    }

    public final int getStartMultiloopPoint() {
        return startMultiloopPoint;
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Deprecated
    public MultiLoopMinimumRnaStructureElement() {
        // The final fields must be assigned here, so a serialization-created instance reports zero
        // for every point and for the energy.
        endMultiloopPoint = 0;
        midMultiloopPoint = 0;
        minimumFreeEnergy = 0;
        startMultiloopPoint = 0;
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Deprecated
    public Object writeReplace() {
        final MultiLoopMinimumRnaStructureElementValue value = new MultiLoopMinimumRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Override
    @Deprecated
    public void restoreState(final Object state) {
        super.restoreState((MultiLoopMinimumRnaStructureElementValue) state);
    }
}
