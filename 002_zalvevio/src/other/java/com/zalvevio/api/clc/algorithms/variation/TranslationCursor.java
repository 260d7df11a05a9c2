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
 * This utility class translates in blocks of codons.
 * <br>
 * The dna-index in a codon might not really be found consecutive in the
 * underlying dna sequence: Multiple-exon transcripts will have 'jumps' in positions.
 */
public final class TranslationCursor
{
    private final BulkByteIterator dna;
    private final Translator translator;
    private final int start;
    private final int end;
    private final byte[] variant;

    private final byte[] dnaCodon = new byte[3];
    private final boolean isMinus;

    /**
     * Entry i is the sequence position of transcript symbol i in the coordinates of the edited
     * sequence; on the minus strand it is reversed so it runs in transcription order.
     */
    private final int[] transcriptToDnaMap;
    private final int transcriptMapIndexForCdsStart;

    // The current position of the cursor in the transcript map and the matching amino acid position.
    private int transcriptMapIndex;
    private int aaPos;
    private Codon current = null;

    /**
     * Constructs a new object that translates the given source by the given coding ranges. When defined the start
     * of the cds region determines the start of the coding region. No checks are made to verify that the region is a
     * valid coding region of the source.
     *
     * @param source     The source from which to get the coding sequence.
     * @param cdsRegion  The region to interprete as the CDS
     * @param mRnaRegion The transcript region
     * @param translator The translator to use to decode codons into amino acids
     */
    public TranslationCursor(final SymbolSource source, final Region cdsRegion, final Region mRnaRegion, final Translator translator)
    {
        // With an empty variant no position satisfies start <= pos < start + 0 and the
        // after-variant branch reads pos itself.
        this(source, 0, 0, ArrayTools.NO_BYTES, cdsRegion, mRnaRegion, translator);
    }

    public TranslationCursor(
            final SymbolSource source,
            final int start,
            final int end,
            final byte[] variant,
            final Region cdsRegion,
            final Region mRnaRegion,
            final Translator translator)
    {
        this.dna = source.getResidueIterator();
        this.start = start;
        this.end = end;
        this.variant = variant;
        this.translator = translator;

        // Shifting the regions into edited coordinates lets map positions be compared directly
        // with start and start + variant.length.
        transcriptToDnaMap = RegionTools.mapRegion(RegionTools.adjustToSequenceEdit(mRnaRegion, start, end, variant.length));
        // The strand comes from the CDS only; without a CDS the cursor reads the plus strand.
        isMinus = cdsRegion != null && cdsRegion.getStrand() == Region.Strand.MINUS;
        if (isMinus) {
            ArrayTools.reverse(transcriptToDnaMap);
        }
        final Region cdsRegionAdjusted = RegionTools.adjustToSequenceEdit(cdsRegion, start, end, variant.length);
        if (cdsRegionAdjusted == null) {
            transcriptMapIndexForCdsStart = 0;
        }
        else {
            @SuppressWarnings("TooBroadScope") int cdsStartDnaPos;
            if (isMinus) {
                // On the minus strand the CDS begins at its highest position, at the end of its
                // last interval.
                cdsStartDnaPos = cdsRegionAdjusted.getIntervalAt(cdsRegionAdjusted.numIntervals() - 1).getLastPos().getMax() - 1;
            }
            else {
                cdsStartDnaPos = cdsRegionAdjusted.getIntervalAt(0).getFirstPos().getMin();
            }
            transcriptMapIndexForCdsStart = ArrayTools.indexOf(transcriptToDnaMap, cdsStartDnaPos);
        }
        transcriptMapIndex = transcriptMapIndexForCdsStart;
    }

    /**
     * Move the cursor to strictly before the start-position of variant
     * <br>
     * That is placing cursor [variant]
     * <br>
     * [cursor] next() will yield the first codon containing/beyond the given variant region.
     */
    public TranslationCursor placeBeforeVariant()
    {
        transcriptMapIndex = transcriptMapIndexForCdsStart;
        aaPos = 0;

        // No complete codon fits, so the next read is incomplete or end of stream.
        if (transcriptToDnaMap.length < 3) { return this; } // we are placed beyond

        if (isMinus) {
            // The map descends here, so a codon's third position is its lowest; codons lying
            // wholly at or above start + variant.length are skipped.
            while (
                    transcriptMapIndex < transcriptToDnaMap.length && start + variant.length <= transcriptToDnaMap[Math.min(transcriptMapIndex + 2, transcriptToDnaMap.length - 1)]
                    ) { move(1); }
        }
        else {
            // The third position is the highest; codons ending before start are skipped, e.g.
            // start 10 skips 7,8,9 and stops at 8,9,10. Math.min keeps a trailing partial codon
            // inside the map.
            while (transcriptMapIndex < transcriptToDnaMap.length && transcriptToDnaMap[Math.min(transcriptMapIndex + 2, transcriptToDnaMap.length - 1)] < start) {
                move(1);
            }
        }

        return this;
    }

    /**
     * One step is one codon, three map entries and one amino acid position; negative steps move
     * back.
     */
    private void move(final int steps)
    {
        transcriptMapIndex += (3 * steps);
        aaPos += steps;
    }

