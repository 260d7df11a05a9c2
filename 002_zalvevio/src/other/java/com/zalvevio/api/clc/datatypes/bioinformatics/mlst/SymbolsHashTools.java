/*
 * Tests whether two sequences have identical residues. Unequal lengths are rejected first, then
 * hashes of the residues are compared, and only on equal hashes are the residues compared one by
 * one. Hashes are cached by sequence id in a map that the caller owns, so reusing the map across
 * calls computes each id's hash once. A sequence whose residues change but keep the same id keeps
 * its cached hash.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Map;

public final class SymbolsHashTools {

    private SymbolsHashTools() {
        // not allowed
    }

    public static boolean haveSameSymbols(Map<String, Integer> hash, Sequence sequence1, Sequence sequence2) {

        if (sequence1.getLength() != sequence2.getLength()) {
            return false;
        }

        final int hash1 = SymbolsHashTools.getSymbolsHash(hash, sequence1);
        final int hash2 = SymbolsHashTools.getSymbolsHash(hash, sequence2);
        if ( hash1 != hash2) {
            return false;
        }

        return checkSymbolsOnHashCollision(sequence1, sequence2);
    }

    private static int getSymbolsHash(Map<String, Integer> hash, Sequence sequence) {
        Integer symbolsHash = hash.get(sequence.getId());
        if (symbolsHash == null) {
            // The computed value is stored under the id, so later calls with the same map skip the
            // residue walk.
            symbolsHash = SymbolsHashTools.computeSymbolsHash(sequence);
            hash.put(sequence.getId(), new Integer(symbolsHash));
        }

        return symbolsHash;
    }

    private static int computeSymbolsHash(Sequence sequence) {
        int hash = 0;
        final ByteIterator residueIt = sequence.getResidueIterator();
        while (residueIt.hasNext()) {
            // Polynomial hash: residues 1 and 2 give 31*1+2 = 33. Int overflow wraps silently,
            // which is harmless because the hash only screens candidates.
            hash = 31*hash + residueIt.next();
        }


        return hash;
    }

    /**
     * Different residues can share a hash, so a full comparison confirms equality. The
     * equal-length check keeps both iterators stepping together.
     */
    private static boolean checkSymbolsOnHashCollision(Sequence sequence1, Sequence sequence2) {
        if (sequence1.getLength() != sequence2.getLength()) {
            return false;
        }
        final ByteIterator residueIt1 = sequence1.getResidueIterator();
        final ByteIterator residueIt2 = sequence2.getResidueIterator();
        while (residueIt1.hasNext()) {
            if (residueIt1.next() != residueIt2.next()) {
                return false;
            }
        }
        return true;
    }
}
