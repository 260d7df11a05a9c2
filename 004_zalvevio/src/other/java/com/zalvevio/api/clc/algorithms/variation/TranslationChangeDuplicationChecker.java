/*
 * Decides whether a codon-aligned change that adds whole codons can be described as a repeat of
 * the neighbouring reference amino acids instead of a delins. checkDuplication first rejects
 * changes that add no whole codon. It then works out which end of the variant reproduces the
 * replaced reference. Next it tries repeat matches against the succeeding reference, including a
 * 3'-ward shift, and then against the preceding reference, returning a
 * TranslationChangeDuplicationCheck or null. Every comparison is by translated amino acid, through
 * AminoAcidSequenceAccessor objects that each wrap their own TranslationCursor. The variant
 * accessor and the agree-end set are built lazily and shared by all checks.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * TranslationChangeDuplicationChecker finds duplications of amino acid changes
 * to identify insertions or duplications, or similar changes, which are better
 * than the equivalent delins expression.
 * <p>
 * Each amino acid change is defined by a variant in genetic coordinates of the
 * changed region (start/end), the replaced reference sequence and the
 * comparison (changed) sequence. The affected region of the coding sequence is
 * passed in order to be able to refine the corresponding description.
 * <p>
 * For example, cases where simple insertions appear to be delins could be
 * refined as insertions. In other cases, the same amino acids could be part of
 * both sides of the insertion, so a better refinement is to shift the insertion
 * point, to make use of the 3' rule.
 */
class TranslationChangeDuplicationChecker {
    /**
     * Only codon aligned changes are analysed; changes that are not aligned
     * with the codons stay as delins.
     */
    public static final boolean DONT_SUPPORT_UNALIGNED_CODONS = true;
    private final SymbolSource seq;
    /**
     * Genomic bounds of the change; start also anchors the codon-alignment test, and both go to
     * every cursor built by newCursor.
     */
    private final int start;
    private final int end;
    private final byte[] refVariant;
    private final byte[] cmpVariant;
    private final Region cdsRegion;
    private final Region transcriptRegion;
    private final Translator translator;
    /**
     * True when start lies a multiple of three bases from the reference position of the first
     * codon read after the variant placement.
     */
    private final boolean codonStartAligned;
    private final boolean wholeCodons;
    private final boolean codonAligned;
    /**
     * Built on first use and then shared, so its codon cache is filled only once for all
     * comparisons.
     */
    private AminoAcidSequenceAccessor variantAminoAcidSequenceAccessor;
    /**
     * Null until getRelevantAgreeReferenceEnds first runs.
     */
    private Collection<VariantAgreeWithReferenceEnd> relevantAgreeReferenceEnds;
    /**
     * False for a pure insertion (empty reference allele); then the inserted amino acids start at
     * variant index 0 and only END is considered.
     */
    private final boolean replacement;
    /**
     * Reference side used by every shift search.
     */
    private static final ReferenceSide SHIFT_REFERENCE_SIDE = ReferenceSide.SUCCEEDING;

    /**
     * checkCodonAligned builds a cursor from the assigned fields, so it must run after them.
     * Example: reference 3 bases, variant 9 bases gives wholeCodons true and replacement true.
     */
    public TranslationChangeDuplicationChecker(SymbolSource seq, int start, int end, byte[] refVariant, byte[] cmpVariant, Region cdsRegion, Region transcriptRegion, Translator translator) {
        this.seq = seq;
        this.start = start;
        this.end = end;
        this.refVariant = refVariant;
        this.cmpVariant = cmpVariant;
        this.cdsRegion = cdsRegion;
        this.transcriptRegion = transcriptRegion;
        this.translator = translator;
        this.codonStartAligned = checkCodonAligned();
        this.wholeCodons = cmpVariant.length % 3 == 0 && refVariant.length % 3 == 0;
        this.codonAligned = codonStartAligned && wholeCodons;
        this.replacement = refVariant.length > 0;
    }

