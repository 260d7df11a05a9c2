package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

import javax.swing.Icon;

/**
 * Colocates an arbitrary {@link MultiLoopMinimumRnaStructureElement} to the two positions where the leftmost and rightmost parts of the physical multi-loop structure will bind.
 * In order to fully define a multi-loop structure, the multi-loop bases under the closing bond must be specified. The opening multi-loop base pair does not fully describe
 * the multi-loop. In addition to the multi-loop specification, one may add the energy contributions coming from the unpaired multi-loop bases and the base-pairs made in
 * the multi-loop started by the opening multi-loop base pair.
 * 
 */
// TODO: Just clone, equality, and other field- and super class specific methods are usable. Do not use.
public class MultiLoopMinimumRnaStructureElementDecorator implements Colocatable {
    /**
     * The region is two one-base intervals, one at firstPos and one at lastPos.
     */
    private final MultiLoopMinimumRnaStructureElement inner;
    private final int firstPos, lastPos;
    private final Region region;

    public MultiLoopMinimumRnaStructureElementDecorator(RnaStructure structure, MultiLoopMinimumRnaStructureElement inner) {
        this.inner = inner;
        // Set lastPos to the position closest to the opening multiloop pair found in the structure data and verify by performing a walk down the structure data.

        int anchorPos = Math.max(inner.getStartPosition(), inner.getEndPosition());
        // The anchor is the larger of the two positions, which is the closing base of the opening
        // pair. If the walk rejects it, the search continues from the base after it.
        boolean lastPosFound = checkIsLastMultiLoopPos(structure, anchorPos);
        if (lastPosFound) {
            lastPos = anchorPos;
        } else {
            lastPos = findLastLoopPos(structure, anchorPos + 1);
        }

        // firstPos is the partner of lastPos, so the two ends of the region are the two bases of
        // one pair.
        firstPos = structure.getMatchPosition(this.lastPos);

        // The end is exclusive, so each interval covers one base. With firstPos 4 and lastPos 20
        // the region is [4,5) and [20,21).
        Interval start = new SimpleInterval(firstPos, firstPos + 1);
        Interval end = new SimpleInterval(lastPos, lastPos + 1);
        region = new Region(Arrays.asList(start, end));
    }

    /**
     * Walks inward from both sides of the candidate's pair. forward starts after the partner and
     * skips unpaired bases; backward starts before the candidate and skips unpaired bases. Returns
     * false if the cursors meet or if forward pairs directly with backward. Returns true once both
     * cursors stand on paired bases that are not paired with each other. Only one cursor moves per
     * step, so the cursors meet only if the candidate's partner lies before it.
     */
    private boolean checkIsLastMultiLoopPos(RnaStructure structure, int candidateLastPos) {
        int backward = candidateLastPos - 1;
        int forward = structure.getMatchPosition(candidateLastPos) + 1;
        while (forward != backward) {
            if (structure.getMatchPosition(forward) == backward) {
                return false;
            } else if (!structure.isPaired(forward)) {
                forward++;
            } else if (structure.isPaired(backward)) {
                return true;
            } else {
                backward--;
            }
        }
        return false;
    }

    /**
     * Scans forward and jumps over each helix that opens on the way. Returns the first closing
     * base that is not inside a skipped helix. Nothing bounds the loop, so a closing match must
     * exist at or after searchPos.
     */
    private int findLastLoopPos(RnaStructure structure, int searchPos) {
        while (true) {
            if (structure.isOpeningMatch(searchPos)) {
                // Skip over the nested helix to the position after its closing base
                searchPos = structure.getMatchPosition(searchPos);
            } else if (structure.isClosingMatch(searchPos)) {
                return searchPos;
            }
            searchPos++;
        }
    }

    public MultiLoopMinimumRnaStructureElement getInner() {
        return inner;
    }

    public int getFirstPosition() {
        return firstPos;
    }

    public int getLastPosition() {
        return lastPos;
    }

    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
        // Colocated only at firstPos, not at lastPos.
        AbstractRnaStructureElement.colocate(structures, getFirstPosition(), this);
    }

    public int getEnergyContribution() {
        return inner.getEnergyContribution();
    }

    public String getDescription() {
        return "Multi loop opened";
    }

    public String getEnergyContributionDescription(Sequence sequence) {
        // Positions are shown 1-based, so firstPos 4 and lastPos 20 print as (5, 21).
        return "Multi loop opened at (" + (firstPos + 1) + ", " + (lastPos + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    public String getEnergyContributionForColocation(Colocation element, Sequence sequence) {
        return "Multi loop opened: " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    public String getFeatureType() {
        return null;
    }

    public Region getRegion() {
        return region;
    }

    public double getProbability() {
        // The probability comes from the wrapped element.
        return inner.getProbability();
    }

    public String toString() {
        return "MultiLoopMinimumRnaStructureElementDecorator[" + getFirstPosition() + ", " + getLastPosition() + ", " + inner + "]";
    }

    public Icon getIcon() {
        return inner.getIcon();
    }

}