    /**
     * Read codon at current position (but don't move the cursor)
     */
    private Codon readCodon()
    {
        if (transcriptMapIndex < 0 || transcriptToDnaMap.length <= transcriptMapIndex) {
            return Codon.endOfStream(aaPos);
        }
        // Fewer than three symbols remain: positions and variant overlap are reported but nothing
        // is translated.
        if (transcriptToDnaMap.length < transcriptMapIndex + 3) {
            final int[] positions = new int[transcriptToDnaMap.length - transcriptMapIndex];
            int variantCount = 0;
            for (int k = 0; k < positions.length; k++) {
                final int pos = transcriptToDnaMap[transcriptMapIndex + k];
                positions[k] = pos;
                if (start <= pos && pos < start + variant.length) {
                    variantCount++;
                }
            }
            return Codon.incomplete(aaPos, positions, variantCount);
        }
        int variantCount = 0;
        final int positions[] = new int[3];
        for (int k = 0; k < 3; k++) {
            final int pos = transcriptToDnaMap[transcriptMapIndex + k];
            positions[k] = pos;
            if (pos < start) { // before variant
                dna.moveTo(pos);
                dnaCodon[k] = dna.next();
            }
            else if (start + variant.length <= pos) {// after variant
                dna.moveTo(end + pos - start - variant.length);
                dnaCodon[k] = dna.next();
            }
            else {
                dnaCodon[k] = variant[pos - start];
                variantCount++;
            }
        }
        // With the reversed map supplying the order, complementing yields the reverse complement
        // codon.
        if (isMinus) {
            AlphabetTools.getDnaAlphabet().complement(dnaCodon);
        }
        final byte aaSymbol = translator.translate(dnaCodon)[0];
        // dnaCodon is a reused buffer, so each Codon gets its own copy.
        return Codon.complete(aaPos, aaSymbol, dnaCodon.clone(), positions, variantCount);
    }

    public Codon current()
    {
        return current;
    }

    /**
     * next() reads then advances while prev() retreats then reads, so next() followed by prev()
     * returns the same codon.
     */
    public Codon prev()
    {
        move(-1);
        current = readCodon();
        return current;
    }

    public Codon next()
    {
        current = readCodon();
        move(1);
        return current;
    }

    /**
     * Used to store a codon (Amino Acid position, dna positions) and whether
     * this is complete or incomplete.
     * <br>
     * {@link #endOfStream(int) } represents a codon without any dna positions.
     *
     */
    public static final class Codon
    {
        private int aaPos;
        private int[] dnaPos;
        private byte aaSymbol;
        private int variantDnaSymbolCount;
        private byte[] dnaCodon;

        static Codon complete(
                final int aaPos,
                final byte aaSymbol,
                final byte[] dnaCodon,
                final int[] dnaPos,
                final int variantDnaSymbolCount)
        {
            if (dnaPos.length != 3) {
                String message = "Complete codon must involve three dna positions. Was " + Arrays.toString(dnaPos);
                throw new IllegalArgumentException(message);
            }
            return new Codon(aaPos, aaSymbol, dnaCodon, dnaPos, variantDnaSymbolCount);
        }

        static Codon incomplete(
                final int aaPos,
                final int[] dnaPos,
                final int variantDnaSymbolCount)
        {
            if (dnaPos.length == 0 || 2 < dnaPos.length) {
                String message = "Incomplete codon must involve one or two dna positions. Was " + Arrays.toString(dnaPos);
                throw new IllegalArgumentException(message);
            }
            // Incomplete and end-of-stream codons carry symbol -1, which isBeyond reports as
            // beyond.
            return new Codon(aaPos, (byte) -1, ArrayTools.NO_BYTES, dnaPos, variantDnaSymbolCount);
        }

        static Codon endOfStream(final int aaPos)
        {
            return new Codon(aaPos, (byte) -1, ArrayTools.NO_BYTES, ArrayTools.NO_INTS, 0);
        }

        private Codon(final int aaPos, final byte aaSymbol, final byte[] dnaCodon, int[] dnaPos, int variantDnaSymbolCount)
        {
            this.aaPos = aaPos;
            this.aaSymbol = aaSymbol;
            this.dnaPos = dnaPos;
            this.variantDnaSymbolCount = variantDnaSymbolCount;
            this.dnaCodon = dnaCodon;
        }

        public int aaPos()
        {
            return aaPos;
        }

        public int[] dnaPos()
        {
            // A copy is handed out here, while dnaCodon() returns the stored array.
            return dnaPos.clone();
        }

        public byte aaSymbol()
        {
            return aaSymbol;
        }

        public byte[] dnaCodon()
        {
            return dnaCodon;
        }

        public boolean isIncomplete()
        {
            // End-of-stream codons have no positions, so they do not count as incomplete.
            return 0 < dnaPos.length && dnaPos.length < 3;
        }

        public boolean isBeyond()
        {
            return aaSymbol < 0;
        }

        public boolean isEndOfStream()
        {
            return dnaPos.length == 0;
        }

        public int variantDnaSymbolCount()
        {
            return variantDnaSymbolCount;
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(final Object o)
        {
            // equals and hashCode both ignore dnaCodon, so they stay consistent with each other.
            if (o == this) { return true; }
            if (!(o instanceof Codon)) { return false; }
            final Codon other = (Codon) o;
            if (this.aaPos != other.aaPos) { return false; }
            if (this.aaSymbol != other.aaSymbol) { return false; }
            if (this.variantDnaSymbolCount != other.variantDnaSymbolCount) { return false; }
            if (!Arrays.equals(this.dnaPos, other.dnaPos)) { return false; }
            return true;
        }

        @Override
        public int hashCode()
        {
            int result = 19;
            result = 31 * result + aaPos;
            result = 31 * result + aaSymbol;
            result = 31 * result + variantDnaSymbolCount;
            result = 31 * result + Arrays.hashCode(dnaPos);
            return result;
        }

        @Override
        public String toString()
        {
            return "Codon [aaPos=" + aaPos + ", dnaPos=" + Arrays.toString(dnaPos) + ", aaSymbol=" + aaSymbol
                    + ", variantDnaSymbolCount=" + variantDnaSymbolCount + ", dnaCodon=" + Arrays.toString(dnaCodon) + "]";
        }
    }
}
