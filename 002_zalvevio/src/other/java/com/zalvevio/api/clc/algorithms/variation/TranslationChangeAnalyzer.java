/*
 * Compares how a transcript's coding region translates before and after replacing the interval
 * [start;end) with cmpVariant, and records the first differing codon and the amino acids that
 * differ. findChange builds one TranslationCursor over the reference residues read from seq and
 * one over cmpVariant, and steps both together from just before the variant until their amino
 * acids differ. It then collects codons through and past the variant, adjusts for changes that are
 * not codon aligned, and trims the amino acids both sides share at the end. The accessors read
 * fields that findChange sets, so call them only after it has returned true.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for finding differences in coding regions when replacing the
 * sequence interval <code>[start;end)</code> with <code>cmpVariant</code>.
 * <br>
 */
final class TranslationChangeAnalyzer
{
    private final SymbolSource seq;
    private final int start;
    private final int end;
    /**
     * Reference residues of [start;end), read from seq in the constructor, so its length is end -
     * start.
     */
    private final byte[] refVariant;
    private final byte[] cmpVariant;
    private final Region cdsRegion;
    private final Region transcriptRegion;
    private final Translator translator;

    private TranslationCursor refCursor;
    private TranslationCursor cmpCursor;

    /**
     * Running counts of variant DNA symbols inside the codons each cursor has read so far;
     * isFrameShift compares their final values.
     */
    private int refVariantSymbolsSeen = 0;
    private int cmpVariantSymbolsSeen = 0;

    private ByteList refAaCollector;
    private ByteList cmpAaCollector;

    private LinkedList<TranslationCursor.Codon> refAaCodons;
    private LinkedList<TranslationCursor.Codon> cmpAaCodons;

    /**
     * Snapshots of the running counts at the first differing codon; isCodonAligned compares them
     * with the final counts.
     */
    private int refVariantSymbolsSeenAtFirstChange;
    private int cmpVariantSymbolsSeenAtFirstChange;

    private TranslationCursor.Codon refCodonAtFirstChange;
    private TranslationCursor.Codon cmpCodonAtFirstChange;

    /**
     * Amino acid of the codon just before the first differing codon.
     */
    private byte aaSymbolBeforeFirstChange;

    /**
     * Construct a translation change analyzer for the given region.
     */
    public TranslationChangeAnalyzer(
            final SymbolSource seq,
            final int start,
            final int end,
            final byte[] cmpVariant,
            final Region cdsRegion,
            final Region transcriptRegion,
            final Translator translator)
    {
        this.seq = seq;
        this.start = start;
        this.end = end;
        this.cdsRegion = cdsRegion;
        this.transcriptRegion = transcriptRegion;
        this.translator = translator;
        refVariant = getResidues(seq, start, end);
        this.cmpVariant = cmpVariant;
    }

    /**
     * Reads to - from residues starting at from; to < from makes the array allocation throw.
     */
    private byte[] getResidues(final SymbolSource source, final int from, final int to)
    {
        final byte[] residues = new byte[to - from];
        final BulkByteIterator residueIterator = source.getResidueIterator();
        residueIterator.moveTo(from);
        residueIterator.fill(residues);
        return residues;
    }

