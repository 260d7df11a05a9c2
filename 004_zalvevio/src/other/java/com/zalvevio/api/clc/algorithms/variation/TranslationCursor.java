package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;

/**
 * Walks a coding region one codon at a time over a sequence that may carry one edit: source
 * positions start..end are replaced by variant. Positions in transcriptToDnaMap are in edited
 * coordinates, and readCodon maps them back to the source or into variant.
 */
public final class TranslationCursor {

    private final BulkByteIterator dna;
    private final Translator translator;
    private final int start;
    private final int end;
    private final byte[] variant;
    private final byte[] dnaCodon = new byte[3];
    private final boolean isMinus;
    /**
     * dnaPos[i]'s value is the position in the dna sequence of the ith exon symbol
     */
    private final int[] transcriptToDnaMap;
    /**
     * index in transcriptToDnaMap at which the coding region starts
     */
    private final int transcriptMapIndexForCdsStart;
    private int transcriptMapIndex;
    private int aaPos;
    private Codon current = null;

    /**
     * Construct a translation cursor.
     *
     * @param dnaSource the nucleotide sequence
     * @param cdsRegion coding region
     * @param transcriptRegion transcript region
     * @param translator translation table
     */
    public TranslationCursor(SymbolSource dnaSource, Region cdsRegion, Region transcriptRegion, Translator translator) {
        // start = end = 0 with an empty variant is a no-op edit, so every position is read from
        // the source unchanged.
        this(dnaSource, 0, 0, ArrayTools.NO_BYTES, cdsRegion, transcriptRegion, translator);
    }

    /**
     * Construct a translation cursor.
     *
     * @param dnaSource the nucleotide sequence
     * @param start start position of the edit
     * @param end end position of the edit
     * @param variant replacement sequence
     * @param cdsRegion coding region
     * @param transcriptRegion transcript region
     * @param translator translation table
     */
    public TranslationCursor(SymbolSource dnaSource, int start, int end, byte[] variant, Region cdsRegion,
            Region transcriptRegion, Translator translator) {
        // init dna
        this.dna = dnaSource.getResidueIterator();
        this.start = start;
        this.end = end;
        this.variant = variant;
        // init translator
        this.translator = translator;
        // init exon
        transcriptToDnaMap = RegionTools.mapRegion(RegionTools.adjustToSequenceEdit(transcriptRegion, start, end, variant.length));
        // A null cds is treated as the plus strand.
        isMinus = cdsRegion != null && cdsRegion.getStrand() == Region.Strand.MINUS;
        if (isMinus) {
            // inverse the exon, if cds is on the minus strand
            ArrayTools.reverse(transcriptToDnaMap);
        }
        // init cds
        Region adjustedCdsRegion = RegionTools.adjustToSequenceEdit(cdsRegion, start, end, variant.length);
        if (adjustedCdsRegion == null) {
            transcriptMapIndexForCdsStart = 0;
        } else {
            // On the minus strand translation begins at the far end of the last interval, so the
            // start is taken from that interval's upper bound.
            int cdsStartDnaPos = (isMinus
                    ? adjustedCdsRegion.getIntervalAt(adjustedCdsRegion.numIntervals() - 1).getLastPos().getMax() - 1
                    : adjustedCdsRegion.getIntervalAt(0).getFirstPos().getMin());
            // If indexOf gives a negative index for an absent position, readCodon reports end of
            // stream.
            transcriptMapIndexForCdsStart = ArrayTools.indexOf(transcriptToDnaMap, cdsStartDnaPos);
        }
        transcriptMapIndex = transcriptMapIndexForCdsStart;
    }

    /**
     * Place the cursor <i>before</i> a potential variant, at the earliest possible position.
     *
     * @return the cursor, to allow chains of calls
     */
    public TranslationCursor placeBeforeVariant() {
        // Advances in whole codons from the CDS start. It stops at the first codon whose last base
        // reaches the edit, so aaPos counts the codons skipped.
        transcriptMapIndex = transcriptMapIndexForCdsStart; // reset cursor
        aaPos = 0;
        // Fewer than three mapped positions leaves the cursor at the CDS start with aaPos 0.
        if (transcriptToDnaMap.length < 3) {
            return this; // too short to hold a codon
        }
        if (isMinus) {
            while (isNotBeforeVariantMinus()) {
                move(1);
            }
        } else {
            while (isNotBeforeVariantPlus()) {
                move(1);
            }
        }
        return this;
    }

