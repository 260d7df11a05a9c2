/*
 * Compares how the reference bases in a span translate with how a replacement sequence translates,
 * and describes the resulting protein change. Two TranslationCursor instances walk codons in step
 * from just before the variant. findChange finds the first codon whose amino acid differs, then
 * collects the changed amino acids and their codons for each side. It then adds downstream codons
 * in proportion to the variant bases seen and trims the tail the two sides share. Results are kept
 * in fields, so the classification and accessor methods read state that findChange sets and are
 * meaningful only after it returns true.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.clc.algorithms.variation.TranslationCursor.Codon;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds CDS changes, i.e. how protein sequences are changed if at all.
 */
final class TranslationChangeAnalyzer {

    private final SymbolSource seq;
    private final int start;
    private final int end;
    /**
     * Reference bases in [start, end) read from seq; comparing them with cmpVariant is the first
     * test for any change.
     */
    private final byte[] refVariant;
    private final byte[] cmpVariant;

    private final Region cdsRegion;
    private final Region transcriptRegion;
    private final Translator translator;

    /**
     * Created by findChange over the same CDS and transcript, one walking the reference bases and
     * one the replacement.
     */
    private TranslationCursor refCursor;
    private TranslationCursor cmpCursor;

    // authoritative counter of how many symbols we have collected
    private int refVariantSymbolsSeen = 0;
    private int cmpVariantSymbolsSeen = 0;

    /**
     * Amino acids collected per side in codon order. The matching codon lists grow and shrink
     * together with them, so index i in each pair refers to the same codon.
     */
    private ByteList refAaCollector;
    private ByteList cmpAaCollector;

    private LinkedList<Codon> refAaCodons;
    private LinkedList<Codon> cmpAaCodons;

    // authoritative counters of how many bases we have seen at the time of first difference between the translation of ref change and cmp change
    private int refVariantSymbolsSeenAtFirstChange;
    private int cmpVariantSymbolsSeenAtFirstChange;
    /**
     * First reference codon read, whether or not it differs; aaPosAtStartOfVariant reports its
     * position.
     */
    private Codon refCodonAtStart;
    private Codon refCodonAtFirstChange;
    private Codon cmpCodonAtFirstChange;
    private byte aaSymbolBeforeFirstChange;

    /**
     * Only stores inputs and reads the reference bases; no translation runs until findChange.
     */
    public TranslationChangeAnalyzer(SymbolSource seq, int start, int end, byte[] variant, Region cdsRegion, Region transcriptRegion, Translator translator) {
        this.seq = seq;
        this.start = start;
        this.end = end;
        this.cdsRegion = cdsRegion;
        this.transcriptRegion = transcriptRegion;
        this.translator = translator;

        this.refVariant = getResidues(seq, start, end);
        this.cmpVariant = variant;

    }

    /**
     * Needs end >= start, since a negative size throws NegativeArraySizeException. Start 10 and
     * end 13 read three bases beginning at 10.
     */
    private byte[] getResidues(SymbolSource seq, int start, int end) {
        byte[] residues = new byte[end - start];
        BulkByteIterator it = seq.getResidueIterator();
        it.moveTo(start);
        it.fill(residues);
        return residues;
    }

