/*
 * Records the opening base pair of a multi-loop together with start, mid and end multiloop points
 * and a minimum free energy. The two pair positions are passed to AbstractRnaStructureElement as a
 * positions array and are read back by index, while the four extra values live in final transient
 * fields. Copies are made through a private copy constructor, and serialization swaps in a
 * MultiLoopMinimumRnaStructureElementValue filled only by the superclass. getRegion,
 * addReferenceToStructureLists, getDescription and getEnergyContributionDescription all throw, so
 * a region and the structure-list entries come from MultiLoopMinimumRnaStructureElementDecorator
 * instead.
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
 * Specifies that a multi-loop starts on the basepair specified by {@code startPosition} and {@code endPosition}.<br>
 * The remaining of the multi loop is unspecified.
 * 
 */
// TODO: Just clone, equality, and other field- and super class specific methods are usable. Do not use.
public final class MultiLoopMinimumRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement {
    private static final long serialVersionUID = 2585103275298394341L;
    /**
     * All four values are set once in a constructor, and transient keeps them out of default Java
     * serialization.
     */
    private final transient int endMultiloopPoint, midMultiloopPoint, minimumFreeEnergy, startMultiloopPoint;

    /**
     * startPosition and endPosition become positions[0] and positions[1], which getStartPosition
     * and getEndPosition read back.
     */
    public MultiLoopMinimumRnaStructureElement(int energyContribution, int startPosition, int endPosition, int startMultiloopPoint, int midMultiloopPoint, int endMultiloopPoint, int minimumFreeEnergy) {
        super(energyContribution, new int[]{startPosition, endPosition});
        this.endMultiloopPoint = endMultiloopPoint;
        this.midMultiloopPoint = midMultiloopPoint;
        this.minimumFreeEnergy = minimumFreeEnergy;
        this.startMultiloopPoint = startMultiloopPoint;
    }

    /**
     * Copies the superclass state and the four multiloop values, and clone relies on this
     * constructor.
     */
    private MultiLoopMinimumRnaStructureElement(MultiLoopMinimumRnaStructureElement original) {
        super(original);
        this.endMultiloopPoint = original.endMultiloopPoint;
        this.midMultiloopPoint = original.midMultiloopPoint;
        this.minimumFreeEnergy = original.minimumFreeEnergy;
        this.startMultiloopPoint = original.startMultiloopPoint;
    }

    @Override
    public Object clone() {
        // A new instance is built through the copy constructor instead of Object.clone.
        return new MultiLoopMinimumRnaStructureElement(this);
    }

    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }


    /**
     * Throws for every call, so callers needing a region for this element must use the decorator,
     * which builds its region from the structure.
     */
    public Region getRegion() {
        throw new UnsupportedOperationException();
    }

    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
        throw new UnsupportedOperationException();
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    public String getEnergyContributionDescription(Sequence sequence) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // Puts the superclass text first, then the start, mid and end points and the minimum free
        // energy, in that order.
        return "Multi loop[" + super.toString() + ", " + startMultiloopPoint + ", " + midMultiloopPoint + ", " + endMultiloopPoint + ", " + minimumFreeEnergy + "]";
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/multiloop_opened.png");
    }

    public final int getEndMultiloopPoint() {
        return this.endMultiloopPoint;
    }

    public final int getMidMultiloopPoint() {
        return this.midMultiloopPoint;
    }

    public final int getMinimumFreeEnergy() {
        return this.minimumFreeEnergy;
    }

    public final int getStartMultiloopPoint() {
        return this.startMultiloopPoint;
    }

    /**
     * Instances built this way have all four multiloop values set to zero, and the positions are
     * left to the superclass's own no-arg constructor.
     */
    public MultiLoopMinimumRnaStructureElement() {
        this.endMultiloopPoint = 0;
        this.midMultiloopPoint = 0;
        this.minimumFreeEnergy = 0;
        this.startMultiloopPoint = 0;
    }

    /**
     * The value object is filled only by super.writeReplace, so it carries the superclass state.
     */
    public Object writeReplace() {
        MultiLoopMinimumRnaStructureElementValue producedInstance = new MultiLoopMinimumRnaStructureElementValue();
        super.writeReplace(producedInstance);

        return producedInstance;
    }

    public void restoreState(Object state) {
        // The cast throws ClassCastException if state is not a
        // MultiLoopMinimumRnaStructureElementValue.
        MultiLoopMinimumRnaStructureElementValue instance = (MultiLoopMinimumRnaStructureElementValue) state;
        super.restoreState(instance);
    }
}
