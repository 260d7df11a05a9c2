/*
 * Abstract base for composite elements that stand for the structure enclosed by a single base
 * pair. Each instance takes its region from that pair and its energy from the pair's
 * enclosed-structure energy. The subclass supplies the description and the icon file name through
 * the constructor. Feature type is null, probability is NaN and nothing is added to the structure
 * arrays. All overrides except toString are final, so subclasses differ only in what they pass to
 * the constructor and in toString.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

public abstract class SubRnaStructureElement implements CompositeRnaStructureElement {
	private final BasePairRnaStructureElement basePair;
	private final String description;
	private final String iconFileName;

	public SubRnaStructureElement(BasePairRnaStructureElement basePair, String description, String iconFileName) {
		this.basePair = basePair;
		this.description = description;
		this.iconFileName = iconFileName;
	}

	@Override
	public final String getFeatureType() {
		// A null feature type, so code that maps elements to sequence features must handle null
		// here.
		return null;
	}

	@Override
	public final int getEnergyContribution() {
		// Read from the base pair on every call rather than stored, so it always matches the
		// pair's current value.
		return basePair.getEnergyOfEnclosedStructure();
	}

	@Override
	public final String getDescription() {
		return description;
	}

	private static final String[] STRINGS;
	static {
		String[] strings = new String[4];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		STRINGS = strings;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 96;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public final String getEnergyContributionDescription() {
		// getRegion() is the base pair's region, so the text reports the pair's positions together
		// with the enclosed energy.
		return description + STRINGS[0] + getRegion().toUserString() + STRINGS[1] + RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public final String getEnergyContributionDescription(Sequence o) {
		return getEnergyContributionDescription();
	}

	public final String getEnergyContributionForColocation(Colocation colocation) {
		// The colocation argument is ignored.
		return STRINGS[2] + RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public final double getProbability() {
		return Double.NaN;
	}

	@Override
	public final void addReferenceToStructureLists(RnaStructureElement[] fullStructure, RnaStructureElement[] compactStructure, RnaStructureElement[] colocatorStructure) {
		// Composite elements are not stored in the structure arrays.
	}

	@Override
	public final Region getRegion() {
		return basePair.getRegion();
	}

	@Override
	public final Icon getIcon() {
		// Passes the stored file name to IconLoader on each call.
		return IconLoader.loadIcon(iconFileName);
	}

	@Override
	public String toString() {
		return STRINGS[3] + basePair + "";
	}
	
}
