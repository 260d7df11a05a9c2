/*
 * Adapts a SequenceList to the MultiIndexer interface by treating each sequence as an ungapped row
 * addressed by its list index through IndexSequenceLocator. Alignment positions equal sequence
 * positions, and the alignment length is the list's maximum sequence length taken from its
 * statistics. Every sequence has exactly one child, spanning from zero to the sequence length.
 * Column iteration and locator iteration are done lazily by anonymous iterators that read the list
 * at each step. The only state is the wrapped list, so getConcurrentInstance returns this same
 * object.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SimpleAlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class provides a MultiIndexer based on the SequenceList.
 */
public final class SequenceListIndexer implements MultiIndexer {
    /**
     * The wrapped list; every query reads through to it, so later changes to the list show up in
     * later calls.
     */
    private final SequenceList list;

    public SequenceListIndexer(SequenceList list) {
        super();
        this.list = list;
    }

    /**
     * Creates and returns an Iterator for traversing the entries of an alignment column.
     * <p/>
     * Precondition: 0 <= alignmentPosition < length -> exception is thrown if not so.
     *
     * @param alignmentPosition the alignment position
     * @return an iterator for traversing the alignment column
     */
    public Iterator<AlignmentColumnEntry> getAlignmentColumn(final int alignmentPosition)
            throws IndexOutOfBoundsException {
        // The upper bound comes from getLength, the longest sequence; with lengths 5 and 8,
        // position 7 passes but 8 throws.
        if (0 > alignmentPosition || alignmentPosition >= getLength())
            throw new IndexOutOfBoundsException(
                    strings[2]
                            + alignmentPosition
                            + strings[1]
                            + getLength() + "");
        return new Iterator<AlignmentColumnEntry>() {
            // Fetched once when the iterator is created and then reused by every findNext step.
            private IoList<BasicSequence> ioList = list.asIoListofBasicSequences();
            // The first entry is searched for at construction, so hasNext only has to test for
            // null.
            private AlignmentColumnEntry next = findNext(null);

            public boolean hasNext() {
                return next != null;
            }

            public AlignmentColumnEntry next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                AlignmentColumnEntry res = next;
                // Advancing before returning keeps hasNext accurate about whether another covering
                // sequence exists.
                next = findNext(next);
                return res;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            private AlignmentColumnEntry findNext(AlignmentColumnEntry next) {
                // Resumes one past the index held by the previous entry's locator; the cast holds
                // because findNext only creates IndexSequenceLocator values.
                int index = next == null ? 0 : 1 + ((IndexSequenceLocator) next.getSequenceLocator()).index;
                // Skips sequences too short to reach the column; with lengths 3, 10 and 2 at
                // position 5, only index 1 is returned.
                while (index < ioList.size()
                        && ioList.get(index).getLength() <= alignmentPosition)
                    index++;
                // Both the alignment and the sequence position of the entry are alignmentPosition,
                // because rows carry no gaps.
                return index == ioList.size() ? null : new SimpleAlignmentColumnEntry(
                        alignmentPosition,
                        IndexSequenceLocator.valueOf(index),
                        alignmentPosition);
            }
        };
    }

    public int getAlignmentPosition(
            SequenceLocator locator,
            int sequencePosition,
            boolean includeEnd) {
        // Clamps into the range 0 to getLength(), ignoring the locator and includeEnd; with length
        // 8, -3 gives 0, 12 gives 8 and 4 stays 4.
        return sequencePosition < 0 ? 0 :
                sequencePosition > getLength()
                        ? getLength()
                        : sequencePosition;
    }

    public Alphabet getAlphabet() {
        return list.getAlphabet();
    }

    public BasicSequence getBasicSequence(SequenceLocator locator) {
        // The locator must be an IndexSequenceLocator; its index is applied directly to a fresh
        // IoList view of the list.
        return list.asIoListofBasicSequences().get(((IndexSequenceLocator) locator).index);
    }

    public int getLength() {
        // The statistics contract allows -1 when the maximum is unknown, in which case
        // getAlignmentColumn rejects every position.
        return list.getStatistics().getMaxSequenceLength();
    }

    public BasicIndexer getMainIndexer() {
        // No main sequence is tracked: getMainIndexer throws and getMainLocator returns null.
        throw new IllegalStateException();
    }

    public SequenceLocator getMainLocator() {
        return null;
    }

