package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Matches the main-symbol only.
 */
class Matcher1 implements Matcher {

    /**
     * the symbol for the main-context
     */
    final private byte mainSymbol;

    /**
     * the symbol read symbols are matched against: Y on the plus strand, R on the minus strand
     */
    final private byte readSymbol;

    /**
     * For a strand "PLUS" this will resolve to Y - for a "MINUS" this will resolve to R
     * @param strand
     */
    public Matcher1(Region.Strand strand) {
        if (strand.equals(Region.Strand.PLUS)) {
            mainSymbol = Matcher.DNA_C;
            readSymbol = Matcher.DNA_Y;
        } else if (strand.equals(Region.Strand.MINUS)) {
            // On the minus strand the main and read symbols are complements. The same
            // forward-coordinate test then works without reversing any sequence.
            mainSymbol = DNA.getComplement(Matcher.DNA_C);
            readSymbol = DNA.getComplement(Matcher.DNA_Y);
        } else {
            throw new IllegalArgumentException("strand must be PLUS or MINUS");
        }
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public boolean canMatch(int position, int from, int to) {
        // from is inclusive and to is exclusive.
        return from <= position && position < to;
    }


    @Override
    public boolean isMatch(int position, MainSymbolAccessible mainSymbols, int from, int to) {
        // from and to are ignored here; canMatch must already hold.
        return gte(mainSymbol, mainSymbols.getMainSymbol(position));
    }

    @Override
    public boolean isMatch(int position, byte[] buffer, int from, int to) {
        // Y covers both C and T, so a site is found in a read whether or not the C was converted.
        // isMethylated tells the two apart.
        return gte(readSymbol, buffer[position]);
    }

    /**
     * Does the pattern match the given symbol - see Matcher for details
     *
     * @param contextSymbol
     * @param symbol
     * @return
     */
    protected boolean gte(final byte contextSymbol, final byte symbol) {
        // Ambiguous symbols are rejected before the gte test, even when the pattern would cover
        // them.
        return isNotAmbiguous(symbol) && DNA.gte(contextSymbol, symbol);
    }


    /**
     * True if the symbol's residue index lies within the DNA alphabet's size
     *
     * @param symbol
     * @return
     */
    private boolean isNotAmbiguous(byte symbol) {
        // Any symbol whose index is at or past the alphabet size counts as ambiguous.
        return DNA.getResidueIndex(symbol) < DNA.size();
    }

    @Override
    public boolean isMethylated(int position, byte[] read) {
        return DNA.getResidueIndex(read[position]) == mainSymbol;
    }
}
