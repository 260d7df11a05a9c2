/*
 * Groups several multiloop base pairs into one composite element with one energy value fixed at
 * construction. Its region is built once, in the constructor, by copying every interval of each
 * base pair's region into one list. It defines no probability, puts nothing in the lookup arrays
 * and has no feature type, so it serves only to label and locate the group as a whole.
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
    /**
     * Set only in the constructor and returned as is by getRegion.
     */
    private Region region;

    @Override
    public int getEnergyContribution() {
        return energyContribution;
    }
    @Override
    public double getProbability() {
        // NaN compares false with every value, so callers must test it with Double.isNaN.
        return Double.NaN;
    }
    public MultiLoopHelicesRnaStructureElement(int energyContribution, List<MultiLoopBasePairRnaStructureElement> basePairs) {
        this.energyContribution = energyContribution;
        // Make region
        List<Interval> intervals = new ArrayList<>();
        // Intervals are appended pair by pair in list order, without sorting: pairs (12, 40) and
        // (15, 30) give 12, 40, 15, 30. An empty list yields a region built from no intervals.
        for (int i = 0, size = basePairs.size(); i < size; i++) {
            Region basePairRegion = basePairs.get(i).getRegion();
            for (int j = 0; j < basePairRegion.numIntervals(); j++) {
                intervals.add(basePairRegion.getIntervalAt(j));
            }
        }
        region = new Region(intervals);
    }
    /**
     * The lookup arrays are left unchanged for the composite element.
     */
    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] byStartList, RnaStructureElement[] byEndList, RnaStructureElement[] byPositionList) {
        // Do nothing
    }

    @Override
    public String getFeatureType() {
        // Callers must cope with a null feature type.
        return null;
    }

    @Override
    public Region getRegion() {
        return region;
    }
    @Override
    public String getDescription() {
        return helicesStrings[0];
    }
    public String getEnergyContributionDescription() {
        // The location text comes from the combined region, followed by the formatted energy.
        return helicesStrings[5]+getRegion().toUserString()+helicesStrings[4]+RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getEnergyContributionDescription(Sequence residues) {
        // The residues argument is not read.
        return getEnergyContributionDescription();
    }

    public String getEnergyContributionForColocation(Colocation surface) {
        return helicesStrings[2]+RnaStructure.formatEnergy(getEnergyContribution());
    }
    @Override
    public String toString() {
        return helicesStrings[3] + region + "";
    }
    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon(helicesStrings[1]);
    }


    /**
     * Label table read by index; each of its six entries is used, index 1 being the icon resource
     * name.
     */
    private static final String[] helicesStrings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // Decodes an XOR-obfuscated string constant
    private static String decode(String s) {
        // Same scheme as in the base pair element, with this class's own five keys chosen by index
        // modulo 5.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
