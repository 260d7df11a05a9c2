package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.StackingRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

/**
 * An <tt>StackingRnaStructureElement</tt> represents a stacking of two base pairs.
 * In a stacked structure the second base pair must be located between the two bases in the first base pair.
 * To say that a second base pair is stacked "on" a larger base pair is equivalent to saying that both base pairs
 * are part of the same stem.
 * 
 */
// TODO: Just clone, equality, and other field- and super class specific methods are usable. Do not use.
public final class StackingRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement {

    private static final long serialVersionUID = 794640369952934703L;
    /**
     * Built lazily on the first getRegion call. It is transient, so it is null after
     * deserialization and is rebuilt on demand.
     */
    private transient Region region;

    /**
     * Construct an <tt>StackingRnaStructureElement</tt> between the base pairs given by {@code outerPairStart} and
     * {@code outerPairEnd} and {@code innerPairStert} and {@code innerPairEnd}.
     */
    public StackingRnaStructureElement(int energyContribution, int outerPairStart, int outerPairEnd, int innerPairStert, int innerPairEnd) {
        // The storage order is outer opening, outer closing, inner opening, inner closing. The
        // getters read indices 0, 1, 2 and 3 accordingly, which does not match the order they are
        // declared in.
        super(energyContribution, new int[]{outerPairStart, outerPairEnd, innerPairStert, innerPairEnd});
    }

    private StackingRnaStructureElement(StackingRnaStructureElement original) {
        super(original);
    }

    @Override
    public Object clone() {
        return new StackingRnaStructureElement(this);
    }

    public int getOuterPairOpening() {
        return getPositions()[0];
    }

    public int getInnerPairOpening() {
        return getPositions()[2];
    }

    public int getInnerPairClosing() {
        return getPositions()[3];
    }

    public int getOuterPairClosing() {
        return getPositions()[1];
    }

    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
        // Placed in structures at the inner opening and the outer closing. In structuresUnique it
        // is placed only at the inner opening, so each stacking appears there once. With FAIL,
        // these positions are expected to be free.
        setAtPosition(structures, getInnerPairOpening(), CollisionMode.FAIL);
        setAtPosition(structures, getOuterPairClosing(), CollisionMode.FAIL);
        setAtPosition(structuresUnique, getInnerPairOpening(), CollisionMode.FAIL);
    }

    public String getDescription() {
        return "Base pair stacking";
    }

    public String getEnergyContributionDescription(Sequence sequence) {
        // Positions are shown 1-based: an outer pair stored as (3, 20) prints as (4, 21).
        return "Stacking of " + getSymbolPairString(sequence, getOuterPairOpening(), getOuterPairClosing(), "base") + " pair at (" + (getOuterPairOpening() + 1) + ", " + (getOuterPairClosing() + 1) + ") and " + getSymbolPairString(sequence, getInnerPairOpening(), getInnerPairClosing(), "base") + " pair at (" + (getInnerPairOpening() + 1) + ", " + (getInnerPairClosing() + 1) + "): " +
                RnaStructure.formatEnergy(getEnergyContribution());
    }

    public Region getRegion() {
        if(region == null) {
            // The region marks the same two positions where the element is registered in
            // structures.
            Interval opening = new BetweenInterval(getInnerPairOpening(), getInnerPairOpening());
            Interval closing = new BetweenInterval(getOuterPairClosing(), getOuterPairClosing());
            region = new Region(Arrays.asList(opening, closing));
        }
        return region;
    }

    public String toString() {
        return "Stacking[" + super.toString() + "]";
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/stacking.png");
    }

    public StackingRnaStructureElement() {

    }

    /**
     * Only superclass state is written; the region is rebuilt from the positions on demand.
     */
    public Object writeReplace() {
        StackingRnaStructureElementValue producedInstance = new StackingRnaStructureElementValue();
        super.writeReplace(producedInstance);

        return producedInstance;
    }

    /**
     * state must be a StackingRnaStructureElementValue, or the cast throws ClassCastException.
     */
    public void restoreState(Object state) {
        StackingRnaStructureElementValue instance = (StackingRnaStructureElementValue) state;
        super.restoreState(instance);
    }

}
