package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.Tools;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Help class that represents a sequence with its occurrence counts.
 *
 */
public class DuplSeqAnalysisEntry {

    /**
     * Name of the first occurrence of the sequence; later duplicates only add to the count.
     */
    String name;
    byte[] symbols;
    /**
     * Supplied by the caller and returned by hashCode(). Entries with equal symbols must be given
     * equal values, or equals() rejects them before comparing symbols.
     */
    int hashCode;
    /**
     * Neither constructor sets this; package code updates it.
     */
    long count;


    DuplSeqAnalysisEntry() {
        // Empty
    }


    DuplSeqAnalysisEntry(final String name, final byte[] symbols, final int hashCode) {
        this.name = name;
        this.symbols = symbols;
        this.hashCode = hashCode;
    }


    /**
     * Get the seqeunce name of the first occurrence of the sequence.
     *
     * @return name of first instances of the sequence
     */
    public String getName() {
        return this.name;
    }


    /**
     * Get the nucleotide symbols of the sequence.
     *
     * @return symbols of sequence
     */
    public byte[] getSymbols() {
        return this.symbols;
    }


    /**
     * Get the nucleotide letters of the sequence as an ASCII character string.
     *
     * @return sequence symbols as characters
     */
    public String getSymbolString() {
        return new String(Tools.DNA_ALPHABET.getCharNames(this.symbols));
    }


    /**
     * Get the count of duplicates.
     *
     * @return count of duplicates
     */
    public long getCount() {
        return this.count;
    }


    /**
     * Comparator class that can compare to sequences in terms of number of occurrence.
     *
     */
    public static class OverrepresentationComparator implements Comparator<DuplSeqAnalysisEntry> {
        /**
         * The sequence with the highest number of duplicates is ordered first.<br>
         * For equal count, the alphabetical order of the sequence symbols decides.
         *
         */
        @Override
        public int compare(DuplSeqAnalysisEntry seq1, DuplSeqAnalysisEntry seq2) {
            if (seq2.count != seq1.count) {
                // Larger count sorts first. The sign is taken instead of casting the long
                // difference to int, which could flip it.
                return seq2.count - seq1.count < 0 ? -1 : 1;
            }
            // Tie-break decodes both symbol arrays to letters on every call.
            return seq1.getSymbolString().compareTo(seq2.getSymbolString());
        }
    }


    @Override
    public int hashCode() {
        return this.hashCode;
    }


    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof DuplSeqAnalysisEntry)) {
            return false;
        }
        final DuplSeqAnalysisEntry other = (DuplSeqAnalysisEntry) o;
        // Cheap rejection before the full array comparison.
        if (other.hashCode != this.hashCode) {
            return false;
        }
        return Arrays.equals(other.symbols, this.symbols);
    }

}