    /**
     * Finds the first difference when translating ref variant and cmp variant.
     * We find it by translating until there is a difference.
     * Then we scan downstream collecting the amino acids affected by the variant,
     * and finally drop the identical suffix of the collected ref and cmp amino acids.
     *
     * @return true if the translation is changed
     */
    boolean findChange() {

        // Identical bases cannot change the protein, so this returns before cursors are built, and
        // all result fields stay unset.
        if (Arrays.equals(refVariant, cmpVariant)) {

            return false;

        }

        this.refCursor = new TranslationCursor(seq, start, end, refVariant, cdsRegion, transcriptRegion, translator);
        this.cmpCursor = new TranslationCursor(seq, start, end, cmpVariant, cdsRegion, transcriptRegion, translator);

        this.refAaCollector = ByteCollections.mutableListOf();
        this.refAaCodons = new LinkedList<>();
        this.cmpAaCollector = ByteCollections.mutableListOf();
        this.cmpAaCodons = new LinkedList<>();

        // first find the first difference and also collect symbols
        boolean differenceFound = findFirstDifference();

        if (!differenceFound) {

            return false;

        }

        // Snapshots the counters before scanning further; isCodonAligned compares the final counts
        // against them.
        this.refVariantSymbolsSeenAtFirstChange = refVariantSymbolsSeen;
        this.cmpVariantSymbolsSeenAtFirstChange = cmpVariantSymbolsSeen;

        this.refCodonAtFirstChange = refCursor.current();
        this.cmpCodonAtFirstChange = cmpCursor.current();

        // Must run before scanning, while the reference cursor still sits on the first changed
        // codon.
        this.aaSymbolBeforeFirstChange = getPrevPrevSymbol(refCursor);

        // scanPastVariant returns only bases of codons after the first changed one, since that
        // codon's bases were already counted.
        refVariantSymbolsSeen += scanPastVariant(refCursor, refAaCollector, refAaCodons);
        cmpVariantSymbolsSeen += scanPastVariant(cmpCursor, cmpAaCollector, cmpAaCodons);

        // we scan downstream, collecting at least one amino acid per three variant symbols seen
        ensureDownstreamConsequencesCollected(refCursor, refAaCollector, refVariantSymbolsSeen / 3, refAaCodons);
        // Integer division sets the minimum: six inserted bases give at least two cmp amino acids,
        // and five give one.
        ensureDownstreamConsequencesCollected(cmpCursor, cmpAaCollector, cmpVariantSymbolsSeen / 3, cmpAaCodons);

        adjustForChangesThatAreNotCodonAligned();
        pruneIdenticalCollectedSuffix();

        return true;
    }

    /**
     * Advances both cursors by one codon per pass and returns true with both on the first codon
     * pair whose amino acids differ. It returns false when both have run beyond. For equal-length
     * variants, it also returns false once both sides have covered every variant base without a
     * difference.
     */
    private boolean findFirstDifference() {

        refCursor.placeBeforeVariant();
        cmpCursor.placeBeforeVariant();

        while (true) {

            Codon refCodon = refCursor.next();
            Codon cmpCodon = cmpCursor.next();

            // One cursor alone being beyond does not stop the scan.
            if (refCodon.isBeyond() && cmpCodon.isBeyond()) {

                return false;

            }

            // Set only from the first codon pair, before any comparison.
            if (refCodonAtStart == null) {

                refCodonAtStart = refCodon;

            }

            refVariantSymbolsSeen += refCodon.variantDnaSymbolCount();
            cmpVariantSymbolsSeen += cmpCodon.variantDnaSymbolCount();

            if (refCodon.aaSymbol() != cmpCodon.aaSymbol()) {

                return true;

            }

            // Unequal lengths may shift the frame downstream, so only a difference or running
            // beyond ends the scan.
            if (cmpVariant.length != refVariant.length) {

                continue;

            }

            // Lengths are equal here, so this check and the next mean both sides have seen all
            // variant bases with identical amino acids: a synonymous change.
            if (cmpVariant.length != cmpVariantSymbolsSeen) {

                continue;

            }

            if (cmpVariant.length != refVariantSymbolsSeen) {

                continue;

            }

            return false;

        }
    }

    /**
     * Calls prev twice and takes the amino acid of the codon the second call returns. It then
     * calls next twice so scanning resumes from the first changed codon.
     */
    private byte getPrevPrevSymbol(TranslationCursor cursor) {

        cursor.prev();
        byte aaBefore = cursor.prev().aaSymbol();
        cursor.next();
        cursor.next();

        return aaBefore;
    }

    /**
     * Starting at the current codon, collects each consecutive codon holding any variant bases,
     * and stops on the first with none, which stays current but is not collected. For a first
     * codon with 2 variant bases followed by codons with 3 and 0, it collects two amino acids and
     * returns 3.
     */
    private int scanPastVariant(TranslationCursor cursor,
            ByteList aaCollector,
            List<Codon> codons) {
        Codon c = cursor.current();
        int variantSymbolsSeen = 0;
        // the current codon's symbols were already counted while finding the first difference
        while (0 < c.variantDnaSymbolCount()) {

            aaCollector.add(c.aaSymbol());
            codons.add(c);
            c = cursor.next();
            variantSymbolsSeen += c.variantDnaSymbolCount();

        }
        return variantSymbolsSeen;
    }

    /**
     * Adds codons from the current one onward until the collector holds aaSymbolsToCollect
     * entries; it adds nothing when enough are already there.
     */
    private void ensureDownstreamConsequencesCollected(TranslationCursor cursor,
            ByteList aaCollector,
            int aaSymbolsToCollect,
            List<Codon> codons) {
        while (aaCollector.size() < aaSymbolsToCollect) {

            Codon current = cursor.current();
            aaCollector.add(current.aaSymbol());
            codons.add(current);
            cursor.next();

        }
    }

