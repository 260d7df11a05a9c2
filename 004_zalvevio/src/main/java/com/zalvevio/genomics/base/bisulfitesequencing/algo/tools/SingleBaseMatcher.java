/*
 * Matches the centre base of a context: C on the plus strand, the complement of C on the minus
 * strand, and any other strand is rejected. Symbols from a symbol source are checked against the
 * C-derived base, while raw bytes are checked against the Y-derived base.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class SingleBaseMatcher implements ContextPattern
{
    private final byte forwardBase;
    private final byte reverseBase;

    public SingleBaseMatcher(Region.Strand strand)
    {
        if (strand.equals(Region.Strand.PLUS))
        {
            forwardBase = cSymbol;
            reverseBase = ySymbol;
        }
        else if (strand.equals(Region.Strand.MINUS))
        {
            forwardBase = alphabet.getComplement(cSymbol);
            reverseBase = alphabet.getComplement(ySymbol);
        }
        else
            throw new IllegalArgumentException("strand must be PLUS or MINUS");
    }

    public int width()
    {
        return 1;
    }

    public boolean containsOffset(int offset, int start, int stop)
    {
        return start <= offset && offset < stop;
    }

    public boolean matchesAt(int position, SymbolSource2 source, int srcstart, int srcend)
    {
        return matchesBase(forwardBase, source.symbolAt(position));
    }

    public boolean matchesBytes(int position, byte[] rawdata, int datastart, int dataend)
    {
        return matchesBase(reverseBase, rawdata[position]);
    }

    /**
     * Bytes at or above alphabet.size() are not alphabet symbols and fail before the gte
     * comparison; otherwise the result is gte(expected, observed).
     */
    protected boolean matchesBase(byte expected, byte observed)
    {
        if (observed >= alphabet.size()) return false;
        if (!alphabet.gte(expected, observed)) return false;
        return true;
    }

    /**
     * Strict equality with the forward base, so only that exact symbol index matches, with no
     * alphabet comparison.
     */
    public boolean matchesExact(int position, byte[] rawdata)
    {
        return rawdata[position] == forwardBase;
    }
}
