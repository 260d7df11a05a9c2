/*
 * Presents a SequenceList as a MultiIndexer in which every sequence is laid out ungapped from
 * column 0, so an alignment position and a sequence position are the same number. The alignment
 * length is the longest sequence's length, taken from the list statistics. Sequences are addressed
 * by IndexSequenceLocator values whose index is the position in the list. Each sequence has
 * exactly one child, and there is no main sequence and no special sequence. The instance keeps
 * only the list reference, which every method reads through.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SimpleAlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SequenceListIndexer implements MultiIndexer {

    private final SequenceList list;

    public SequenceListIndexer(final SequenceList list) {
        this.list = list;
    }

    @Override
    public SequenceListIndexer getConcurrentInstance() {
        // The indexer holds no per-call state besides the shared list, so the same instance serves
        // concurrent callers.
        return this;
    }

    @Override
    public int getAlignmentPosition(final SequenceLocator locator, final int offsetInChild, final boolean toLeft) {
        // The locator and toLeft are ignored; the offset is only clamped to [0, length], e.g. with
        // length 10 an offset of 12 gives 10 and -3 gives 0.
        if (offsetInChild < 0) {
            return 0;
        }
        final int length = getLength();
        if (length < offsetInChild) {
            return length;
        }
        return offsetInChild;
    }

    @Override
    public Iterator<AlignmentColumnEntry> getAlignmentColumn(final int alignmentPosition) {
        // Valid columns are 0 to getLength() - 1; getLength() is recomputed from the statistics on
        // each call.
        if ((alignmentPosition < 0) || getLength() <= alignmentPosition) {
            throw new IndexOutOfBoundsException("position (" + alignmentPosition + ") is out of bounds [0.." + getLength() + "[");
        }
        return new Iterator<AlignmentColumnEntry>() {
            // The list view is fetched once per iterator, and this field must be declared before
            // next so that findNext sees it when next is initialised.
            private IoList<BasicSequence> ioList = list.asIoListofBasicSequences();
            private AlignmentColumnEntry next = findNext(null);

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public AlignmentColumnEntry next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                final AlignmentColumnEntry tmp = next;
                next = findNext(next);
                return tmp;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            // skips sequences too short to reach the column
            private AlignmentColumnEntry findNext(final AlignmentColumnEntry current) {
                // Resumes scanning at the sequence after the one of the previous entry; e.g. with
                // lengths 5, 2 and 7 and column 3, it yields sequence 0, skips sequence 1 and then
                // yields sequence 2.
                int seqNo = current == null ? 0 : indexOf(current.getSequenceLocator()) + 1;
                while (seqNo < ioList.size()) {
                    if (ioList.get(seqNo).getLength() > alignmentPosition) {
                        break;
                    }
                    ++seqNo;
                }
                if (seqNo == ioList.size()) {
                    return null;
                }
                // Because sequences are ungapped, the sequence position stored in the entry equals
                // the column.
                return new SimpleAlignmentColumnEntry(alignmentPosition, IndexSequenceLocator.valueOf(seqNo), alignmentPosition);
            }
        };
    }

    @Override
    public Alphabet getAlphabet() {
        return list.getAlphabet();
    }

    @Override
    public BasicSequence getBasicSequence(final SequenceLocator locator) {
        return list.asIoListofBasicSequences().get(indexOf(locator));
    }

    @Override
    public int getLength() {
        // Every sequence starts at column 0, so the longest sequence sets the alignment length.
        return list.getStatistics().getMaxSequenceLength();
    }

    @Override
    public boolean isCircular() {
        return false;
    }

    @Override
    public int getSequenceStart(final SequencePart part) {
        return getSequenceStart(part.locator());
    }

    @Override
    public int getSequenceEnd(final SequencePart part) {
        return getSequenceEnd(part.locator());
    }

    @Override
    public int getSequencePosition(final SequencePart part, final int alignmentPosition) {
        return getSequencePosition(part.locator(), 0, alignmentPosition);
    }

    @Override
    public boolean isCovering(final SequencePart part, final int alignmentPosition) {
        return isCovering(part.locator(), alignmentPosition);
    }

    @Override
    public BasicIndexer getMainIndexer() {
        // There is no main sequence, which matches getMainLocator returning null.
        throw new IllegalStateException();
    }

    @Override
    public SequenceLocator getMainLocator() {
        return null;
    }

    @Override
    public int getMinimumChildDistance(final SequenceLocator locator) {
        // Each sequence has a single child, so no distance between children exists.
        return Integer.MAX_VALUE;
    }

    @Override
    public SequenceList getObject() {
        return list;
    }

    @Override
    public Region getSelection(final SequenceLocator locator) {
        return getSequence(locator).getSelection().getRegion();
    }

    @Override
    public Sequence getSequence(final SequenceLocator locator) {
        return list.getSequence(indexOf(locator));
    }

    @Override
    public int getSequenceChildCount(final SequenceLocator locator) {
        return 1;
    }

    @Override
    public int getSequenceChildSeparator(final SequenceLocator locator, final int childIndex) {
        // Child 0 starts at 0; any other child index maps to the end of the sequence.
        return childIndex == 0 ? 0 : getBasicSequence(locator).getLength();
    }

    @Override
    public int getSequenceChildIndex(final SequenceLocator locator, final int sequencePosition) {
        return 0;
    }

    @Override
    public int getSequenceCount(final boolean includeSpecial, final boolean includeRegular) {
        // This indexer has no special sequences, so includeSpecial has no effect on the count.
        return includeRegular ? list.size() : 0;
    }

    @Override
    public int getSequenceEnd(final SequenceLocator locator) {
        return getBasicSequence(locator).getLength();
    }

    @Override
    public int getSequenceEnd(final SequenceLocator locator, final int childIndex) {
        return getBasicSequence(locator).getLength();
    }

    @Override
    public SequenceLocator getSequenceLocator(final BasicSequence sequence) {
        // The sequence is found through its ID, not its identity, and a negative result from the
        // list means the ID is absent.
        final int seqNo = list.getSequenceNumber(sequence.getId());
        if (seqNo < 0) {
            throw new IllegalArgumentException("Unknown sequence " + sequence);
        }
        return IndexSequenceLocator.valueOf(seqNo);
    }

    @Override
    public Iterator<SequenceLocator> getSequenceLocators(final boolean includeSpecial, final boolean includeRegular) {
        final int end = list.size();
        // When regular sequences are excluded, start equals end, which yields an empty iterator.
        final int start = includeRegular ? 0 : end;
        return getSequenceLocators(start, end);
    }

    @Override
    public Iterator<SequenceLocator> getSequenceLocators(final SequenceLocator start, final SequenceLocator end) {
        // The end locator is exclusive; a null start means index 0 and a null end means the
        // current list size.
        return getSequenceLocators(start == null ? 0 : indexOf(start), end == null ? list.size() : indexOf(end));
    }

    private Iterator<SequenceLocator> getSequenceLocators(final int start, final int end) {
        if (end < start) {
            throw new IllegalArgumentException("end less than start");
        }
        return new Iterator<SequenceLocator>() {
            private int seqNo = start;

            @Override
            public boolean hasNext() {
                return seqNo < end;
            }

            @Override
            public SequenceLocator next() {
                // Once seqNo reaches the exclusive end, any further call fails instead of
                // producing locators past the range.
                if (seqNo == end) {
                    throw new NoSuchElementException();
                }
                return IndexSequenceLocator.valueOf(seqNo++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public int getSequencePosition(final SequenceLocator locator, final int childIndex, final int alignmentPosition) {
        final BasicSequence sequence = getBasicSequence(locator);
        final int length = sequence.getLength();
        // Positions inside the sequence map to themselves.
        if (alignmentPosition < length) {
            return alignmentPosition;
        }
        // Past the end, the bitwise complement of the length is returned, which is always
        // negative; e.g. for length 4 and position 6 the result is ~4 = -5, and applying ~ again
        // recovers 4.
        return ~length;
    }

    @Override
    public int getSequenceStart(final SequenceLocator locator) {
        return 0;
    }

    @Override
    public int getSequenceStart(final SequenceLocator locator, final int childIndex) {
        return 0;
    }

    @Override
    public int getStep(final SequenceLocator locator) {
        return 1;
    }

    @Override
    public boolean isCovering(final SequenceLocator locator, final int alignmentPosition) {
        // Coverage is the half-open range [0, length), since every sequence starts at column 0
        // without gaps.
        return 0 <= alignmentPosition && alignmentPosition < getBasicSequence(locator).getLength();
    }

    @Override
    public boolean isCovering(final SequenceLocator locator, final int childIndex, final int alignmentPosition) {
        return isCovering(locator, alignmentPosition);
    }

    @Override
    public boolean knowsAlignmentPositions(final SequenceLocator locator) {
        return true;
    }

    @Override
    public boolean isIncludingUnalignedEnds() {
        return false;
    }

    private int indexOf(final SequenceLocator locator) {
        // Only IndexSequenceLocator values are accepted; any other locator type fails with a
        // ClassCastException here.
        return ((IndexSequenceLocator) locator).getIndex();
    }

}