    /**
     * Checks for duplication of amino acid sequences, starting with a simple
     * duplication check. If duplication is sensefully applicable, it is
     * returned. Otherwise, more complex analyses are employed to clarify the
     * variants description with simpler ones, like repeat and shift patterns.
     * 
     * @return The translated sequence change duplication, or null.
     */
    public TranslationChangeDuplicationCheck checkDuplication() {
        int refLen = refVariant.length;
        int varLen = cmpVariant.length;
        int deltaLen = varLen - refLen;
        // Example: reference 3, variant 9 gives deltaLen 6, two extra amino acids; a deletion or
        // an equal-length substitution gives deltaLen 0 or less and stops here.
        if (deltaLen < 3) {
            // We have less than one additional codon - so nothing to compare
            // therefore no simple or repeated insertion in either direction
            return null;
        }
        if (deltaLen % 3 != 0) {
            // Only changes divisible by the codon length are applicable
            return null;
        }
        // codonAligned also folds in wholeCodons, so an allele length that is not a multiple of
        // three ends here too.
        if (!codonAligned) {
            return null;
        }

        // At this point only cases are considered, where a change is divisible
        // by the codon length - comparing preceding vs succeeding reference
        // with the variant. The cases handled are:
        // - the shift of insertions, insertion-deletions, or other
        // replacements,
        // - and the repeat of a preceding/succeeding reference block at the
        // start of the variant
        Collection<VariantAgreeWithReferenceEnd> agreeRefEnds = getRelevantAgreeReferenceEnds();
        if (agreeRefEnds.isEmpty()) {
            // The variant agrees with the replaced reference at neither end
            return null;
        }
        // The succeeding side is tried first; a single-block result, which may already be replaced
        // by a shifted result, wins without looking at the preceding side.
        TranslationChangeDuplicationCheck simpleDuplicationOfSucceeding = checkDuplicationOfSucceeding();
        if (simpleDuplicationOfSucceeding != null && simpleDuplicationOfSucceeding.getRepeatCount() == 1) {
            return simpleDuplicationOfSucceeding;
        }
        TranslationChangeDuplicationCheck simpleDuplicationOfPreceding = checkDuplicationOfPreceding();
        return selectPreferred(simpleDuplicationOfPreceding, simpleDuplicationOfSucceeding);
    }

    /**
     * Returns whichever result is non-null. When both exist, the smaller repeat count wins and a
     * tie goes to the succeeding side. Example: preceding 2 repeats, succeeding 3 repeats gives
     * the preceding result.
     */
    private TranslationChangeDuplicationCheck selectPreferred(
            TranslationChangeDuplicationCheck simpleDuplicationOfPreceding,
            TranslationChangeDuplicationCheck simpleDuplicationOfSucceeding) {
        // Check if we can select
        if (simpleDuplicationOfSucceeding == null || simpleDuplicationOfPreceding == null) {
            if (simpleDuplicationOfSucceeding != null) {
                return simpleDuplicationOfSucceeding;
            } else {
                // We may have null in both cases
                return simpleDuplicationOfPreceding;
            }
        }
        if (simpleDuplicationOfPreceding.getRepeatCount() < simpleDuplicationOfSucceeding.getRepeatCount()) {
            return simpleDuplicationOfPreceding;
        } else {
            return simpleDuplicationOfSucceeding;
        }
    }

    private TranslationChangeDuplicationCheck checkDuplicationOfPreceding() {
        return checkDuplication(ReferenceSide.PRECEDING);
    }

    private TranslationChangeDuplicationCheck checkDuplicationOfSucceeding() {
        TranslationChangeDuplicationCheck flagDuplication = checkDuplication(ReferenceSide.SUCCEEDING);
        // Without a succeeding duplication no shift is tried either.
        if (flagDuplication == null) {
            return null;
        }
        if (flagDuplication.getRepeatCount() != 1) {
            // We have already repeats - shifting a repeat is not handled
            return flagDuplication;
        }
        
        // Shifting is checked after checking that the amino acid repeats
        // are not better describing the relationship
        TranslationChangeDuplicationCheck flagNonDuplication = checkMatchingAminoAcidsWithShifting();
        if (flagNonDuplication != null) {
            return flagNonDuplication;
        }
        return flagDuplication;
    }

    /**
     * The side decides where the reference accessor is anchored.
     */
    private TranslationChangeDuplicationCheck checkDuplication(ReferenceSide side) {
        TranslationChangeDuplicationCheck simpleDuplication = checkMatchingAminoAcidsWithRepeats(side);
        if (simpleDuplication != null) {
            return simpleDuplication;
        }
        return null;
    }