    private boolean isNotBeforeVariantMinus() {
        // Running off the map ends the loop in placeBeforeVariant.
        if (transcriptMapIndex >= transcriptToDnaMap.length) {
            return false;
        }
        // Index of the codon's last base, clamped for a trailing partial codon. Because the map is
        // reversed, the codon counts as before the edit only once this base is below start +
        // variant.length.
        int max = Math.min(transcriptMapIndex + 3 - 1, transcriptToDnaMap.length - 1);
        int i = transcriptToDnaMap[max];
        return start + variant.length <= i;
    }

    private boolean isNotBeforeVariantPlus() {
        if (transcriptMapIndex >= transcriptToDnaMap.length) {
            return false;
        }
        // Index of the codon's last base, clamped for a trailing partial codon. The codon counts
        // as before the edit only while this base is below start.
        int max = Math.min(transcriptMapIndex + 3 - 1, transcriptToDnaMap.length - 1);
        int i = transcriptToDnaMap[max];
        return i < start;
    }

    /**
     * Moves by whole codons and keeps aaPos in step; a negative argument moves backwards.
     */
    private void move(int protected_args_are_evil) {

        transcriptMapIndex += 3 * protected_args_are_evil;
        aaPos += protected_args_are_evil;
    }

    private Codon readCodon() {
        // A negative index, for example after prev() from the CDS start, also yields end of
        // stream.
        if (transcriptMapIndex < 0 || transcriptToDnaMap.length <= transcriptMapIndex) {
            return Codon.endOfStream(aaPos);
        }
        // One or two trailing positions give an incomplete codon. Nothing is read or translated;
        // only the bases inside the variant are counted.
        if (transcriptToDnaMap.length < transcriptMapIndex + 3) { // handle incomplete codons
            int numProtected = 0;
            int[] dnaPositions = new int[transcriptToDnaMap.length - transcriptMapIndex];
            for (int i = 0; i < dnaPositions.length; i++) {
                int pos = transcriptToDnaMap[transcriptMapIndex + i];
                dnaPositions[i] = pos;
                if (start <= pos && pos < start + variant.length) {
                    ++numProtected;
                }
            }
            return Codon.incomplete(aaPos, dnaPositions, numProtected);
        }
        int numProtected = 0;
        int[] dnaPositions = new int[3];
        for (int i = 0; i < 3; i++) {
            int pos = transcriptToDnaMap[transcriptMapIndex + i];
            dnaPositions[i] = pos;
            // Edited positions map back to the source. With start 10, end 12 and a variant of
            // length 5, positions 10..14 come from variant[0..4] and position 15 is read from
            // source position 12.
            if (pos < start) {
                dna.moveTo(pos);
                dnaCodon[i] = dna.next();
            } else if (start + variant.length <= pos) {
                dna.moveTo(end + (pos - (start + variant.length)));
                dnaCodon[i] = dna.next();
            } else {
                dnaCodon[i] = variant[pos - start];
                ++numProtected;
            }
        }
        // Complement only; the reversed map already gives the reverse order.
        if (isMinus) {
            AlphabetTools.getDnaAlphabet().complement(dnaCodon);
        }
        // Only the first translated symbol is used.
        byte aaSymbol = translator.translate(dnaCodon)[0];
        // dnaCodon is a buffer reused on every read; without the clone all returned codons would
        // share one array.
        return Codon.complete(aaPos, aaSymbol, dnaCodon.clone(), dnaPositions, numProtected);
    }

    /**
     * <p>Returns the codon that <code>next()</code> and <code>prev()</code> moves to.</p>
     * @return codon
     */
    public Codon current() {
        return current;
    }

    /**
     * Steps one codon backward in the sequence.
     *
     * @return the codon one place before
     * the previous position
     */
    public Codon prev() {
        // Moves before reading while next() reads before moving, so prev() straight after next()
        // returns the same codon again.
        move(-1);
        current = readCodon();
        return current;
    }

    /**
     * Steps one codon forward in the sequence.
     *
     * @return the codon one place after the previous position
     */
    public Codon next() {
        current = readCodon();
        move(1);
        return current;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(transcriptMapIndex);
        if (transcriptMapIndex < transcriptToDnaMap.length) {
            int dnaPos = transcriptToDnaMap[transcriptMapIndex];
            sb.append(" (").append(dnaPos).append(")");
        }
        return sb.toString();
    }

    /**
     * Stores information about a codon.
     */
    public static final class Codon {