    public int getMinimumChildDistance(SequenceLocator sequenceLocator) {
        // With a single child per sequence there is no distance between children, and the largest
        // int is returned.
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the SequenceList from which this Indexer was constructed.
     *
     * @return the SequenceList
     */
    public SequenceList getObject() {
        return list;
    }

    public Region getSelection(SequenceLocator locator) {
        return getSequence(locator).getSelection().getRegion();
    }

    public Sequence getSequence(SequenceLocator locator) {
        return list.getSequence(((IndexSequenceLocator) locator).index);
    }

    public int getSequenceChildCount(SequenceLocator locator) {
        return 1;
    }

    public int getSequenceChildSeparator(
            SequenceLocator sequenceLocator,
            int childIndex)
            throws IndexOutOfBoundsException {
        // Separator 0 is the start of the single child and any other index gives its end, so a
        // sequence of length 6 yields 0 and 6.
        if (childIndex == 0) {
            return 0;
        } else {
            return getBasicSequence(sequenceLocator).getLength();
        }
    }

    public int getSequenceChildIndex(SequenceLocator locator, int sequencePosition) {
        return 0;
    }

    public int getSequenceCount(boolean totalCount, boolean ignoreSpecial) {
        // Returns the list size only when ignoreSpecial is true and 0 otherwise; totalCount has no
        // effect.
        return ignoreSpecial ? list.size() : 0;
    }

    public int getSequenceEnd(SequenceLocator sequenceLocator) {
        return getBasicSequence(sequenceLocator).getLength();
    }

    public int getSequenceEnd(SequenceLocator locator, int childIndex)
            throws IndexOutOfBoundsException {
        return getBasicSequence(locator).getLength();
    }

    public SequenceLocator getSequenceLocator(BasicSequence sequence) {
        // The lookup goes by id rather than by object identity; a negative number means no
        // sequence with that id is in the list.
        final int index = list.getSequenceNumber(sequence.getId());
        if (index < 0)
            throw new IllegalArgumentException(strings[0] + sequence);
        return IndexSequenceLocator.valueOf(index);
    }

    public Iterator<SequenceLocator> getSequenceLocators(
            boolean totalCount,
            boolean excludeSpecial) {
        int end = list.size();
        // When excludeSpecial is false, start equals end and the resulting iterator is empty.
        int start = excludeSpecial ? 0 : end;
        return getSequenceLocators(start, end);
    }

    public Iterator<SequenceLocator> getSequenceLocators(
            SequenceLocator first,
            SequenceLocator last) {
        // A null bound maps to the list size, so a null first paired with a last before the end
        // makes the private overload throw; last itself is excluded from the range.
        int startIndex = first == null ? list.size() : ((IndexSequenceLocator) first).index;
        int endIndex = last == null ? list.size() : ((IndexSequenceLocator) last).index;
        return getSequenceLocators(startIndex, endIndex);
    }

    private Iterator<SequenceLocator> getSequenceLocators(final int startIndex, final int endIndex) {
        // Reversed ranges are rejected, while equal bounds give an empty iterator; the end bound
        // is exclusive.
        if (endIndex < startIndex)
            throw new IllegalArgumentException(strings[3]);
        return new Iterator<SequenceLocator>() {
            private int seqNo = startIndex;

            public boolean hasNext() {
                return seqNo < endIndex;
            }

            public SequenceLocator next() {
                if (seqNo == endIndex)
                    throw new NoSuchElementException();
                // The post-increment hands out the current index and moves on, so indexes
                // startIndex through endIndex - 1 are each returned once.
                return IndexSequenceLocator.valueOf(seqNo++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public int getSequencePosition(
            SequenceLocator locator,
            int childIndex,
            int position)
            throws IndexOutOfBoundsException {
        int length = getBasicSequence(locator).getLength();
        // Positions at or past the end return the bitwise complement of the length, which is
        // negative; length 6 and position 9 give -7, and ~(-7) recovers 6.
        return position < length ? position : ~length;
    }

    public int getSequenceStart(SequenceLocator sequenceLocator) {
        return 0;
    }

    public int getSequenceStart(SequenceLocator locator, int childIndex)
            throws IndexOutOfBoundsException {
        return 0;
    }

    public int getStep(SequenceLocator sequenceLocator) {
        return 1;
    }

    public boolean isCovering(SequenceLocator sequenceLocator, int alignmentPosition) {
        // Coverage is just the range from 0 to the length, since every sequence starts at
        // alignment position 0.
        return 0 <= alignmentPosition
                && alignmentPosition < getBasicSequence(sequenceLocator).getLength();
    }

    public boolean isCovering(
            SequenceLocator sequenceLocator,
            int childIndex,
            int alignmentPosition) {
        // childIndex is not used, because every sequence has exactly one child.
        return isCovering(sequenceLocator, alignmentPosition);
    }

    public boolean knowsAlignmentPositions(SequenceLocator sequenceLocator)
            throws IndexOutOfBoundsException {
        return true;
    }

    public SequenceListIndexer getConcurrentInstance() {
        // The indexer holds no state beyond the list reference, so the same instance is handed
        // out.
        return this;
    }

    /**
     * Texts used to build the exception messages above, filled once by the static block through
     * decode.
     */
    private static final String[] strings;

    static {
        final String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
    }

    // Each character is XOR-ed with a key that cycles through five values by position.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