    /**
     * Tries repeat counts upward from 1, only those dividing the inserted length L, and for each
     * count every agree end in collection order. The first hit wins, so the longest repeated unit
     * is preferred. Example: L = 4 tries 1, 2 and 4.
     */
    private TranslationChangeDuplicationCheck checkMatchingAminoAcidsWithRepeats(ReferenceSide side) {
        int effectiveAaSequenceLenth = getEffectiveAaLength();
        for (int repetitions = 1; repetitions <= effectiveAaSequenceLenth; repetitions++) {
            if (effectiveAaSequenceLenth % repetitions != 0) {
                continue;
            }
            for (VariantAgreeWithReferenceEnd agreeRefEnd : getRelevantAgreeReferenceEnds()) {
                // A fresh reference accessor per attempt, since its start depends on the side and
                // the end.
                AminoAcidSequenceAccessor referenceAminoAcidSequenceAccessor = createReferenceAminoAcidSequenceAccessor(side, agreeRefEnd);
                if (isMatchingWithRepeats(side, agreeRefEnd, referenceAminoAcidSequenceAccessor, repetitions)) {
                    return TranslationChangeDuplicationCheck.forRepeats(repetitions, getDeltaAaPointToStartOfReference(side, agreeRefEnd, repetitions));
                }
            }
        }
        return null;
    }

