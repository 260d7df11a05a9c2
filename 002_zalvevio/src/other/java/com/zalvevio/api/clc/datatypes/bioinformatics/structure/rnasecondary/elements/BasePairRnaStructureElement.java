/*
 * Represents one base pair between two residue positions, kept in the order given, with first and
 * last giving the smaller and larger. The pair records itself in the primary, auxiliary and
 * position arrays. It acts as a colocation that other elements attach to, and it remembers the
 * multi-loop decorator and helix among them. Equality and hashing use only the unordered pair.
 * Serialization goes through a BasePairRnaStructureElementValue that holds the inherited state
 * plus the enclosed-region energy.
 */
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

public final class BasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement,
        Colocation
{
    private static final long serialVersionUID = 291717911196982308L;

    /**
     * Energy of the region enclosed by the pair, used in descriptions and serialization. It is
     * separate from the 0 passed to the superclass as minimum energy.
     */
    private int energyOfStructureClosedByBasePair;

    /**
     * Transient: neither this nor the two references below goes into the serialized value.
     */
    private final transient ColocationSupport colocationSupport = new ColocationSupport(this);

    private transient MultiLoopMinimumRnaStructureElementDecorator openedMultiLoop;

    private transient MultiLoopBasePairRnaStructureElement openedHelix;

    public BasePairRnaStructureElement(int energyOfStructureClosedByBasePair, int startPosition, int endPosition)
    {
        super(0, new int[]{startPosition, endPosition});
        this.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
    }

    private BasePairRnaStructureElement(BasePairRnaStructureElement element)
    {
        super(element);
        // Copies the inherited state and the energy only. The clone starts with a fresh
        // ColocationSupport and no opened multi-loop or helix.
        energyOfStructureClosedByBasePair = element.energyOfStructureClosedByBasePair;
    }

    @Override
    public Object clone()
    {
        return new BasePairRnaStructureElement(this);
    }

    public int getStartPosition()
    {
        return getPositions()[0];
    }

    public int getEndPosition()
    {
        return getPositions()[1];
    }

    /**
     * Ends independent of order: start 10 and end 3 give first 3 and last 10, and getRegion then
     * spans 3 up to 11.
     */
    public int getFirstPosition()
    {
        return Math.min(getPositions()[0], getPositions()[1]);
    }

    public int getLastPosition()
    {
        return Math.max(getPositions()[0], getPositions()[1]);
    }

    @Override
    public Region getRegion()
    {
        return new Region(getFirstPosition(), getLastPosition() + 1);
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] primary, RnaStructureElement[] aux,
                                             RnaStructureElement[] positions)
    {
        // Both ends take the primary slot in FAIL mode, while aux marks only the opening end.
        setAtResiduePosition(primary, getFirstPosition(), CollisionMode.FAIL);
        setAtResiduePosition(primary, getLastPosition(), CollisionMode.FAIL);
        setAtResiduePosition(aux, getFirstPosition(), CollisionMode.FAIL);

        // initialize double-direction mapping
        positions[getFirstPosition()] = this;
        positions[getLastPosition()] = this;
    }

    @Override
    public void addColocatedElement(Colocatable element)
    {
        colocationSupport.addColocatedElement(element);
        // Besides storing the element, keeps a direct reference to the latest multi-loop decorator
        // or multi-loop base pair added. A later one of the same type replaces it.
        if (element instanceof MultiLoopMinimumRnaStructureElementDecorator)
        {
            openedMultiLoop = (MultiLoopMinimumRnaStructureElementDecorator) element;
        }
        if (element instanceof MultiLoopBasePairRnaStructureElement)
        {
            openedHelix = (MultiLoopBasePairRnaStructureElement) element;
        }
    }

    @Override
    public List<Colocatable> getColocatedElements()
    {
        return colocationSupport.getColocatedElements();
    }

    public MultiLoopMinimumRnaStructureElementDecorator getOpenedMultiLoop()
    {
        return openedMultiLoop;
    }

    public MultiLoopBasePairRnaStructureElement getOpenedHelix()
    {
        return openedHelix;
    }

    public int getEnergyOfEnclosedStructure()
    {
        return energyOfStructureClosedByBasePair;
    }

    @Override
    public String getDescription()
    {
        return "Base pair";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence)
    {
        // Positions print 1-based in stored order, so start 10 and end 3 show as (11, 4). The
        // probability and colocation lines appear only when a probability is known or elements are
        // attached.
        return getSymbolPairString(sequence, getFirstPosition(), getLastPosition(), "Base") + " pair at (" +
                (getPositions()[0] + 1) + ", " + (getPositions()[1] + 1) + ")" + Platform.getLineSeparator() +
                (Double.isNaN(getProbability()) ? "" :
                        "Base pair probability: " + getFormattedProbability() + Platform.getLineSeparator()) +
                (colocationSupport.hasColocatedElements() ? colocationSupport.getEnergyContributionDescription(
                        sequence) + Platform.getLineSeparator() : "") +
                "Energy of enclosed region: " + RnaStructure.formatEnergy(energyOfStructureClosedByBasePair);
    }

    @Override
    public String toString()
    {
        return "Base pair[" + super.toString() + ", " + energyOfStructureClosedByBasePair + ", " +
                colocationSupport.toString() + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof BasePairRnaStructureElement))
        {
            return false;
        }
        BasePairRnaStructureElement e = (BasePairRnaStructureElement) obj;
        // Compares only the two ends, so (3, 10) equals (10, 3), and energy, probability and
        // colocations are ignored.
        return getFirstPosition() == e.getFirstPosition() && getLastPosition() == e.getLastPosition();
    }

    @Override
    public int hashCode()
    {
        // Matches equals by using first and last; first 3 and last 10 give 19 * (19 * 31 + 3) + 10
        // = 11258.
        int result = 31;
        result = 19 * result + getFirstPosition();
        result = 19 * result + getLastPosition();
        return result;
    }

    @Override
    public Icon getIcon()
    {
        return null;
    }

    @Deprecated
    public BasePairRnaStructureElement()
    {
    }

    @Deprecated
    public Object writeReplace()
    {
        final BasePairRnaStructureElementValue replacement = new BasePairRnaStructureElementValue();
        // The superclass fills its part of the value before the energy is added, the same order
        // restoreState uses.
        super.writeReplace(replacement);
        replacement.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
        return replacement;
    }

    @Deprecated
    @Override
    public void restoreState(Object serializedState)
    {
        final BasePairRnaStructureElementValue v = (BasePairRnaStructureElementValue) serializedState;
        super.restoreState(v);
        energyOfStructureClosedByBasePair = v.energyOfStructureClosedByBasePair;
    }
}
