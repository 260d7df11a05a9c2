package com.zalvevio.genomics.base.algo.repeatdetection;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;

import java.util.Arrays;

/**
 * Tools for the detection of the variants in a repeat region.
 */
public class RepeatDetectionTools {

    /*
    The maximum length is for what is considered a short repeat.
    The length of the repeat is the offset used by the automaton.
    Minimum number of repeats is for repeat regions of length greater than MAX_LENGTH_OF_SHORT_REPEAT(=2).
    */
    private static final int MAX_LENGTH_OF_SHORT_REPEAT = 2;
    /**
     * Offsets up to 2 need at least 4 copies; longer offsets need at least 3.
     */
    public static final int MINIMUM_NUMBER_OF_REPEATS_FOR_SHORT_REPEAT = 4;
    public static final int MINIMUM_NUMBER_OF_REPEATS_FOR_LONG_REPEAT = 3;

    private RepeatDetectionTools() {
        //Utility class. Avoid calls to constructor.
    }

    /**
     * Method to compute length of indels.
     *
     * @param seqAlteration the variant object
     * @return length of the indels for deletions or alternative sequence alleles
     */
    public static int getIndelLength(SequenceAlteration seqAlteration) {

        // A null alternative allele gives length 0, even for a Deletion, because this check comes
        // first.
        if (seqAlteration.getAlternativeSymbols() == null) {
            return 0;
        }
        else if (seqAlteration instanceof Deletion) {
            return ((Deletion)seqAlteration).getDeletionLength();
        }
        else if (seqAlteration instanceof Replacement replacement) {
            // Uses the longer of the two alleles. For example, reference length 2 and alternative
            // length 5 gives 5.
            return Math.max(replacement.getReferenceSymbols().length, replacement.getAlternativeSymbols().length);
        }
        else {
            return seqAlteration.getAlternativeSymbols().length;
        }
    }

    /**
     * Method to do a check if an indel will span the boundaries between two repeat elements.
     *
     * @param seqAlteration the variant object
     * @param repeatData offset/period of the repeat the variant is located somewhere within
     * @return flag whether the variant is located in a repeat
     */
    public static boolean isDeletionInRepeat(SequenceAlteration seqAlteration, OffsetData repeatData) {

        int offSet = repeatData.getOffsetNearestToVariant();
        // Callers must pass a Deletion, or the cast throws ClassCastException.
        Deletion deletion =  (Deletion)seqAlteration;

        // With offset 0 or 1, any deletion counts. Otherwise the length must be a whole number of
        // periods: period 3 accepts 6 but not 4.
        if (offSet <= 1 || deletion.getDeletionLength() % offSet == 0) {
            return true;
        }

        return false;
    }

