/*
 * Decides whether the codons a change adds to a coding sequence translate into amino acids that
 * repeat the reference protein just before or just after the change, and how far such a repeat can
 * be moved towards the following side. checkDuplication first rejects changes that add no whole
 * codons or are not codon aligned. It then tries the succeeding side with growing repeat counts,
 * refines a single repeat by stepwise shifting, and otherwise also tries the preceding side,
 * keeping the result with fewer repeats. All comparisons go through lazily filled codon lists read
 * from translation cursors, and the cached variant accessor and agreeing-end set are shared by
 * every step.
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
 * The two caches are filled on first use and never reset, so an instance describes one fixed
 * change.
 */
class TranslationChangeDuplicationChecker {

    public final static boolean DONT_SUPPORT_UNALIGNED_CODONS = true; // see comment in checkDuplication()

    /**
     * Shifting only walks towards the following reference; isMatchingWithShifting and
     * checkMatchingAminoAcidsWithShifting read this constant rather than their referenceSide
     * argument.
     */
    private static final ReferenceSide SHIFT_REFERENCE_SIDE = ReferenceSide.SUCCEEDING;

    private final SymbolSource seq;
    private final int start;
    private final int end;
    /**
     * The difference between these lengths, counted in whole codons, is the number of added amino
     * acids that are checked for duplication.
     */
    private final byte[] refVariant;
    private final byte[] cmpVariant;
    private final Region cdsRegion;
    private final Region transcriptRegion;
    private final Translator translator;

    /**
     * True when the variant start lies a whole number of codons from the first codon the cursor
     * returns.
     */
    private final boolean codonStartAligned;
    private final boolean wholeCodons;    // (cmp.length - ref.length) is not necessarily multple of 3 in multimutation variants
    /**
     * Requires an aligned start and alleles that are both whole codons; required by
     * checkDuplication while DONT_SUPPORT_UNALIGNED_CODONS holds.
     */
    private final boolean codonAligned;
    /**
     * False for a pure insertion with an empty refVariant; then no part of the variant has to
     * agree with replaced codons.
     */
    private final boolean replacement;

    //
    // Cached values and AA - lookups
    //

    private AminoAcidSequenceAccessor variantAminoAcidSequenceAccessor;
    /**
     * Null until first computed; holds which variant ends repeat the replaced codons.
     */
    private Collection<VariantAgreeWithReferenceEnd> relevantAgreeReferenceEnds;

    public TranslationChangeDuplicationChecker(SymbolSource seq,
                                               int start, int end,
                                               byte[] refVariant, byte[] cmpVariant,
                                               Region cdsRegion, Region transcriptRegion,
                                               final Translator translator) {

        this.seq = seq;
        this.start = start;
        this.end = end;
        this.refVariant = refVariant;
        this.cmpVariant = cmpVariant;
        this.cdsRegion = cdsRegion;
        this.transcriptRegion = transcriptRegion;
        this.translator = translator;

        // Builds a cursor from seq, start, end, cmpVariant, cdsRegion and translator, so those
        // fields must be assigned before this call.
        this.codonStartAligned = checkCodonAligned();
        this.wholeCodons = (cmpVariant.length % 3 == 0) && (refVariant.length % 3 == 0); // (cmp.length - ref.length) is not necessarily multple of 3 in multimutation variants
        this.codonAligned = codonStartAligned && wholeCodons; // TODO support internal codon boundaries
        this.replacement = refVariant.length > 0;
    }

    /**
     * Returns null when nothing qualifies: fewer than one added codon (e.g. 3 reference bases
     * becoming 5 gives 2), a difference that is no multiple of 3, unaligned codons, or no agreeing
     * end.
     */
    public TranslationChangeDuplicationCheck checkDuplication() {
        int effectiveLength = cmpVariant.length - refVariant.length;
        if (effectiveLength < 3) {
            return null;
        } else if (effectiveLength % 3 != 0) {
            return null;
        }
        //
        // TODO support non codon aligned changes (what happens at boundaries?)
        //
        if (DONT_SUPPORT_UNALIGNED_CODONS) {
            if (!codonAligned) {
                return null;
            }
        }
        //
        // stop early if we do not have any relevant ends
        //
        Collection<VariantAgreeWithReferenceEnd> agreeEnds = getRelevantAgreeReferenceEnds();
        // Empty only for replacements whose translation matches the replaced codons at neither
        // end; pure insertions always get one end.
        if (agreeEnds.isEmpty()) {
            return null;
        }

        TranslationChangeDuplicationCheck bySucceeding = checkDuplicationOfSucceeding();

        // A single repeat on the succeeding side has already been through shift refinement, so the
        // preceding side is not examined.
        if (bySucceeding != null && bySucceeding.getRepeatCount() == 1) {
            return bySucceeding;
        }

        TranslationChangeDuplicationCheck byPreceding = checkDuplicationOfPreceding();

        return selectPreferred(byPreceding, bySucceeding);
    }

