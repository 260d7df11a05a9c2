/*
 * Splits the CIGAR of one SAM record into children at each largeDeletion callback and builds one
 * BasicLocalAlignment per child. createAlignments walks the CIGAR twice through
 * SamTools.interpretCigar. The first pass sums each child's column count into lengthOfChildren.
 * The second marks, for each column, whether the main side (starting at the record's alignment
 * start) and the read side hold a residue, then builds each alignment from those masks. Both
 * passes must treat padding and insertions alike, since the second sizes its arrays from the
 * first's totals.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.Arrays;

/**
 * Fills the caller's arrays in place. lengthOfChildren must start at zero because pass one adds to
 * it. It and alignment need one slot per child, and childSeparators needs one fewer.
 */
final class UnpaddedReferenceAlignmentCreator
{
    private final SAMRecord record;
    private final int[] lengthOfChildren;
    private final int[] childSeparators;
    private final BasicLocalAlignment[] alignment;
    private final SamReferenceLookup referenceLookup;
    
    public UnpaddedReferenceAlignmentCreator( SAMRecord record, int[] lengthOfChildren, int[] childSeparators, BasicLocalAlignment[] alignment, SamReferenceLookup referenceLookup )
    {
        this.record = record;
        this.lengthOfChildren = lengthOfChildren;
        this.childSeparators = childSeparators;
        this.alignment = alignment;
        this.referenceLookup = referenceLookup;
    }
    
    void createAlignments()
    {
        // Pass one: a child's width is its matched, deleted and inserted columns plus any padding
        // written before an insertion, while a largeDeletion's own length belongs to no child. For
        // example, 5M 2I 3D gives 5, then 7, then 10.
        SamTools.interpretCigar( record.getCigar(), new SamTools.CigarCallBackAdapter()
        {
            int child = 0;
            int currentPaddingCount = 0;
            // Width of the insertion block since the last match or deletion. A zero-length
            // largeDeletion turns it into pending padding for the next child's first insertion.
            int insertionIndex = 0;
            @Override
            public void matches( int count )
            {
                lengthOfChildren[child] += count;
                currentPaddingCount = 0;
                insertionIndex = 0;
            }
            
            @Override
            public void largeDeletion( int count )
            {
                child++;
                if( count == 0 )
                    currentPaddingCount = insertionIndex;
                else
                    currentPaddingCount = 0;
            }
            
            @Override
            public void insertions( int count )
            {
                lengthOfChildren[child] += count + currentPaddingCount;
                insertionIndex += currentPaddingCount + count;
                currentPaddingCount = 0;
            }
            
            @Override
            public void padding( int count )
            {
                currentPaddingCount += count;
            }
            
            @Override
            public void deletions( int count )
            {
                lengthOfChildren[child] += count;
                currentPaddingCount = 0;
                insertionIndex = 0;
            }
        } );
        // A mutable holder is needed because the anonymous callback below cannot assign a captured
        // local. It holds the zero-based main start of the current child.
        final SingleInt mainStart = new SingleInt( record.getAlignmentStart() - 1 );
        
        SamTools.interpretCigar( record.getCigar(), new SamTools.CigarCallBack()
        {
            int child = 0;
            int currentPaddingCount = 0;
            int insertionIndex = 0;
            // These initializers run when the callback object is built, after pass one has
            // finished, so the first child's masks already have their final size.
            boolean[] mainResidues = new boolean[lengthOfChildren[child]];
            boolean[] matchResidues = new boolean[lengthOfChildren[child]];
            int index = 0;
            // matchStart is the read offset where the current child's residues begin, and
            // mainOffset counts the current child's main-side columns.
            int matchStart = 0;
            int mainOffset = 0;
            
            @Override
            public void startInsertions( int count )
            {
                matchStart = count;
                currentPaddingCount = 0;
            }
            
            @Override
            public void matches( int count )
            {
                Arrays.fill( matchResidues, index, index + count, true );
                Arrays.fill( mainResidues, index, index + count, true );
                
                index += count;
                mainOffset += count;
                currentPaddingCount = 0;
                insertionIndex = 0;
            }
            
            @Override
            public void padding( int count )
            {
                currentPaddingCount += count;
            }
            
            @Override
            public void largeDeletion( int count )
            {
                if( count == 0 )
                    currentPaddingCount = insertionIndex;
                else
                    currentPaddingCount = 0;
                
                // Closes the current child. When an alignment is built, the next read offset
                // follows its last match residue and its start becomes the separator before it. A
                // null result instead advances the read offset past every true match column.
                alignment[child] = SamTools.createBasicLocalAlignment( mainStart.n, mainResidues, matchStart, matchResidues );
                if( alignment[child] != null )
                {
                    if( child > 0 )
                        childSeparators[child - 1] = alignment[child].getMatchStartPosition();
                    matchStart = alignment[child].getMatchStartPosition() + alignment[child].getMatchResidueCount();
                }
                else
                {
                    for( boolean res : matchResidues )
                    {
                        if( res )
                            matchStart++;
                    }
                }
                
                child++;
                mainResidues = new boolean[lengthOfChildren[child]];
                matchResidues = new boolean[lengthOfChildren[child]];
                index = 0;
                // The next main start is the old start plus this child's main columns plus the
                // skip. For example, 99 with 10M 2D and a 50-long skip gives 99 + 12 + 50 = 161.
                mainOffset += count;
                mainStart.n += mainOffset;
                mainOffset = 0;
            }
            
            @Override
            public void insertions( int count )
            {
                insertionIndex += currentPaddingCount + count;
                // Pending padding becomes columns empty on both sides, then the inserted residues
                // fill the read side only. mainResidues stays false there because new arrays start
                // false.
                if( currentPaddingCount > 0 )
                {
                    Arrays.fill( matchResidues, index, index + currentPaddingCount, false );
                    Arrays.fill( mainResidues, index, index + currentPaddingCount, false );
                    index += currentPaddingCount;
                    currentPaddingCount = 0;
                }
                Arrays.fill( matchResidues, index, index + count, true );
                
                index += count;
            }
            
            @Override
            public void endInsertions( int count )
            {
                
            }
            
            @Override
            public void deletions( int count )
            {
                Arrays.fill( mainResidues, index, index + count, true );
                index += count;
                mainOffset += count;
                currentPaddingCount = 0;
                insertionIndex = 0;
            }
            
            @Override
            public void finish()
            {
                // The last separator is the running read offset rather than a position read back
                // from an alignment.
                if( child > 0 )
                    childSeparators[child - 1] = matchStart;
                
                boolean circular = referenceLookup.isReferenceCircular( record );
                int start;
                // On a circular reference, when the main start is below the read offset, the start
                // is shifted up by the length of the header sequence at the record's reference
                // index. For example, length 5000, main start -3 and read offset 0 give 4997.
                if( circular && mainStart.n - matchStart < 0 )
                {
                    SAMSequenceRecord referenceSequence = record.getHeader().getSequence( record.getReferenceIndex() );
                    start = referenceSequence.getSequenceLength() + mainStart.n;
                    
                }
                else
                    start = mainStart.n;

                BasicLocalAlignment bla = SamTools.createBasicLocalAlignment( start, mainResidues, matchStart, matchResidues );
                alignment[child] = bla;
            }
        } );
    }
}
