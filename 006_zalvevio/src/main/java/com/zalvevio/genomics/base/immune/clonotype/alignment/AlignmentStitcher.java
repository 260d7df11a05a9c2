/*
 * Stitches several per-segment alignments of one read into a single alignment against a reference
 * made of consecutive segments. The constructor checks the inputs and records the stretch of
 * reference and read spanned from the first to the last non-null alignment. stitch then globally
 * aligns those two slices, pinned by fix points taken from each segment alignment, so the result
 * follows the segment alignments where they do not overlap. restitch cuts a stitched alignment
 * back into per-segment pieces by walking an old reference's segments, keeps the pieces whose
 * segment type and id reappear in a new reference, and stitches them again against the new one.
 */
package com.zalvevio.genomics.base.immune.clonotype.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.genomics.base.immune.alignment.Alignment;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeRead;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeReference;
import com.zalvevio.api.genomics.base.immune.alignment.DefaultAlignment;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.base.algo.alignment.pairwise.GlobalAligner;
import com.zalvevio.base.algo.alignment.pairwise.nice.AbstractAligner;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.eclipse.collections.api.list.primitive.MutableBooleanList;
import org.eclipse.collections.impl.factory.primitive.BooleanLists;

public class AlignmentStitcher {
    private final ClonotypeRead match;
    private final List<Alignment> alignments;
    /**
     * Positions in alignments of the non-null entries, in order; these double as segment indexes
     * when looking up segment starts.
     */
    private final int[] nonNullIndexes;
    private final ClonotypeReference reference;
    /**
     * Slice bounds used by stitch: the reference from startInMain up to endInMain and the read
     * from startInMatch up to endInMatch, end exclusive; fix points and the resulting alignment
     * are relative to the two starts.
     */
    private final int startInMain;
    private final int startInMatch;
    private final int endInMain;
    private final int endInMatch;
    /**
     * Set only by stitch and null until then.
     */
    private BasicLocalAlignment bla;


    private AlignmentStitcher(ClonotypeRead match, List<Alignment> alignments, ClonotypeReference reference) {
        // alignments is indexed by segment, one entry per reference segment, with null where a
        // segment has no alignment.
        if (alignments.size() != reference.getNumberOfSegments()) {
            throw new IllegalArgumentException("Alignments and main sequences should have the same size, got " + alignments.size() + " and " + reference.getNumberOfSegments());
        }
        if (alignments.size() < 2) {
            throw new IllegalArgumentException("At least 2 alignments are needed for stitching them together");
        }
        this.match = match;
        nonNullIndexes = IntStream.range(0, alignments.size()).filter(index -> alignments.get(index) != null).toArray();
        // Only non-null entries are compared, by their start on the read; equal starts are
        // accepted.
        for (int i = 1; i < nonNullIndexes.length; i++) {
            if (alignments.get(nonNullIndexes[i - 1]).getStart() > alignments.get(nonNullIndexes[i]).getStart()) {
                throw new IllegalArgumentException("Alignments need to be sorted after the positions on the match sequence, but found consecutive alignments with starts " + alignments.get(nonNullIndexes[i - 1]).getStart() + " and " + alignments.get(nonNullIndexes[i]).getStart());
            }
        }
        this.alignments = alignments;
        this.reference = reference;
        final Alignment firstAlignment = alignments.get(nonNullIndexes[0]);
        this.startInMain = firstAlignment.getBasicLocalAlignment().getMainStartPosition();
        this.startInMatch = firstAlignment.getStart();
        final int lastNonEmptyIndex = nonNullIndexes[nonNullIndexes.length - 1];
        final Alignment lastAlignment = alignments.get(lastNonEmptyIndex);
        // The last alignment's main end is relative to its segment, so the segment start is added
        // to make it a reference position.
        this.endInMain = reference.getSegmentStart(lastNonEmptyIndex) + lastAlignment.getBasicLocalAlignment().getMainEndPosition();
        this.endInMatch = lastAlignment.getEnd();
    }

    private void stitch() {
        // The aligner sees only the two slices, so positions in its result count from 0 at
        // startInMain and startInMatch.
        final GlobalAligner aligner = SimpleMatcher.getDefaultAligner();
        final byte[] mainSymbols = Arrays.copyOfRange(reference.getSymbols(), startInMain, endInMain);
        final byte[] matchSymbols = Arrays.copyOfRange(match.getSymbols(), startInMatch, endInMatch);
        aligner.setSequenceOne(mainSymbols);
        aligner.setSequenceTwo(matchSymbols);
        final List<FixPoint> fixPoints = getFixPoints();
        ((AbstractAligner) aligner.getLowLevelAligner()).setFixPoints(fixPoints);
        bla = (BasicLocalAlignment) aligner.getAlignment();
    }

