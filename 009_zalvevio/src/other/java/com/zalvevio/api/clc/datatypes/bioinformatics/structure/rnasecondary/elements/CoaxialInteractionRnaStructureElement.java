/*
 * Models coaxial stacking as an atomic RNA structure element holding either four positions (two
 * base pairs) or six (two pairs followed by two intervening nucleotides), kept in constructor
 * order. A lazily built sorted copy of those positions backs every pair and intervening getter,
 * and the region, the residue registration and the energy text are all derived from it. Energy
 * text for elements colocated with this one is delegated to a ColocationSupport bound to this
 * instance. Intervening nucleotides can be turned into separate multi-loop nucleotide elements.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.CoaxialInteractionRnaStructureElementValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * Coaxial-Interactions represent basepairs stacking on top of each other.
 *
 * The positions hold two base pairs, optionally followed by two intervening
 * nucleotides.
 */
public final class CoaxialInteractionRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, UnpairedNucleotideProvider, Colocation, Colocatable {

// --- Private Fields
    private final transient ColocationSupport colocationSupport = new ColocationSupport(this);
    /**
     * Filled on first use by initSortedPos. Because it is transient, it is null after
     * deserialization or cloning and is then rebuilt from getPositions().
     */
    private transient int[] sortedPos;
    /**
     * Caches the result of getRegion. Being transient, it is rebuilt on the first call after
     * deserialization or cloning.
     */
    private transient Region region;

    // Encoded text constants, decoded when the class is loaded
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Each character is XORed with one of five fixed keys, chosen by its index modulo 5, and the
     * result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

// --- Constructor(s)
    public CoaxialInteractionRnaStructureElement(int energyContribution, int firstPairStart, int firstPairEnd, int secondPairStart, int secondPairEnd) {
        // Four-position form, so hasInterveningNucleotides() is false and
        // getInterveningNucleotidePositions() returns null.
        super(energyContribution, new int[]{firstPairStart, firstPairEnd, secondPairStart, secondPairEnd});
    }

    public CoaxialInteractionRnaStructureElement(int energyContribution, int firstPairStart, int firstPairEnd, int secondPairStart, int secondPairEnd, int firstInterveningPos, int secondInterveningPos) {
        // Six-position form, where indices 4 and 5 hold the two intervening nucleotides.
        super(energyContribution, new int[]{firstPairStart, firstPairEnd, secondPairStart, secondPairEnd, firstInterveningPos, secondInterveningPos});
    }

    private CoaxialInteractionRnaStructureElement(CoaxialInteractionRnaStructureElement original) {
        super(original);
    }

    @Override
    public Object clone() {
        // The copy gets a fresh ColocationSupport bound to itself, so colocated elements are not
        // carried over, and both caches start empty.
        return new CoaxialInteractionRnaStructureElement(this);
    }

// --- Public Methods
    public int[] getBasePairPositions() {
        // Returns the first four positions unsorted, in constructor order, unlike the getters
        // below, which read the sorted copy. A new array is returned, so changing it leaves the
        // stored positions alone.
        int[] positions = new int[4];
        System.arraycopy(getPositions(), 0, positions, 0, 4);
        return positions;
    }

    public int[] getInterveningNucleotidePositions() {

        // Only the six-position form has intervening nucleotides.
        if (getPositions().length != 6) {
            return null;
        }

        int[] positions = new int[2];
        System.arraycopy(getPositions(), 4, positions, 0, 2);
        return positions;
    }

    public int getFirstPairStart() {
        initSortedPos();
        // After initSortedPos this is the smallest of the four pair positions, since the lower end
        // of each pair comes first and the pair with the lower start is placed first.
        return sortedPos[0];

    }

    public int getFirstPairEnd() {
        initSortedPos();
        return sortedPos[1];
    }

    public int getSecondPairStart() {
        initSortedPos();
        return sortedPos[2];
    }

    public int getSecondPairEnd() {
        initSortedPos();
        return sortedPos[3];
    }