    /**
     * When one side collected nothing and the change does not cover whole codons, this adds that
     * side's first changed codon, so the altered codon appears on both sides.
     */
    private void adjustForChangesThatAreNotCodonAligned() {
        if (isCodonAligned()) {

            return;

        }

        boolean refIsDeletion = cmpAaCollector.isEmpty();
        boolean cmpIsInsertion = refAaCollector.isEmpty();

        if (refIsDeletion) {

            cmpAaCollector.add(cmpCodonAtFirstChange.aaSymbol());
            cmpAaCodons.add(cmpCodonAtFirstChange);

        }
        if (cmpIsInsertion) {

            refAaCollector.add(refCodonAtFirstChange.aaSymbol());
            refAaCodons.add(refCodonAtFirstChange);

        }
    }

    /**
     * Drops matching last amino acids pairwise, with their codons, until one side is empty or the
     * last ones differ: ref A B C and cmp D C become ref A B and cmp D.
     */
    private void pruneIdenticalCollectedSuffix() {
        while (true) {

            if (refAaCollector.isEmpty() || cmpAaCollector.isEmpty()) {

                return;

            }
            if (refAaCollector.get(refAaCollector.size() - 1) == cmpAaCollector.get(cmpAaCollector.size() - 1)) {

                refAaCollector.removeAt(refAaCollector.size() - 1);
                refAaCodons.removeLast();
                cmpAaCollector.removeAt(cmpAaCollector.size() - 1);
                cmpAaCodons.removeLast();

            } else {

                return;

            }
        }
    }

    /**
     * A side counts as aligned when its first changed codon is made only of variant bases, or when
     * no variant bases were seen after it. An empty side is ignored, so an insertion or deletion
     * is judged by the other side alone.
     */
    private boolean isCodonAligned() {

        boolean refChangeCodonAligned = refCodonAtFirstChange.variantDnaSymbolCount() == 3
                || refVariantSymbolsSeenAtFirstChange == refVariantSymbolsSeen;
        boolean cmpChangeCodonAligned = cmpCodonAtFirstChange.variantDnaSymbolCount() == 3
                || cmpVariantSymbolsSeenAtFirstChange == cmpVariantSymbolsSeen;

        if (cmpAaCollector.isEmpty()) {

            return refChangeCodonAligned;

        }

        if (refAaCollector.isEmpty()) {

            return cmpChangeCodonAligned;

        }

        return refChangeCodonAligned && cmpChangeCodonAligned;
    }

    boolean isFrameShift() {

        // not really about difference in variant length, but about mod 3 pos. Also not about length, but about number of symbols seen, to be consequent with above
        int deltaSymbols = cmpVariantSymbolsSeen - refVariantSymbolsSeen;

        // Java's % keeps the sign, but only zero against non-zero matters: 4 - 3 = 1 is a frame
        // shift, 0 - 3 = -3 is not.
        return deltaSymbols % 3 != 0;
    }

    /**
     * Read after pruning, so a reference side emptied by the suffix trim also counts as an
     * insertion.
     */
    boolean isInsertion() {

        return refAaCollector.isEmpty();
    }

    /**
     * Valid only for insertions. It builds a fresh checker from the constructor's inputs, so the
     * cursor state here does not affect it.
     */
    TranslationChangeDuplicationCheck checkDuplication() {

        if (!isInsertion()) {

            throw new IllegalStateException("This can only be called if the variant is an insertion");

        }

        TranslationChangeDuplicationChecker dupAnalyzer = new TranslationChangeDuplicationChecker(seq, start, end, refVariant, cmpVariant, cdsRegion, transcriptRegion, translator);
        TranslationChangeDuplicationCheck dupCheckA = dupAnalyzer.checkDuplication();

        return dupCheckA;
    }

    boolean isDeletion() {

        return cmpAaCollector.isEmpty();
    }

    /**
     * Position of the first codon read, which can lie before the first changed codon.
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
     * Returns the live list, so edits by the caller change the codons this analyzer holds; the
     * same holds for getCmpAaCodons.
     */
    public List<Codon> getRefAaCodons() {
        return refAaCodons;
    }

    public List<Codon> getCmpAaCodons() {
        return cmpAaCodons;
    }
}
