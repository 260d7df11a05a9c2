/*
 * Models an RNA stem made of an outermost base pair and its internal base pairs, and turns their
 * positions into coordinate regions. The constructor walks the pairs once. It groups runs of
 * adjacent positions on the opening side and on the closing side into half-open intervals, then
 * keeps three regions: opening, closing and both combined. Energy and nesting depth are stored as
 * given. Description, icon and text output read a static string table filled once when the class
 * loads.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class StemBasePairsRnaStructureElement implements CompositeRnaStructureElement {
	private final int energyContribution;
	private final int nestingDepth;
	/**
	 * Opening intervals followed by closing intervals, each group in ascending position order when
	 * the pairs are nested and listed outer to inner.
	 */
	private final Region region;
	private final Region openingRegion;
	private final Region closingRegion;

	/**
	 * Example: outer pair (10,50) with internal pairs (11,49), (12,48), (15,45). The opening side
	 * gives [10,13) and [15,16), and the closing side gives [48,51) and [45,46), reversed to
	 * [45,46) and [48,51). An empty internal list gives one single-residue interval per side.
	 */
	public StemBasePairsRnaStructureElement(int nestingDepth, int energyContribution, BasePairRnaStructureElement basePair0, List<BasePairRnaStructureElement> listOfInternalBasePairs) {
		this.nestingDepth = nestingDepth;
		this.energyContribution = energyContribution;
		List<Interval> openingIntervals = new ArrayList<Interval>();
		List<Interval> closingIntervals = new ArrayList<Interval>();
		// Runs are held as inclusive {low, high} arrays and become half-open intervals by adding
		// one to the high end when they are flushed.
		int[] openingRange = initOpening(basePair0);
		int[] closingRange = initClosing(basePair0);
		for (BasePairRnaStructureElement basePair : listOfInternalBasePairs) {
			// On the opening side a pair extends the run only if its first position is exactly one
			// past the run's high end. A gap, or a pair out of order, flushes the run and starts a
			// new one at this pair.
			int neighbourDifferenceOpening = openingRange[1] - (basePair.getFirstPosition() - 1);
			if (neighbourDifferenceOpening == 0) {
				openingRange[1]++;
			} else {
				openingIntervals.add(new SimpleInterval(openingRange[0], openingRange[1] + 1));
				openingRange = initOpening(basePair);
			}

			// On the closing side a run grows downward: a pair extends it only if its last
			// position is exactly one below the run's low end.
			int neighbourDifferenceClosing = closingRange[0] - (basePair.getLastPosition() + 1);
			if (neighbourDifferenceClosing == 0) {
				closingRange[0]--;
			} else {
				closingIntervals.add(new SimpleInterval(closingRange[0], closingRange[1] + 1));
				closingRange = initClosing(basePair);
			}
		}
		// Flushes the runs still open after the loop, so each side always ends with at least one
		// interval.
		openingIntervals.add(new SimpleInterval(openingRange[0], openingRange[1] + 1));
		closingIntervals.add(new SimpleInterval(closingRange[0], closingRange[1] + 1));
		// Closing runs were collected from the outer pair inward, which for nested pairs is
		// descending order; reversing puts them in ascending order like the opening runs.
		Collections.reverse(closingIntervals);
		openingRegion = new Region(openingIntervals);
		closingRegion = new Region(closingIntervals);
		openingIntervals.addAll(closingIntervals);
		region = new Region(openingIntervals);
	}
	
	private int[] initOpening(BasePairRnaStructureElement bp) {
		return new int[]{bp.getFirstPosition(), bp.getFirstPosition()};
	}
	
	private int[] initClosing(BasePairRnaStructureElement bp) {
		return new int[]{bp.getLastPosition(), bp.getLastPosition()};
	}

	@Override
	public String getFeatureType() {
		return FeatureTypes.STEM;
	}

	@Override
	public int getEnergyContribution() {
		return energyContribution;
	}

	private static final String[] STRINGS;
	static {
		String[] strings = new String[6];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		STRINGS = strings;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 86;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	@Override
	public String getDescription() {
		return STRINGS[0];
	}
	
	public String getEnergyContributionDescription() {
		// Combines the user string of the combined region with the formatted energy.
		return STRINGS[2] + region.toUserString() + STRINGS[1] + RnaStructure.formatEnergy(energyContribution);
	}

	@Override
	public String getEnergyContributionDescription(Sequence o) {
		// The sequence is ignored; the text depends only on the region and the energy.
		return getEnergyContributionDescription();
	}
	
	public String getEnergyContributionForColocation(Colocation colocation) {
		// The colocation argument is ignored; only the energy is reported.
		return STRINGS[5] + RnaStructure.formatEnergy(energyContribution);
	}

	@Override
	public double getProbability() {
		// A stem carries no probability here, so NaN is returned; callers must test it with
		// Double.isNaN, since NaN is unequal to every value.
		return Double.NaN;
	}

	@Override
	public void addReferenceToStructureLists(RnaStructureElement[] fullStructure, RnaStructureElement[] compactStructure, RnaStructureElement[] colocatorStructure) {
		// Stem elements are not stored in the structure arrays.
	}

	@Override
	public Region getRegion() {
		return region;
	}

	public Region getOpeningRegion() {
		return openingRegion;
	}

	public Region getClosingRegion() {
		return closingRegion;
	}

	public int getNestingDepth() {
		return nestingDepth;
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon(STRINGS[3]);
	}

	@Override
	public String toString() {
		return STRINGS[4] + region + "";
	}
	
}
