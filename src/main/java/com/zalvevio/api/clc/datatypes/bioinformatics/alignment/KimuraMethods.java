package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * Kimura distances between the sequences of an alignment.
 * <p>
 * Nucleotides use the Kimura two-parameter model: with {@code P} the fraction of transitions and
 * {@code Q} the fraction of transversions among the compared columns, the distance is
 * {@code -1/2 ln(1 - 2P - Q) - 1/4 ln(1 - 2Q)}. Only columns where both sequences have one of the
 * four bases are compared.
 * <p>
 * Proteins use Kimura's protein distance: with {@code p} the fraction of differences among the
 * columns where neither sequence has a gap, the distance is {@code -ln(1 - p - p^2/5)}.
 * <p>
 * The distance is {@code Double.POSITIVE_INFINITY} where the logarithm is undefined, as with
 * {@link JukesCantorMethods}. Whether the alignment holds nucleotides is decided from its first
 * sequence.
 */
public class KimuraMethods {

    /**
     * Computes the Kimura distance matrix of an alignment. The element at (i, j) is the distance
     * between sequences {@code i} and {@code j}; the matrix is symmetric with zeros on the
     * diagonal.
     * @param alignment The alignment for which to compute the distance matrix.
     * @return The distance matrix.
     */
    public static Matrix kimuraMatrix(Alignment alignment) {
        return kimuraMatrix(alignment, new ProgressMeasurer());
    }

    /**
     * Computes the Kimura distance matrix of an alignment.
     * @param alignment The alignment for which to compute the distance matrix.
     * @param progressMeasurer Reports progress.
     * @return The distance matrix.
     * @see #kimuraMatrix(Alignment)
     */
    public static Matrix kimuraMatrix(Alignment alignment, Activity progressMeasurer) {
        int sequenceCount = alignment.getSequenceCount();
        Matrix dist = new SimpleMatrix(sequenceCount, sequenceCount);
        boolean nucleotide = alignment.getSequence(0) instanceof NucleotideSequence;
        Alphabet alphabet = alignment.getSequence(0).getAlphabet();
        for (int i = 0; i < sequenceCount; i++) {
            progressMeasurer.setProgress((i*(i + 1.0)/2 + 1.0) / (sequenceCount*(sequenceCount - 1.0)/2 + 1.0));
            for (int j = 0; j < i; ++j) {
                double d = nucleotide ? getNucleotideDistance(alignment, alphabet, i, j) : getProteinDistance(alignment, i, j);
                dist.setEntry(i, j, d);
                dist.setEntry(j, i, d);
            }
        }
        return dist;
    }

    private static double getProteinDistance(Alignment alignment, int seq1, int seq2) {
        AlignmentTools.ComparisonResults results = AlignmentTools.getComparisons(alignment, seq1, seq2);
        int compared = results.getOverlaps() - results.getGapDifferences();
        if (compared <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        double p = (compared - results.getIdentities()) / (double) compared;
        double argument = 1 - p - 0.2*p*p;
        return argument <= 0 ? Double.POSITIVE_INFINITY : -Math.log(argument);
    }

    private static double getNucleotideDistance(Alignment alignment, Alphabet alphabet, int seq1, int seq2) {
        int a = alphabet.getResidueIndex('A');
        int g = alphabet.getResidueIndex('G');
        int c = alphabet.getResidueIndex('C');
        int t = alphabet.getResidueIndex('T') >= 0 ? alphabet.getResidueIndex('T') : alphabet.getResidueIndex('U');

        int compared = 0;
        int transitions = 0;
        int transversions = 0;
        MovableByteIterator it1 = alignment.getResidueIterator(seq1);
        MovableByteIterator it2 = alignment.getResidueIterator(seq2);
        while (it1.hasNext()) {
            byte r1 = it1.next();
            byte r2 = it2.next();
            boolean purine1 = r1 == a || r1 == g;
            boolean purine2 = r2 == a || r2 == g;
            boolean pyrimidine1 = r1 == c || r1 == t;
            boolean pyrimidine2 = r2 == c || r2 == t;
            // Gaps and ambiguous symbols are left out of the comparison.
            if (r1 < 0 || r2 < 0 || !(purine1 || pyrimidine1) || !(purine2 || pyrimidine2)) {
                continue;
            }
            compared++;
            if (r1 != r2) {
                if (purine1 == purine2) {
                    transitions++;
                } else {
                    transversions++;
                }
            }
        }
        if (compared == 0) {
            return Double.POSITIVE_INFINITY;
        }
        double p = transitions / (double) compared;
        double q = transversions / (double) compared;
        double argument1 = 1 - 2*p - q;
        double argument2 = 1 - 2*q;
        if (argument1 <= 0 || argument2 <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return -0.5*Math.log(argument1) - 0.25*Math.log(argument2);
    }
}
