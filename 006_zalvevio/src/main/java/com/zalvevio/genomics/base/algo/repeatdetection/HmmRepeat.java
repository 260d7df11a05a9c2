package com.zalvevio.genomics.base.algo.repeatdetection;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Applies HMM to find offsets in the nucleotide sequence surrounding the variant.
 */
public class HmmRepeat {

    /**
     * Counting in setNumberOfRepeats stops once this many offset-length windows have failed to
     * match. The mismatches need not be consecutive.
     */
    private static final int MAX_MISMATCH = 2;

    // Transition probabilities
    private static final double MAX_TO_OFFSET_PROB = 0.3;
    /**
     * Offset rows sum to one: staying in the same offset is 0.75, and the remaining 0.25 goes back
     * to background.
     */
    private static final double OFFSET_TO_OFFSET = 0.75;
    private static final double DECAYED_TO_OFFSET_START_PROB = 0.85;
    /**
     * Each larger offset multiplies its entry probability by this once more, so longer periods are
     * less likely. Offset 1 is entered with 0.3 * 0.85 = 0.255 and offset 2 with 0.3 * 0.85^2 ≈
     * 0.217.
     */
    private static final double DECAY_CONST = 0.85;

    // Output probabilities
    private static final double BACKGROUND_LOG_PROB = Math.log((1.0 / 16));

    // Number of offset states as a fraction of the sequence length
    private static final double OFFSET_RATIO_BASED_ON_SEQUENCE_LENGTH = 0.5;

    public final static int MAX_SEQUENCE_LENGTH = 200;

    public static final byte NUCA = AlphabetTools.A;
    public static final byte NUCC = AlphabetTools.C;
    public static final byte NUCG = AlphabetTools.G;
    public static final byte NUCT = AlphabetTools.T;
    public static final byte NUCN = AlphabetTools.N;

    public static final int NUCAINDEX = 0;
    public static final int NUCCINDEX = 1;
    public static final int NUCGINDEX = 2;
    public static final int NUCTINDEX = 3;
    public static final int NUCNINDEX = 4;


    //Reused between runs
    private int numberOfStates;
    private double[] beginToStateTransitionLogProbs;
    private double[] stateToEndTransitionLogProbs;
    private double[][] stateTransitionLogProbs;
    private int[][] traceBacks;
    private double[][] totalBestTrackbackLogProbs;
    private double[][] offsetLogProbs;
    private int maxSequenceLength;

    List<StateInfo> states;

    /**
     * The number of offsets is fixed here at half of referenceRegionLength. Longer sequences given
     * to runHmm only lengthen the trellis.
     */
    public HmmRepeat(int referenceRegionLength) {
        setValuesAndArrays(referenceRegionLength);
        initOffsetLogProbs();
    }

    /**
     * Sets the array size values and initializes the states, state transition probabilities and begin/end probabilities.
     * @param referenceRegionLength the length of the reference sequence.
     */
    public void setValuesAndArrays(int referenceRegionLength){
        initValuesAndArrays(referenceRegionLength);
        initStates();
        initStateTransitionLogProbs();
    }

    /**
     * Calculates the values that are used for array initializations and creates the arrays.
     */
    private void initValuesAndArrays(int referenceRegionLength){
        maxSequenceLength = referenceRegionLength;
        // Example: a region of 41 bases gives 20 offset states (offsets 1 to 20) plus background,
        // so 21 states.
        int numberOfOffSet = (int) (maxSequenceLength * OFFSET_RATIO_BASED_ON_SEQUENCE_LENGTH);
        numberOfStates = 1 + numberOfOffSet; // An additional offset for background state
        stateTransitionLogProbs = new double[numberOfStates][numberOfStates];
        beginToStateTransitionLogProbs = new double[numberOfStates];
        stateToEndTransitionLogProbs = new double[numberOfStates];
        // One row per sequence position and one column per state.
        traceBacks = new int[maxSequenceLength][numberOfStates];
        totalBestTrackbackLogProbs = new double[maxSequenceLength][numberOfStates];
    }

