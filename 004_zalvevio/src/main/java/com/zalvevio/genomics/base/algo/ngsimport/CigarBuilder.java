package com.zalvevio.genomics.base.algo.ngsimport;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

public class CigarBuilder
{
    private final Cigar cigar;
    private int pendingLength;
    private boolean pendingPadding;
    
    public CigarBuilder() {
        this.cigar = new Cigar();
        this.pendingLength = 0;
        this.pendingPadding = false;
    }
    
    public void addOperator(int length, final CigarOperator operator) {
        boolean paddingZeroPadding = false;
        boolean resetPendingLength = true;
        switch (operator) {
            case I: {
                this.pendingLength += length;
                resetPendingLength = false;
                break;
            }
            case N: {
                if (length == 0) {
                    resetPendingLength = false;
                    paddingZeroPadding = true;
                    break;
                }
                this.pendingLength = 0;
                break;
            }
            case P: {
                // After a zero-length N, the P length moves into pendingLength and drops to 0, so
                // it is not written: N0 then P3 writes only N0.
                if (this.pendingPadding) {
                    this.pendingLength = length;
                    length -= this.pendingLength;
                }
                else {
                    this.pendingLength += length;
                }
                resetPendingLength = false;
                break;
            }
            default:
                break;
        }
        this.pendingPadding = paddingZeroPadding;
        if (resetPendingLength) {
            this.pendingLength = 0;
        }
        // Zero-length padding elements are not written.
        if (operator != CigarOperator.P || length != 0) {
            this.cigar.add(new CigarElement(length, operator));
        }
    }
    
    public Cigar getCigar() {
        return this.cigar;
    }
}