    /**
     * Compares every inserted amino acid with the reference, cycling through a unit of L /
     * repetitions codons. The preceding accessor starts L codons back, so refOffset selects the
     * last unit right before the change. Example: L = 4, repetitions 2, PRECEDING: unit 2,
     * refOffset 2, inserted positions 0..3 are compared with reference 2, 3, 2, 3.
     */
    private boolean isMatchingWithRepeats(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd, AminoAcidSequenceAccessor referenceAminoAcidSequenceAccessor, int repetitions) {
        int effectiveAaSequenceLenth = getEffectiveAaLength();
        int repetitionLength = effectiveAaSequenceLenth / repetitions;
        int refOffset = 0;
        if (ReferenceSide.PRECEDING == side) {
            refOffset = effectiveAaSequenceLenth - repetitionLength;
        }
        AminoAcidSequenceAccessor aa = getVariantAminoAcidSequenceAccessor();
        int offset = getVarOffset(agreeRefEnd);
        for (int i = 0; i < effectiveAaSequenceLenth; i++) {
            int varIndex = i + offset;
            int refIndex = (i % repetitionLength) + refOffset;
            if (!isMatch(aa, varIndex, referenceAminoAcidSequenceAccessor, refIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Variant index where the inserted amino acids begin. It is 0 for pure insertions and for END,
     * where the replaced reference follows them, and otherwise lies after the replaced reference's
     * codons. Example: 3 replaced bases with BEGINNING gives 1.
     */
    private int getVarOffset(VariantAgreeWithReferenceEnd agreeRefEnd) {
        if (!replacement) {
            return 0;
        }
        if (VariantAgreeWithReferenceEnd.END == agreeRefEnd) {
            return 0;
        } else {
            return refVariant.length / 3;
        }
    }

    /**
     * Keeps the result shifted farthest 3'; on equal distances the first end found, BEGINNING
     * before END, stays.
     */
    private TranslationChangeDuplicationCheck checkMatchingAminoAcidsWithShifting() {
        TranslationChangeDuplicationCheck shiftCheckEntry = null;
        for (VariantAgreeWithReferenceEnd agreeRefEnd : getRelevantAgreeReferenceEnds()) {
            TranslationChangeDuplicationCheck shiftCheck = checkMatchingAminoAcidsWithShifting(agreeRefEnd);
            if (shiftCheck == null) {
                continue;
            }
            if (shiftCheckEntry == null) {
                shiftCheckEntry = shiftCheck;
            } else {
                if (shiftCheckEntry.getDeltaAaShiftedThreePrimeRule() < shiftCheck.getDeltaAaShiftedThreePrimeRule()) {
                    shiftCheckEntry = shiftCheck;
                }
            }
        }
        return shiftCheckEntry;
    }

    /**
     * Steps the reference forward by whole periods of the inserted block while the block still
     * matches. The loop ends at the first mismatch, and isMatch rejects codons flagged beyond.
     * Example: period 2 matching at shifts 2 and 4 but not 6 leaves shifting at 6 and reports 4. A
     * mismatch on the first step gives null.
     */
    private TranslationChangeDuplicationCheck checkMatchingAminoAcidsWithShifting(VariantAgreeWithReferenceEnd agreeRefEnd) {
        ReferenceSide side = SHIFT_REFERENCE_SIDE;
        int repetitionLenth = getRepetitionLengthOfVariant(side, agreeRefEnd);
        int shifting = repetitionLenth;
        boolean fillInsertion = false;
        while (isMatchingWithShifting(side, agreeRefEnd, shifting)) {
            fillInsertion = true;
            shifting += repetitionLenth;
        }
        if (fillInsertion) {
            int deltaAaShiftedThreePrimeRule = shifting - repetitionLenth;
            return TranslationChangeDuplicationCheck.forShiftedStart(getDeltaAaPointToStartOfReference(side, agreeRefEnd), deltaAaShiftedThreePrimeRule);
        }
        return null;
    }

    /**
     * Shift results take the whole inserted length as one unit.
     */
    private int getDeltaAaPointToStartOfReference(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd) {
        return getDeltaAaPointToStartOfReference(side, agreeRefEnd, 1);
    }

    /**
     * Amino acid offset from the change to the reference block being repeated: minus one unit on
     * the preceding side, plus the replaced reference length when the variant begins with it.
     * Example: PRECEDING, L = 4, 2 repeats, BEGINNING with one replaced amino acid gives -2 + 1 =
     * -1.
     */
    private int getDeltaAaPointToStartOfReference(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd, int repeats) {
        int refMod = 0;
        if(ReferenceSide.PRECEDING == side) {
            int effectiveAaSequenceLenth = getEffectiveAaLength();
            int repetitionLength = effectiveAaSequenceLenth / repeats;
            refMod = -repetitionLength;
        }
        int anchorMod = 0;
        if(replacement && VariantAgreeWithReferenceEnd.BEGINNING == agreeRefEnd) {
            int refLen = refVariant.length / 3;
            anchorMod = refLen;
        }
        return refMod + anchorMod;
    }

    /**
     * Checks repeat counts from L down to 2. As the count falls the period grows, and each valid
     * period overwrites the last, so the result is the longest valid proper period, or L when none
     * holds. Example: block ABABAB (L = 6): period 1 fails, 2 passes, 3 fails (ABA against BAB),
     * giving 2.
     */
    private int getRepetitionLengthOfVariant(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd) {
        
        int effectiveAaSequenceLenth = getEffectiveAaLength();
        int repetitionLenth = effectiveAaSequenceLenth;
        for (int repetitions = effectiveAaSequenceLenth; repetitions > 1; repetitions--) {
            if (effectiveAaSequenceLenth % repetitions != 0) {
                continue;
            }
            int repetitionLength = effectiveAaSequenceLenth / repetitions;
            if (isValidRepetitionPeriod(side, agreeRefEnd, repetitionLength)) {
                repetitionLenth = repetitionLength;
            }
        }
        return repetitionLenth;
    }

    /**
     * True when each of the first repetitionLength inserted amino acids equals the amino acids at
     * every multiple of the period further on, all read from the variant.
     */
    private boolean isValidRepetitionPeriod(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd, int repetitionLength) {
        AminoAcidSequenceAccessor aa = getVariantAminoAcidSequenceAccessor();
        int effectiveAaSequenceLenth = getEffectiveAaLength();
        int offset = getVarOffset(agreeRefEnd);
        for (int i = 0; i < repetitionLength; i++) {
            int innerRepeats = effectiveAaSequenceLenth / repetitionLength;
            int refIndex = offset + i;
            for (int j = 1; j < innerRepeats; j++) {
                int varIndex = refIndex + j * repetitionLength;
                if (!isMatch(aa, refIndex, aa, varIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the L inserted amino acids position by position with the succeeding reference
     * advanced by shifting codons.
     */
    private boolean isMatchingWithShifting(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd, int shifting) {
        AminoAcidSequenceAccessor referenceAminoAcidSequenceAccessor = createReferenceAminoAcidSequenceAccessor(SHIFT_REFERENCE_SIDE, agreeRefEnd, shifting);
        AminoAcidSequenceAccessor aa = getVariantAminoAcidSequenceAccessor();
        int effectiveAaSequenceLenth = getEffectiveAaLength();
        int offset = getVarOffset(agreeRefEnd);
        for (int i = 0; i < effectiveAaSequenceLenth; i++) {
            int varIndex = i + offset;
            if (!isMatch(aa, varIndex, referenceAminoAcidSequenceAccessor, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Provides a checked lazy initialization of
     * {@link #relevantAgreeReferenceEnds}.
     * 
     * @return All agree ends of the variant with the replaced reference.
     */
    private Collection<VariantAgreeWithReferenceEnd> getRelevantAgreeReferenceEnds() {
        if (relevantAgreeReferenceEnds == null) {
            // A pure insertion has no replaced reference, so its inserted block is treated as
            // sitting before that reference, at offset 0.
            if (!replacement) {
                this.relevantAgreeReferenceEnds = Collections.singleton(VariantAgreeWithReferenceEnd.END);
            } else {
                Collection<VariantAgreeWithReferenceEnd> agreeRefEnds = new ArrayList<>();
                // BEGINNING holds when the variant starts with the replaced amino acids, END when
                // they follow the L inserted ones, and both may hold. Example: replaced K, variant
                // KGK, L = 2 gives both ends.
                int beginning = 0;
                if (isVariantMatchingReplacedReferenceWithOffset(beginning)) {
                    agreeRefEnds.add(VariantAgreeWithReferenceEnd.BEGINNING);
                }
                int repetitions = getEffectiveAaLength();
                if (isVariantMatchingReplacedReferenceWithOffset(repetitions)) {
                    agreeRefEnds.add(VariantAgreeWithReferenceEnd.END);
                }
                // May be empty, which makes checkDuplication return null.
                this.relevantAgreeReferenceEnds = agreeRefEnds;
            }
        }
        return relevantAgreeReferenceEnds;
    }

    /**
     * Translates the reference allele through its own cursor and compares all its amino acids with
     * the variant from offset onward.
     */
    private boolean isVariantMatchingReplacedReferenceWithOffset(int offset) {
        TranslationCursor cursor = newCursor(refVariant);
        AminoAcidSequenceAccessor replacedReferenceAminoAcidSequenceAccessor = new AminoAcidSequenceAccessor(cursor);
        AminoAcidSequenceAccessor aa = getVariantAminoAcidSequenceAccessor();
        int replacedReferenceAaSequenceLenth = refVariant.length / 3;
        for (int i = 0; i < replacedReferenceAaSequenceLenth; i++) {
            int varIndex = i + offset;
            if (!isMatch(aa, varIndex, replacedReferenceAminoAcidSequenceAccessor, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Provides a lazy initialization.
     * 
     * @return the amino acid sequence accessor for the variant.
     */
    private AminoAcidSequenceAccessor getVariantAminoAcidSequenceAccessor() {
        if (variantAminoAcidSequenceAccessor == null) {
            TranslationCursor cursor = newCursor();
            variantAminoAcidSequenceAccessor = new AminoAcidSequenceAccessor(cursor);
        }
        return variantAminoAcidSequenceAccessor;
    }

    private AminoAcidSequenceAccessor createReferenceAminoAcidSequenceAccessor(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd) {
        return createReferenceAminoAcidSequenceAccessor(side, agreeRefEnd, 0);
    }

    /**
     * Starts at the variant placement and steps L codons back or forward. For BEGINNING it then
     * steps past the replaced reference's codons, and finally forward by shifting; the accessor's
     * index 0 is the next codon read from there.
     */
    private AminoAcidSequenceAccessor createReferenceAminoAcidSequenceAccessor(ReferenceSide side, VariantAgreeWithReferenceEnd agreeRefEnd, int shifting) {
        TranslationCursor cursor = newCursor();
        int effectiveAaSequenceLenth = getEffectiveAaLength();
        switch (side) {
            case PRECEDING:
                moveCursorBackwards(cursor, effectiveAaSequenceLenth);
                break;
            case SUCCEEDING:
                moveCursorForwards(cursor, effectiveAaSequenceLenth);
                break;
            default:
                throw new IllegalArgumentException("Unsupported reference side " + side);
        }
        if (VariantAgreeWithReferenceEnd.BEGINNING == agreeRefEnd) {
            moveCursorForwards(cursor, refVariant.length / 3);
        }
        if (shifting != 0) {
            // Only forward shifts are supported.
            if (shifting < 0) {
                throw new IllegalArgumentException("Illegal shifting " + shifting);
            } else {
                moveCursorForwards(cursor, shifting);
            }
        }
        return new AminoAcidSequenceAccessor(cursor);
    }

    /**
     * Which end of the variant reproduces the replaced reference: BEGINNING means it leads the
     * variant, END means it follows the inserted amino acids.
     */
    private enum VariantAgreeWithReferenceEnd {
        BEGINNING, END
    }

    private enum ReferenceSide {
        PRECEDING, SUCCEEDING
    }

    /**
     * Accesses the amino acid sequence represented by the passed
     * {@link TranslationCursor}, reading codons lazily and caching them.
     */
    private class AminoAcidSequenceAccessor {
        private final TranslationCursor cursor;
        /**
         * Sized for L codons; the accessor reads forward only and keeps each codon once read.
         */
        private final List<TranslationCursor.Codon> codons = new ArrayList<>(getEffectiveAaLength());
        private TranslationCursor.Codon lastCodon;

        public AminoAcidSequenceAccessor(TranslationCursor cursor) {
            super();
            this.cursor = cursor;
        }

        public TranslationCursor.Codon getCodon(int pos) {
            fillUpTo(pos);
            return codons.get(pos);
        }

        /**
         * Reads codons in order until pos is cached. After a codon flagged beyond, that codon is
         * repeated instead of advancing the cursor, so any later index yields a beyond codon that
         * isMatch rejects.
         */
        private void fillUpTo(int pos) {
            while (codons.size() <= pos) {
                if (lastCodon != null && lastCodon.isBeyond()) {
                    // we want an arbitrary codon beyond the limit
                    codons.add(lastCodon);
                } else {
                    TranslationCursor.Codon nextCodon = cursor.next();
                    codons.add(nextCodon);
                    lastCodon = nextCodon;
                }
            }
        }

        @Override
        public String toString() {
            // Lists the variant's codons as DNA(aa) joined by underscores, wrapping those past
            // index L - 1 in extra parentheses. Example: 3 variant codons with L = 2 puts the
            // third in parentheses.
            int effectiveAaLength = getEffectiveAaLength() - 1;
            int lastIndex = cmpVariant.length / 3 - 1;
            fillUpTo(lastIndex);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= lastIndex; i++) {
                if (sb.length() > 0) {
                    sb.append("_");
                }
                TranslationCursor.Codon codon = codons.get(i);
                if (i > effectiveAaLength) {
                    sb.append("(");
                }
                String dnaSeqString = AlphabetTools.convertToString(codon.dnaCodon(), AlphabetTools.getDnaAlphabet());
                byte aaSymbol = codon.aaSymbol();
                String aminoAcidSeqString = AlphabetTools.convertToString(new byte[] { aaSymbol }, AlphabetTools.getProteinAlphabet());
                sb.append(dnaSeqString).append("(").append(aminoAcidSeqString).append(")");
                if (i > effectiveAaLength) {
                    sb.append(")");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Beyond codons never match, not even each other; otherwise amino acid symbols are compared,
     * so synonymous codons count as equal.
     */
    private static boolean isMatch(AminoAcidSequenceAccessor accessor, int var, AminoAcidSequenceAccessor other, int ref) {
        TranslationCursor.Codon cd1 = accessor.getCodon(var);
        TranslationCursor.Codon cd2 = other.getCodon(ref);
        if (cd1.isBeyond() || cd2.isBeyond()) {
            return false;
        }
        return cd1.aaSymbol() == cd2.aaSymbol();
    }

    /**
     * L, the number of amino acids the variant adds, by integer division; checkDuplication makes
     * it a positive whole count before any comparison. Example: 9 and 3 bases give 2.
     */
    private int getEffectiveAaLength() {
        int refLen = refVariant.length;
        int varLen = cmpVariant.length;
        int deltaLen = varLen - refLen;
        int aaDeltaLen = deltaLen / 3;
        return aaDeltaLen;
    }

    private TranslationCursor newCursor() {
        return newCursor(cmpVariant);
    }

    /**
     * Passes cdsRegion for both region arguments and places the cursor before the variant.
     */
    private TranslationCursor newCursor(byte[] translationDnaVariant) {
        Region biologicalRegion = cdsRegion;
        TranslationCursor cursor = new TranslationCursor(seq, start, end, translationDnaVariant, cdsRegion, biologicalRegion, translator).placeBeforeVariant();
        return cursor;
    }

    /**
     * Reads the first codon after the placement and takes its first DNA position on the plus
     * strand, its third otherwise. Example: start 101 against position 98 differs by 3, so it
     * counts as aligned.
     */
    private boolean checkCodonAligned() {
        TranslationCursor cursor = newCursor();
        TranslationCursor.Codon cd = cursor.next();
        int startTrAsSet = cd.dnaPos()[Region.STRAND_PLUS == cdsRegion.getStrand() ? 0 : 2];
        return (((start - startTrAsSet) % 3) == 0);
    }
    
    /**
     * A count of zero or less leaves the cursor where it is.
     */
    private static void moveCursorBackwards(TranslationCursor cursor, int repetitions) {
        for (int i = 0; i < repetitions; i++) {
            cursor.prev();
        }
    }

    private static void moveCursorForwards(TranslationCursor cursor, int repetitions) {
        for (int i = 0; i < repetitions; i++) {
            cursor.next();
        }
    }

}
