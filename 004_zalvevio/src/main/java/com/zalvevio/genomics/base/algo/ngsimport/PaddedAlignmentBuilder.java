/*
 * Splits one SAM record aligned to a padded reference into segments, one per skip operator plus a
 * last one, and builds a local alignment per segment into caller-supplied arrays. positions must
 * be sorted ascending because it is binary searched; a reference column found in it is recorded
 * with its first flag false, others with it true. computeAlignments walks the CIGAR twice with a
 * PaddedCigarVisitor: the first pass adds each segment's column count to residueCounts, the second
 * fills per-segment indicator arrays sized from those counts, creates each alignment and stores
 * each later segment's match start into matchStarts at the slot before it.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

import java.util.Arrays;

import net.sf.samtools.SAMRecord;

final class PaddedAlignmentBuilder
{
    private final SAMRecord record;
    private final int[] positions;
    private final int[] matchStarts;
    private final int[] residueCounts;
    private final BasicLocalAlignment[] alignments;
    
    PaddedAlignmentBuilder(final SAMRecord record, final int[] positions, final int[] residueCounts, final int[] matchStarts, final BasicLocalAlignment[] alignments) {
        this.record = record;
        this.positions = positions;
        this.residueCounts = residueCounts;
        this.matchStarts = matchStarts;
        this.alignments = alignments;
    }
    
    /**
     * The second pass sizes its arrays from the counts the first writes, so the order matters;
     * residueCounts needs one slot per segment.
     */
    public void computeAlignments() {
        // First pass: count the columns of each segment.
        SamImportTools.walk(this.record.getCigar(), new PaddedCigarVisitor(this.record.getAlignmentStart() - 1) {
            int at = 0;
            
            @Override
            void recordBase(final boolean insertedBase, final boolean isResidue) {
                final int[] residueCounts = PaddedAlignmentBuilder.this.residueCounts;
                final int at = this.at;
                ++residueCounts[at];
            }
            
            @Override
            void flushPadding(final int paddingCount) {
                // A skip or the end closes a segment, so later bases count into the next slot.
                ++this.at;
            }
        });
        // Second pass: fill the indicator arrays and build one alignment per segment.
        SamImportTools.walk(this.record.getCigar(), new PaddedCigarVisitor(this.record.getAlignmentStart() - 1) {
            int at = 0;
            int within = 0;
            // Field initializers run in order, so at is already 0 here and the arrays fit the
            // first segment.
            boolean[] insertionIndicatorScratch = new boolean[PaddedAlignmentBuilder.this.residueCounts[this.at]];
            boolean[] sequenceIndicatorScratch = new boolean[PaddedAlignmentBuilder.this.residueCounts[this.at]];
            private int searchFrom;
            
            @Override
            void recordBase(final boolean insertedBase, final boolean isResidue) {
                this.insertionIndicatorScratch[this.within] = insertedBase;
                this.sequenceIndicatorScratch[this.within] = isResidue;
                ++this.within;
            }
            
            @Override
            public void readOffset(final int offset) {
                this.searchFrom = offset;
            }
            
            @Override
            void flushPadding(final int paddingCount) {
                PaddedAlignmentBuilder.this.alignments[this.at] = SamImportTools.createAlignment(paddingCount, this.insertionIndicatorScratch, this.searchFrom, this.sequenceIndicatorScratch);
                // On success the next segment searches after this one's matched residues; on null
                // it skips this segment's residue columns instead, e.g. 5 true residue flags
                // advance searchFrom by 5.
                if (PaddedAlignmentBuilder.this.alignments[this.at] != null) {
                    if (this.at > 0) {
                        PaddedAlignmentBuilder.this.matchStarts[this.at - 1] = PaddedAlignmentBuilder.this.alignments[this.at].getMatchStartPosition();
                    }
                    this.searchFrom = PaddedAlignmentBuilder.this.alignments[this.at].getMatchStartPosition() + PaddedAlignmentBuilder.this.alignments[this.at].getMatchResidueCount();
                }
                else {
                    for (final boolean b : this.sequenceIndicatorScratch) {
                        if (b) {
                            ++this.searchFrom;
                        }
                    }
                }
                // The end callback also flushes, so the last segment does not advance at or
                // allocate arrays beyond residueCounts.
                if (this.at < PaddedAlignmentBuilder.this.residueCounts.length - 1) {
                    ++this.at;
                    this.insertionIndicatorScratch = new boolean[PaddedAlignmentBuilder.this.residueCounts[this.at]];
                    this.sequenceIndicatorScratch = new boolean[PaddedAlignmentBuilder.this.residueCounts[this.at]];
                    this.within = 0;
                }
            }
        });
    }
    
    // Returns the insertion index of the position and the number of padding positions directly before it.
    private DoubleInt findPadding(final int position) {
        // The run counts entries directly before position at consecutive values; e.g. positions
        // {3,5,6,7} and 7 give index 3 and run 2, while 4 gives insertion point 1 and run 0.
        int searchResult = Arrays.binarySearch(this.positions, position);
        final int insertionPoint = 0 <= searchResult ? searchResult : ~searchResult;
        if (0 <= searchResult) {
            while (searchResult > 0 && this.positions[searchResult - 1] == position - (insertionPoint - searchResult) - 1) {
                --searchResult;
            }
            return new DoubleInt(insertionPoint, insertionPoint - searchResult);
        }
        return new DoubleInt(insertionPoint, 0);
    }
    
    private abstract class PaddedCigarVisitor extends SamImportTools.CigarVisitor
    {
        private int refPosition;
        private int positionIndex;
        /**
         * Reference position minus the count of positions entries below it; e.g. 10 with 3 entries
         * gives 7, passed as the first argument of createAlignment when a segment flushes.
         */
        private int gapOffset;
        /**
         * Padding columns owed before the next match, from the run findPadding returns.
         */
        private int pendingPadding;
        
        PaddedCigarVisitor(final int refStart) {
            this.setRefPosition(refStart);
        }
        
        private void setRefPosition(final int refPosition) {
            this.refPosition = refPosition;
            final DoubleInt pos = PaddedAlignmentBuilder.this.findPadding(refPosition);
            this.positionIndex = pos.n1;
            this.gapOffset = refPosition - this.positionIndex;
            this.pendingPadding = pos.n2;
        }
        
        @Override
        public final void match(final int block) {
            // Post-decrement leaves the counter below zero after the loop, so only the first match
            // after a reposition emits these columns; a run of 2 emits two columns with both flags
            // false.
            while (0 < this.pendingPadding--) {
                this.recordBase(false, false);
            }
            int i = 0;
            while (i < block) {
                // A column whose reference position is in positions gets first flag false and
                // consumes that entry; others get it true; both have residue flag true.
                if (this.positionIndex != PaddedAlignmentBuilder.this.positions.length && PaddedAlignmentBuilder.this.positions[this.positionIndex] == this.refPosition) {
                    this.recordBase(false, true);
                    ++this.positionIndex;
                }
                else {
                    this.recordBase(true, true);
                }
                ++this.refPosition;
                ++i;
            }
        }
        
        @Override
        public final void padding(final int paddingLength) {
            throw new IllegalArgumentException("Cannot use padding against a padded reference");
        }
        
        @Override
        public final void skip(final int skipCount) {
            // The flush must happen before repositioning, since it uses the old gapOffset.
            this.flushPadding(this.gapOffset);
            this.setRefPosition(this.refPosition + skipCount);
        }
        
        @Override
        public final void insertion(final int insertLen) {
            throw new IllegalArgumentException("Cannot use insertions against a padded reference");
        }
        
        @Override
        public final void deletion(final int deletionLength) {
            int i = 0;
            while (i < deletionLength) {
                if (this.positionIndex != PaddedAlignmentBuilder.this.positions.length && PaddedAlignmentBuilder.this.positions[this.positionIndex] == this.refPosition) {
                    this.recordBase(false, false);
                    ++this.positionIndex;
                }
                else {
                    this.recordBase(true, false);
                }
                ++this.refPosition;
                ++i;
            }
        }
        
        @Override
        public final void end() {
            this.flushPadding(this.gapOffset);
        }
        
        abstract void recordBase(final boolean p0, final boolean p1);
        
        abstract void flushPadding(final int p0);
    }
}
