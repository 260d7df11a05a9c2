package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.HairpinLoopRnaStructureElementValue;

import javax.swing.Icon;

/**
 * Stem-loop element whose positions array holds exactly [start, end]. The loop is the stretch
 * strictly inside that pair.
 */
public final class HairpinLoopRnaStructureElement extends AbstractStemLoopRnaStructureElement
{
	private static final long serialVersionUID = -6069669098240591356L;

	public HairpinLoopRnaStructureElement(final int energyContribution, final int startPosition, final int endPosition)
	{
		super(energyContribution, new int[]{startPosition, endPosition});
	}

	private HairpinLoopRnaStructureElement(final HairpinLoopRnaStructureElement other)
	{
		super(other);
	}

	public Object clone()
	{
		return new HairpinLoopRnaStructureElement(this);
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
	 * Returns the first (leftmost) position in the loop, i.e. the left end of the base pair once you step up to the next
	 * level.
	 *
	 * @return The first position in the loop.
	 */
	public int getFirstPosition()
	{
		// Start and end may come in either order, so min/max normalise them. For example, start 12
		// and end 5 give first 5 and last 12.
		return Math.min(getPositions()[0], getPositions()[1]);
	}

	/**
	 * Returns the last (rightmost) position in the loop, i.e. the right end of the base pair once you step up to the
	 * next level.
	 *
	 * @return The last position in the loop.
	 */
	public int getLastPosition()
	{
		return Math.max(getPositions()[0], getPositions()[1]);
	}

	public void addReferenceToStructureLists(final RnaStructureElement[] positionElements, final RnaStructureElement[] residueElements, final RnaStructureElement[] loopPositionElements)
	{
		// Every position inside the pair is marked, from first + 1 to last, and clashes there are
		// ignored. Only the single residue entry at first + 1 stands for the loop, and that entry
		// uses FAIL mode.
		setAtAllPositions(positionElements, getFirstPosition() + 1, getLastPosition(), CollisionMode.IGNORE);
		setAtResiduePosition(residueElements, getFirstPosition() + 1, CollisionMode.FAIL);
	}

	public String toString()
	{
		return "Hairpin loop[" + super.toString() + "]";
	}

	public Icon getIcon()
	{
		return IconLoader.loadIcon("rna_structures/hairpin.png");
	}

	public Region getRegion()
	{
		// Starts at first + 1, so the opening position of the pair is not part of the loop region.
		return new Region(getFirstPosition() + 1, getLastPosition());
	}

	public String getFeatureType()
	{
		return FeatureTypes.HAIRPIN_LOOP;
	}

	public String getDescription()
	{
		return "Hairpin loop";
	}

	public String getEnergyContributionDescription(final Sequence sequence)
	{
		return "Hairpin loop at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
	}

	public HairpinLoopRnaStructureElement()
	{

	}

	/**
	 * Java serialization writes the value object returned here instead of this element.
	 * restoreState reads it back.
	 */
	public Object writeReplace()
	{
		final HairpinLoopRnaStructureElementValue value = new HairpinLoopRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(final Object state)
	{
		// The cast throws ClassCastException for any state that is not a
		// HairpinLoopRnaStructureElementValue.
		super.restoreState((HairpinLoopRnaStructureElementValue)state);
	}
}