    public boolean hasInterveningNucleotides() {
        initSortedPos();
        return sortedPos.length > 4;
    }

    /**
     * Precondition: hasInterveningNucleotides() must be true, otherwise index 4 is out of bounds
     * and an ArrayIndexOutOfBoundsException is thrown.
     */
    public int getFirstInterveningNucleotide() {
        initSortedPos();
        return sortedPos[4];
    }

    public int getSecondInterveningNucleotide() {
        initSortedPos();
        return sortedPos[5];
    }

    @Override
    public void addReferenceToStructureLists(
            /*inout*/RnaStructureElement[] primaryStructure,
            RnaStructureElement[] secondaryStructure,
            RnaStructureElement[] tertiaryStructure
    ) {
        // Only the two pair starts are registered, using COLOCATE_OR_FAIL, while the intervening
        // nucleotides use FAIL. Pair ends and the secondary and tertiary arrays are left
        // untouched.
        setAtResiduePosition(primaryStructure, getFirstPairStart(), AbstractRnaStructureElement.CollisionMode.COLOCATE_OR_FAIL);
        setAtResiduePosition(primaryStructure, getSecondPairStart(), AbstractRnaStructureElement.CollisionMode.COLOCATE_OR_FAIL);
        if (hasInterveningNucleotides()) {
            setAtResiduePosition(primaryStructure, getFirstInterveningNucleotide(), CollisionMode.FAIL);
            setAtResiduePosition(primaryStructure, getSecondInterveningNucleotide(), CollisionMode.FAIL);
        }
    }

    /**
     * Sorts once per instance. For example, {10, 2, 30, 25} becomes {2, 10, 25, 30}, and {40, 50,
     * 5, 8} becomes {5, 8, 40, 50}. Partners stay together, and the intervening pair is ordered on
     * its own.
     */
    private void initSortedPos() {
        if (sortedPos != null) {
            return;
        }
        // Clone from unsorted positions
        sortedPos = getPositions().clone();

        if (sortedPos[0] > sortedPos[1]) {
            swap(0, 1);
        }
        if (sortedPos[2] > sortedPos[3]) {
            swap(2, 3);
        }
        if (sortedPos[0] > sortedPos[2]) {
            // Both swaps are needed to move whole pairs: swapping only 0 and 2 would separate each
            // start from its partner end.
            swap(0, 2);
            swap(1, 3);
        }
        if (sortedPos.length > 4) {
            if (sortedPos[4] > sortedPos[5]) {
                swap(4, 5);
            }
        }
    }

    private void swap(int i, int j) {
        int t = sortedPos[i];
        sortedPos[i] = sortedPos[j];
        sortedPos[j] = t;
    }

    @Override
    public Region getRegion() {
        // Each position becomes a one-wide interval [p, p+1). For pairs (2, 10) and (25, 30) this
        // gives [2,3), [10,11), [25,26) and [30,31), which are then passed through
        // RegionTools.getOrderedRegionWithoutOverlaps.
        if (region == null) {
            initSortedPos();
            List<SimpleInterval> elements = new ArrayList<SimpleInterval>(sortedPos.length);
            elements.add(new SimpleInterval(getFirstPairStart(), getFirstPairStart() + 1));
            elements.add(new SimpleInterval(getFirstPairEnd(), getFirstPairEnd() + 1));
            elements.add(new SimpleInterval(getSecondPairStart(), getSecondPairStart() + 1));
            elements.add(new SimpleInterval(getSecondPairEnd(), getSecondPairEnd() + 1));
            if (hasInterveningNucleotides()) {
                elements.add(new SimpleInterval(getFirstInterveningNucleotide(), getFirstInterveningNucleotide() + 1));
                elements.add(new SimpleInterval(getSecondInterveningNucleotide(), getSecondInterveningNucleotide() + 1));
            }
            region = new Region(elements);
            region = RegionTools.getOrderedRegionWithoutOverlaps(region);
        }
        return region;
    }

    @Override
    public String getDescription() {
        return STRINGS[5];
    }