    /**
     * Output log probabilities of an offset state: equal nucleotides at the offset distance are likely.
     */
    private void initOffsetLogProbs() {
        int numberOfNucleotides = 4;
        offsetLogProbs = new double[numberOfNucleotides][numberOfNucleotides];
        for (int i = 0; i < numberOfNucleotides; i++) {
            for (int j = 0; j < numberOfNucleotides; j++) {
                if (i == j) {
                    // The 4 matching pairs score 0.22 and the 12 differing pairs score 0.01, so 4
                    // * 0.22 + 12 * 0.01 = 1.
                    offsetLogProbs[i][j] = Math.log(0.22);
                } else {
                    offsetLogProbs[i][j] = Math.log(0.01);
                }
            }
        }
    }
    
    private void initStates() {
        states = new ArrayList<StateInfo>();
        // Background is index 0, and offset state i has offset i. A state index read back from the
        // traceback is therefore the offset itself, with 0 meaning background; the offset
        // completion and repeat search rely on this.
        states.add(new StateInfo(StateInfo.StateType.BACKGROUND, 1));
        for (int i = 1; i < numberOfStates; i++) {
            states.add(new StateInfo(StateInfo.StateType.OFFSET, i));
        }
    }
    
    private void initStateTransitionLogProbs() {

        // Background keeps itself with 0.7, and the same value is used as its end probability.
        double beginToBackgroundProb = 0.7;
        double backgroundToBackgroundProb = beginToBackgroundProb;
        double offsetToBackground = 1 - OFFSET_TO_OFFSET;
        double decayedToOffsetProb = DECAYED_TO_OFFSET_START_PROB;

        for (int i = 0; i < numberOfStates; i++) {
            //Calculate the various transition probabilities, not all of these are used
            double toOffsetProb = MAX_TO_OFFSET_PROB * decayedToOffsetProb;

            beginToStateTransitionLogProbs[i] = (states.get(i).getType() == StateInfo.StateType.BACKGROUND) ? Math.log(beginToBackgroundProb) : Math.log(toOffsetProb);
            stateToEndTransitionLogProbs[i] = (states.get(i).getType() == StateInfo.StateType.BACKGROUND) ? Math.log(backgroundToBackgroundProb) : Math.log(offsetToBackground);

            if (states.get(i).getType() == StateInfo.StateType.OFFSET) {
                decayedToOffsetProb *= DECAY_CONST;
            }
        }

        // Reset decayed probability for toOffsetProb
        decayedToOffsetProb = DECAYED_TO_OFFSET_START_PROB;

        // Only the background row advances the decay. There is one background state, so the
        // counter runs once across offsets 1, 2, 3 and so on.
        for (int i = 0; i < numberOfStates; i++) {
            for (int j = 0; j < numberOfStates; j++) {
                if (states.get(i).getType() == StateInfo.StateType.BACKGROUND) {
                    if (i == j) {
                        stateTransitionLogProbs[i][j] = Math.log(backgroundToBackgroundProb);
                    } else {
                        double toOffsetProb = MAX_TO_OFFSET_PROB * decayedToOffsetProb;
                        stateTransitionLogProbs[i][j] = Math.log(toOffsetProb);
                        if (states.get(j).getType() == StateInfo.StateType.OFFSET) {
                            decayedToOffsetProb *= DECAY_CONST;
                        }
                    }
                } else { //OFFSET
                    // An offset state can only stay or return to background. A change of period
                    // must therefore pass through background.
                    if (i == j) {
                        stateTransitionLogProbs[i][j] = Math.log(OFFSET_TO_OFFSET);
                    } else {
                        if (states.get(j).getType() == StateInfo.StateType.BACKGROUND) {
                            stateTransitionLogProbs[i][j] = Math.log(offsetToBackground);
                        } else {
                            // This stands in for log(0). Any sum containing it stays at or below
                            // -Double.MAX_VALUE, so the Viterbi step never picks this move.
                            stateTransitionLogProbs[i][j] = -Double.MAX_VALUE;
                        }
                    }
                }
            }
        }
    }