    /**
     * Locate any difference in amino acid sequences introduced by replacing [start;end) with cmpVariant.
     *
     * @return true when a change is found, false when no change causes different encoding in region.
     */
    boolean findChange()
    {
        // Identical variants cannot change translation, so no cursors are built.
        if (Arrays.equals(refVariant, cmpVariant)) {
            return false;
        }

        refCursor = new TranslationCursor(seq, start, end, refVariant, cdsRegion, transcriptRegion, translator);
        cmpCursor = new TranslationCursor(seq, start, end, cmpVariant, cdsRegion, transcriptRegion, translator);

        refAaCollector = ByteCollections.mutableListOf();
        refAaCodons = new LinkedList<TranslationCursor.Codon>();

        cmpAaCollector = ByteCollections.mutableListOf();
        cmpAaCodons = new LinkedList<TranslationCursor.Codon>();

        // On false, the codon and snapshot fields stay unset.
        if (!findFirstDifference()) { return false; }

        refVariantSymbolsSeenAtFirstChange = refVariantSymbolsSeen;
        cmpVariantSymbolsSeenAtFirstChange = cmpVariantSymbolsSeen;

        refCodonAtFirstChange = refCursor.current();
        cmpCodonAtFirstChange = cmpCursor.current();

        // Must run before scanPastVariant, because it steps relative to the cursor's current
        // codon.
        aaSymbolBeforeFirstChange = getPrevPrevSymbol(refCursor);

        // scanPastVariant counts only the codons after the current one, since findFirstDifference
        // already counted the current codon, hence +=.
        refVariantSymbolsSeen += scanPastVariant(refCursor, refAaCollector, refAaCodons);
        cmpVariantSymbolsSeen += scanPastVariant(cmpCursor, cmpAaCollector, cmpAaCodons);


        // Each full codon's worth of variant symbols needs one amino acid, e.g. 6 variant symbols
        // seen gives a target of 2.
        ensureDownstreamConsequencesCollected(refCursor, refAaCollector, refVariantSymbolsSeen / 3, refAaCodons);
        ensureDownstreamConsequencesCollected(cmpCursor, cmpAaCollector, cmpVariantSymbolsSeen / 3, cmpAaCodons);

        adjustForChangesThatAreNotCodonAligned();
        pruneIdenticalCollectedSuffix();

        return true;
    }

    private boolean findFirstDifference()
    {
        refCursor.placeBeforeVariant();
        cmpCursor.placeBeforeVariant();

        // Both cursors advance one codon per pass; negative amino acid symbols from incomplete or
        // end-of-stream codons mark positions past the coding sequence.
        do {
            final TranslationCursor.Codon refCodon = refCursor.next();
            final TranslationCursor.Codon cmpCodon = cmpCursor.next();

            if (refCodon.isBeyond() && cmpCodon.isBeyond()) { return false; }
            refVariantSymbolsSeen += refCodon.variantDnaSymbolCount();
            cmpVariantSymbolsSeen += cmpCodon.variantDnaSymbolCount();

            if (refCodon.aaSymbol() != cmpCodon.aaSymbol()) { return true; }
        }
        // Equal-length variants stop once both cursors have covered every variant symbol with no
        // difference; unequal lengths keep scanning downstream until a difference or the end.
        while (cmpVariant.length != refVariant.length
                || cmpVariant.length != cmpVariantSymbolsSeen
                || cmpVariant.length != refVariantSymbolsSeen);
        return false;
    }

    /**
     * next() leaves the index after the current codon, so the first prev() rereads the current
     * codon and the second reads the one before it; the two next() calls restore the position.
     */
    private byte getPrevPrevSymbol(final TranslationCursor cursor)
    {
        cursor.prev();
        final byte aaSymbol = cursor.prev().aaSymbol();
        cursor.next();
        cursor.next();
        return aaSymbol;
    }

    private int scanPastVariant(
            final TranslationCursor cursor,
            final ByteList aaCollector,
            final List<TranslationCursor.Codon> codons)
    {
        int variantCount = 0;
        TranslationCursor.Codon codon = cursor.current();
        // Stops at the first codon without variant symbols, which is not collected but stays as
        // the cursor's current codon for ensureDownstreamConsequencesCollected.
        while (0 < codon.variantDnaSymbolCount()) {
            aaCollector.add(codon.aaSymbol());
            codons.add(codon);
            codon = cursor.next();
            variantCount += codon.variantDnaSymbolCount();
        }
        return variantCount;
    }


    // Collects codons from the cursor until the collector holds targetSize amino acids.
    private void ensureDownstreamConsequencesCollected(final TranslationCursor cursor, final ByteList aaCollector,
                                                       final int targetSize, final List<TranslationCursor.Codon> codons)
    {
        // Past the end, end-of-stream codons with symbol -1 are added, so the loop still ends.
        while (aaCollector.size() < targetSize) {
            final TranslationCursor.Codon codon = cursor.current();
            aaCollector.add(codon.aaSymbol());
            codons.add(codon);
            cursor.next();
        }
    }

