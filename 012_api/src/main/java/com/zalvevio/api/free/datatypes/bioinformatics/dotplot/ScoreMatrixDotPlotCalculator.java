/*
 * Scores dot-plot windows by looking up each pair of protein residues in a substitution matrix,
 * and the base class sums these pair scores over a window. Residues are turned into matrix indices
 * through the protein alphabet. The score limits scale the matrix's smallest and largest entries
 * by the window length.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Standard DotPlotCalculator to use when comparing using a scoring matrix. This
 * calculator only works for protein sequences.
 *
 */
public final class ScoreMatrixDotPlotCalculator extends MovingAverageStringDotPlotCalculator {

    private final Matrix matrix;
    private final Alphabet alphabet;
    private final byte alphaSize;

    public ScoreMatrixDotPlotCalculator(
            final String horizontalString,
            final String verticalString,
            final int windowLength,
            final Matrix matrix,
            final String horizontalName,
            final String verticalName) {

        super(horizontalString, verticalString, windowLength, horizontalName, verticalName);

        this.matrix = matrix;
        alphabet = AlphabetTools.getProteinAlphabet();
        // The alphabet size is cached so that each lookup can range-check indices against it.
        alphaSize = alphabet.size();
    }

    @Override
    public int getMinimumLimit() {
        // With a window of 10 and a matrix minimum of -4, the lower limit is -40. The cast
        // truncates a fractional matrix value toward zero before multiplying.
        return getWindowlength() * (int) matrix.minValue();
    }

    @Override
    public int getMaximumLimit() {
        return getWindowlength() * (int) matrix.maxValue();
    }

    @Override
    public int getScore(final char c1, final char c2) {
        final byte symIndexOne, symIndexTwo;

        symIndexOne = alphabet.getResidueIndex(c1);
        symIndexTwo = alphabet.getResidueIndex(c2);

        // Residues with an index outside the alphabet (for example gaps) score 0.
        if (symIndexOne >= alphaSize || symIndexTwo >= alphaSize) {
            return 0;
        }

        // Both indices are below the alphabet size here, and the entry is truncated to an int.
        return (int) matrix.getEntry(symIndexOne, symIndexTwo);
    }
}
