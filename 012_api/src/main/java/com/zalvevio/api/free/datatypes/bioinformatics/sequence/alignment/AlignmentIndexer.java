/*
 * Presents an Alignment as a MultiIndexer. Each row is addressed by an IndexSequenceLocator that
 * carries its row number, and every lookup turns that locator back into the number via indexOf
 * before asking the alignment. Each sequence is treated as one child that spans the whole
 * alignment: it starts at 0, ends at the alignment length, steps by 1 and covers every position.
 * No rows count as special, and getConcurrentInstance returns this object, so all callers share
 * the one alignment reference.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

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

import java.util.Iterator;
import java.util.NoSuchElementException;

public final
class AlignmentIndexer
implements MultiIndexer
{
    /**
     * The indexer keeps only this reference and caches nothing, so every answer reflects the
     * alignment's state at the moment of the call.
     */
    private final
    Alignment alignment;
    
    public
    AlignmentIndexer(Alignment alignment)
    {
        this.alignment = alignment;
    }
    
    @Override
    public
    AlignmentIndexer getConcurrentInstance() 
    {
        return this;
    }
    
    @Override
    public
    Alphabet getAlphabet()
    {
        // The alphabet comes from row 0 alone, so the alignment must hold at least one sequence
        // for this to answer.
        return alignment.getSequence(0).getAlphabet();
    }
    
    @Override
    public
    Iterator<AlignmentColumnEntry> getAlignmentColumn(final int alignmentPosition)
    {
        return new Iterator<AlignmentColumnEntry>() {
            private int seqNo = 0;
            // The column is fetched once, when the iterator is created, and holds one sequence
            // position per row; with three rows and column {4, 7, 0} the iterator yields entries
            // for locators 0, 1 and 2 with positions 4, 7 and 0.
            private int[] column = alignment.getSequencePositions(alignmentPosition);
            
            @Override
            public boolean hasNext() {
                return seqNo < column.length;
            }
            
            @Override
            public AlignmentColumnEntry next() {
                // Signals exhaustion as the Iterator contract requires, instead of failing with an
                // array index error.
                if (seqNo == column.length) {
                    throw new NoSuchElementException();
                }
                final AlignmentColumnEntry result =
                        new SimpleAlignmentColumnEntry(alignmentPosition, IndexSequenceLocator.valueOf(seqNo), column[seqNo]);
                seqNo++;
                return result;
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    @Override
    public
    int getAlignmentPosition(SequenceLocator sequenceLocator, int sequencePosition, boolean lower)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public
    BasicSequence getBasicSequence(SequenceLocator sequenceLocator)
    {
        // indexOf casts the locator, so any locator that is not an IndexSequenceLocator fails here
        // with a ClassCastException.
        return alignment.getSequence(indexOf(sequenceLocator));
    }
    
    @Override
    public
    int getLength()
    {
        return alignment.getLength();
    }
    
    @Override
    public
    boolean isCircular()
    {
        return false;
    }
    
    @Override
    public
    int getSequenceStart(SequencePart sequencePart)
    {
        return getSequenceStart(sequencePart.locator());
    }
    
    @Override
    public
    int getSequenceEnd(SequencePart sequencePart)
    {
        return getSequenceEnd(sequencePart.locator());
    }
    
    @Override
    public
    int getSequencePosition(SequencePart sequencePart, int alignmentPosition)
    {
        // Child 0 is passed because each sequence has exactly one child.
        return getSequencePosition(sequencePart.locator(), 0, alignmentPosition);
    }
    
    @Override
    public
    boolean isCovering(SequencePart sequencePart, int alignmentPosition)
    {
        return isCovering(sequencePart.locator(), alignmentPosition);
    }
    
    @Override
    public
    int getMinimumChildDistance(SequenceLocator sequenceLocator)
    {
        // With a single child per sequence there is no distance between children, so the largest
        // int is reported.
        return Integer.MAX_VALUE;
    }
    
    @Override
    public
    Alignment getObject()
    {
        return alignment;
    }
    
    @Override
    public
    Region getSelection(SequenceLocator sequenceLocator)
    {
        final AlignmentSelection selection = alignment.getSelection();
        // One region is shared by all selected rows; a row that is not selected gets null, even
        // when a region exists.
        if (selection.isSequenceSelected(indexOf(sequenceLocator))) {
            return selection.getRegion();
        }
        return null;
    }
    
    @Override
    public
    Sequence getSequence(SequenceLocator sequenceLocator)
    {
        return alignment.getSequence(indexOf(sequenceLocator));
    }
    
    @Override
    public
    int getSequenceChildCount(SequenceLocator sequenceLocator)
    {
        return 1;
    }
    
    @Override
    public
    int getSequenceChildIndex(SequenceLocator sequenceLocator, int sequencePosition)
    {
        return 0;
    }
    
    @Override
    public
    int getSequenceChildSeparator(SequenceLocator sequenceLocator, int child)
    {
        // Child 0 separates at 0 and any other index gives the sequence's own length; for example,
        // child 1 of a 120-residue sequence yields 120.
        return (child == 0) ? 0 : getBasicSequence(sequenceLocator).getLength();
    }
    
    @Override
    public
    BasicIndexer getMainIndexer()
    {
        // There is no main sequence, which matches getMainLocator returning null.
        throw new IllegalStateException();
    }
    
    @Override
    public
    SequenceLocator getMainLocator()
    {
        return null;
    }
    
    @Override
    public
    int getSequenceCount(boolean special, boolean regular)
    {
        // Every row counts as regular, so the special flag never changes the count.
        return (regular) ? alignment.getSequenceCount() : 0;
    }
    
    @Override
    public
    int getSequenceEnd(SequenceLocator sequenceLocator)
    {
        // The end is the alignment length rather than the row's own length, because each row is
        // taken to span the full alignment width.
        return alignment.getLength();
    }
    
    @Override
    public
    int getSequenceEnd(SequenceLocator sequenceLocator, int child)
    {
        return alignment.getLength();
    }
    
    @Override
    public
    SequenceLocator getSequenceLocator(BasicSequence sequence)
    {
        // The sequence must be a Sequence held in this alignment, and the locator wraps its row
        // number.
        return IndexSequenceLocator.valueOf(alignment.getSequenceNumber((Sequence)sequence));
    }
    
    @Override
    public
    Iterator<SequenceLocator> getSequenceLocators(boolean special, boolean regular)
    {
        final int end = alignment.getSequenceCount();
        // When regular is false, start equals end and the iterator is empty; with 5 rows the range
        // is 5..5.
        final int start = (regular) ? 0 : end;
        return getSequenceLocators(start, end);
    }
    
    @Override
    public
    Iterator<SequenceLocator> getSequenceLocators(SequenceLocator fromLocator, SequenceLocator toLocator)
    {
        // A null bound stands for the row count, and the upper bound is exclusive; with 5 rows,
        // from locator 2 and to null yields rows 2, 3 and 4, while a null from yields nothing.
        return
                getSequenceLocators(
                        (fromLocator == null) ? alignment.getSequenceCount() : indexOf(fromLocator),
                        (toLocator == null) ? alignment.getSequenceCount() : indexOf(toLocator));
    }
    
    private
    Iterator<SequenceLocator> getSequenceLocators(final int start, final int end)
    {
        // Reversed bounds are rejected at once, before any iterator exists.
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
                if (seqNo == end) {
                    throw new NoSuchElementException();
                }
                // The post-increment returns the current row and then advances to the next one.
                return IndexSequenceLocator.valueOf(seqNo++);
            }
            
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    @Override
    public
    int getSequencePosition(SequenceLocator sequenceLocator, int child, int alignmentPosition)
    {
        // The child argument is ignored, since the only child is the whole row.
        return alignment.getSequencePosition(indexOf(sequenceLocator), alignmentPosition);
    }
    
    @Override
    public
    int getSequenceStart(SequenceLocator sequenceLocator)
    {
        return 0;
    }
    
    @Override
    public
    int getSequenceStart(SequenceLocator sequenceLocator, int child)
    {
        return 0;
    }
    
    @Override
    public
    int getStep(SequenceLocator sequenceLocator)
    {
        return 1;
    }
    
    @Override
    public
    boolean isCovering(SequenceLocator sequenceLocator, int alignmentPosition)
    {
        return true;
    }
    
    @Override
    public
    boolean isCovering(SequenceLocator sequenceLocator, int child, int alignmentPosition)
    {
        return true;
    }
    
    @Override
    public
    boolean knowsAlignmentPositions(SequenceLocator sequenceLocator)
    {
        return false;
    }
    
    @Override
    public
    boolean isIncludingUnalignedEnds()
    {
        return false;
    }
    
    private
    int indexOf(final SequenceLocator sequenceLocator)
    {
        // Locators produced by this indexer are always IndexSequenceLocator instances; this cast
        // relies on callers passing only those.
        return ((IndexSequenceLocator)sequenceLocator).getIndex();
    }
}