    /**
     * Fewer repeats wins; equal counts keep the succeeding result, e.g. preceding 2 versus
     * succeeding 2 returns succeeding.
     */
    private TranslationChangeDuplicationCheck selectPreferred(TranslationChangeDuplicationCheck byPreceding, TranslationChangeDuplicationCheck bySucceeding) {
        if (byPreceding != null && bySucceeding != null) {
            if (byPreceding.getRepeatCount() < bySucceeding.getRepeatCount()) {
                return byPreceding;
            } else {
                return bySucceeding;
            }
        } else if (byPreceding != null) {
            return byPreceding;
        } else if (bySucceeding != null) {
            return bySucceeding;
        } else {
            return null;
        }
    }

    private TranslationChangeDuplicationCheck checkDuplicationOfPreceding() {
        TranslationChangeDuplicationCheck bySuccedingRepeat = checkDuplication(ReferenceSide.PRECEDING);
        return bySuccedingRepeat;
    }

    /**
     * Shifting is tried only for single-repeat succeeding matches, and a shifted result replaces
     * the plain repeat whenever one exists.
     */
    private TranslationChangeDuplicationCheck checkDuplicationOfSucceeding() {
        TranslationChangeDuplicationCheck bySuccedingRepeat = checkDuplication(ReferenceSide.SUCCEEDING);

        if (bySuccedingRepeat == null) {
            return null;
        } else if (bySuccedingRepeat.getRepeatCount() != 1) {
            return bySuccedingRepeat;
        }

        // TODO is repeat count always 1 when considering shifted matches ?
        TranslationChangeDuplicationCheck withShifting = checkMatchingAminoAcidsWithShifting();
        if (withShifting != null) { // TODO is it always better than bySuccedingRepeat?

            return withShifting;
        }
        return bySuccedingRepeat;
    }

    private TranslationChangeDuplicationCheck checkDuplication(ReferenceSide referenceSide) {
        TranslationChangeDuplicationCheck withRepeats = checkMatchingAminoAcidsWithRepeats(referenceSide);
        if (withRepeats != null) {
            return withRepeats;
        }
        return null;
    }

    /**
     * Tries repeat counts from 1 upward, only divisors of the added length, and returns the first
     * count and end that match, so the smallest count wins; e.g. 6 added amino acids try counts 1,
     * 2, 3 and 6.
     */
    private TranslationChangeDuplicationCheck checkMatchingAminoAcidsWithRepeats(ReferenceSide referenceSide) {
        int effectiveAaLength = getEffectiveAaLength();
        for (int tryRepeatCount = 1; tryRepeatCount <= effectiveAaLength; tryRepeatCount++) {
            if (effectiveAaLength % tryRepeatCount != 0) {
                continue;
            }

            Collection<VariantAgreeWithReferenceEnd> agreeEnds = getRelevantAgreeReferenceEnds();
            for (VariantAgreeWithReferenceEnd agreeEnd : agreeEnds) {
                AminoAcidSequenceAccessor refAccessor = createReferenceAminoAcidSequenceAccessor(referenceSide, agreeEnd);
                if (isMatchingWithRepeats(referenceSide, agreeEnd, refAccessor, tryRepeatCount)) {

                    int deltaAaPointToStartOfReference = getDeltaAaPointToStartOfReference(referenceSide, agreeEnd, tryRepeatCount);
                    return TranslationChangeDuplicationCheck.forRepeats(tryRepeatCount, deltaAaPointToStartOfReference);
                }
            }
        }
        return null;
    }

