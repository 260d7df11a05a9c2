/*
 * Records the minimum found for a multiloop: two positions kept in the superclass plus three split
 * points and a minimum free energy kept in transient final fields. Region lookup, placement in the
 * lookup arrays and both descriptions throw UnsupportedOperationException, so it is read through
 * its getters and toString. Serialization passes only through the superclass writeReplace and
 * restoreState with a matching value object. An instance made with the no-arg constructor holds
 * zero in all four extra fields, and restoreState does not set them.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopMinimumRnaStructureElementValue;

import javax.swing.Icon;

public final class MultiLoopMinimumRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement {

    private static final long serialVersionUID = 2585103275298394341L;

    /**
     * These four values are set only in the constructors and are not serialized.
     */
    private final transient int endMultiloopPoint;
    private final transient int midMultiloopPoint;
    private final transient int minimumFreeEnergy;
    private final transient int startMultiloopPoint;

    /**
     * Positions are stored as {start, end} without sorting; the four extra values are stored
     * unchecked.
     */
    public MultiLoopMinimumRnaStructureElement(int energyContribution, int startPosition, int endPosition, int startMultiloopPoint, int midMultiloopPoint, int endMultiloopPoint, int minimumFreeEnergy) {
        super(energyContribution, new int[]{startPosition, endPosition});
        this.endMultiloopPoint = endMultiloopPoint;
        this.midMultiloopPoint = midMultiloopPoint;
        this.minimumFreeEnergy = minimumFreeEnergy;
        this.startMultiloopPoint = startMultiloopPoint;
    }

    private MultiLoopMinimumRnaStructureElement(MultiLoopMinimumRnaStructureElement multiLoopMinimumRnaStructureElement) {
        // Copies all four extra values as well as the superclass state.
        super(multiLoopMinimumRnaStructureElement);
        endMultiloopPoint = multiLoopMinimumRnaStructureElement.endMultiloopPoint;
        midMultiloopPoint = multiLoopMinimumRnaStructureElement.midMultiloopPoint;
        minimumFreeEnergy = multiLoopMinimumRnaStructureElement.minimumFreeEnergy;
        startMultiloopPoint = multiLoopMinimumRnaStructureElement.startMultiloopPoint;
    }

    @Override
    public Object clone() {
        return new MultiLoopMinimumRnaStructureElement(this);
    }

    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }

    @Override
    public Region getRegion() {
        // Code that asks every element for its region must skip this type.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] byStartList, RnaStructureElement[] byEndList, RnaStructureElement[] byPositionList) {
        // This element cannot be placed in the lookup arrays; calling this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();
    }
    @Override
    public String getEnergyContributionDescription(Sequence residues) {
        throw new UnsupportedOperationException();
    }
    @Override
    public String toString() {
        // The superclass text is followed by the four values, each preceded by the same separator
        // entry: for points 3, 7, 11 and energy -250 the tail is separator 3, separator 7,
        // separator 11, separator -250.
        return minimumStrings[2] + super.toString() + minimumStrings[1] + startMultiloopPoint + minimumStrings[1] + midMultiloopPoint + minimumStrings[1] + endMultiloopPoint + minimumStrings[1] + minimumFreeEnergy + "";
    }
    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon(minimumStrings[0]);
    }

    /**
     * Gives the end split point exactly as passed to the constructor.
     */
    public final int getEndMultiloopPoint() {
        return endMultiloopPoint;
    }

    public final int getMidMultiloopPoint() {
        return midMultiloopPoint;
    }

    /**
     * Holds the minimum free energy apart from the energy contribution kept by the superclass.
     */
    public final int getMinimumFreeEnergy() {
        return minimumFreeEnergy;
    }

    public final int getStartMultiloopPoint() {
        return startMultiloopPoint;
    }

    @Deprecated
    public MultiLoopMinimumRnaStructureElement() {
        // Final fields need a value, so this constructor sets all four to zero.
        endMultiloopPoint = 0;
        midMultiloopPoint = 0;
        minimumFreeEnergy = 0;
        startMultiloopPoint = 0;
    }
    @Deprecated
    public Object writeReplace() {
        // Java serialization writes this value object in place of the element; it receives only
        // the superclass state.
        MultiLoopMinimumRnaStructureElementValue preValue = new MultiLoopMinimumRnaStructureElementValue();
        super.writeReplace(preValue);
        return preValue;
    }
    @Deprecated
    public void restoreState(Object state) {
        // Throws ClassCastException if the state is not the matching value type.
        super.restoreState((MultiLoopMinimumRnaStructureElementValue) state);
    }


    /**
     * Label table: index 0 is the icon name, 1 the separator and 2 the prefix used by toString.
     */
    private static final String[] minimumStrings = {decode(""), decode(""), decode("")};

    // Decodes an XOR-obfuscated string constant
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
