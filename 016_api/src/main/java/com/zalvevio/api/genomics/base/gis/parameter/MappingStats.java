/*
 * Builds per-reference coverage visitors, one kind for each read-mapping statistic, that turn a
 * read alignment into position ranges fed to a caller-supplied CoverageAccumulator. Each
 * constant's createCoverageVisitor returns a visitor. Most visitors filter alignments by
 * multi-match count, pairing, direction, indels or mismatches, then reuse the shared
 * child-interval logic in AbstractCoverageVisitor. A few emit their own ranges: unaligned ends,
 * read start positions, and pair span weights. Positions at or past the reference length are
 * folded back by subtracting that length on TAIL visits. NO and HEAD visits keep positions below
 * it, and on these visits the shared logic and some visitors first report doneBefore.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Each constant overrides createCoverageVisitor, and the name and weighting flag passed to the
 * constructor drive its display text and isWeighted.
 */
public enum MappingStats {
    /**
     * The empty subclass keeps the default behaviour, so every alignment adds 1 over the merged
     * ranges of its children.
     */
    COVERAGE("Read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
            };
        }
    },
    MULTI_MATCH_COVERAGE("Non-specific read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    // Only alignments placed at more than one location count here; a count of 1 is
                    // left to SINGLE_MATCH_COVERAGE, so the two together split all counted reads.
                    if (1 < sla.getMultiMatchCount()) {
                        super.visitMatch(sla, wrap, accumulator);
                    }
                }
            };
        }
    },
    SINGLE_MATCH_COVERAGE("Specific read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    if (sla.getMultiMatchCount() == 1) {
                        super.visitMatch(sla, wrap, accumulator);
                    }
                }
            };
        }
    },
    UNALIGNED_ENDS_COVERAGE("Unaligned ends coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                // The reference length is read once per visitor and used below to decide which
                // side of the wrap a range falls on.
                private final int length = reference.getLength();
                // This state persists across every visitMatch call on this visitor and only grows,
                // which keeps the values sent to accumulator.doneBefore non-decreasing. Starting
                // at 0 also stops any range from going negative, since addCoverage clips to it.
                private int doneBefore = 0;

                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    if (wrap != Wrap.TAIL) {
                        // Unaligned prefixes reach left of the alignment start, so done-ness is
                        // only declared 1000 positions behind it. For example, a main start of
                        // 1500 gives doneBefore 500, and a prefix reaching left of 500 is later
                        // clipped by addCoverage.
                        doneBefore = Math.max(doneBefore, sla.getMainStartPosition() - MAX_UNALIGNED_PREFIX_LENGTH);
                        accumulator.doneBefore(doneBefore);
                    }
                    final int n = sla.getChildLocalAlignmentCount();
                    for (int i = 0; i < n; i++) {
                        final BasicLocalAlignment child = sla.getChildLocalAlignment(i);
                        // The prefix length is the gap between separator i and where the child's
                        // match starts in the read; that many positions are covered directly left
                        // of the child's main start.
                        final int childUnalignedPrefixLength = child.getMatchStartPosition() - sla.getChildLocalAlignmentSeparator(i);
                        final int mainStart = child.getMainStartPosition();
                        addWrappingCoverage(mainStart - childUnalignedPrefixLength, mainStart, wrap, accumulator);
                        // The suffix length is measured from the child's match end up to the next
                        // separator (i + 1), so the separators bound each child's part of the
                        // read.
                        final int childUnalignedSuffixLength = sla.getChildLocalAlignmentSeparator(i + 1) - child.getMatchEndPosition();
                        final int mainEnd = child.getMainEndPosition();
                        addWrappingCoverage(mainEnd, mainEnd + childUnalignedSuffixLength, wrap, accumulator);
                    }
                }

                // Routes a range by where it lies against the reference length. On TAIL visits
                // only the part past the length is added, shifted down by it; on NO/HEAD visits
                // the part below the length is added. An empty or reversed range adds nothing.
                private void addWrappingCoverage(int start, int end, Wrap wrap, CoverageAccumulator accumulator) {
                    if (start >= end) { // Are we done?
                        return;
                    }
                    if (end < length) { // Is this alignment all in the head?
                        if (wrap != Wrap.TAIL) {
                            addCoverage(start, end, accumulator);
                        }
                    } else if (start < length && end >= length) { // spans original read length?
                        switch (wrap) {
                            case TAIL:
                                addCoverage(0, end - length, accumulator);
                                break;
                            case NO:
                            case HEAD:
                                addCoverage(start, length, accumulator);
                                break;
                        }
                    } else { // all in the tail
                        if (start >= length) {
                            if (wrap != Wrap.TAIL) {
                                addCoverage(start - length, end - length, accumulator);
                            }
                        }
                    }
                }

                private void addCoverage(int start, int end, CoverageAccumulator accumulator) {
                    // Clipping to doneBefore keeps coverage from landing before a position already
                    // reported as done, which the accumulator contract forbids.
                    start = Math.max(start, doneBefore);
                    if (start >= end) {
                        return;
                    }
                    accumulator.coverage(start, end, 1);
                }
            };
        }
    },
    NON_PERFECT_MATCH_COVERAGE("Non-perfect read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                // One residue iterator is made per visitor and reused for every mismatch count
                // against the reference.
                private final BulkByteIterator mainResidues = reference.getResidueIterator();

                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    // Because of short-circuiting, mismatches are only counted when there are no
                    // indels; either kind of difference makes the read count as non-perfect.
                    if (0 < sla.getIndelCount() || 0 < sla.getAlignedMismatchCount(mainResidues)) {
                        super.visitMatch(sla, wrap, accumulator);
                    }
                }
            };
        }
    },
    PAIRED_END_COVERAGE("Paired read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    if (sla instanceof PairedEndLocalAlignment) {
                        super.visitMatch(sla, wrap, accumulator);
                    }
                }
            };
        }
    },
    PAIRED_END_SPECIFIC_COVERAGE("Paired read specific coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    // Both conditions must hold: the alignment is a pair and it has exactly one
                    // placement.
                    if (sla instanceof PairedEndLocalAlignment && sla.getMultiMatchCount() == 1) {
                        super.visitMatch(sla, wrap, accumulator);
                    }
                }
            };
        }
    },
    /**
     * Weighted statistic: each position in a pair's span gets the pair's span size instead of 1,
     * so dividing by the plain pair coverage would give an average distance.
     */
    PAIRED_END_DISTANCE("Paired end distance", true) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    if (sla instanceof PairedEndLocalAlignment) {
                        final int start;
                        final int end;
                        switch (wrap) {
                            // On TAIL visits the covered range runs from 0 to the pair's end minus
                            // the reference length. Unlike the shared logic, nothing is reported
                            // to doneBefore on any wrap here.
                            case TAIL:
                                start = 0;
                                end = sla.getMainEndPosition() - reference.getLength();
                                accumulator.coverage(start, end, ((PairedEndLocalAlignment) sla).getMainSpanSize());
                                break;
                            case NO:
                            case HEAD:
                                start = sla.getMainStartPosition();
                                end = sla.getMainEndPosition();
                                accumulator.coverage(start, end, ((PairedEndLocalAlignment) sla).getMainSpanSize());
                                break;
                        }
                    }
                }
            };
        }
    },
    BROKEN_PAIR_COVERAGE("Broken pair coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    if (!(sla instanceof PairedEndLocalAlignment)) {
                        // Only unpaired alignments whose sequence still carries the
                        // "assembly_paired_end_info" annotation are counted, so reads that never
                        // had a mate are excluded.
                        if (sla.getBasicSequence().hasAnnotation("assembly_paired_end_info")) {
                            // Paired reads can only be broken if at first aligned:
                            super.visitMatch(sla, wrap, accumulator);
                        }
                    }
                }
            };
        }
    },
    READS_START_COVERAGE("Reads start coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            // The reference length is captured outside the visitor for both the wrap split and the
            // range check below.
            final int referenceLength = reference.getLength();
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    final boolean isTail = wrap == Wrap.TAIL;

                    // doneBefore is only reported on NO/HEAD visits and only while the start lies
                    // below the reference length, since a start past it belongs to the tail side.
                    if (!isTail && sla.getMainStartPosition() < referenceLength) {
                        accumulator.doneBefore(sla.getMainStartPosition());
                    }

                    for (int firstPosition : getFirstPositions(sla)) {
                        // Only positions on the side of the wrap currently being visited are counted
                        if (isTail && firstPosition >= referenceLength || !isTail && firstPosition < referenceLength) {
                            if (firstPosition >= referenceLength) {
                                firstPosition -= referenceLength;
                            }
                            if (!(firstPosition >= 0 && firstPosition <= referenceLength)) {
                                throw new IllegalStateException();
                            }
                            // Each read start adds 1 to a single position, so the result is a
                            // histogram of start positions.
                            accumulator.coverage(firstPosition, firstPosition + 1, 1);
                        }
                    }
                }

                // Returns the position where each read begins. A pair yields one entry per mate,
                // left then right, and a read placed at several locations yields none.
                private List<Integer> getFirstPositions(CompoundLocalAlignment cla) {
                    // Small handling below for non-specifically mapped reads, which we don't want to consume here:
                    final ScatteredLocalAlignment rootSla = cla.getRootLocalAlignment();
                    // The check is on the root alignment, so a mate inherits its pair's
                    // multi-match status through the recursion below.
                    if (rootSla != null && rootSla.getMultiMatchCount() > 1) {
                        return Collections.emptyList();
                    }
                    if (cla instanceof PairedEndLocalAlignment) {
                        List<Integer> firstPositions = new ArrayList<Integer>();
                        final PairedEndLocalAlignment pela = (PairedEndLocalAlignment) cla;
                        firstPositions.addAll(getFirstPositions(pela.getLeftLocalAlignment()));
                        firstPositions.addAll(getFirstPositions(pela.getRightLocalAlignment()));
                        return firstPositions;
                    } else {
                        final int firstPosition;
                        if (ReverseTools.isReversed(cla)) { // a reversed read starts at its last main position
                            // The end position is exclusive, so the last covered main position is
                            // one before it.
                            firstPosition = cla.getMainEndPosition() - 1;
                        } else {
                            firstPosition = cla.getMainStartPosition();
                        }
                        return Collections.singletonList(firstPosition);
                    }
                }
            };
        }
    },

    /**
     * Counter for forward-direction reads.
     */
    FORWARD_READ_COVERAGE("Forward read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    // For pairs, each mate is checked on its own and only the forward-facing mates
                    // are visited. Both calls pass the pair's own main start as the doneBefore
                    // position.
                    if (sla instanceof PairedEndLocalAlignment) {
                        PairedEndLocalAlignment pela = (PairedEndLocalAlignment) sla;
                        final CompoundLocalAlignment leftLocalAlignment = pela.getLeftLocalAlignment();
                        if (!ReverseTools.isReversed(leftLocalAlignment)) {
                            super.visitCompoundLocalAlignment(leftLocalAlignment, wrap, accumulator, sla.getMainStartPosition());
                        }
                        final CompoundLocalAlignment rightLocalAlignment = pela.getRightLocalAlignment();
                        if (!ReverseTools.isReversed(rightLocalAlignment)) {
                            super.visitCompoundLocalAlignment(rightLocalAlignment, wrap, accumulator, sla.getMainStartPosition());
                        }

                    } else {
                        if (!ReverseTools.isReversed(sla)) {
                            super.visitMatch(sla, wrap, accumulator);
                        }
                    }
                }
            };
        }
    },

    /**
     * Counter for reverse-direction reads.
     */
    REVERSE_READ_COVERAGE("Reverse read coverage", false) {
        @Override
        public CoverageVisitor createCoverageVisitor(final SymbolSource reference) {
            return new AbstractCoverageVisitor(reference) {
                @Override
                public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
                    // This mirrors FORWARD_READ_COVERAGE with the direction test inverted, so
                    // every mate or single read lands in exactly one of the two statistics.
                    if (sla instanceof PairedEndLocalAlignment) {
                        PairedEndLocalAlignment pela = (PairedEndLocalAlignment) sla;
                        final CompoundLocalAlignment leftLocalAlignment = pela.getLeftLocalAlignment();
                        if (ReverseTools.isReversed(leftLocalAlignment)) {
                            super.visitCompoundLocalAlignment(leftLocalAlignment, wrap, accumulator, sla.getMainStartPosition());
                        }
                        final CompoundLocalAlignment rightLocalAlignment = pela.getRightLocalAlignment();
                        if (ReverseTools.isReversed(rightLocalAlignment)) {
                            super.visitCompoundLocalAlignment(rightLocalAlignment, wrap, accumulator, sla.getMainStartPosition());
                        }

                    } else {
                        if (ReverseTools.isReversed(sla)) {
                            super.visitMatch(sla, wrap, accumulator);
                        }
                    }
                }
            };
        }
    };

    /**
     * The margin kept left of an alignment start for unaligned-prefix coverage; see
     * UNALIGNED_ENDS_COVERAGE.
     */
    private static final int MAX_UNALIGNED_PREFIX_LENGTH = 1000;

    public final String name;
    public final String nameNoCaps;
    /**
     * Only PAIRED_END_DISTANCE sets this, marking that its values are span sizes rather than read
     * counts.
     */
    public final boolean isWeighted;

    private MappingStats(String name, boolean isWeighted) {
        this.name = name;
        // The lower-case copy uses the default locale's toLowerCase rules.
        this.nameNoCaps = name.toLowerCase();
        this.isWeighted = isWeighted;
    }

    public String toString() {
        return name;
    }

    /**
     * Formats a value with grouping separators and no decimals, e.g. 12345.6 becomes "12,346".
     */
    public String getFormatString() {
        return "%,.0f";
    }

    /**
     * A new visitor should be made for each reference, since some visitors hold per-reference
     * state such as doneBefore or a residue iterator.
     */
    public abstract CoverageVisitor createCoverageVisitor(SymbolSource reference);

    /**
     * Callers pass a Wrap to say which side of the reference length is being visited; the
     * two-argument form means no wrapping.
     */
    public interface CoverageVisitor {
        public void visitMatch(ScatteredLocalAlignment sla, CoverageAccumulator accumulator);

        public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator);
    }

    public interface CoverageAccumulator {

        /**
         * Call back when 'all' positions before the given position are known to have a coverage of zero. Subsequent
         * calls must have argument greater than or equal to the previous argument.
         */
        public void doneBefore(int position);

        /**
         * Collect coverage for a range of positions.
         *
         * @param start start index (or position). Must be greater than or equal to start index of the last call.
         * @param end   end index (or position). Must be greater than or equal to start index of the last call.
         * @param value value to add to the coverage value for each position within the given range
         */
        public void coverage(int start, int end, int value);
    }

    /**
     * Holds the reference so that child alignment ranges can be clipped to, or shifted by, its
     * length.
     */
    private static abstract class AbstractCoverageVisitor implements CoverageVisitor {
        private final SymbolSource reference;

        public AbstractCoverageVisitor(SymbolSource reference) {
            this.reference = reference;
        }

        /**
         * Delegates with Wrap.NO, so subclasses that override only the three-argument form still
         * cover both entry points.
         */
        @Override
        public void visitMatch(ScatteredLocalAlignment sla, CoverageAccumulator accumulator) {
            visitMatch(sla, Wrap.NO, accumulator);
        }

        @Override
        public void visitMatch(ScatteredLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator) {
            visitCompoundLocalAlignment(sla, wrap, accumulator, sla.getMainStartPosition());
        }

        /**
         * Merges the child alignments' ranges so that each position gets at most 1 from one
         * alignment. The passed start is sent to doneBefore on NO/HEAD visits before any coverage
         * is emitted.
         */
        private void visitCompoundLocalAlignment(CompoundLocalAlignment sla, Wrap wrap, CoverageAccumulator accumulator,
                                                 int mainStartPosition) {
            // Overlapping intervals are only expected for paired reads
            final IntIntervals intervals = new IntIntervals(sla instanceof PairedEndLocalAlignment);
            switch (wrap) {
                case TAIL: {
                    final int n = sla.getChildLocalAlignmentCount();
                    for (int i = 0; i < n; i++) {
                        final BasicLocalAlignment bla = sla.getChildLocalAlignment(i);
                        // With reference length 1000, a child [950,1100) yields [0,100) here; a
                        // child wholly below 1000 gets an end of 0 or less and is dropped.
                        final int start = Math.max(0, bla.getMainStartPosition() - reference.getLength());
                        final int end = bla.getMainEndPosition() - reference.getLength();
                        if (start < end) {
                            intervals.add(start, end);
                        }
                    }
                    break;
                }
                case NO:
                case HEAD: {
                    accumulator.doneBefore(mainStartPosition);
                    final int n = sla.getChildLocalAlignmentCount();
                    for (int i = 0; i < n; i++) {
                        final BasicLocalAlignment bla = sla.getChildLocalAlignment(i);
                        final int start = bla.getMainStartPosition();
                        // The same child [950,1100) is cut to [950,1000) on NO/HEAD visits, so
                        // positions past the reference end are left to the TAIL visit.
                        final int end = Math.min(reference.getLength(), bla.getMainEndPosition());
                        if (start < end) {
                            intervals.add(start, end);
                        }
                    }
                    break;
                }
            }
            // Intervals come out in ascending order of start, which matches the accumulator's rule
            // that starts never decrease.
            for (int[] interval : intervals.getIntervals()) {
                accumulator.coverage(interval[0], interval[1], 1);
            }
        }
    }

    /**
     * Keeps a list of disjoint intervals sorted by start, with half-open ends; touching or
     * overlapping additions are merged into one interval.
     */
    static class IntIntervals {
        /**
         * When false, any overlap trips the assertion in duplicateDetected, provided the JVM runs
         * with assertions enabled.
         */
        private boolean duplicatesAllowed;

        public IntIntervals(boolean duplicatesAllowed) {
            this.duplicatesAllowed = duplicatesAllowed;
        }

        /**
         * This initializer runs before the constructor body, so the list exists before any add
         * call.
         */
        private List<int[]> intervals = new ArrayList<int[]>(4);

        /**
         * Walks the list to the first interval that could touch the new one, then inserts, widens
         * or merges it in place. The list stays sorted and disjoint throughout.
         */
        public void add(int start, int end) {
            for (ListIterator<int[]> it = intervals.listIterator(); it.hasNext(); ) {
                int[] interval = it.next();
                // Here the new interval starts at or before this one, so the enclosed intervals
                // are removed and the new one is inserted before the first one left or merged into
                // it.
                if (start <= interval[0]) {
                    // Any interval ending at or before the new end lies wholly inside the new one
                    // and is dropped. If none remain, the new interval is appended.
                    while (interval[1] <= end) { // More to the right
                        duplicateDetected();
                        it.remove(); // - our interval now encloses this interval, so it is clobbered
                        if (!it.hasNext()) { // We're done already - our end is now covered
                            it.add(new int[]{start, end});
                            return;
                        }
                        interval = it.next();
                    }
                    // For example, adding [5,8) to [[10,20)] lands here and gives [[5,8),[10,20)].
                    if (end < interval[0]) { // New interval
                        it.previous();
                        it.add(new int[]{start, end});
                    } else { // Merge 'intervals'
                        // Only a true overlap counts as a duplicate; end equal to the start just
                        // joins two touching intervals.
                        if (interval[0] < end) duplicateDetected();
                        interval[0] = start;
                    }
                    return;
                } else { // More to the right
                    // Here the new interval starts inside or right at the end of this one. For
                    // example, adding [15,30) to [[10,20)] gives [[10,30)], and adding [20,25) to
                    // it merges with no duplicate.
                    if (start <= interval[1]) { // possible overlap on the right
                        if (start < interval[1]) duplicateDetected();
                        if (end <= interval[1]) { // no new interval
                            return;
                        }
                        int newEnd = end;
                        // Later intervals starting at or before the new end are swallowed; the
                        // first one reaching past it extends the merged end and ends the scan.
                        while (it.hasNext()) {
                            int[] nextInterval = it.next();
                            if (nextInterval[0] > end) continue;
                            duplicateDetected();
                            it.remove();
                            if (nextInterval[1] > newEnd) {
                                newEnd = nextInterval[1];
                                break;
                            }
                        }
                        interval[1] = newEnd;
                        return;
                    }
                }
            }
            // No interval starts at or after the new start or reaches it, so the new interval goes
            // last, which keeps the list sorted.
            intervals.add(new int[]{start, end});
        }

        /**
         * Marks a position counted twice within one alignment, which is only expected when mates
         * of a pair overlap.
         */
        private void duplicateDetected() {
            // If this breaks, it means a duplicate coverage has arrived, but we are expecting only one count per position
            assert duplicatesAllowed;
        }

        /**
         * Returns the live list, in ascending order of start, rather than a snapshot.
         */
        public List<int[]> getIntervals() {
            return intervals;
        }
    }
}
