/*
 * Adds a second context symbol at another offset on top of Matcher2, so three positions must be in
 * range and match; its private fields are separate from Matcher2's fields of the same names.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class Matcher3 extends Matcher2 {

    final private byte contextSymbol;
    final private int contextOffset;

    public Matcher3(Region.Strand strand, byte contextSymbol1, int contextOffset1, byte contextSymbol2, int contextOffset2) {
        super(strand, contextSymbol1, contextOffset1);

        // The offsets are compared as given, before any strand handling; equal offsets would test
        // one position twice while getLength reports 3.
        if (contextOffset1 == contextOffset2) throw new IllegalArgumentException("context-symbols can't refer to the same offset");

        //remember that the context is reversed if the strand is "MINUS"
        this.contextSymbol = strand.equals(Region.Strand.PLUS) ? contextSymbol2 : DNA.getComplement(contextSymbol2);
        // For CHG on PLUS, Matcher2 checks G at position+2 and this field checks H at position+1;
        // on MINUS both offsets flip to -2 and -1, with complemented symbols.
        this.contextOffset = strand.equals(Region.Strand.PLUS) ? contextOffset2 : -contextOffset2;
    }

    @Override
    public int getLength() {
        return 3;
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
        return super.isMatch(position, buffer, from, to) && gte(contextSymbol, buffer[position + contextOffset]);
    }
}