    /**
     * @param sequenceIndex the index in the sequence
     * @param sequence the sequence
     * @param stateIndex index of the state
     * @return the output probability for the given state index
     */
    private double getOutputLogProb(int sequenceIndex, int[] sequence, int stateIndex){

        StateInfo stateInfo = states.get(stateIndex);

        int offset = stateInfo.getOffset();
        // The compared base would lie before the start of the sequence.
        if (offset > sequenceIndex) {
            return -Double.MAX_VALUE;
        }
        if (stateInfo.getType() == StateInfo.StateType.BACKGROUND) {
            return BACKGROUND_LOG_PROB;
        } else { //OFFSET
            int firstNucleotide = sequence[sequenceIndex - offset];
            int secondNucleotide = sequence[sequenceIndex];
            // N and unrecognized bases (-1) score as background, so such a position neither
            // favours nor penalizes the offset.
            if (firstNucleotide == NUCNINDEX || secondNucleotide == NUCNINDEX ||
                    firstNucleotide < 0 || secondNucleotide < 0) {
                // In this case the calculated offset can't be observed.
                return BACKGROUND_LOG_PROB;
            }
            return offsetLogProbs[firstNucleotide][secondNucleotide];
        }
    }

    /**
     * Runs the HMM on the sequence, enlarging the traceback arrays if the sequence is longer than any seen before.
     * @param nucleotideSequence the nucleotide sequence around the variant.
     * @return OffsetData which contains the following information:
     *         hasRepeat if the repeat data meet the requirements.
     *         repeatSequence minimal repeat sequence, e.g. for (TCA)3 repeatSequence will be TCA.
     *         offsetNearestToVariant offset found for the repeat sequence
     *         startIndex the start index of the repeat sequence, it not found it will contain the variant index.
     *         endIndex the end index of the repeat sequence, it not found it will contain the variant index.
     *         numberOfRepeats number of repeats found.
     */
    public OffsetData runHmm(byte[] nucleotideSequence, SequenceAlteration seqAlteration, int variantIndexInSequence) {

        int sequenceLength = nucleotideSequence.length;
        int[] sequence = new int[sequenceLength];
        //Convert the per base nucleotide representation into numbers for faster lookups
        for (int i = 0; i < sequenceLength; i++) {
            sequence[i] = nucleotideToNucleotideIndex(nucleotideSequence[i]);
        }

        //If this is the longest observed sequence so far, then resize the traceBacks to accommodate this sequence
        if (sequenceLength > maxSequenceLength) {
            maxSequenceLength = sequenceLength;
            traceBacks = new int[maxSequenceLength][numberOfStates];
            totalBestTrackbackLogProbs = new double[maxSequenceLength][numberOfStates];
        }
        calcOutputsAndMakeTraceback(sequence);

        return findOffsetsFromTraceBack(nucleotideSequence, seqAlteration, variantIndexInSequence);
    }

    private static int nucleotideToNucleotideIndex(byte nucleotide) {
        if (nucleotide == NUCA || nucleotide == NUCC || nucleotide == NUCG || nucleotide == NUCT) {
            // The byte value itself is returned and used as an index into the 4x4 offsetLogProbs
            // table. A, C, G and T must therefore map to 0..3 and not to NUCNINDEX.
            return nucleotide;
        } else if (nucleotide == NUCN){
            return NUCNINDEX;
        } else {
            return -1;
        }
    }

    //Reset the trellis
    private void resetTotalLogProbs() {
        // Every row is zeroed, not just the first, because calcOutputsAndMakeTraceback adds into
        // the cells instead of assigning them.
        for (int i = 0; i < totalBestTrackbackLogProbs.length; i++) {
            for (int j = 0; j < totalBestTrackbackLogProbs[0].length; j++) {
                totalBestTrackbackLogProbs[i][j] = 0.0;
            }
        }

        //Only the background state is possible at the first position
        for (int j = 0; j < numberOfStates; j++) {
            if (states.get(j).getType() != StateInfo.StateType.BACKGROUND) {
                totalBestTrackbackLogProbs[0][j] = -Double.MAX_VALUE;
            }
        }
    }

