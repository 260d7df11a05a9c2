/*
 * Produces one symbol sequence by reading a main sequence in order and splicing variants into it.
 * Each variant swaps the main span from its start up to, but not including, its end for its own
 * symbols. next() reads from the main iterator until mainPosition reaches the head variant's
 * start. It then returns that variant's symbols, skips the replaced main symbols and peeks at the
 * next variant. Variants must come sorted by start, each starting at or after the previous one's
 * end. Reading is forward only.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;
import java.util.List;

class MergeWithVariantSymbolIterator extends AbstractBulkByteIterator implements BulkByteIterator {
    private final Iterator<? extends VariantDef> variantsIterator;
    private final ByteIterator mainSymbolIterator;
    private final int mainLength;

    private int mainPosition = 0;
    /**
     * Next variant to apply, or null once the list is exhausted; positionInHeadVariant indexes
     * into headVariantSymbols.
     */
    private VariantDef headVariant;
    private int positionInHeadVariant = 0;
    private byte[] headVariantSymbols = null;

    public MergeWithVariantSymbolIterator(List<? extends VariantDef> variants, SymbolSource mainSymbolSource) {
        this.variantsIterator = variants.iterator();
        this.mainSymbolIterator = mainSymbolSource.getSymbolIterator();
        this.mainLength = mainSymbolSource.getLength();

        // Peeking here lets deletions at position 0 be skipped before the first read, and leaves
        // headVariant null when there are no variants.
        this.peekVariant();
    }

    @Override
    public void moveTo(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPosition() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte next() {
        while (this.headVariant != null && this.mainPosition == this.headVariant.getMainStartPosition()) {
            // A true result means the head was finished and replaced, so the loop re-checks the
            // new head, which may start at the same position.
            if (!this.peekNextVariantIfAtEndOfVariant()) {
                byte nextVariantSymbol = this.headVariantSymbols[this.positionInHeadVariant];
                this.positionInHeadVariant++;
                // Checked again after each symbol so the replaced main span is skipped as soon as
                // the last variant symbol is returned.
                this.peekNextVariantIfAtEndOfVariant();
                return nextVariantSymbol;
            }
        }

        byte nextMainSymbol = this.mainSymbolIterator.next();
        this.mainPosition++;
        return nextMainSymbol;
    }

    @Override
    public boolean hasNext() {
        if (this.headVariant != null && this.mainPosition == this.headVariant.getMainStartPosition()) {
            // At a variant start, the sequence only ends when the head has no symbols left and
            // reaches the main length, for example a deletion [3,4) on a main sequence of length
            // 4.
            if (this.mainPosition == this.headVariant.getMainStartPosition() && this.positionInHeadVariant == this.headVariantSymbols.length && this.mainLength == this.headVariant.getMainEndPosition()) {
                return false;
            } else {
                return true;
            }
        } else {
            if (this.mainSymbolIterator.hasNext()) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean peekNextVariantIfAtEndOfVariant() {
        if (positionInHeadVariant == headVariantSymbols.length) {
            this.skipMain();
            this.peekVariant();
            return true;
        } else {
            return false;
        }
    }

    private void peekVariant() {
        while (this.variantsIterator.hasNext()) {
            this.headVariant = this.variantsIterator.next();
            this.positionInHeadVariant = 0;
            this.headVariantSymbols = headVariant.getVariantSymbols();
            // An empty variant at the current position is a pure deletion, so it is skipped at
            // once instead of becoming the head.
            if (headVariantSymbols.length == 0 && this.mainPosition == this.headVariant.getMainStartPosition()) {
                this.skipMain();
            } else {
                return;
            }
        }
        this.headVariant = null;
    }

    /**
     * Only called while mainPosition equals the head's start, so end minus start main symbols are
     * read and dropped.
     */
    private void skipMain() {
        int mainEndPosition = this.headVariant.getMainEndPosition();
        int mainLength = mainEndPosition - this.headVariant.getMainStartPosition();
        for (int i = 0; i < mainLength; i++) {
            this.mainSymbolIterator.next();
        }
        this.mainPosition = this.headVariant.getMainEndPosition();
    }
}
