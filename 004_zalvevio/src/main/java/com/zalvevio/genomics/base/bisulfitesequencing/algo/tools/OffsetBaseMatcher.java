/*
 * Adds to the single-base check a second base at a fixed offset from the centre. On the minus
 * strand that base is stored complemented and its offset negated. Each check delegates to the
 * superclass first and tests the offset base only if that passes.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class OffsetBaseMatcher extends SingleBaseMatcher
{
    private final byte offsetSymbol;
    private final int offset;

    public OffsetBaseMatcher(Region.Strand strand, byte offsetSymbol, int offset)
    {
        super(strand);

        this.offsetSymbol = strand.equals(Region.Strand.PLUS)
                ? offsetSymbol
                : alphabet.getComplement(offsetSymbol);

        // Example: offset +1 expecting G on plus becomes offset -1 expecting the complement of G
        // on minus.
        this.offset = strand.equals(Region.Strand.PLUS)
                ? offset
                : -offset;
    }

    public int width()
    {
        return 2;
    }

    public boolean containsOffset(int offset, int start, int stop)
    {
        // The parameter shadows the field, hence this.offset; the window must contain both the
        // centre and the centre plus the offset.
        return super.containsOffset(offset, start, stop) && start <= offset + this.offset && offset + this.offset < stop;
    }

    public boolean matchesAt(int position, SymbolSource2 source, int srcstart, int srcend)
    {
        return super.matchesAt(position, source, srcstart, srcend)
                && matchesBase(offsetSymbol, source.symbolAt(position + this.offset));
    }

    public boolean matchesBytes(int position, byte[] rawdata, int datastart, int dataend)
    {
        return super.matchesBytes(position, rawdata, datastart, dataend)
                && matchesBase(offsetSymbol, rawdata[position + this.offset]);
    }
}