    private void calcOutputsAndMakeTraceback(int[] sequence) {
        resetTotalLogProbs();

        //For every entry in the sequence
        for (int sequenceIndex = 1; sequenceIndex < sequence.length; sequenceIndex++) {
            //Calculate probs and make TB for every possible "To" state
            for (int toStateIndex = 0; toStateIndex < numberOfStates; toStateIndex++) {
                // If no candidate exceeds -Double.MAX_VALUE, the strict comparison keeps
                // maxFromIndex at Integer.MIN_VALUE and the cell at -Double.MAX_VALUE. Such a cell
                // is then never chosen as a best predecessor.
                int maxFromIndex = Integer.MIN_VALUE;
                double maxLogProb = -Double.MAX_VALUE;
                double toStateOutputLogProb = getOutputLogProb(sequenceIndex, sequence, toStateIndex);
                //We compare across all states, to find max
                for (int fromStateIndex = 0; fromStateIndex < numberOfStates; fromStateIndex++) {
                    double fromStateTotalLogProb = totalBestTrackbackLogProbs[sequenceIndex - 1][fromStateIndex];
                    double toStateTransitionLogProb = stateTransitionLogProbs[fromStateIndex][toStateIndex];
                    double logProb = fromStateTotalLogProb  +  toStateTransitionLogProb + toStateOutputLogProb;
                    if (logProb > maxLogProb) {
                        maxLogProb = logProb;
                        maxFromIndex = fromStateIndex;
                    }
                }
                //Add "to State end" if in last index
                if (sequenceIndex == sequence.length - 1) {
                    // Background ends with 0.7 and offsets with 0.25, which pulls the final
                    // position toward background.
                    maxLogProb += stateToEndTransitionLogProbs[toStateIndex];
                }
                totalBestTrackbackLogProbs[sequenceIndex][toStateIndex] += maxLogProb;
                traceBacks[sequenceIndex][toStateIndex] = maxFromIndex;
            }
        }
    }

    /**
     * Follows the traceback to find the offset of every position in the sequence and evaluates the repeat.
     * @param nucleotideSequence the nucleotides sequence around the variant.
     * @param variantIndexInSequence the index of the variant in the nucleotide sequence (center)
     * @return OffsetData with the following information:
     *         hasRepeat if the repeat data meet the requirements.
     *         repeatSequence minimal repeat sequence, e.g. for (TCA)3 repeatSequence will be TCA.
     *         offsetNearestToVariant offset found for the repeat sequence
     *         startIndex the start index of the repeat sequence.
     *         endIndex the end index of the repeat sequence.
     *         numberOfRepeats number of repeats found.
     */
    private OffsetData findOffsetsFromTraceBack(byte[] nucleotideSequence, SequenceAlteration seqAlteration, int variantIndexInSequence) {

        OffsetData offsetData = new OffsetData();
        ArrayList<Integer> offsets = new ArrayList<>();

        int sequenceLength = nucleotideSequence.length;

        // The walk starts from the best end state and reads the stored predecessor at each
        // position. This yields one state index per position, collected from last to first.
        int fromStateIndex = getMaxProbStateIndexAtSequenceEnd(sequenceLength - 1);

        offsets.add(fromStateIndex);

        //Walk backwards through the traceback
        for (int sequenceIndex = sequenceLength - 1; sequenceIndex >= 1; sequenceIndex--) {
            // "From state" for the current sequence index becomes the "To state" for the previous index
            fromStateIndex = traceBacks[sequenceIndex][fromStateIndex];
            offsets.add(fromStateIndex);
        }
        offsetData.setHasRepeat(false);
        if (offsets != null) {
            Collections.reverse(offsets);
            // The strict completion runs first. The looser one is tried only when no sufficient
            // repeat was found, and it works on the list the first pass already changed.
            completeOffsetSequenceFullMatchRequired(offsets,nucleotideSequence);
            setRepeatSequenceAndOffsetToNearest(offsetData, nucleotideSequence, offsets, seqAlteration, variantIndexInSequence);
            evaluateRepeat(offsetData, nucleotideSequence, seqAlteration);

            if (!offsetData.getHasRepeat()) {
                //-- Try a less accurate solution
                completeOffsetSequence(offsets, nucleotideSequence);
                setRepeatSequenceAndOffsetToNearest(offsetData, nucleotideSequence, offsets, seqAlteration, variantIndexInSequence);
                evaluateRepeat(offsetData, nucleotideSequence, seqAlteration);
            }
        }
        return offsetData;
    }

