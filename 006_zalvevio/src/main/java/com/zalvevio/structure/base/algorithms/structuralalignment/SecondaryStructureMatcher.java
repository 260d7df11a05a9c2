package com.zalvevio.structure.base.algorithms.structuralalignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SequenceMatcher for matching secondary structure elements.
 */
public class SecondaryStructureMatcher implements Matcher {
	// two sequences to match
    protected Sequence sequence1 = null;
    protected Sequence sequence2 = null;

    /**
     * Both lists are indexed by sequence position in getScore. They must be at least as long as
     * the first and second sequences respectively.
     */
    protected List<SecondaryStructureItem.SecondaryStructureType> secondaryStructure1;
    protected List<SecondaryStructureItem.SecondaryStructureType> secondaryStructure2;
    /**
     * There is one flag per position of the second sequence. A true flag multiplies that
     * position's score by 100.
     */
    protected List<Boolean> weightings;

    // the scoring matrix; identical secondary structure types score 10, everything else 0.
    protected int[][] scoreMatrix =
    {       { 	10, 0, 0, 0},
    		{    0,10, 0, 0},
    		{    0, 0,10, 0},
            { 	 0, 0, 0, 0}
    };

    // arrays of sequence symbols
    protected byte[] symbol1 = null;
    protected byte[] symbol2 = null;

    /**
     * Create a secondary structure matcher taking secondary structure and weights into account.
     * The matcher is not ready for use until the sequences are set.
     *
     * @param secondaryStructure1 list of secondary structure elements to be used as symbols for the first sequence
     * @param secondaryStructure2 list of secondary structure elements to be used as symbols for the second sequence
     * @param weightings weights specifying which residues of the second sequence score 100 times their actual score
     */
    public SecondaryStructureMatcher(List<SecondaryStructureItem.SecondaryStructureType> secondaryStructure1,
    								 List<SecondaryStructureItem.SecondaryStructureType> secondaryStructure2,
    								 List<Boolean> weightings)
    {
    	this.secondaryStructure1 = secondaryStructure1;
    	this.secondaryStructure2 = secondaryStructure2;
    	this.weightings = weightings;
    }

    /**
     * Create a secondary structure matcher.
     *
     * @param secondaryStructure1 list of secondary structure elements to be used as symbols for the first sequence
     * @param secondaryStructure2 list of secondary structure elements to be used as symbols for the second sequence
     */
    public SecondaryStructureMatcher(List<SecondaryStructureItem.SecondaryStructureType> secondaryStructure1,
    								 List<SecondaryStructureItem.SecondaryStructureType> secondaryStructure2)
    {
    	this.secondaryStructure1 = secondaryStructure1;
    	this.secondaryStructure2 = secondaryStructure2;
    	// With every flag false, the weighting factor is always 1.
    	this.weightings = new ArrayList<Boolean>(Collections.nCopies(secondaryStructure2.size(), Boolean.FALSE));
    }

    /** Sets the first sequence to match: */
    @Override
    public void setSequenceOne(Object sequence) {
        this.sequence1 = (Sequence)sequence;
        this.symbol1 = getBytes(sequence1);
    }

    /** Sets the second sequence to match: */
    @Override
    public void setSequenceTwo(Object sequence) {
        this.sequence2 = (Sequence)sequence;
        this.symbol2 = getBytes(sequence2);
    }

    // resolve synonyms and map illegal symbols onto the alphabet size
    private byte[] getBytes(Sequence sequence) {
        // Symbols below 0 or above the alphabet size are clamped to the alphabet size. Only the
        // array lengths are used for scoring.
        Alphabet alpha = (Alphabet)sequence.getAlphabet();
        byte maxSym = (byte)alpha.size();
        byte[] bytes = sequence.getSymbols();
    	alpha.resolveSynonyms(bytes);
        for (int i=0; i<bytes.length; i++) {
            if (bytes[i] < 0 || bytes[i] > maxSym) {
                bytes[i] = maxSym;
            }
        }
        return( bytes );
    }

    /** Gets the length of the FIRST sequence: */
    @Override
    public int getLengthOne() {
        // The lengths come from the symbol arrays. getScore must not be called before both
        // sequences are set.
        return this.symbol1.length;
    }

    /** Gets the length of the SECOND sequence: */
    @Override
    public int getLengthTwo() {
        return this.symbol2.length;
    }

    /**
     * Gets the score for substituting position "one" of sequence1
     * by position "two" of sequence2.
     */
    @Override
    public int getScore(int one, int two) {
    	// The types' getIndex values select the matrix cell. Matching types with indices 0 to 2
    	// score 10, and 1000 on a focus position. Index 3 scores 0 even against itself.
    	int factor = weightings.get(two)?100:1;
    	return factor * scoreMatrix[secondaryStructure1.get(one).getIndex()][secondaryStructure2.get(two).getIndex()];
    }

    /**
     * Creates the alignment of the two sequences from the given start positions
     * and the flags telling whether a position in an aligned sequence is gapped (false)
     * or not (true).
     */
    @Override
    public Object getAlignment(int[] startPositions, boolean[][] residues) {
        // In each row, true marks a residue and false marks a gap. Row 0 is sequence1 and row 1 is
        // sequence2.
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[] { sequence1, sequence2 }, startPositions, residues);
    }

}
