/*
 * Decides whether a changed stretch of DNA alters the translated protein and, if it does,
 * describes that change. The constructor reads the reference residues between start and end from
 * the sequence. findChange translates the reference and comparison variants with two
 * TranslationCursor instances that step in parallel until their amino acids first differ. It then
 * collects the amino acids and codons each side produces across the variant, pads each side to the
 * expected length and trims a shared tail. The query methods read the state findChange leaves
 * behind.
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

final class TranslationChangeAnalyzer {

    private final SymbolSource seq;
    private final int start;
    private final int end;
    private final byte[] refVariant;
    private final byte[] cmpVariant;
    private final Region cdsRegion;
    private final Region transcriptRegion;
    private final Translator translator;

    private TranslationCursor refCursor;
    private TranslationCursor cmpCursor;

    /**
     * Running totals of variant symbols covered by the codons each cursor has produced so far;
     * they can differ when the variants differ in length.
     */
    private int refVariantSymbolsSeen = 0;
    private int cmpVariantSymbolsSeen = 0;

    private ByteList refAaCollector;
    private ByteList cmpAaCollector;

    /**
     * Kept parallel to the matching collector: every add and removal touches both, so entry i of
     * the list is the codon that gave amino acid i.
     */
    private LinkedList<TranslationCursor.Codon> refAaCodons;
    private LinkedList<TranslationCursor.Codon> cmpAaCodons;

    /**
     * Snapshot taken at the first differing codon; isCodonAligned compares it with the final
     * totals.
     */
    private int refVariantSymbolsSeenAtFirstChange;
    private int cmpVariantSymbolsSeenAtFirstChange;
    private TranslationCursor.Codon refCodonAtStart;
    private TranslationCursor.Codon refCodonAtFirstChange;
    private TranslationCursor.Codon cmpCodonAtFirstChange;
    private byte aaSymbolBeforeFirstChange;

    public TranslationChangeAnalyzer(SymbolSource seq, int start, int end,
                                     byte[] cmpVariant,
                                     Region cdsRegion, Region transcriptRegion, Translator translator) {
        this.seq = seq;
        this.start = start;
        this.end = end;
        this.cdsRegion = cdsRegion;
        this.transcriptRegion = transcriptRegion;
        this.translator = translator;
        this.refVariant = getResidues(seq, start, end);
        this.cmpVariant = cmpVariant;
    }

    /**
     * Copies the residues in the half-open range [start, end) into a new array; if end is below
     * start, the allocation throws.
     */
    private byte[] getResidues(SymbolSource source, int start, int end) {
        final byte[] residues = new byte[end - start];
        final BulkByteIterator residueIterator = source.getResidueIterator();
        residueIterator.moveTo(start);
        residueIterator.fill(residues);
        return residues;
    }

    /**
     * Returns false when the variants are identical, when no codon ever differs, or when
     * equal-length variants translate identically; otherwise fills the collectors and returns
     * true.
     */
    boolean findChange() {
        if (Arrays.equals(refVariant, cmpVariant)) {
            return false;
        }

        refCursor = new TranslationCursor(seq, start, end, refVariant, cdsRegion, transcriptRegion, translator);
        cmpCursor = new TranslationCursor(seq, start, end, cmpVariant, cdsRegion, transcriptRegion, translator);

        refAaCollector = ByteCollections.mutableListOf();
        refAaCodons = new LinkedList<TranslationCursor.Codon>();

        cmpAaCollector = ByteCollections.mutableListOf();
        cmpAaCodons = new LinkedList<TranslationCursor.Codon>();

        if (!findFirstDifference()) {
            return false;
        }

        refVariantSymbolsSeenAtFirstChange = refVariantSymbolsSeen;
        cmpVariantSymbolsSeenAtFirstChange = cmpVariantSymbolsSeen;
        refCodonAtFirstChange = refCursor.current();
        cmpCodonAtFirstChange = cmpCursor.current();
        // getPrevPrevSymbol moves the cursor back and then forward again, so current() is still
        // the changed codon when scanPastVariant starts from it.
        aaSymbolBeforeFirstChange = getPrevPrevSymbol(refCursor);

        refVariantSymbolsSeen += scanPastVariant(refCursor, refAaCollector, refAaCodons);
        cmpVariantSymbolsSeen += scanPastVariant(cmpCursor, cmpAaCollector, cmpAaCodons);

        // Each side must report at least one amino acid per full three variant symbols consumed;
        // for example, 7 symbols seen gives a minimum of 2.
        ensureDownstreamConsequencesCollected(refCursor, refAaCollector, refVariantSymbolsSeen / 3, refAaCodons);
        ensureDownstreamConsequencesCollected(cmpCursor, cmpAaCollector, cmpVariantSymbolsSeen / 3, cmpAaCodons);

        adjustForChangesThatAreNotCodonAligned();

        // Pruning runs last, so isInsertion and isDeletion see the collectors after any shared
        // trailing amino acids are removed.
        pruneIdenticalCollectedSuffix();

        return true;
    }

    private boolean findFirstDifference() {
        refCursor.placeBeforeVariant();
        cmpCursor.placeBeforeVariant();

        for (;;) {
            final TranslationCursor.Codon refCodon = refCursor.next();
            final TranslationCursor.Codon cmpCodon = cmpCursor.next();

            // Both cursors have moved past the translated region without finding a change
            if (refCodon.isBeyond() && cmpCodon.isBeyond()) {
                return false;
            }

            // Only the first codon produced is kept; it gives the amino acid position where the
            // variant starts.
            if (refCodonAtStart == null) {
                refCodonAtStart = refCodon;
            }

            refVariantSymbolsSeen += refCodon.variantDnaSymbolCount();
            cmpVariantSymbolsSeen += cmpCodon.variantDnaSymbolCount();

            if (refCodon.aaSymbol()!=cmpCodon.aaSymbol()) {
                return true;
            }
            // Stops as soon as all symbols of equal-length variants are consumed, rather than
            // walking on until both cursors are beyond the translated region.
            if (cmpVariant.length == refVariant.length && cmpVariant.length == cmpVariantSymbolsSeen
                    && cmpVariant.length == refVariantSymbolsSeen) {
                // Equal-length variants fully consumed without any amino acid change
                return false;
            }
        }

    }

    /**
     * Steps back twice and reads the amino acid of the second codon returned, then steps forward
     * twice so the cursor ends where it started.
     */
    private byte getPrevPrevSymbol(TranslationCursor cursor) {
        cursor.prev();
        final byte aaSymbol = cursor.prev().aaSymbol();
        cursor.next();
        cursor.next();
        return aaSymbol;
    }

    /**
     * Collects codons, starting with the current one, while they still hold variant symbols. The
     * returned count leaves out the starting codon, whose symbols findFirstDifference already
     * added.
     */
    private int scanPastVariant(TranslationCursor cursor, ByteList aaCollector, List<TranslationCursor.Codon> codons) {
        int count = 0;
        TranslationCursor.Codon codon = cursor.current();
        while (0 < codon.variantDnaSymbolCount()) {
            aaCollector.add(codon.aaSymbol());
            codons.add(codon);
            codon = cursor.next();
            count+=codon.variantDnaSymbolCount();
        }
        return count;
    }

    /**
     * Appends codons from current() onward until the collector holds minSize amino acids; does
     * nothing if it is already that long.
     */
    private void ensureDownstreamConsequencesCollected(TranslationCursor cursor, ByteList aaCollector, int minSize, List<TranslationCursor.Codon> codons) {
        while (aaCollector.size() < minSize) {
            final TranslationCursor.Codon codon = cursor.current();
            aaCollector.add(codon.aaSymbol());
            codons.add(codon);
            cursor.next();
        }
    }

    /**
     * When a change splits a codon, an empty side still gets the codon at the first change, so
     * both sides report at least one amino acid.
     */
    private void adjustForChangesThatAreNotCodonAligned() {
        if (isCodonAligned()) {
            return;
        }
        if (cmpAaCollector.isEmpty()) {
            cmpAaCollector.add(cmpCodonAtFirstChange.aaSymbol());
            cmpAaCodons.add(cmpCodonAtFirstChange);
        }

        if (refAaCollector.isEmpty()) {
            refAaCollector.add(refCodonAtFirstChange.aaSymbol());
            refAaCodons.add(refCodonAtFirstChange);
        }
    }

    /**
     * Drops matching last amino acids from both sides together; for example, ref [K, L, S] and cmp
     * [R, S] become [K, L] and [R]. Stops once either side is empty.
     */
    private void pruneIdenticalCollectedSuffix() {
        for (;;) {
            if (refAaCollector.isEmpty() || cmpAaCollector.isEmpty() ||
                refAaCollector.get(refAaCollector.size()-1) != cmpAaCollector.get(cmpAaCollector.size()-1)) {
                break;
            }
            refAaCollector.removeAt(refAaCollector.size()-1);
            refAaCodons.removeLast();
            cmpAaCollector.removeAt(cmpAaCollector.size()-1);
            cmpAaCodons.removeLast();
        }
    }

    /**
     * A side is aligned when its first changed codon consists only of variant symbols, or when it
     * saw no further variant symbols after that codon.
     */
    private boolean isCodonAligned() {
        final boolean refAligned = refCodonAtFirstChange.variantDnaSymbolCount() == 3 || refVariantSymbolsSeenAtFirstChange == refVariantSymbolsSeen;
        final boolean cmpAligned = cmpCodonAtFirstChange.variantDnaSymbolCount() == 3 || cmpVariantSymbolsSeenAtFirstChange == cmpVariantSymbolsSeen;

        // With nothing collected on one side, only the other side's alignment counts
        return cmpAaCollector.isEmpty() ? refAligned : refAaCollector.isEmpty() ? cmpAligned : refAligned && cmpAligned;
    }

    /**
     * For example, 3 reference and 4 comparison symbols give 1, a frameshift; Java's remainder
     * keeps the sign, so a difference of -1 also returns true.
     */
    boolean isFrameShift() {
        return (cmpVariantSymbolsSeen - refVariantSymbolsSeen) % 3 != 0;
    }

    boolean isInsertion() {
        return refAaCollector.isEmpty();
    }

    /**
     * Valid only for insertions; the checker receives the same inputs as this analyzer.
     */
    TranslationChangeDuplicationCheck checkDuplication() {
        if (!isInsertion()) {
            throw new IllegalStateException("This can only be called if the variant is an insertion");
        }
        final TranslationChangeDuplicationChecker checker = new TranslationChangeDuplicationChecker(
                seq, start, end, refVariant, cmpVariant, cdsRegion, transcriptRegion, translator);
        return checker.checkDuplication();
    }

    boolean isDeletion() {
        return cmpAaCollector.isEmpty();
    }

    /**
     * This accessor and the ones below read fields set by findChange; before it finds a change,
     * the codon fields and collectors can be null.
     */
    int aaPosAtStartOfVariant() {
        return refCodonAtStart.aaPos();
    }

    int aaPosAtChange() {
        return refCodonAtFirstChange.aaPos();
    }

    boolean changeIsBeyondCds() {
        return refCodonAtFirstChange.isBeyond();
    }

    byte aminoAcidBeforeChange() {
        return aaSymbolBeforeFirstChange;
    }

    byte refAminoAcidAtChange() {
        return refCodonAtFirstChange.aaSymbol();
    }

    byte cmpAminoAcidAtChange() {
        return cmpCodonAtFirstChange.aaSymbol();
    }

    byte[] cmpDnaAtChange() {
        return cmpCodonAtFirstChange.dnaCodon();
    }

    byte[] refAminoAcids() {
        return (byte[]) refAaCollector.toArray();
    }

    byte[] cmpAminoAcids() {
        return (byte[]) cmpAaCollector.toArray();
    }

    /**
     * Returns the internal list itself, so any change a caller makes also changes this analyzer's
     * result.
     */
    public List<TranslationCursor.Codon> getRefAaCodons() {
        return refAaCodons;
    }

    public List<TranslationCursor.Codon> getCmpAaCodons() {
        return cmpAaCodons;
    }

}
