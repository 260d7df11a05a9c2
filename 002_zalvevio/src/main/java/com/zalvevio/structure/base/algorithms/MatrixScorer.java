package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.base.algo.alignment.AlignmentScorer;

import java.util.List;

/**
 * Sequence alignment score calculated from a substitution matrix.
 */
public class MatrixScorer implements AlignmentScorer {
    protected Sequence firstSequence = null;
    protected Sequence secondSequence = null;
    protected int[][] scoreMatrix;
    protected List<Boolean> columnFlags;
    /** We do not use Sequence objects, but instead use lists of bytes (indices in the symbol table) */
    protected byte[] firstCodes = null;
    protected byte[] secondCodes = null;

    /**
     * Constructor.
     *
     * @param scoreMatrix the substitution matrix for protein sequence alignment.
     * @param columnFlags boolean values, for each position of sequence 2, whether scores at that position are weighted a hundredfold.
     */
    public MatrixScorer(int[][] scoreMatrix, List<Boolean> columnFlags) {
        this.scoreMatrix = scoreMatrix;
        this.columnFlags = columnFlags;
    }

    /**
     * Sets the first sequence to align.
     *
     * @param sequence Expected to be a {@link Sequence} object.
     */
    @Override
    public void setFirstSequence(Object sequence) {
        firstSequence = (Sequence)sequence;
        firstCodes = encodeSymbols(firstSequence);
    }

    /**
     * Sets the second sequence to align.
     *
     * @param sequence Expected to be a {@link Sequence} object.
     */
    @Override
    public void setSecondSequence(Object sequence) {
        secondSequence = (Sequence)sequence;
        secondCodes = encodeSymbols(secondSequence);
    }

    private byte[] encodeSymbols(Sequence sequence) {
        Alphabet alphabet = sequence.getAlphabet();
        // Codes outside 0 to alphabet.size() become alphabet.size(). scoreMatrix therefore needs
        // alphabet.size() + 1 rows and columns, the last one for unknown residues.
        byte unknownCode = alphabet.size();
        byte[] codes = sequence.getSymbols();
        alphabet.resolveSynonyms(codes);
        // mark all unknown residues with the unknownCode code
        for (int i = 0; i < codes.length; i++)
            if (codes[i] < 0 || codes[i] > unknownCode)
                codes[i] = unknownCode;
        return codes;
    }

    /**
     * Gets the length of the first sequence.
     */
    @Override
    public int getLength1() {
        // Valid only after the matching set method has run.
        return firstCodes.length;
    }

    /**
     * Gets the length of the second sequence.
     */
    @Override
    public int getLength2() {
        return secondCodes.length;
    }

    @Override
    public int getScore(int column1, int column2) {
        // Flagged columns of the second sequence scale the matrix entry a hundredfold, negative
        // entries too: 5 becomes 500 and -2 becomes -200. columnFlags needs an entry for every
        // position of the second sequence.
        return (columnFlags.get(column2) ? 100 : 1) * scoreMatrix[firstCodes[column1]][secondCodes[column2]];
    }

    @Override
    public Object buildOutput(int[] positions, boolean[][] isResidue) {
        // Built from the original Sequence objects, not from the encoded codes.
        return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[] {firstSequence, secondSequence}, positions, isResidue);
    }
}