    private List<FixPoint> getFixPoints() {
        // start and end line up with nonNullIndexes because both filter out nulls in the same list
        // order.
        int[] start = alignments.stream().filter(Objects::nonNull).mapToInt(Alignment::getStart).toArray();
        int[] end = alignments.stream().filter(Objects::nonNull).mapToInt(Alignment::getEnd).toArray();
        final int n = nonNullIndexes.length;
        List<FixPoint> fixPoints = new ArrayList<>();
        // Each segment's read region is clipped so it does not overlap its neighbours, and no two
        // segments pin the same read positions; the overlap is left to the aligner. Example:
        // alignments on read 0–10 and 8–20 give regions 0–8 and 10–20, leaving 8–10 unpinned.
        for (int i = 0; i < n; i++) {
            int from = start[i];
            if (i > 0) {
                from = Math.max(end[i - 1], start[i]);
            }
            int to = end[i];
            if (i < n - 1) {
                to = Math.min(to, start[i + 1]);
            }
            final int nonNullIndexe = nonNullIndexes[i];
            final List<FixPoint> fixPointsForBla = getFixPoints(from, to, alignments.get(nonNullIndexe), reference.getSegmentStart(nonNullIndexe));
            fixPoints.addAll(fixPointsForBla);
        }
        return fixPoints;
    }

