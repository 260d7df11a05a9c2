/*
 * Extends the offset matcher with a second context base, so a match needs the centre base, the
 * first offset base and the base at the context offset to all fit. On the minus strand the context
 * symbol is complemented and its offset negated, so the pattern is read in the opposite direction.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class DualContextMatcher extends OffsetBaseMatcher
{
    private final byte contextSymbol;
    private final int contextOffset;

    public DualContextMatcher(Region.Strand strand, byte offsetSymbol, int offset, byte contextSymbol, int contextOffset)
    {
        super(strand, offsetSymbol, offset);

        // Two checks at one offset would test the same base twice, so equal offsets are rejected
        // once the superclass has been built.
        if (offset == contextOffset)
            throw new IllegalArgumentException("context-symbols can't refer to the same offset");

        this.contextSymbol = strand.equals(Region.Strand.PLUS)
                ? contextSymbol
                : alphabet.getComplement(contextSymbol);

        this.contextOffset = strand.equals(Region.Strand.PLUS)
                ? contextOffset
                : -contextOffset;
    }

    public int width()
    {
        return 3;
    }

    public boolean containsOffset(int offset, int start, int stop)
    {
        // The window must hold all three positions; for example, centre offset 5 with context
        // offset +2 needs stop greater than 7.
        return
            super.containsOffset(offset, start, stop)
                && start <= offset + contextOffset
                && offset + contextOffset < stop;
    }

    public boolean matchesAt(int position, SymbolSource2 source, int srcstart, int srcend)
    {
        return
            super.matchesAt(position, source, srcstart, srcend)
                && matchesBase(contextSymbol, source.symbolAt(position + contextOffset));
    }

    public boolean matchesBytes(int position, byte[] rawdata, int datastart, int dataend)
    {
        // Nothing here bounds the index, so position + contextOffset must lie inside rawdata,
        // which containsOffset can confirm beforehand.
        return
            super.matchesBytes(position, rawdata, datastart, dataend)
                && matchesBase(contextSymbol, rawdata[position + contextOffset]);
    }
}
