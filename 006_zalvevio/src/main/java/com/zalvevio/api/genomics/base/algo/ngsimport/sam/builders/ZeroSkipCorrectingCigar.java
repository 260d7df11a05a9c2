package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

public class ZeroSkipCorrectingCigar
{
    private final Cigar cigar = new Cigar();
    private int currentInsertionPoint;
    private boolean zeroSkipFlag;
    
    public void add( int length, CigarOperator operator )
    {
        boolean raiseZeroSkipFlag = false;
        boolean resetInsertionPoint = true;
        switch( operator )
        {
            case N:
                if( length == 0 )
                {
                    raiseZeroSkipFlag = true;
                    resetInsertionPoint = false;
                }
                else
                {
                    currentInsertionPoint = 0;
                }
                break;
            case P:
                // After a zero-length N, the P length is zeroed, so 4 becomes 0 and the element is
                // left out below.
                if( zeroSkipFlag )
                {
                    currentInsertionPoint = length;
                    length -= currentInsertionPoint;
                }
                else
                {
                    currentInsertionPoint += length;
                }
                resetInsertionPoint = false;
                break;
            case I:
                currentInsertionPoint += length;
                resetInsertionPoint = false;
                break;
            default:
                break;
        }
        // The skip flag only covers the very next add call, since every call overwrites it.
        zeroSkipFlag = raiseZeroSkipFlag;
        if( resetInsertionPoint )
        {
            currentInsertionPoint = 0;
        }
        // A zero-length N is still added; only P elements of length zero are skipped.
        if( operator != CigarOperator.P || length != 0 )
        {
            cigar.add( new CigarElement( length, operator ) );
        }
    }
    
    public Cigar getCigar()
    {
        return cigar;
    }
}
