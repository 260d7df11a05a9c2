/*
 * Base for elements that cover a single unpaired residue, stored as a one-element positions array.
 * The element places itself into the primary structure array and the position lookup only when it
 * carries a probability. Its energy-contribution texts name the residue with a 1-based position
 * and add the probability of not pairing when that probability is known.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

public abstract class AbstractUnpairedNucleotideRnaStructureElement extends AbstractRnaStructureElement implements
        AtomicRnaStructureElement, Colocatable
{
    private static final long serialVersionUID = -8685326736513102689L;

    public AbstractUnpairedNucleotideRnaStructureElement(int minimumEnergy, int position)
    {
        this(minimumEnergy, position, Double.NaN);
    }

    public AbstractUnpairedNucleotideRnaStructureElement(int minimumEnergy, int position, double probability)
    {
        // Wraps the single position in an array so the inherited positions storage serves;
        // getPosition reads it back as element 0.
        super(minimumEnergy, new int[]{position}, probability);
    }

    protected AbstractUnpairedNucleotideRnaStructureElement(AbstractUnpairedNucleotideRnaStructureElement e)
    {
        super(e);
    }

    public abstract Object clone();

    @Override
    public final void addReferenceToStructureLists(RnaStructureElement[] primary, RnaStructureElement[] aux,
                                                   RnaStructureElement[] positions)
    {
        // Elements without a probability (NaN) register nowhere. Otherwise they share the primary
        // slot under COLOCATE_OR_OVERWRITE and take the positions slot outright.
        if (!Double.isNaN(getProbability()))
        {
            setAtResiduePosition(primary, getPosition(), CollisionMode.COLOCATE_OR_OVERWRITE);
            positions[getPosition()] = this;
        }
    }

    @Override
    public final String getDescription()
    {
        return "Unpaired nucleotide";
    }

    @Override
    public final String getEnergyContributionForColocation(Colocation colocation, Sequence sequence)
    {
        final String s;
        // There are three cases. No probability gives null, and a colocation covering one residue
        // gives only the probability line. A wider colocation adds the residue prefix so the line
        // says which residue it describes.
        if (Double.isNaN(getProbability()))
        {
            s = null;
        }
        else if (colocation.getRegion().getSize() == 1)
        {
            s = getProbabilityDescription();
        }
        else
        {
            s = getDescriptionPrefix(sequence) + ", probability of not pairing: " + getFormattedProbability();
        }
        return s;
    }

    @Override
    public final String getEnergyContributionDescription(Sequence sequence)
    {
        return getDescriptionPrefix(sequence) +
                (Double.isNaN(getProbability()) ? "" : (Platform.getLineSeparator() + getProbabilityDescription()));
    }

    private String getDescriptionPrefix(Sequence sequence)
    {
        // Adds one to the 0-based position, so position 4 is reported as at 5.
        return "Unpaired " + getSymbolString(sequence, getPosition(), "nucleotide") + " at " + (getPosition() + 1);
    }

    private String getProbabilityDescription()
    {
        return "Probability of not pairing: " + getFormattedProbability();
    }

    @Override
    public final Region getRegion()
    {
        // Covers exactly one residue, from the position up to the position plus one.
        return new Region(getPosition(), getPosition() + 1);
    }

    public final int getPosition()
    {
        return getPositions()[0];
    }

    @Override
    public final Icon getIcon()
    {
        return null;
    }

    @Deprecated
    public AbstractUnpairedNucleotideRnaStructureElement()
    {
    }
}
