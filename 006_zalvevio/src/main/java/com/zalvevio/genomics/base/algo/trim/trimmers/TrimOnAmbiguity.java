/*
 * Finds the longest stretch of a read that holds at most the configured number of ambiguous
 * nucleotides, then strips N symbols from both of its ends. A circular buffer remembers the
 * positions of the last ambigLimit+1 ambiguous symbols. At each ambiguous symbol, and once more at
 * the end of the read, the gap back to the oldest remembered position gives a candidate window.
 * The chosen window is then merged with the incoming borders.
 */
package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

import java.text.NumberFormat;
import java.util.Arrays;

public class TrimOnAmbiguity implements TrimOnX {

    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
    private static final byte N = DNA.getMostAmbiguousSymbolIndex();
    private static final byte ALPHABET_SIZE = (byte)DNA.size();
    /**
     * Circular buffer of the last ambigLimit+1 ambiguous positions. -1 stands for a position
     * before the read, so early windows reach back to index 0.
     */
    private final int[] previouslyFoundAmbiguousNucleotidePositions;
    private final NumberFormat         formatter = NumberFormat.getIntegerInstance();

    public static final String DESCRIPTION = "Ambiguity trim";

    public TrimOnAmbiguity(int ambigLimit) {
        // Our FIFO array with the ambiguous regions
        previouslyFoundAmbiguousNucleotidePositions = new int[ambigLimit+1];
    }

    /**
     * Every TrimOnAmbiguity is equal to every other one regardless of its limit, so a map keyed by
     * trimmer holds one entry per class.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TrimOnAmbiguity);
    }

    public Trimmed doTrim(BasicSequence seq, ReadInPair pairAffiliation, DoubleInt borders) {

        // This trimmer assumes that the basic sequence contains the untrimmed sequence

        int startUntrimmed = 0;
        int endUntrimmed = Integer.MAX_VALUE;

        // The buffer is instance state and must be reset on every call.
        Arrays.fill(previouslyFoundAmbiguousNucleotidePositions,-1);

        int cnt = 0;
        int maxDistanceBetweenAmbiguousNucleotides = 0;

        byte[] symbols = seq.getSymbols();
        DNA.resolveSynonyms(symbols);

        int n = seq.getLength();

        // One extra (n) because we process the last stretch of good nucleotides
        for(int i=0;i<=n;i++)   {
            // A symbol index at or above the alphabet size counts as ambiguous. For example, with
            // limit 1 and "ACNGTNA": at i=2 the gap to -1 is 3, giving [0,2). At i=5 the gap to -1
            // is 6, giving [0,5). At i=7 the gap to 2 is only 5, so [0,5) stays. That window is
            // "ACNGT", holding one N.
            if(i==n || symbols[i]>=ALPHABET_SIZE) {

                int lengthCurrentDistance = i-previouslyFoundAmbiguousNucleotidePositions[cnt];
                if(lengthCurrentDistance > maxDistanceBetweenAmbiguousNucleotides) {
                    //make sure that trimmed.n2 is one-past-the-last
                    startUntrimmed = previouslyFoundAmbiguousNucleotidePositions[cnt]+1;
                    endUntrimmed = i;
                    maxDistanceBetweenAmbiguousNucleotides = lengthCurrentDistance;
                }

                // Overwrites the oldest slot, which becomes the window start for the ambiguity
                // ambigLimit+1 positions later.
                previouslyFoundAmbiguousNucleotidePositions[cnt]=i;
                cnt++;
                // Do circular
                if(cnt==previouslyFoundAmbiguousNucleotidePositions.length)
                    cnt = 0;
            }
        }

        // Trim remaining N's off the beginning
        for(int i=startUntrimmed;i<n;i++) {
            // A window whose first symbols are N would otherwise keep N symbols allowed by the
            // limit at its edge.
            if(i>endUntrimmed)  break;

            if(symbols[i]!=N)   break;

            startUntrimmed++;
        }

        // Trim remaining N's off the end
        for(int i=endUntrimmed-1;i<n;i--) {
            if(i<startUntrimmed)  break;
            if(symbols[i]!=N) break;
            endUntrimmed--;
        }

        // TrimUtils.merge combines this window with the incoming borders and the read length and
        // decides the returned outcome.
        Trimmed trimmed = TrimUtils.merge(borders, startUntrimmed, endUntrimmed, n);
        return trimmed;
    }

    public String getDescription() {

        // The buffer length minus one recovers the ambiguity limit given to the constructor.
        int limit = previouslyFoundAmbiguousNucleotidePositions.length-1;

        StringBuilder sb = new StringBuilder();

        sb.append("Removal of ambiguous nucleotides: ");
        if (limit == 0) {
            sb.append("No ambiguous nucleotides allowed.");
        }
        else {
            sb.append("maximal ");
            sb.append(StringTools.getCountString(limit, "nucleotide", formatter));
            sb.append(" allowed.");
        }
        return sb.toString();
    }


    public String getShortDescription() {
        return DESCRIPTION;
    }
}
