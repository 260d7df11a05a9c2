/*
 * Models one base pair that closes a multiloop: the two paired residue positions are kept in the
 * superclass position array, and the element reports its energy term for display. The start and
 * end positions may come in either order, so getFirstPosition and getLastPosition sort them with
 * min and max, and every placement and label uses that sorted pair. The element registers itself
 * in the by-start lookup array at its lower position and builds its two-residue region lazily. For
 * legacy serialization it is swapped for a value object through writeReplace and restored through
 * restoreState.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopBasePairRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class MultiLoopBasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable {

    private static final long serialVersionUID = 4964374409534174047L;

    /**
     * Cache for getRegion; being transient it is not serialized and is rebuilt on the first call
     * after it is null.
     */
    private transient Region region;

    public MultiLoopBasePairRnaStructureElement(int energyContribution, int startPosition, int endPosition) {
        // Positions are stored as {start, end} without sorting, so start may be greater than end.
        super(energyContribution, new int[]{startPosition, endPosition});
    }

    private MultiLoopBasePairRnaStructureElement(MultiLoopBasePairRnaStructureElement toClone) {
        // The region cache is not copied; the clone rebuilds it on demand.
        super(toClone);
    }

    @Override
    public Object clone() {
        return new MultiLoopBasePairRnaStructureElement(this);
    }

    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }

    public int getFirstPosition() {
        // For positions {40, 12} this gives 12, and getLastPosition gives 40.
        return Math.min(getPositions()[0], getPositions()[1]);
    }
    public int getLastPosition() {
        return Math.max(getPositions()[0], getPositions()[1]);
    }
    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] byStartList, RnaStructureElement[] byEndList, RnaStructureElement[] byPositionList) {
        // Only the by-start array is written, at the lower position; the by-end and by-position
        // arrays are left unchanged, and the collision mode decides what happens if that slot is
        // already taken.
        setAtResiduePosition(byStartList, getFirstPosition(), CollisionMode.COLOCATE_OR_FAIL);
    }

    @Override
    public Region getRegion() {
        if (region == null) {
            // For a pair at 12 and 40 this builds two single-step intervals, 12 to 13 and 40 to
            // 41, in ascending order whatever the stored order.
            region = new Region(Arrays.asList(new Interval[]{new SimpleInterval(getFirstPosition(), getFirstPosition() + 1), new SimpleInterval(getLastPosition(), getLastPosition() + 1)}));
        }
        return region;
    }
    @Override
    public String getDescription() {
        return basePairStrings[1];
    }

    @Override
    public String getEnergyContributionDescription(Sequence residues) {
        // Positions are shown one-based: a pair at 12 and 40 is printed as 13 and 41.
        return basePairStrings[3] + (getFirstPosition() + 1) + basePairStrings[4] + (getLastPosition() + 1) + basePairStrings[2] + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getEnergyContributionForColocation(Colocation surface, Sequence residues) {
        return basePairStrings[0]+RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String toString() {
        return basePairStrings[5] + super.toString() + "";
    }
    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon(basePairStrings[6]);
    }

    /**
     * Label table read by index in the methods above; each of its seven entries is used, index 6
     * being the icon resource name.
     */
    private static final String[] basePairStrings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // Decodes an XOR-obfuscated string constant
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    /**
     * Left without positions, for use with restoreState.
     */
    @Deprecated
    public MultiLoopBasePairRnaStructureElement() {
    }
    @Deprecated
    public Object writeReplace() {
        // Java serialization writes the returned value object instead of this element, and the
        // superclass copies the shared state into it.
        MultiLoopBasePairRnaStructureElementValue preValue = new MultiLoopBasePairRnaStructureElementValue();
        super.writeReplace(preValue);
        return preValue;
    }
    @Deprecated
    public void restoreState(Object state) {
        // Throws ClassCastException if the state is not the matching value type.
        super.restoreState((MultiLoopBasePairRnaStructureElementValue) state);
    }
}