    // When the change is not codon aligned, an empty collector gets the codon where the change occurs.
    private void adjustForChangesThatAreNotCodonAligned()
    {
        // Aligned changes keep their collectors; an unaligned change with an empty side still
        // touches the first differing codon, so that codon is added.
        if (isCodonAligned()) { return; }

        if (cmpAaCollector.isEmpty()) {
            cmpAaCollector.add(cmpCodonAtFirstChange.aaSymbol()); // grabs the full-codon where the change occurs.
            cmpAaCodons.add(cmpCodonAtFirstChange);
        }

        if (refAaCollector.isEmpty()) {
            refAaCollector.add(refCodonAtFirstChange.aaSymbol()); // grabs the full-codon where the change occurs.
            refAaCodons.add(refCodonAtFirstChange);
        }
    }

    // Removes the common suffix of equal amino acids from both collectors.
    private void pruneIdenticalCollectedSuffix()
    {
        // Codon lists are trimmed with the collectors to keep them index-aligned, e.g. ref [A,K,L]
        // and cmp [T,K,L] become [A] and [T].
        while (!refAaCollector.isEmpty() && !cmpAaCollector.isEmpty()
                && refAaCollector.get(refAaCollector.size() - 1) == cmpAaCollector.get(cmpAaCollector.size() - 1))
        {
            refAaCollector.removeAt(refAaCollector.size() - 1);
            refAaCodons.removeLast();
            cmpAaCollector.removeAt(cmpAaCollector.size() - 1);
            cmpAaCodons.removeLast();
        }
    }

    private boolean isCodonAligned()
    {
        // A side is aligned when its first differing codon is all variant, or when no variant
        // symbols followed it.
        final boolean refAligned = refCodonAtFirstChange.variantDnaSymbolCount() == 3
                || refVariantSymbolsSeenAtFirstChange == refVariantSymbolsSeen;

        final boolean cmpAligned = cmpCodonAtFirstChange.variantDnaSymbolCount() == 3
                || cmpVariantSymbolsSeenAtFirstChange == cmpVariantSymbolsSeen;

        // With one collector empty, only the other side's alignment decides.
        if (cmpAaCollector.isEmpty()) { return refAligned; }
        if (refAaCollector.isEmpty()) { return cmpAligned; }
        return refAligned && cmpAligned;
    }

    boolean isFrameShift()
    {
        // Example: ref 3 symbols and cmp 4 gives 1, a frame shift; cmp 6 gives 3, none. Negative
        // deltas leave a nonzero remainder in Java, so deletions are caught too.
        final int dnaDeltaSize = (cmpVariantSymbolsSeen - refVariantSymbolsSeen);
        return (dnaDeltaSize % 3) != 0;
    }

    boolean isInsertion()
    {
        // Empty once pruning has removed every reference amino acid, or when none were collected.
        return refAaCollector.isEmpty();
    }

    boolean isDeletion()
    {
        return cmpAaCollector.isEmpty();
    }

    int aaPosAtChange()
    {
        return refCodonAtFirstChange.aaPos();
    }

    boolean changeIsBeyondCds()
    {
        // True when the reference codon at the change had a negative symbol, as incomplete and
        // end-of-stream codons carry -1.
        return refCodonAtFirstChange.isBeyond();
    }

    byte aminoAcidBeforeChange()
    {
        return aaSymbolBeforeFirstChange;
    }

    byte refAminoAcidAtChange()
    {
        return refCodonAtFirstChange.aaSymbol();
    }

    byte cmpAminoAcidAtChange()
    {
        return cmpCodonAtFirstChange.aaSymbol();
    }

    byte[] cmpDnaAtChange()
    {
        return cmpCodonAtFirstChange.dnaCodon();
    }

    /**
     * The reference amino acids collected around the change located by {@link #findChange}.
     */
    byte[] refAminoAcids()
    {
        return (byte[]) refAaCollector.toArray();
    }

    /**
     * The compared amino acids collected around the change located by {@link #findChange}.
     */
    byte[] cmpAminoAcids()
    {
        return (byte[]) cmpAaCollector.toArray();
    }

    public List<TranslationCursor.Codon> getRefAaCodons()
    {
        return refAaCodons;
    }

    public List<TranslationCursor.Codon> getCmpAaCodons()
    {
        return cmpAaCodons;
    }
}
