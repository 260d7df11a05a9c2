/*
 * Splits one SAM record into segments at each skip operator and builds a local alignment per
 * segment. positions here holds each segment's column count: the first CIGAR walk adds to it, so
 * it needs one slot per segment and starts from its existing values. The second walk fills two
 * flag arrays per segment, the first true for match and deletion columns and the second true for
 * match and insertion columns, then creates each alignment and records each later segment's match
 * start in matchStarts at the slot before it.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

import java.util.Arrays;

import net.sf.samtools.SAMRecord;

final class ReadAlignmentCalculator
{
    private final SAMRecord record;
    private final int[] positions;
    private final int[] matchStarts;
    private final BasicLocalAlignment[] alignments;
    
    public ReadAlignmentCalculator(final SAMRecord record, final int[] positions, final int[] matchStarts, final BasicLocalAlignment[] alignments) {
        this.record = record;
        this.positions = positions;
        this.matchStarts = matchStarts;
        this.alignments = alignments;
    }
    
    void computeAlignments() {
        // First pass: count the columns of each segment.
        SamImportTools.walk(this.record.getCigar(), new SamImportTools.CigarVisitor() {
            int index = 0;
            int pendingLength = 0;
            int consumed = 0;
            
            @Override
            public void match(final int n) {
                ReadAlignmentCalculator.this.positions[this.index] += n;
                this.pendingLength = 0;
                this.consumed = 0;
            }
            
            @Override
            public void skip(final int skipLength) {
                ++this.index;
                if (skipLength == 0) {
                    // A zero-length skip carries the insertion and padding columns since the last
                    // match or deletion into the next segment: I2 N0 I3 counts 2 then 5.
                    this.pendingLength = this.consumed;
                }
                else {
                    this.pendingLength = 0;
                }
            }
            
            @Override
            public void insertion(final int insertionLength) {
                ReadAlignmentCalculator.this.positions[this.index] += insertionLength + this.pendingLength;
                this.consumed += this.pendingLength + insertionLength;
                this.pendingLength = 0;
            }
            
            @Override
            public void padding(final int paddingLength) {
                // Padding only counts when an insertion follows, so P1 I2 adds 3 columns while P1
                // M2 adds 2.
                this.pendingLength += paddingLength;
            }
            
            @Override
            public void deletion(final int deletionLength) {
                ReadAlignmentCalculator.this.positions[this.index] += deletionLength;
                this.pendingLength = 0;
                this.consumed = 0;
            }
        });
        // A mutable holder so the anonymous visitor can advance the 0-based reference start of
        // each segment.
        final SingleInt mainStart = new SingleInt(this.record.getAlignmentStart() - 1);
        // Second pass: fill the indicator arrays and build one alignment per segment.
        SamImportTools.walk(this.record.getCigar(), new SamImportTools.ClippingCigarVisitor() {
            int index = 0;
            int pendingLength = 0;
            int consumed = 0;
            boolean[] firstFlags = new boolean[ReadAlignmentCalculator.this.positions[this.index]];
            boolean[] secondFlags = new boolean[ReadAlignmentCalculator.this.positions[this.index]];
            int fillPos = 0;
            int refCursor = 0;
            int alignedLength = 0;
            
            @Override
            public void readOffset(final int offset) {
                // The reported offset starts the read-side search, and padding seen before it is
                // dropped.
                this.refCursor = offset;
                this.pendingLength = 0;
            }
            
            @Override
            public void match(final int matchLength) {
                Arrays.fill(this.secondFlags, this.fillPos, this.fillPos + matchLength, true);
                Arrays.fill(this.firstFlags, this.fillPos, this.fillPos + matchLength, true);
                this.fillPos += matchLength;
                this.alignedLength += matchLength;
                this.pendingLength = 0;
                this.consumed = 0;
            }
            
            @Override
            public void padding(final int paddingLength) {
                this.pendingLength += paddingLength;
            }
            
            @Override
            public void hardClip(final int length) {
            }
            
            @Override
            public void skip(final int skipCount) {
                if (skipCount == 0) {
                    this.pendingLength = this.consumed;
                }
                else {
                    this.pendingLength = 0;
                }
                // The alignment uses the segment's reference start before it is advanced below.
                ReadAlignmentCalculator.this.alignments[this.index] = SamImportTools.createAlignment(mainStart.n, this.firstFlags, this.refCursor, this.secondFlags);
                // On success the next search starts after the matched residues; on null it skips
                // the segment's read columns instead.
                if (ReadAlignmentCalculator.this.alignments[this.index] != null) {
                    if (this.index > 0) {
                        ReadAlignmentCalculator.this.matchStarts[this.index - 1] = ReadAlignmentCalculator.this.alignments[this.index].getMatchStartPosition();
                    }
                    this.refCursor = ReadAlignmentCalculator.this.alignments[this.index].getMatchStartPosition() + ReadAlignmentCalculator.this.alignments[this.index].getMatchResidueCount();
                }
                else {
                    for (final boolean b : this.secondFlags) {
                        if (b) {
                            ++this.refCursor;
                        }
                    }
                }
                ++this.index;
                this.firstFlags = new boolean[ReadAlignmentCalculator.this.positions[this.index]];
                this.secondFlags = new boolean[ReadAlignmentCalculator.this.positions[this.index]];
                this.fillPos = 0;
                // Matched and deleted lengths plus the skip advance the start: start 101 with M5
                // D2 N10 goes from 100 to 117.
                this.alignedLength += skipCount;
                mainStart.n += this.alignedLength;
                this.alignedLength = 0;
            }
            
            @Override
            public void insertion(final int insertionLength) {
                this.consumed += this.pendingLength + insertionLength;
                // Padding columns before an insertion get both flags false, mirroring the count
                // from the first walk, including padding carried over a zero-length skip.
                if (this.pendingLength > 0) {
                    Arrays.fill(this.secondFlags, this.fillPos, this.fillPos + this.pendingLength, false);
                    Arrays.fill(this.firstFlags, this.fillPos, this.fillPos + this.pendingLength, false);
                    this.fillPos += this.pendingLength;
                    this.pendingLength = 0;
                }
                // Inserted columns set only the second flag; the first keeps its default false.
                Arrays.fill(this.secondFlags, this.fillPos, this.fillPos + insertionLength, true);
                this.fillPos += insertionLength;
            }
            
            @Override
            public void deletion(final int deletionLength) {
                Arrays.fill(this.firstFlags, this.fillPos, this.fillPos + deletionLength, true);
                this.fillPos += deletionLength;
                this.alignedLength += deletionLength;
                this.pendingLength = 0;
                this.consumed = 0;
            }
            
            @Override
            public void end() {
                if (this.index > 0) {
                    // The last segment's preceding slot gets the current read cursor rather than a
                    // computed match start.
                    ReadAlignmentCalculator.this.matchStarts[this.index - 1] = this.refCursor;
                }
                ReadAlignmentCalculator.this.alignments[this.index] = SamImportTools.createAlignment(mainStart.n, this.firstFlags, this.refCursor, this.secondFlags);
            }
        });
    }
}