    private void evaluateRepeat(OffsetData offsetData, byte[] nucleotideSequence, SequenceAlteration seqAlteration) {
        //Sets number of repeats and checks if there is a repeat.
        if (offsetData.getOffsetNearestToVariant() != 0) {
            setNumberOfRepeats(nucleotideSequence, offsetData, seqAlteration);
            if (RepeatDetectionTools.isNumberOfRepeatsSufficient(offsetData)) {
                offsetData.setHasRepeat(true);
            }
        }
    }

    /**
     * Counts the repeats of the repeat sequence between the start and end index of the offset data.
     * @param nucleotideSequence around the variant.
     * @param offSetData needed to retrieve information about the number of repeats.
     * @param seqAlteration the sequence alteration
     */
    private void setNumberOfRepeats(byte[] nucleotideSequence, OffsetData offSetData, SequenceAlteration seqAlteration) {
        int numberOfRepeats = 0;
        int numberOfMismatch = 0;
        int startIndex =  offSetData.getStartIndex();
        int endIndex = offSetData.getEndIndex();
        int offset = offSetData.getOffsetNearestToVariant();
        byte[] repeatSequence;
        int alleleLength = seqAlteration.getAlternativeSymbols().length;
        // A non-empty alternative allele no longer than the period is the unit counted. Otherwise
        // the unit is the first period at startIndex.
        if(alleleLength > 0 && alleleLength <= offset) {
            repeatSequence = seqAlteration.getAlternativeSymbols();
        } else {
            repeatSequence = offSetData.getRepeatSequence();
        }

        // endIndex is exclusive. Example: ACGACGACG with start 0, end 9 and offset 3 checks the
        // windows at 0, 3 and 6 and counts 3.
        for(int i = startIndex; i <= endIndex-offset; i+=offset){
            byte[] currentOffSetSequence = ArrayUtils.subarray(nucleotideSequence, i, i + offset);
            boolean isMatch = Arrays.equals(repeatSequence , currentOffSetSequence);
            // On a mismatch, the window one base to the right is tried. If it matches, all
            // following windows shift by one.
            if(!isMatch && i <= endIndex-offset-1){
                currentOffSetSequence = ArrayUtils.subarray(nucleotideSequence, i + 1, i + offset + 1);
                isMatch = Arrays.equals(repeatSequence , currentOffSetSequence);
                if(isMatch){
                    i++;
                }
            }
            if(isMatch){
                numberOfRepeats++;
            } else {
                numberOfMismatch++;
                if(numberOfMismatch >= MAX_MISMATCH){
                    // Setting i to endIndex ends the loop after the next i += offset step.
                    i = endIndex;
                }
            }
        }
        offSetData.setNumberOfRepeats(numberOfRepeats);
    }

