/*
 * Holds two nucleotides as a pair, kept as first and second in the order the constructor receives
 * them; toString prints each on its own line.
 */
package com.zalvevio;

class BasePair2 {
    Nucleotide2 first;
    Nucleotide2 second;

    BasePair2( Nucleotide2 firstNucl, Nucleotide2 secondNucl ) {
        if (firstNucl.getPosition() < secondNucl.getPosition()) {
            first = firstNucl;
            second = secondNucl;
        } else {
            first = firstNucl;
            second = secondNucl;
        }
    }

    @Override
    public String toString() {
        return first + "\n" + second + "\n";
    }
}