        private int aaPos;
        private int[] dnaPos;
        private byte aaSymbol;
        private int variantDnaSymbolCount;
        private byte[] dnaCodon;

        /**
         * A complete codon must cover exactly three positions.
         */
        static Codon complete(int aaPos, byte aaSymbol, byte[] dnaCodon, int[] dnaPositions, int numProtected) {
            if (dnaPositions.length != 3) {
                throw new IllegalArgumentException("Complete codon must involve three "
                        + "dna positions. Was " + Arrays.toString(dnaPositions));
            }
            return new Codon(aaPos, aaSymbol, dnaCodon, dnaPositions, numProtected);
        }

        /**
         * @param protected_args_are_evil the dna positions, one or two of them
         */
        static Codon incomplete(int aaPos, int[] protected_args_are_evil, int numProtected) {
            // An incomplete codon must cover one or two positions.
            if (!(0 < protected_args_are_evil.length
                    && protected_args_are_evil.length <= 2)) {
                throw new IllegalArgumentException("Incomplete codon must involve one or two "
                        + "dna positions. Was " + Arrays.toString(protected_args_are_evil));
            }
            // aaSymbol -1 makes isBeyond() true for incomplete codons.
            return new Codon(aaPos, (byte) -1, ArrayTools.NO_BYTES, protected_args_are_evil, numProtected);
        }

        static Codon endOfStream(int aaPos) {
            // No positions marks end of stream; isBeyond() is also true here.
            return new Codon(aaPos, (byte) -1, ArrayTools.NO_BYTES, ArrayTools.NO_INTS, 0);
        }

        private Codon(int aaPos, byte aaSymbol, byte[] dnaCodon, int[] dnaPos, int numProtected) {
            this.aaPos = aaPos;
            this.aaSymbol = aaSymbol;
            this.dnaPos = dnaPos;
            this.variantDnaSymbolCount = numProtected;
            this.dnaCodon = dnaCodon;
        }

        /**
         * Gets the amino acid position.
         *
         * @return an integer
         */
        public int aaPos() {
            return aaPos;
        }

        /**
         * Gets the nucleic acid positions.
         *
         * @return an array of integers
         */
        public int[] dnaPos() {
            return dnaPos.clone();
        }

        /**
         * Gets the amino acid symbol.
         *
         * @return a byte
         */
        public byte aaSymbol() {
            return aaSymbol;
        }

        /**
         * Gets the DNA codon.
         * @return a byte array
         */
        public byte[] dnaCodon() {
            // Unlike dnaPos(), the stored array is returned without a copy.
            return dnaCodon;
        }

        /**
         * Returns whether the codon is incomplete.
         *
         * @return a boolean
         */
        public boolean isIncomplete() {
            // An end-of-stream codon, with zero positions, does not count as incomplete.
            return 0 < dnaPos.length && dnaPos.length < 3;
        }

        /**
         * Returns whether the codon position is outside a valid DNA sequence.
         *
         * @return a boolean
         */
        public boolean isBeyond() {
            // True for the incomplete and end-of-stream codons, which store -1.
            return aaSymbol < 0;
        }

        /**
         * Returns whether the end of the stream has been reached.
         *
         * @return a boolean
         */
        public boolean isEndOfStream() {
            return dnaPos.length == 0;
        }

        /**
         * Gets the number of changed DNA symbols.
         *
         * @return an integer
         */
        public int variantDnaSymbolCount() {
            return variantDnaSymbolCount;
        }

        /**
         * Equality and hashCode both ignore dnaCodon.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Codon)) {
                return false;
            }
            Codon other = (Codon) obj;
            return aaPos == other.aaPos && aaSymbol == other.aaSymbol
                    && variantDnaSymbolCount == other.variantDnaSymbolCount
                    && Arrays.equals(dnaPos, other.dnaPos);
        }

        @Override
        public int hashCode() {
            int hashCode = 19;
            hashCode = 31 * hashCode + aaPos;
            hashCode = 31 * hashCode + (int) aaSymbol;
            hashCode = 31 * hashCode + variantDnaSymbolCount;
            hashCode = 31 * hashCode + Arrays.hashCode(dnaPos);
            return hashCode;
        }

        @Override
        public String toString() {
            return "Codon [aaPos=" + aaPos + ", dnaPos=" + Arrays.toString(dnaPos) + ", aaSymbol=" + aaSymbol
                    + ", variantDnaSymbolCount=" + variantDnaSymbolCount + ", dnaCodon=" + Arrays.toString(dnaCodon)
                    + "]";
        }
    }
}
