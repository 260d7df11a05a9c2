/*
 * A stacking energy term for two base pairs, an outer pair and an inner pair. The base class keeps
 * the four positions in the order outer opening, outer closing, inner opening, inner closing, and
 * the getters index into that array. The element registers itself in the structure lists at the
 * inner opening and the outer closing. It builds its region lazily from those same two positions.
 * Its description combines the bases of both pairs with their 1-based positions and the formatted
 * energy.
 */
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

public final class StackingRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement {
    private static final long serialVersionUID = 794640369952934703L;
    /**
     * Not serialised and not copied by the copy constructor, so it starts null after cloning or
     * deserialisation and is rebuilt on the first getRegion call.
     */
    private transient Region region;

    public StackingRnaStructureElement(final int energyContribution, final int outerPairOpening, final int outerPairClosing, final int innerPairOpening, final int innerPairClosing) {
        // The array order fixes the getters: index 0 is the outer opening, 1 the outer closing, 2
        // the inner opening and 3 the inner closing.
        super(energyContribution, new int[] { outerPairOpening, outerPairClosing, innerPairOpening, innerPairClosing });
    }

    private StackingRnaStructureElement(final StackingRnaStructureElement other) {
        super(other);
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

    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] elementsRecumbent, final RnaStructureElement[] energyContributionsRecumbent, final RnaStructureElement[] elementsReversed) {
        // Every slot uses FAIL collision mode. The element fills two slots of the element list but
        // only the inner-opening slot of the energy list, so its energy is counted at one
        // position.
        setAtPosition(elementsRecumbent, getInnerPairOpening(), AbstractRnaStructureElement.CollisionMode.FAIL);
        setAtPosition(elementsRecumbent, getOuterPairClosing(), AbstractRnaStructureElement.CollisionMode.FAIL);
        setAtPosition(energyContributionsRecumbent, getInnerPairOpening(), AbstractRnaStructureElement.CollisionMode.FAIL);
    }

    @Override
    public String getDescription() {
        return STRINGS[2];
    }

    @Override
    public String getEnergyContributionDescription(final Sequence sequence) {
        // Positions are printed 1-based; for an outer pair at 3–20 and an inner pair at 4–19, the
        // text shows 4, 21, 5 and 20.
        return STRINGS[8] + getSymbolPairString(sequence, getOuterPairOpening(), getOuterPairClosing(), STRINGS[3]) + STRINGS[7]
                + (getOuterPairOpening() + 1) + STRINGS[6] + (getOuterPairClosing() + 1) + STRINGS[4]
                + getSymbolPairString(sequence, getInnerPairOpening(), getInnerPairClosing(), STRINGS[3]) + STRINGS[7]
                + (getInnerPairOpening() + 1) + STRINGS[6] + (getInnerPairClosing() + 1) + STRINGS[5]
                + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public Region getRegion() {
        // With the flag clear, the region is built once from between-intervals whose start equals
        // their end, at the inner opening and the outer closing, and is then cached in the field.
        Region region = this.region;
        if (!AbstractRnaStructureElement.flowFlag) {
            if (region == null) {
                final BetweenInterval intOpening = new BetweenInterval(getInnerPairOpening(), getInnerPairOpening());
                final BetweenInterval intClosing = new BetweenInterval(getOuterPairClosing(), getOuterPairClosing());
                this.region = new Region(Arrays.asList(new Interval[] { intOpening, intClosing }));
            }
            region = this.region;
        }
        return region;
    }

    @Override
    public String toString() {
        return STRINGS[0] + super.toString() + "";
    }

    @Override
    public Icon getIcon() {
        // The icon is looked up through IconLoader by a fixed name on every call.
        return IconLoader.loadIcon(STRINGS[1]);
    }

    @Deprecated
    public StackingRnaStructureElement() {
    }

    @Deprecated
    public Object writeReplace() {
        // Serialisation writes a StackingRnaStructureElementValue, filled by the base class, in
        // place of this object.
        final StackingRnaStructureElementValue value = new StackingRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    @Deprecated
    public void restoreState(final Object o) {
        // The argument must be a StackingRnaStructureElementValue; any other type throws
        // ClassCastException.
        super.restoreState((StackingRnaStructureElementValue)o);
    }

    private static final String[] STRINGS;

    // decode the string constants
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "" };
        final int[] key = { 101, 17, 31, 90, 50 };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            // Each character is XORed with key[pos % 5], so the key repeats every five characters.
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }
}
