/*
 * Tests whether two sequences have identical residues. Lengths are compared first, then hashes
 * cached in the caller's map by sequence id, and only on equal hashes are both residue iterators
 * compared byte by byte. The map is filled lazily and reused across calls, so a cached hash is
 * only valid while that id's residues stay the same.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Map;

public final class SymbolsHashTools
{
    private SymbolsHashTools()
    {
    }

    public static boolean haveSameSymbols(Map<String, Integer> symbolsHashForSequence, Sequence seq1, Sequence seq2)
    {
        if (seq1.getLength() != seq2.getLength())
            return false;

        return getSymbolsHash(symbolsHashForSequence, seq1) == getSymbolsHash(symbolsHashForSequence, seq2) && checkSymbolsOnHashCollision(seq1, seq2);
    }

    private static int getSymbolsHash(Map<String, Integer> symbolsHashForSequence, Sequence seq)
    {
        // The first lookup of an id computes its hash and stores it for later calls.
        Integer alleleAHash = symbolsHashForSequence.get(seq.getId());
        if (alleleAHash == null)
        {
            alleleAHash = computeSymbolsHash(seq);
            symbolsHashForSequence.put(seq.getId(), alleleAHash);
        }
        return alleleAHash;
    }

    private static int computeSymbolsHash(Sequence seq)
    {
        int hashCode = 0;
        ByteIterator iterator = seq.getResidueIterator();
        while (iterator.hasNext())
        {
            // This is a 31-based rolling hash over residue bytes with int overflow wrapping, so
            // equal hashes do not prove equal residues.
            hashCode = 31 * hashCode + iterator.next();
        }
        return hashCode;
    }

    private static boolean checkSymbolsOnHashCollision(Sequence seq1, Sequence seq2)
    {
        if (seq1.getLength() != seq2.getLength())
            return false;

        ByteIterator it1 = seq1.getResidueIterator();
        ByteIterator it2 = seq2.getResidueIterator();
        while (it1.hasNext())
        {
            final byte s1 = it1.next();
            final byte s2 = it2.next();

            if (s1 != s2)
            {
                return false;
            }
        }
        return true;
    }
}