    @Override
    public String getEnergyContributionDescription(Sequence refSeq) {
        // Positions are printed one-based in sorted order, so pairs (2, 10) and (25, 30) appear as
        // 3, 11 and 26, 31, joined by the STRINGS constants and followed by the formatted energy.
        String result = STRINGS[1] + (getFirstPairStart() + 1) + STRINGS[2] +
                (getFirstPairEnd() + 1) + STRINGS[4] +
                (getSecondPairStart() + 1) + STRINGS[2] +
                (getSecondPairEnd() + 1) + STRINGS[3] + RnaStructure.formatEnergy(getEnergyContribution());
        // Colocated descriptions are appended on a new line, and only when at least one element is
        // attached.
        if (colocationSupport.hasColocatedElements()) {
            result += Platform.getLineSeparator() + colocationSupport.getEnergyContributionDescription(refSeq);
        }
        return result;
    }

    @Override
    public String getEnergyContributionForColocation(Colocation mainElement, Sequence refSeq) {
       // Chooses which pair to report. If the main element's region starts at this element's
       // second pair start (for example 25), the first pair is printed (3, 11); otherwise the
       // second pair is printed.
       int firstEnd = mainElement.getRegion().getFirstPos().getMin() == getSecondPairStart() ? 1 : 0;
        return STRINGS[6] + ((firstEnd == 1 ? getFirstPairStart() : getSecondPairStart()) + 1) + STRINGS[2] +
        ((firstEnd == 1 ? getFirstPairEnd() : getSecondPairEnd()) + 1) + STRINGS[3] + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public Icon getIcon() {

        // The icon is loaded again on every call from the key held in STRINGS[7].
        return IconLoader.loadIcon(STRINGS[7]);
    }

    @Override
    public String toString() {
        // Prefixes the superclass text with a class-specific constant.
        return
                STRINGS[0] +
                        super.toString() +
                        "";
    }

    @Override
    public List<RnaStructureElement> createUnpairedNucleotideElements() {
        // Four-position elements yield an immutable empty list.
        if (!hasInterveningNucleotides()) {
            return Collections.emptyList();
        }
        // Uses the intervening positions in constructor order, not sorted. Each becomes a
        // MultiLoopNucleotideRnaStructureElement with 0 as its first argument, and the list handed
        // out is unmodifiable.
        int[] positions = getInterveningNucleotidePositions();
        List<RnaStructureElement> elements = new ArrayList<RnaStructureElement>(positions.length);
        for (int i = 0; i < positions.length; i++) {
            elements.add(new MultiLoopNucleotideRnaStructureElement(0,positions[i]));
        }
        return Collections.unmodifiableList(elements);
    }

    @Override
    public void addColocatedElement(Colocatable element) {
        // Delegates to the shared support object, which also supplies the text appended in
        // getEnergyContributionDescription.
        colocationSupport.addColocatedElement(element);
    }

    @Override
    public List<Colocatable> getColocatedElements() {
        return colocationSupport.getColocatedElements();
    }

// --- Serialization methods
    /**
     * Constructor for de-serialization.
     */
    @Deprecated
    public CoaxialInteractionRnaStructureElement() {
    }

    /**
     * Serialization method.
     *
     * @return A Serializable object representing this instance.
     */
    @Deprecated
    public Object writeReplace() {
        // The superclass copies its state into the value object. sortedPos, region and the
        // colocated elements are not written by this method.
        CoaxialInteractionRnaStructureElementValue result = new CoaxialInteractionRnaStructureElementValue();
        super.writeReplace(result);

        return result;
    }

    /**
     * De-Serialization method.
     *
     * @param object Serializable object to de-serialize.
     */
    @Deprecated
    public void restoreState(Object object) {
        // The argument must be a CoaxialInteractionRnaStructureElementValue, or the cast throws
        // ClassCastException.
        super.restoreState((CoaxialInteractionRnaStructureElementValue) object);
    }

    private static final long serialVersionUID = -3607861516971812412L;
}