    /**
     * Finds the offset nearest to the variant and the start and end index, in the nucleotideSequence,
     * of the repeat with that offset, and stores them with the repeat sequence in repeatData.
     * @param repeatData the object receiving the repeat sequence, offset, start index and end index
     * @param nucleotideSequence the nucleotides surrounding the variant
     * @param offsets offsets for each index in the nucleotideSequence
     * @param seqAlteration the sequence alteration
     * @param variantIndexInSequence the index of the variant in the nucleotide sequence
     */
    private void setRepeatSequenceAndOffsetToNearest(OffsetData repeatData, byte[] nucleotideSequence, List<Integer> offsets, SequenceAlteration seqAlteration, int variantIndexInSequence) {

        byte[] repeatSequence = null;
        // If the variant has been shifted inward, then use the offset of the alt instead.
        int shiftedVariantIndexInSequence = variantIndexInSequence;
        // With the variant at the first position, the offset is read just past the alteration.
        // That is the alternative length for SNV and MNV, and the reference length for a
        // replacement.
        if(shiftedVariantIndexInSequence == 0){
            if ((seqAlteration.getType() == SequenceAlterationType.SNV || seqAlteration.getType() == SequenceAlterationType.MNV)
                    && seqAlteration.getAlternativeSymbols()!= null){
                shiftedVariantIndexInSequence = seqAlteration.getAlternativeSymbols().length;
                // In case the alteration has changes, but then changes back to the same sequence, it is clear that the offset of the alteration should be used.
            } else if(seqAlteration.getType() == SequenceAlterationType.REPLACEMENT && seqAlteration.getReferenceSymbols()!=null ){
                shiftedVariantIndexInSequence = seqAlteration.getReferenceSymbols().length;
            }
        }
        int offsetNearestToVariant = offsets.get(shiftedVariantIndexInSequence);
        // If that position is background, the next position is tried once.
        if(offsetNearestToVariant == 0 && variantIndexInSequence == 0 && shiftedVariantIndexInSequence > 1 && shiftedVariantIndexInSequence + 1 < offsets.size()){
            offsetNearestToVariant = offsets.get(shiftedVariantIndexInSequence + 1);
        }
        int startIndex = shiftedVariantIndexInSequence;
        int endIndex = shiftedVariantIndexInSequence;

        if(offsetNearestToVariant != 0){

            // The repeat is extended to the right only when a full period fits after the variant.
            // Otherwise endIndex stays at the variant.
            if(shiftedVariantIndexInSequence + offsetNearestToVariant < nucleotideSequence.length) {
                endIndex = getOffsetEndIndex(shiftedVariantIndexInSequence + 1, offsetNearestToVariant, offsets);
            }

            if(variantIndexInSequence > 0) {
                startIndex = getOffsetStartIndex(variantIndexInSequence - 1, offsetNearestToVariant, offsets);
            }

            // The repeat unit is the first period of bases at startIndex.
            repeatSequence = ArrayUtils.subarray(nucleotideSequence, startIndex, startIndex + offsetNearestToVariant);
        }

        repeatData.setRepeatSequence(repeatSequence);
        repeatData.setOffsetNearestToVariant(offsetNearestToVariant);
        repeatData.setStartIndex(startIndex);
        repeatData.setEndIndex(endIndex);
    }

    /**
     * Returns the index just past the run of nearestOffset that starts at index. A single 0 is
     * bridged when the entry after it equals nearestOffset.
     */
    private int getOffsetEndIndex(int index, int nearestOffset, List<Integer> offsets){
        int endIndex = index;
        boolean isMatch = true;
        while (endIndex < offsets.size() && isMatch){
            isMatch = offsets.get(endIndex) == nearestOffset;
            // offset == 0 occurs when nearestOffset is nearest by some other part than variant
            if(offsets.get(endIndex) == 0 && endIndex < offsets.size()-1){
                // include first 0 erased in sequence from the hmm
                isMatch = offsets.get(endIndex + 1) == nearestOffset;
            }
            if(isMatch){
                endIndex++;
            }
        }
        return endIndex;
    }

    /**
     * Returns the lowest index of the run of nearestOffset that ends at index, or index itself if
     * that entry differs. A 0 at the current start is bridged when the entry before it matches.
     */
    private int getOffsetStartIndex(final int index, int nearestOffset, List<Integer> offsets){
        int startIndex = index;
        boolean isMatch = true;
        for(int j = index; j >= 0 && isMatch; j--){
            isMatch = offsets.get(j) == nearestOffset;
            // offset == 0 occurs when nearestOffset is nearest by some other part than variant
            if(offsets.get(startIndex) == 0 && startIndex >= 1){
                // include first 0 erased in sequence from the hmm
                isMatch = offsets.get(startIndex - 1) == nearestOffset;
            }
            if(isMatch){
                startIndex = j;
            }
        }
        return startIndex;
    }