    /**
     * Method to do a check if a variant that is not an indel will span the boundaries between two repeat elements.
     *
     * @param seqAlteration the variant object
     * @param referenceRegionSequence an array of nucleotide symbols representing the reference sequence of the region the variant is located somewhere within
     * @param variantIndexInSequence the index of the variant in the nucleotide sequence array
     * @param offsetData offset/period of the repeat the variant is located somewhere within
     * @return flag whether the variant is located in a repeat
     */
    public static boolean isNonDeletionInRepeat(SequenceAlteration seqAlteration, OffsetData offsetData, int variantIndexInSequence, byte[] referenceRegionSequence) {

        // Reference insertions always count as in a repeat.
        if (seqAlteration.getType() == SequenceAlterationType.REFERENCE_INSERTION) {
            return true;
        }

        int offSet = offsetData.getOffsetNearestToVariant();
        // For all other types the alternative symbols must be non-null, since isHomopolymer reads
        // their length.
        byte[] alleleSequence = seqAlteration.getAlternativeSymbols();

        boolean isVariantHomopolymer = isHomopolymer(alleleSequence);

        // A multi-base allele with mixed symbols cannot fit a period-1 repeat.
        if(!isVariantHomopolymer && alleleSequence.length > 1) {
            if (offSet == 1) {
                return false;
            }
        }
        else if (isVariantHomopolymer && alleleSequence.length > 1) {
            if (offSet == 1) {
                // homopolymer allele in a period-1 repeat: compare a single nucleotide
                alleleSequence = Arrays.copyOfRange(alleleSequence, 0, 1);
            }
        }

        // A mixed allele must cover whole periods. For example, length 3 with period 2 is
        // rejected.
        if (!isVariantHomopolymer && (alleleSequence.length % offSet != 0)) {
            return false;
        }

        int fromSeqPos;
        // At index 0 there is nothing before the variant, so the window starts after it. Later
        // checks override earlier ones: the SNV/MNV alternative length, or the REPLACEMENT
        // reference length.
        if (variantIndexInSequence == 0) {
            //the variant is the first one; it's possible that the variant pattern matches the current motif
            fromSeqPos = variantIndexInSequence;

            if (seqAlteration instanceof Replacement replacemant) {
                fromSeqPos = replacemant.getReferenceSymbols().length;
            }

            if ((seqAlteration.getType() == SequenceAlterationType.SNV || seqAlteration.getType() == SequenceAlterationType.MNV) &&
                    seqAlteration.getAlternativeSymbols() != null) {

                fromSeqPos = seqAlteration.getAlternativeSymbols().length;
            }
            else if (seqAlteration.getType() == SequenceAlterationType.REPLACEMENT &&
                    seqAlteration.getReferenceSymbols() != null) {

                fromSeqPos = seqAlteration.getReferenceSymbols().length;
            }
        }
        else {
            // Otherwise the allele is compared with the reference just before the variant. For
            // example, index 10 and length 2 compare positions 8–9.
            fromSeqPos = variantIndexInSequence - alleleSequence.length;
            if (fromSeqPos < 0) {
                return false;
            }
        }
        int toSeqPos = fromSeqPos + alleleSequence.length;

        // The check is strict, so a window ending exactly at the array end returns false.
        if (toSeqPos < referenceRegionSequence.length) {
            byte[] refSubArray = Arrays.copyOfRange(referenceRegionSequence, fromSeqPos, toSeqPos);

            if (!Arrays.equals(alleleSequence, refSubArray)) {
                return false;
            }
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Method to check if there are enough repeats of the repeat.
     *
     * @param repeatData offset/period of the repeat the variant is located somewhere within
     * @return flag whether there are enough repeats
     */
    public static boolean isNumberOfRepeatsSufficient(OffsetData repeatData) {

        int offset = repeatData.getOffsetNearestToVariant();
        int numberOfRepeats = repeatData.getNumberOfRepeats();

        // For example, offset 2 with 3 copies fails, while offset 3 with 3 copies passes.
        if (offset <= MAX_LENGTH_OF_SHORT_REPEAT && numberOfRepeats < MINIMUM_NUMBER_OF_REPEATS_FOR_SHORT_REPEAT) {
            return false;
        }
        else if (offset > MAX_LENGTH_OF_SHORT_REPEAT && numberOfRepeats < MINIMUM_NUMBER_OF_REPEATS_FOR_LONG_REPEAT) {
            return false;
        }

        return true;
    }

    /**
     * Method to check if a sequence is a homopolymer.
     *
     * @param sequence an array of nucleotide symbols representing the reference sequence of the region the variant is located somewhere within
     * @return flag whether the sequence is a homopolymer
     */
    public static boolean isHomopolymer(byte[] sequence) {
        // Empty and single-symbol arrays never count as homopolymers.
        if (sequence.length <= 1) {
            return false;
        }

        for (int i = 0; i < sequence.length - 1; i++) {
            if (sequence[i] != sequence[i+1]) {
                return false; // two adjacent symbols differ
            }
        }
        return true;
    }

    /**
     * Method to check for homopolymer at the beginning of a sequence.
     *
     * @param sequence an array of nucleotide symbols representing the reference sequence of the region the variant is located somewhere within
     * @return flag whether there exists at least four consecutive nucleotides being the same at the beginning of the given sequence
     */
    public static boolean isThereHomopolymerAtStartOfSequence(byte[] sequence) {

        // The sequence must be non-empty. For example, AAAAC gives a run of 4 and is true, while
        // AAAC gives 3 and is false.
        byte initialnucleotide = sequence[0];
        int index = 1;
        while(index < sequence.length && initialnucleotide == sequence[index]){
            index++;
        }

        if(index >= 4) {
            return true;
        }

        return false;
    }

    /**
     * Method to check if a variant is within a homopolymer.
     *
     * @param sequence an array of nucleotide symbols representing the reference sequence of the region the variant is located somewhere within
     * @param variantIndexInSequence the index of the variant in the nucleotide sequence array
     * @return flag whether the variant is within a homopolymer, i.e. 4 or more nucleotides with same symbol in a row, including the variant position
     */
    public static boolean isVariantWithinHomopolymer(byte[] sequence, int variantIndexInSequence) {

        // An out-of-range index returns false instead of throwing.
        if (variantIndexInSequence >= sequence.length || variantIndexInSequence < 0) {
            return false;
        }

        byte initialnucleotide = sequence[variantIndexInSequence];
        int index = variantIndexInSequence - 1;
        // The run counts the variant position plus equal symbols on both sides. For example,
        // CAAAAG at index 2 counts 4 and is true.
        int count = 1;

        while (index >= 0 && initialnucleotide == sequence[index]) {
            index--;
            count++;
        }

        index = variantIndexInSequence + 1;
        while (index < sequence.length && initialnucleotide == sequence[index]) {
            index++;
            count++;
        }

        if(count >= 4) {
            return true;
        }

        return false;
    }
}
