/*
 * Counts, per read group, the orientation of each properly paired read pair, then sets each
 * group's read orientation to its most frequent one. addPair is called per pair and
 * applyOrientations once afterwards; groups with no counted pairs keep their orientation.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.samtools.SAMRecord;

final class ReadOrientationCounter
{
    /**
     * Only groups with at least one counted pair get an entry.
     */
    Map<ReadGroupId, MapOfCounts<PairedSequenceListTools.ReadOrientation>> countsByGroup;
    
    ReadOrientationCounter() {
        this.countsByGroup = new HashMap<ReadGroupId, MapOfCounts<PairedSequenceListTools.ReadOrientation>>();
    }
    
    public void addPair(final ReadGroupId group, final SAMRecord first, final SAMRecord second) {
        // Pairs without a group, or with either read not flagged as a proper pair, are not
        // counted.
        if (group == null || !first.getProperPairFlag() || !second.getProperPairFlag()) {
            return;
        }
        MapOfCounts<PairedSequenceListTools.ReadOrientation> found = this.countsByGroup.get(group);
        if (found == null) {
            found = MapOfCounts.createEmpty();
            this.countsByGroup.put(group, found);
        }
        final PairedSequenceListTools.ReadOrientation orientation = this.orientationOf(first, second);
        found.add(orientation, 1);
    }
    
    private PairedSequenceListTools.ReadOrientation orientationOf(final SAMRecord record, final SAMRecord mate) {
        // Which read is left is decided by the first-of-pair flag, not by position; positions only
        // set the direction.
        final SAMRecord leftmost = record.getFirstOfPairFlag() ? record : mate;
        final SAMRecord rightmost = (leftmost == record) ? mate : record;
        return this.toOrientation(leftmost.getAlignmentStart() <= rightmost.getAlignmentStart(), leftmost.getReadNegativeStrandFlag(), rightmost.getReadNegativeStrandFlag());
    }
    
    public void applyOrientations(final Iterator<ReadGroup> groupIterator) {
        final Map<ReadGroupId, PairedSequenceListTools.ReadOrientation> orientations = this.findDominantOrientations();
        while (groupIterator.hasNext()) {
            final ReadGroup group = groupIterator.next();
            final PairedSequenceListTools.ReadOrientation orientation = orientations.get(group.getId());
            if (orientation != null) {
                group.setReadOrientation(orientation);
            }
        }
    }
    
    private Map<ReadGroupId, PairedSequenceListTools.ReadOrientation> findDominantOrientations() {
        final Map<ReadGroupId, PairedSequenceListTools.ReadOrientation> orientations = new HashMap<ReadGroupId, PairedSequenceListTools.ReadOrientation>();
        for (final Map.Entry<ReadGroupId, MapOfCounts<PairedSequenceListTools.ReadOrientation>> item : this.countsByGroup.entrySet()) {
            // findMax picks each group's most counted orientation.
            orientations.put(item.getKey(), item.getValue().findMax());
        }
        return orientations;
    }
    
    PairedSequenceListTools.ReadOrientation toOrientation(final boolean leftToRight, final boolean reverseLeft, final boolean reverseRight) {
        // When the first read starts after its mate, both strand flags flip: first at 100 forward
        // with mate at 300 reverse gives valueOf(false, true), and first at 300 reverse with mate
        // at 100 forward gives the same.
        return PairedSequenceListTools.ReadOrientation.valueOf(reverseLeft ^ !leftToRight, reverseRight ^ !leftToRight);
    }
}
