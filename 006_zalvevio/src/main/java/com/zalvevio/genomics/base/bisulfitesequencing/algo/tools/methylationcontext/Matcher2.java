/*
 * Adds one context symbol at a fixed offset to the main-symbol match, so both positions must lie
 * in range and both symbols must match.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class Matcher2 extends Matcher1 {

    final private byte contextSymbol;
    final private int contextOffset;

    public Matcher2(Region.Strand strand, byte contextSymbol, int contextOffset) {
        super(strand);
        // On MINUS the symbol is complemented and the offset negated, so the context is read
        // backwards: CG on PLUS wants G at position+1, and on MINUS the complement of G at
        // position-1.
        this.contextSymbol = strand.equals(Region.Strand.PLUS) ? contextSymbol : DNA.getComplement(contextSymbol);
        this.contextOffset = strand.equals(Region.Strand.PLUS) ? contextOffset : -contextOffset;
    }

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public boolean canMatch(int position, int from, int to) {
        return super.canMatch(position, from, to) && from <= position + contextOffset && position + contextOffset < to;
    }

    @Override
    public boolean isMatch(int position, MainSymbolAccessible mainSymbols, int from, int to) {
        return super.isMatch(position, mainSymbols, from, to)
                && gte(contextSymbol, mainSymbols.getMainSymbol(position + contextOffset));
    }

    @Override
    public boolean isMatch(int position, byte[] buffer, int from, int to) {
        // There is no bounds check here, so call canMatch first or position+contextOffset may fall
        // outside buffer.
        return super.isMatch(position, buffer, from, to) && gte(contextSymbol, buffer[position + contextOffset]);
    }
}
