package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.util.parallel.ParallelStreamHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class JukesCantorMethods {
    /**
     * Computes the corrected distance between 2 sequences of an alignment,
     * using a Jukes-Cantor model. The lengths of the two sequences may be
     * different, as the comparison is only done for overlapping columns.
     * The return value will be
     * {@code Double.POSITIVE_INFINITY} if the corrected distance is undefined.
     * Corrected distance is defined by the formula
     * {@code |-(n-1)/n * ln(n/(n-1) * (p - 1/n))|}, where {@code n} is the
     * alphabet size and {@code p} the fraction of identities among the compared columns.
     * <p>
     * Note that the distance element in the matrix might be smaller than the non-corrected
     * distance, as well as larger. The actual relation depends on the proportion of
     * differences in the two sequences.
     */
    public static double getCorrectedDistance(Alignment alignment, int seq1,
            int seq2) {
        AlignmentTools.ComparisonResults results = AlignmentTools.getComparisons(alignment, seq1, seq2);
        // Every sequence is taken to use the alphabet of sequence 0.
        int n = alignment.getSequence(0).getAlphabet().size();
        // Columns where only one sequence has a gap are dropped from the compared columns.
        return getCorrectedDistance(n, results.getOverlaps() - results.getGapDifferences(),
                results.getIdentities());
    }

    static double getCorrectedDistance(Alphabet alphabet, byte[] seq1, byte[] seq2) {
        AlignmentTools.ComparisonResults results = AlignmentTools.getComparisons(alphabet, seq1, seq2);
        int n = alphabet.size();
        return getCorrectedDistance(n, results.getOverlaps() - results.getGapDifferences(),
                results.getIdentities());
    }

    /**
     * Computes the corrected distance between 2 sequences,
     * using a Jukes-Cantor model for an alphabet of a given size.
     * The return value will be
     * {@code Double.POSITIVE_INFINITY} if the corrected distance is undefined.
     * Corrected distance is defined by the formula
     * {@code |-(n-1)/n * ln(n/(n-1) * (p - 1/n))|}, where {@code p} is
     * {@code identities / overlaps}.
     * <p>
     * Note that the distance element in the matrix might be smaller than the non-corrected
     * distance, as well as larger. The actual relation depends on the proportion of
     * differences in the two sequences.
     */
    public static double getCorrectedDistance(int n, int overlaps, int identities) {
        // If p <= 1/n, the log argument is <= 0 and the distance is undefined. The integer test
        // avoids rounding, and zero overlaps also lands here, so the division below never sees 0.
        // Example: n = 4, overlaps = 100, identities = 70. Then p = 0.7 and 4/3 * 0.45 = 0.6, so
        // the distance is 0.75 * -ln 0.6 ≈ 0.383. When p = 1, the distance is 0.
        if (identities*n <= overlaps)
            return Double.POSITIVE_INFINITY;
        double distance =  (double)identities/overlaps;
        return Math.abs(-(n - 1)/(double)n*Math.log(n/(n-1.0)*(distance - 1.0/n)));
    }

    /**
     * Compute corrected distance matrix for an alignment, using the
     * Jukes-Cantor correction formula.
     * An element in the positions (i, j) in the resulting matrix will contain
     * the distance between sequences {@code i} and {@code j}.
     * In contrast to the non-corrected distance matrix,
     * the matrix is symmetric.
     * @param alignment The alignment for which to compute the distance matrix.
     * @return The distance matrix.
     * @see #correctedDistanceMatrix(Alignment, Activity)
     * @see #getCorrectedDistance(Alignment, int, int)
     */
    public static Matrix correctedDistanceMatrix(Alignment alignment) {
        return correctedDistanceMatrix(alignment, new ProgressMeasurer());
    }

    /**
     * Compute corrected distance matrix for an alignment, using the
     * Jukes-Cantor correction formula.
     * An element in the positions (i, j) in the resulting matrix will contain
     * the distance between sequences {@code i} and {@code j}.
     * In contrast to the non-corrected distance matrix,
     * the matrix is symmetric.
     * @param alignment The alignment for which to compute the distance matrix.
     * @param progressMeasurer Reports progress, and allows for cancelling the method.
     * @return The distance matrix.
     * @see #correctedDistanceMatrix(Alignment)
     * @see #getCorrectedDistance(Alignment, int, int)
     */
    public static Matrix correctedDistanceMatrix(Alignment alignment, Activity progressMeasurer) {
        int length = alignment.getSequenceCount();
        // Sequences times columns is the byte count of the in-memory copy. The long cast keeps the
        // product from overflowing int.
        Matrix dist = new SimpleMatrix(length, length);
        // Load all residues into memory only if they fit comfortably in the heap
        if (length * (long)alignment.getLength() < Platform.getMaxHeapMem()/5)
            correctedDistanceMatrixInMemoryParallel(dist, alignment, progressMeasurer);
        else
            correctedDistanceMatrixStandard(dist, alignment, progressMeasurer);
        return dist;
    }

    static void correctedDistanceMatrixStandard(Matrix dist, Alignment alignment,
                                                       Activity progressMeasurer) {
        int length = alignment.getSequenceCount();
        for (int i = 0; i < length; i++) {
            // With 4 sequences the reported progress is 1/7, 2/7, 4/7 and 7/7 for rows 0 to 3. The
            // +1 keeps the denominator above zero for 0 or 1 sequences.
            progressMeasurer.setProgress((i*(i + 1.0)/2 + 1.0) / (length*(length - 1.0)/2 + 1.0));
            // Only pairs with j < i are computed, then mirrored; the diagonal is never set here.
            for (int j = 0; j < i; ++j) {
                double d = getCorrectedDistance(alignment, i, j);
                dist.setEntry(i, j, d);
                dist.setEntry(j, i, d);
            }
        }
    }

    static void correctedDistanceMatrixInMemoryParallel(Matrix dist, Alignment alignment,
            Activity progressMeasurer) {
        int sequenceCount = alignment.getSequenceCount();

        // Every row gets the full alignment length, so all rows share one column indexing.
        byte[][] sequences = new byte[sequenceCount][alignment.getLength()];

        for (int i = 0; i < sequenceCount; i++) {
            MovableByteIterator it = alignment.getResidueIterator(i);
            for (int j = 0; it.hasNext(); ++j)
                sequences[i][j] = it.next();
        }

        // The alphabet of sequence 0 is used for all pairs.
        Alphabet alphabet = alignment.getSequence(0).getAlphabet();

        for (int i = 0; i < sequenceCount; i++) {
            progressMeasurer.setProgress((i*(i + 1.0)/2 + 1.0) / (sequenceCount*(sequenceCount - 1.0)/2 + 1.0));
            // A copy of i is needed because the lambda can only capture effectively final locals.
            final int fi = i;
            // The pairs of row fi run in parallel. Each task writes only the cells (fi, j) and (j,
            // fi), which no other pair touches.
            ParallelStreamHelper.foreachIntRange(0, fi, j -> {
                double d = getCorrectedDistance(alphabet, sequences[fi], sequences[j]);
                dist.setEntry(fi, j, d);
                dist.setEntry(j, fi, d);
            });
        }
    }
}
