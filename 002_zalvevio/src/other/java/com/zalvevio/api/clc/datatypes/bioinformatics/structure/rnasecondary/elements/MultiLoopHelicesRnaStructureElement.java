/*
 * Groups the base pairs that open the helices of one multi loop into a single composite element
 * with one energy value. Its region is the concatenation, in list order, of each base pair's two
 * single-residue intervals. It never writes itself into the structure lookup arrays, reports no
 * feature type and has no probability. It only serves to describe and display the combined energy.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class MultiLoopHelicesRnaStructureElement implements CompositeRnaStructureElement {
	private final int energyContribution;
	private final Region region;

	public MultiLoopHelicesRnaStructureElement(final int energyContribution,
			final List<MultiLoopBasePairRnaStructureElement> basePairs) {
		this.energyContribution = energyContribution;
		final List<Interval> intervals = new ArrayList<Interval>();
		// Copies intervals in list order without sorting or merging, so the region follows the
		// caller's ordering of basePairs. Each pair's getRegion is called, which also builds that
		// pair's cached region.
		for (int i = 0, size = basePairs.size(); i < size; i++) {
			final Region region = basePairs.get(i).getRegion();
			for (int j = 0; j < region.numIntervals(); j++) {
				intervals.add(region.getIntervalAt(j));
			}
		}
		this.region = new Region(intervals);
	}

	/**
	 * Left empty on purpose: this element takes no slot in any lookup array, so the individual
	 * base pairs keep their own entries.
	 */
	@Override
	public void addReferenceToStructureLists(final RnaStructureElement[] elements,
			final RnaStructureElement[] residueElements, final RnaStructureElement[] forcesElements) {
	}

	@Override
	public String getFeatureType() {
		// null means this composite has no sequence feature type.
		return null;
	}

	@Override
	public Region getRegion() {
		return region;
	}

	@Override
	public String getDescription() {
		return "Multi loop base pairs";
	}

	/**
	 * Get a basic description of the energy contribution
	 */
	public String getEnergyContributionDescription() {
		return "Multi loop base pairs" + " at " + getRegion().toUserString() + ": "
				+ RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public String getEnergyContributionDescription(final Sequence s) {
		return getEnergyContributionDescription();
	}

	public String getEnergyContributionForColocation(final Colocation col) {
		return "Multi loop base pairs" + ": " + RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public int getEnergyContribution() {
		return energyContribution;
	}

	@Override
	public double getProbability() {
		return Double.NaN;
	}

	@Override
	public String toString() {
		return "MultiloopHelices[ " + region + "]";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("rna_structures/multiloop_helices.png");
	}
}