    /**
     * Complete traceback offsetRepeatData, e.g. by changing [2,2,0,0,4,4] to 2,2,2,2,4,4]
     * Compare from end where possible (if index+offsetSequence.get(i) is included in the repeat.
     * Offsets do not necessarily include the entire repeat.
     * @param offsets the offsets found from the traceback of the HMM
     * @param nucleotideSequence the nucleotides surrounding a variant
     */
    private void completeOffsetSequence(List<Integer> offsets, byte[] nucleotideSequence) {

        // Scanning right to left, a position takes the nonzero offset to its right when its base
        // equals the base one period ahead and its left neighbour does not already hold that
        // offset. Only that single base is compared.
        for (int i = offsets.size() - 2; i >= 0; i--) {
            //Ignore the next index if it contains the same offset as the current index or is zero.
            //The last index is not ignored, to include cases where offsets are shifted to another part of 
            //the sequence.
            if (!offsets.get(i).equals(offsets.get(i + 1)) && offsets.get(i + 1) != 0) {
                int nextOffset = offsets.get(i + 1);
                boolean isCurrenNucleotideSameAsNextOne = (i + nextOffset < nucleotideSequence.length) && (nucleotideSequence[i] == nucleotideSequence[i + nextOffset]);
                boolean isPreviousOffsetDifferentOrStart = (i >= 1 && offsets.get(i - 1) != nextOffset) || i == 0;
                //OffSet group is considered to be currently fully matched, but previously different.
                if (isCurrenNucleotideSameAsNextOne && isPreviousOffsetDifferentOrStart) {
                    offsets.set(i, nextOffset);
                }
            }
        }
    }

    /**
     * Complete traceback offsetRepeatData, e.g. by changing [2,2,0,0,4,4] to 2,2,2,2,4,4]
     * @param offsets the offsets found from the traceback of the HMM
     * @param nucleotideSequence the nucleotides surrounding a variant
     */
    private void completeOffsetSequenceFullMatchRequired(List<Integer> offsets, byte[] nucleotideSequence) {

        // Example: bases TACAC with offsets [0,0,0,2,2] become [0,2,2,2,2]. Positions 2 and 1
        // match the base two ahead (C=C, A=A), but position 0 does not (T against C).
        for (int i = offsets.size() - 2; i >= 0; i--) {
            //Ignore the next index if it contains the same offset as the current index or is zero.
            //The last index is not ignored, to include cases where offsets are shifted to another part of
            //the sequence.
            if (!offsets.get(i).equals(offsets.get(i + 1)) && offsets.get(i + 1) != 0) {
                int nextOffset = offsets.get(i + 1);
                // A background entry is filled on a single matching base. A different nonzero
                // offset is replaced only when a whole period matches.
                if (offsets.get(i) == 0){
                    boolean isCurrenNucleotideSameAsNextOne = (i + nextOffset < nucleotideSequence.length) && (nucleotideSequence[i] == nucleotideSequence[i + nextOffset]);
                    boolean isPreviousOffsetDifferentOrStart = (i >= 1 && offsets.get(i - 1) != nextOffset) || i == 0;
                    if (isCurrenNucleotideSameAsNextOne && isPreviousOffsetDifferentOrStart) {
                        offsets.set(i, nextOffset);
                    }
                } else {
                    // This keeps k + nextOffset inside the sequence for every k checked below,
                    // because k never exceeds i.
                    if(i+nextOffset < nucleotideSequence.length){
                        boolean isCurrentOffsetGroupSameAsNext = true;
                        int k = i;
                        int j = 0;
                        // Fewer than nextOffset bases are compared when the block reaches the
                        // start of the sequence.
                        while(k >= 0 && j < nextOffset && isCurrentOffsetGroupSameAsNext){
                            isCurrentOffsetGroupSameAsNext = (nucleotideSequence[k] == nucleotideSequence[k + nextOffset]);
                            j++;
                            k--;
                        }
                        if(isCurrentOffsetGroupSameAsNext){
                            int counter = 0;
                            // i moves with the overwritten entries, so the scan continues below
                            // the block.
                            while (i >= 0 && counter < nextOffset) {
                                offsets.set(i,nextOffset);
                                i--;
                                counter++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param sequenceLength the index for which the state probability should be returned (not zero-indexed)
     * @return the state index with max probability at the given sequence index
     */
    private int getMaxProbStateIndexAtSequenceEnd(int sequenceLength){

        // Returns -1 if no state in the row exceeds -Double.MAX_VALUE.
        int stateIndex = -1;
        double maxStateProb = -Double.MAX_VALUE;
        for (int i = 0; i < numberOfStates; i++) {
            double stateProb = totalBestTrackbackLogProbs[sequenceLength - 1][i];
            if(stateProb > maxStateProb){
                maxStateProb = stateProb;
                stateIndex = i;
            }
        }
        return stateIndex;
    }
}
