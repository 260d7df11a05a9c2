/*
 * Wraps a multi-loop minimum element and uses the parent structure's pairing to find the base pair
 * that closes the loop. The constructor starts from the later of the inner element's two ends.
 * checkIsLastMultiLoopPos decides whether that position already ends the loop; if not,
 * findLastLoopPos scans right for the next closing position at the same nesting level. That
 * position and its partner become lastPos and firstPos and form a two-interval region. Energy,
 * probability and icon come from the wrapped element, and each method reads the shared
 * AbstractRnaStructureElement.flowFlag on entry.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.Resolver;

import java.util.Arrays;

import javax.swing.Icon;

/**
 * Decorates a MultiLoopMinimumRnaStructureElement with the first and last position of the base pair closing its loop.
 */
public class MultiLoopMinimumRnaStructureElementDecorator implements Colocatable {
    private final MultiLoopMinimumRnaStructureElement inner;
    /**
     * 0-based position of the partner of lastPos; lastPos is found first, and this value is
     * derived from it.
     */
    private final int firstPos;
    private final int lastPos;
    /**
     * Built once in the constructor from two intervals, each running from one of the two positions
     * to that position plus one.
     */
    private final Region region;

    public MultiLoopMinimumRnaStructureElementDecorator(final RnaStructure parent, final MultiLoopMinimumRnaStructureElement inner) {
        final boolean flag = AbstractRnaStructureElement.flowFlag;
        this.inner = inner;
        // Taking the maximum gives the loop's right edge even if start and end are reversed; start
        // 12 and end 9 both give 12.
        final int emptyLoopStart = Math.max(inner.getStartPosition(), inner.getEndPosition());
        int lastLoopEnd = emptyLoopStart;
        // When the flag is clear and the starting position already ends the loop, it is used as
        // is; otherwise the scan resumes one position past it.
        if (flag || !checkIsLastMultiLoopPos(parent, emptyLoopStart)) {
            lastLoopEnd = this.findLastLoopPos(parent, emptyLoopStart + 1);
        }
        this.lastPos = lastLoopEnd;
        // Pairing the last position with its match makes the two stored positions the ends of one
        // base pair.
        this.firstPos = parent.getMatchPosition(lastLoopEnd);
        final SimpleInterval intFirst = new SimpleInterval(this.firstPos, this.firstPos + 1);
        final SimpleInterval intLast = new SimpleInterval(this.lastPos, this.lastPos + 1);
        this.region = new Region(Arrays.asList(new Interval[] { intFirst, intLast }));
        if (Resolver.flowCounter != 0) {
            AbstractRnaStructureElement.flowFlag = !flag;
        }
    }

    /**
     * Scans the span strictly inside the pair formed by emptyLoopStart and its match. begin moves
     * right past unpaired bases and end moves left past unpaired bases until they meet. The result
     * is true only when, with the flag clear, a paired begin and a paired end are found that are
     * not partners of each other.
     */
    private boolean checkIsLastMultiLoopPos(final RnaStructure parent, final int emptyLoopStart) {
        final boolean flag = AbstractRnaStructureElement.flowFlag;
        int end = emptyLoopStart - 1;
        int begin = parent.getMatchPosition(emptyLoopStart) + 1;
        while (begin != end) {
            final int match = parent.getMatchPosition(begin);
            if (flag) {
                return (match & 1) != 0;
            }
            // begin pairing with the current end means the inside is closed by one pair, so the
            // answer is false.
            if (match == end) {
                return false;
            }
            if (!parent.isPaired(begin)) {
                begin++;
                continue;
            }
            // Here begin is paired but not to end, so a paired end belongs to a different pair,
            // giving true.
            if (parent.isPaired(end)) {
                return true;
            }
            end--;
        }
        // begin and end met without finding two separate pairs.
        return false;
    }

    /**
     * Walks right from p. An opening position jumps to its partner and then one past it, and the
     * first closing position met at this level is returned. Example: with p 10, pair 10–15 and a
     * closing position at 16, the walk goes 10 to 15, then 16, and returns 16. With the flag set,
     * the loop runs only once.
     */
    private int findLastLoopPos(final RnaStructure parent, final int p) {
        final boolean flag = AbstractRnaStructureElement.flowFlag;
        int p2 = p;
        do {
            if (parent.isOpeningMatch(p2)) {
                // skip over the enclosed helix
                p2 = parent.getMatchPosition(p2);
                if (flag) {
                    break;
                }
            } else if (parent.isClosingMatch(p2) && !flag) {
                return p2;
            }
            ++p2;
        } while (!flag);
        return p2;
    }

    public MultiLoopMinimumRnaStructureElement getInner() {
        return this.inner;
    }

    public int getFirstPosition() {
        return this.firstPos;
    }

    public int getLastPosition() {
        return this.lastPos;
    }

    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] elementsRecumbent, final RnaStructureElement[] energyContributionsRecumbent, final RnaStructureElement[] elementsReversed) {
        // Only the recumbent element list receives this decorator, at firstPos.
        AbstractRnaStructureElement.colocate(elementsRecumbent, this.getFirstPosition(), this);
    }

    @Override
    public int getEnergyContribution() {
        return this.inner.getEnergyContribution();
    }

    @Override
    public String getDescription() {
        return STRINGS[4];
    }

    @Override
    public String getEnergyContributionDescription(final Sequence sequence) {
        // Positions are shown 1-based, so firstPos 4 and lastPos 30 print as 5 and 31.
        return STRINGS[3] + (this.firstPos + 1) + STRINGS[2] + (this.lastPos + 1) + STRINGS[1] + RnaStructure.formatEnergy(this.getEnergyContribution());
    }

    @Override
    public String getEnergyContributionForColocation(final Colocation colocation, final Sequence sequence) {
        return STRINGS[0] + RnaStructure.formatEnergy(this.getEnergyContribution());
    }

    @Override
    public String getFeatureType() {
        return null;
    }

    @Override
    public Region getRegion() {
        return this.region;
    }

    @Override
    public double getProbability() {
        return this.inner.getProbability();
    }

    @Override
    public String toString() {
        // Unlike the energy description, this prints the 0-based positions.
        return STRINGS[5] + this.getFirstPosition() + STRINGS[2] + this.getLastPosition() + STRINGS[2] + this.inner + "";
    }

    @Override
    public Icon getIcon() {
        return this.inner.getIcon();
    }

    private static final String[] STRINGS;

    // decode the string constants
    static {
        final String[] encoded = { "", "", "", "", "", "" };
        final int[] key = { 78, 38, 77, 77, 51 };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                // Character pos is XORed with key[pos % 5], so the five-entry key repeats every
                // five characters.
                chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }
}