    private static void validate(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("Start cannot be larger than end, got " + start + " and " + end);
        }
    }

    /**
     * Requires alignment start <= start <= end <= alignment end on the read; otherwise validate
     * throws IllegalArgumentException.
     */
    private List<FixPoint> getFixPoints(int start, int end, Alignment alignment, int segmentStart) {
        validate(start, end);
        final BasicLocalAlignment bla = alignment.getBasicLocalAlignment();
        int matchStart = alignment.getStart();
        validate(matchStart, start);
        // A read position equals a match position of the segment alignment plus skippedFromMatch.
        int skippedFromMatch = matchStart - bla.getMatchStartPosition();
        int regionMatchStart = Math.max(start, matchStart) - skippedFromMatch;
        // shiftMatchBy maps the segment alignment's match positions straight into the read slice
        // that begins at startInMatch; shiftMainBy maps segment-relative reference positions into
        // the reference slice that begins at startInMain.
        int shiftMatchBy = skippedFromMatch - startInMatch;
        int matchEnd = alignment.getEnd();
        validate(end, matchEnd);
        int regionMatchEnd = Math.min(end, matchEnd) - skippedFromMatch;
        int shiftMainBy = segmentStart - startInMain;
        return getFixedPoints(regionMatchStart, regionMatchEnd, bla, shiftMatchBy, shiftMainBy);
    }

    /**
     * Walks the alignment column by column while tracking the main and match positions; each
     * boolean says whether a column consumes a residue on that side, so a gap column advances only
     * one index.
     */
    static List<FixPoint> getFixedPoints(int regionMatchStart, int regionMatchEnd, BasicLocalAlignment bla, int matchShift, int mainShift) {
        final int matchLength = bla.getMatchLength();
        boolean[] mainResidues = bla.getMainResidues(0, matchLength);
        boolean[] matchResidues = bla.getMatchResidues(0, matchLength);
        List<FixPoint> fixPoints = new ArrayList<>();
        int mainIndex = bla.getMainStartPosition();
        int matchIndex = bla.getMatchStartPosition();
        for (int j = 0; j < mainResidues.length; j++) {
            // A point is emitted at the boundary before each column once the match position
            // reaches regionMatchStart. Example with all-match columns from 0/0, region 2 to 3 and
            // zero shifts: points (2,2) and (3,3), then the match position reaches 4 and the loop
            // breaks.
            if (matchIndex >= regionMatchStart) {
                fixPoints.add(getFixPoint(mainShift + mainIndex, matchShift + matchIndex));
            }
            if (mainResidues[j]) {
                mainIndex++;
            }
            if (matchResidues[j]) {
                matchIndex++;
            }
            if (matchIndex > regionMatchEnd) {
                break;
            }
        }
        // The closing point pins the position reached after the last walked column, here (4,4) in
        // the example above, whether the loop broke or ran to the end.
        fixPoints.add(getFixPoint(mainShift + mainIndex, matchShift + matchIndex));
        return fixPoints;
    }

    private static FixPoint getFixPoint(int mainIndex, int matchIndex) {
        // A point ties one main position to one read position, so start and end are equal on both
        // sides.
        return new FixPoint(mainIndex, mainIndex, matchIndex, matchIndex);
    }

    public static Alignment stitch(ClonotypeRead read, List<Alignment> alignments, ClonotypeReference reference) {
        final AlignmentStitcher alignmentStitcher = new AlignmentStitcher(read, alignments, reference);
        alignmentStitcher.stitch();
        // The slice starts are passed along so the slice-relative positions of bla map back to the
        // reference and the read.
        final Alignment stichedAlignment = new DefaultAlignment(alignmentStitcher.startInMain, alignmentStitcher.startInMatch, alignmentStitcher.bla);
        return stichedAlignment;
    }

    public static Alignment restitch(ClonotypeRead read, Alignment stichedAlignment, ClonotypeReference oldReference, ClonotypeReference newReference) {
        if (ClonotypeReference.sameContents(oldReference, newReference)) {
            return stichedAlignment;
        }
        final int nOld = oldReference.getSegmentId().length;
        final int nNew = newReference.getSegmentId().length;
        boolean[] mainResidues = stichedAlignment.getMainResidues();
        boolean[] matchResidues = stichedAlignment.getMatchResidues();
        int mainStartPosition = stichedAlignment.getMainStartPosition();
        int matchStartPosition = stichedAlignment.getMatchStartPosition();
        int indexInOld = 0;
        int indexInNew = 0;
        int i = 0;
        final List<Alignment> unstitchedAlignments = new ArrayList<>();
        // Segment types are walked in comparator order in both references; when the old type sorts
        // after the new one, the new segment has no counterpart and gets null.
        while (indexInOld < nOld && indexInNew < nNew) {
            final SegmentType newSegmentType = newReference.getSegmentType(indexInNew);
            final SegmentType oldSegmentType = oldReference.getSegmentType(indexInOld);
            final int compareSegmentType = SegmentType.getComparator().compare(oldSegmentType, newSegmentType);
            if (compareSegmentType > 0) {
                unstitchedAlignments.add(null);
                indexInNew++;
                continue;
            }
            final MutableBooleanList main = BooleanLists.mutable.empty();
            final MutableBooleanList match = BooleanLists.mutable.empty();
            final int referenceStart = oldReference.getSegmentStart(indexInOld);
            final int referenceEnd = indexInOld + 1 < nOld ? oldReference.getSegmentStart(indexInOld + 1) : oldReference.getLength();
            // Columns are consumed until this old segment's reference bases are covered; only the
            // first segment starts partway in, at mainStartPosition, which is reset to 0 after
            // each segment.
            final int basesToCoverFromReference = referenceEnd - referenceStart - mainStartPosition;
            int copiedFromReference = 0;
            int copiedFromMatch = 0;
            while (i < mainResidues.length) {
                final boolean mainResidue = mainResidues[i];
                final boolean matchResidue = matchResidues[i];
                main.add(mainResidue);
                match.add(matchResidue);
                i++;
                if (matchResidue) {
                    copiedFromMatch++;
                }
                if (mainResidue) {
                    copiedFromReference++;
                    if (copiedFromReference == basesToCoverFromReference) {
                        break;
                    }
                }
            }
            // Columns right after the segment that hold read bases but no reference base
            // (insertions) go to this segment before the next one begins.
            while (i < mainResidues.length) {
                final boolean mainResidue = mainResidues[i];
                final boolean matchResidue = matchResidues[i];
                if (!matchResidue || mainResidue) {
                    break;
                }
                i++;
                copiedFromMatch++;
            }
            // When the old type sorts before the new one, the columns are consumed and dropped
            // with no list entry, and only the old index advances.
            if (compareSegmentType == 0) {
                final String newSegmentId = newReference.getSegmentId(indexInNew);
                final String oldSegmentId = oldReference.getSegmentId(indexInOld);
                final boolean sameId = newSegmentId.equals(oldSegmentId);
                // A piece is kept only for a segment of the same type and id that covers at least
                // one reference base and one read base; otherwise the entry is null.
                if (sameId && copiedFromReference > 0 && copiedFromMatch > 0) {
                    final Alignment copiedAlignment = new DefaultAlignment(mainStartPosition, main.toArray(), matchStartPosition, match.toArray());
                    unstitchedAlignments.add(copiedAlignment);
                } else {
                    unstitchedAlignments.add(null);
                }
                indexInNew++;
            }
            mainStartPosition = 0;
            // matchStartPosition moves to the read position where the next piece begins.
            matchStartPosition += copiedFromMatch;
            indexInOld++;
        }
        // New segments left without an old counterpart get null, so the list has exactly one entry
        // per new segment, as the constructor requires.
        while (indexInNew < nNew) {
            unstitchedAlignments.add(null);
            indexInNew++;
        }
        return AlignmentStitcher.stitch(read, unstitchedAlignments, newReference);
    }
}