    /**
     * Compares every added amino acid against a reference window of repeatLength codons taken
     * cyclically. The PRECEDING accessor starts effectiveAaLength codons back, so startInRef picks
     * the last repeatLength of them; e.g. 6 added with count 2 give repeatLength 3 and compare
     * variant 0..5 with reference 3,4,5,3,4,5.
     */
    private boolean isMatchingWithRepeats(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd, AminoAcidSequenceAccessor refAccessor, int tryRepeatCount) {
        int effectiveAaLength = getEffectiveAaLength();
        int repeatLength = effectiveAaLength / tryRepeatCount;

        int startInRef = ReferenceSide.PRECEDING == referenceSide ? effectiveAaLength - repeatLength : 0;

        AminoAcidSequenceAccessor varAccessor = getVariantAminoAcidSequenceAccessor();
        int varOffset = getVarOffset(agreeEnd);

        for (int i = 0; i < effectiveAaLength; i++) {
            int varIndex = i + varOffset;
            int refIndex = (i % repeatLength) + startInRef;

            if (!isMatch(varAccessor, varIndex, refAccessor, refIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Index of the first added amino acid in the variant translation: after the refCodons that
     * agree with the old reference at the BEGINNING end, otherwise 0. E.g. 3 reference bases with
     * BEGINNING give 1.
     */
    private int getVarOffset(VariantAgreeWithReferenceEnd variantCompareEnd) {
        if (!this.replacement) {
            // pure insertion
            return 0;
        } else if (VariantAgreeWithReferenceEnd.END == variantCompareEnd) {
            return 0;
        }
        int refCodons = refVariant.length / 3;
        return refCodons;
    }

    /**
     * Among the agreeing ends, keeps the result that shifts farthest; with equal shifts the end
     * seen first stays.
     */
    private TranslationChangeDuplicationCheck checkMatchingAminoAcidsWithShifting() {

        TranslationChangeDuplicationCheck bestSoFar = null;
        Collection<VariantAgreeWithReferenceEnd> agreeEnds = getRelevantAgreeReferenceEnds();
        for (VariantAgreeWithReferenceEnd agreeEnd : agreeEnds) {

            TranslationChangeDuplicationCheck forCompareEnd = checkMatchingAminoAcidsWithShifting(agreeEnd);
            if (forCompareEnd == null) {
                continue;
            } else if (bestSoFar == null) {
                bestSoFar = forCompareEnd;
                continue;
            } else {
                if (bestSoFar.getDeltaAaShiftedThreePrimeRule() < forCompareEnd.getDeltaAaShiftedThreePrimeRule()) {
                    bestSoFar = forCompareEnd;
                }
            }
        }

        return bestSoFar;
    }

    private TranslationChangeDuplicationCheck checkMatchingAminoAcidsWithShifting(VariantAgreeWithReferenceEnd agreeEnd) {
        // 1 Finds the minimal unit that repeat(s) itself in variant (repeatsOfVar)
        // 2 Does shifting in SHIFT_REFERENCE_SIDE of fixed length of 1..n*repeatOfVar AA's

        // TODO shall we consider both directions to support the mirrored case?

        ReferenceSide referenceSide = SHIFT_REFERENCE_SIDE;

        // Shift step in amino acids; a whole period of the added sequence, so each step keeps the
        // repeat in phase.
        int aaIncrements = getRepetitionLengthOfVariant(referenceSide, agreeEnd);

        int curRelativeShiftedStart = aaIncrements;
        boolean anyShifts = false;
        // Tries shifts of one step, two steps and so on until the shifted window stops matching;
        // e.g. added QQ with step 1 and following reference QQQR matches at shift 1 but not 2,
        // giving a delta of 1.
        while (isMatchingWithShifting(referenceSide, agreeEnd, curRelativeShiftedStart)) {

            curRelativeShiftedStart += aaIncrements;
            anyShifts = true;
        }

        if (anyShifts) {
            // The loop exits one step past the last matching shift, so one step is taken back.
            int deltaAaShiftedThreePrimeRule = curRelativeShiftedStart - aaIncrements;
            // Uses repeat count 1; on the succeeding side only the BEGINNING offset contributes.
            int deltaAaPointToStartOfReference = getDeltaAaPointToStartOfReference(referenceSide, agreeEnd);
            return TranslationChangeDuplicationCheck.forShiftedStart(deltaAaPointToStartOfReference,
                    deltaAaShiftedThreePrimeRule);
        }
        return null;
    }

    private int getDeltaAaPointToStartOfReference(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd) {
        return getDeltaAaPointToStartOfReference(referenceSide, agreeEnd, 1);
    }

    /**
     * Distance in amino acids from the variant start to where the repeated reference begins: minus
     * one repeat length for PRECEDING, plus the agreeing refCodons for a BEGINNING replacement.
     * E.g. 6 added, count 2, BEGINNING with 1 reference codon on the preceding side gives -3 + 1 =
     * -2.
     */
    private int getDeltaAaPointToStartOfReference(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd, int repeatCount) {
        int byReferenceSide;
        if (ReferenceSide.PRECEDING == referenceSide) {
            int effectiveAaLength = getEffectiveAaLength();
            int repeatLength = effectiveAaLength / repeatCount;
            byReferenceSide = -repeatLength;
        } else {
            byReferenceSide = 0;
        }

        int byCompareEnd;
        if (!this.replacement) {
            // pure insertion
            byCompareEnd = 0;
        } else if (VariantAgreeWithReferenceEnd.BEGINNING == agreeEnd) {
            int refLength = refVariant.length / 3;
            byCompareEnd = refLength;
        } else {
            byCompareEnd = 0;
        }
        return byReferenceSide + byCompareEnd;
    }

    /**
     * Tries only divisors that leave at least two copies; when none fits, the whole added length
     * is the period and each shift moves by the full insertion.
     */
    private int getRepetitionLengthOfVariant(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd) {
        int variantLength = getEffectiveAaLength();
        int currentShortest = variantLength;

        for (int tryRepeatOfSelfCount = variantLength; tryRepeatOfSelfCount > 1; tryRepeatOfSelfCount--) {
            if (variantLength % tryRepeatOfSelfCount != 0) {
                continue;
            }
            int repeatLength = variantLength / tryRepeatOfSelfCount;

            if (isValidRepetitionPeriod(referenceSide, agreeEnd, repeatLength)) {

                currentShortest = repeatLength;
            }
        }

        return currentShortest;
    }

    /**
     * Checks each position of the first period against the same position in every later copy; e.g.
     * 6 added with period 2 compares 0 with 2 and 4, and 1 with 3 and 5, all counted after
     * varOffset.
     */
    private boolean isValidRepetitionPeriod(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd, int repeatLength) {
        AminoAcidSequenceAccessor varAccessor = getVariantAminoAcidSequenceAccessor();
        int variantLength = getEffectiveAaLength();

        int varOffset = getVarOffset(agreeEnd);  // TODO consider further cases when limiting search for maximum
        for (int i = 0; i < repeatLength; i++) { // TODO consider checking only against first start at i==0, if not working, use i as here

            int repeatCount = variantLength / repeatLength;
            int lhsIndex = i + varOffset;
            for (int j = 1; j < repeatCount; j++) {

                int rhsIndex = lhsIndex + j * repeatLength;

                if (!isMatch(varAccessor, lhsIndex, varAccessor, rhsIndex)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the added amino acids with a following reference window that starts
     * deltaAaShiftedPoint codons later; a position past the cursor's range fails the match.
     */
    private boolean isMatchingWithShifting(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd, int deltaAaShiftedPoint) {

        AminoAcidSequenceAccessor refAccessor = createReferenceAminoAcidSequenceAccessor(SHIFT_REFERENCE_SIDE, agreeEnd, deltaAaShiftedPoint);

        AminoAcidSequenceAccessor varAccessor = getVariantAminoAcidSequenceAccessor();

        int effectiveAaLength = getEffectiveAaLength();
        int varOffset = getVarOffset(agreeEnd);

        for (int refIndex = 0; refIndex < effectiveAaLength; refIndex++) {

            int varIndex = refIndex + varOffset;

            if (!isMatch(varAccessor, varIndex, refAccessor, refIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replacements list BEGINNING when the variant's first codons translate like the replaced
     * codons and END when its last ones do; both may hold. Pure insertions use END alone, which
     * adds no offset in getVarOffset or the accessors.
     */
    private Collection<VariantAgreeWithReferenceEnd> getRelevantAgreeReferenceEnds() {
        if (relevantAgreeReferenceEnds == null) {
            if (!this.replacement) {

                // pure insertion - a repeated insertion cannot generally be assumed, but it may match
                // when alignments are nice, thus we include the end as a possibility
                VariantAgreeWithReferenceEnd any = VariantAgreeWithReferenceEnd.END;  // any will do as we ignore Beginning end
                relevantAgreeReferenceEnds = Collections.singleton(any);
            } else {
                Collection<VariantAgreeWithReferenceEnd> result = new ArrayList<VariantAgreeWithReferenceEnd>();
                int varOffsetComparingFirstPart = 0;
                if (isVariantMatchingReplacedReferenceWithOffset(varOffsetComparingFirstPart)) {
                    result.add(VariantAgreeWithReferenceEnd.BEGINNING);
                }
                // Skipping the added amino acids lines the remaining codons up with the replaced
                // ones; e.g. 1 replaced and 3 variant codons compare variant index 2 with old
                // index 0.
                int varOffsetComparingLastPart = this.getEffectiveAaLength();
                if (isVariantMatchingReplacedReferenceWithOffset(varOffsetComparingLastPart)) {
                    result.add(VariantAgreeWithReferenceEnd.END);
                }
                relevantAgreeReferenceEnds = result;
            }
        }
        return relevantAgreeReferenceEnds;
    }

    private boolean isVariantMatchingReplacedReferenceWithOffset(int varOffset) {
        // A cursor over refVariant translates the sequence as it was before the change.
        TranslationCursor oldRefCursor = newCursor(this.refVariant);
        AminoAcidSequenceAccessor oldRefAccessor = new AminoAcidSequenceAccessor(oldRefCursor);

        AminoAcidSequenceAccessor varAccessor = getVariantAminoAcidSequenceAccessor();

        int refCodons = this.refVariant.length / 3;
        for (int oldRefIndex = 0; oldRefIndex < refCodons; oldRefIndex++) {
            int varIndex = oldRefIndex + varOffset;
            if (!isMatch(varAccessor, varIndex, oldRefAccessor, oldRefIndex)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Created once and reused, so codons already read are not translated again.
     */
    private AminoAcidSequenceAccessor getVariantAminoAcidSequenceAccessor() {
        if (variantAminoAcidSequenceAccessor == null) {
            TranslationCursor cursor = newCursor();
            variantAminoAcidSequenceAccessor = new AminoAcidSequenceAccessor(cursor);
        }
        return variantAminoAcidSequenceAccessor;
    }

    /**
     * Which end of the variant translation repeats the replaced codons; the added amino acids sit
     * at the other end.
     */
    private enum VariantAgreeWithReferenceEnd {BEGINNING, END}

    /**
     * Where the repeated reference lies relative to the variant.
     */
    private enum ReferenceSide {PRECEDING, SUCCEEDING;}

    private AminoAcidSequenceAccessor createReferenceAminoAcidSequenceAccessor(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd) {
        return createReferenceAminoAcidSequenceAccessor(referenceSide, agreeEnd, 0);
    }

    /**
     * Starts before the variant, steps effectiveAaLength codons back or forward, then past the
     * agreeing replaced codons for BEGINNING, then by any shift. Going forward, BEGINNING clears
     * the whole variant so index 0 is the first reference codon after it, while END lands on the
     * variant codons that repeat the replaced ones.
     */
    private AminoAcidSequenceAccessor createReferenceAminoAcidSequenceAccessor(ReferenceSide referenceSide, VariantAgreeWithReferenceEnd agreeEnd, int shiftedAaStart) {
        TranslationCursor cursor = newCursor();

        int effectiveAaLength = getEffectiveAaLength();
        switch (referenceSide) {
            case PRECEDING:
                moveCursorBackwards(cursor, effectiveAaLength);
                break;
            case SUCCEEDING:
                moveCursorForwards(cursor, effectiveAaLength);
                break;
            default:
                throw new IllegalArgumentException("Unsupported reference side " + referenceSide);
        }
        if (VariantAgreeWithReferenceEnd.BEGINNING == agreeEnd) {
            int refLength = refVariant.length / 3;
            moveCursorForwards(cursor, refLength);
        }
        // Negative shifts are rejected with an exception; shifting only moves forward.
        if (shiftedAaStart != 0) {
            if (shiftedAaStart < 0) {
                throw new IllegalArgumentException("Illegal shifting " + shiftedAaStart);
            }
            moveCursorForwards(cursor, shiftedAaStart);
        }
        return new AminoAcidSequenceAccessor(cursor);
    }

    /**
     * Reads codons from its own cursor on demand and keeps them so indices can be revisited in any
     * order.
     */
    private class AminoAcidSequenceAccessor {

        private final TranslationCursor cursor;
        private final List<TranslationCursor.Codon> codons = new ArrayList<TranslationCursor.Codon>(getEffectiveAaLength());

        private TranslationCursor.Codon lastCodon;

        public AminoAcidSequenceAccessor(TranslationCursor cursor) {
            this.cursor = cursor;
        }

        public TranslationCursor.Codon getCodon(int index) {
            fillUpTo(index);
            return codons.get(index);
        }

        /**
         * Once a codon past the range is read, it is repeated for every higher index without
         * advancing the cursor, so later lookups also report beyond.
         */
        private void fillUpTo(int index) {
            while (codons.size() <= index) {
                //noinspection ConstantConditions  We iterate over the fields as we go on
                if (lastCodon != null && lastCodon.isBeyond()) {
                    codons.add(lastCodon);
                    continue;
                }
                TranslationCursor.Codon nextCodon = cursor.next();
                codons.add(nextCodon);
                lastCodon = nextCodon;
            }
        }

        @Override
        public String toString() {
            // Lists all variant codons as DNA(AA) joined by underscores; codons after the added
            // amino acids, such as trailing retained codons, get an extra pair of parentheses.
            int expectedMaxIndexNormalCase = getEffectiveAaLength() - 1;
            int expectedMaxIndex = cmpVariant.length / 3 - 1;
            fillUpTo(expectedMaxIndex);

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i <= expectedMaxIndex; i++) {
                if (sb.length() > 0) {
                    sb.append("_");
                }

                TranslationCursor.Codon codon = codons.get(i);
                if (i > expectedMaxIndexNormalCase) {
                    sb.append("(");
                }

                byte[] dnaCodon = codon.dnaCodon();
                String dna = AlphabetTools.convertToString(dnaCodon, AlphabetTools.getDnaAlphabet());
                byte aaSymbol = codon.aaSymbol();
                byte[] aaSymbols = {aaSymbol};
                String aaString = AlphabetTools.convertToString(aaSymbols, AlphabetTools.getProteinAlphabet());

                sb.append(dna).append("(").append(aaString).append(")");

                if (i > expectedMaxIndexNormalCase) {
                    sb.append(")");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Codons past the cursor's range never match, not even each other; otherwise only amino-acid
     * symbols are compared, so synonymous codons match.
     */
    private static boolean isMatch(AminoAcidSequenceAccessor lhsAccessor, int lhsIndex, AminoAcidSequenceAccessor rhsAccessor, int rhsIndex) {
        TranslationCursor.Codon lhsCodon = lhsAccessor.getCodon(lhsIndex);
        TranslationCursor.Codon rhsCodon = rhsAccessor.getCodon(rhsIndex);

        if (lhsCodon.isBeyond() || rhsCodon.isBeyond()) {
            return false;
        }

        byte lhsAaSymbol = lhsCodon.aaSymbol();
        byte rhsAaSymbol = rhsCodon.aaSymbol();

        boolean match = lhsAaSymbol == rhsAaSymbol;
        return match;
    }

    /**
     * Integer division; e.g. 3 reference and 9 variant bases give 2. checkDuplication's filter
     * ensures the difference is a positive multiple of 3.
     */
    private int getEffectiveAaLength() {
        int effectiveLength = cmpVariant.length - refVariant.length;

        return effectiveLength / 3;
    }

    private TranslationCursor newCursor() {
        return newCursor(this.cmpVariant);
    }

    /**
     * Uses cdsRegion as the transcript region too; the cursor is placed before the variant, and
     * checkCodonAligned reads its first codon with next().
     */
    private TranslationCursor newCursor(byte[] variant) {
        Region overridingTranscriptRegion = cdsRegion;
        TranslationCursor cursor = new TranslationCursor(seq, start, end, variant, cdsRegion, overridingTranscriptRegion, translator);
        TranslationCursor beforeVariant = cursor.placeBeforeVariant();
        return beforeVariant;
    }

    /**
     * Plus-strand codons start at the first entry of dnaPos, minus-strand ones at the third. E.g.
     * start 101 with a codon start of 98 gives 3 % 3 = 0, aligned; start 100 gives 2, unaligned.
     */
    private boolean checkCodonAligned() {
        TranslationCursor cursor = newCursor();

        TranslationCursor.Codon codon = cursor.next();
        int[] dnaPos = codon.dnaPos();
        int startOfCodon;
        if (Region.STRAND_PLUS == cdsRegion.getStrand()) {
            startOfCodon = dnaPos[0];
        } else {
            startOfCodon = dnaPos[2];
        }
        int unalignedBy = (start - startOfCodon) % 3;
        return unalignedBy == 0;
    }

    /**
     * Calls prev() once per step; callers pass counts in amino acids.
     */
    private static void moveCursorBackwards(TranslationCursor cursor, int steps) {
        for (int i = 0; i < steps; i++) {
            cursor.prev();
        }
    }

    /**
     * Calls next() once per step and discards the codons read.
     */
    private static void moveCursorForwards(TranslationCursor cursor, int steps) {
        for (int i = 0; i < steps; i++) {
            cursor.next();
        }
    }
}
