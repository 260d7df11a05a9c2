package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/**
 * The BLOSUM62 amino acid substitution matrix (Henikoff and Henikoff, 1992), indexed by the symbol
 * indices of the twenty residues of the protein alphabet, which come in the order
 * ACDEFGHIKLMNPQRSTVWY.
 */
public final class Blosum62Matrix {

    /**
     * The order of the rows and columns of SCORES, as the matrix is usually printed.
     */
    private static final String PRINTED_ORDER = "ARNDCQEGHILKMFPSTWYV";

    /**
     * The order of the residues in the protein alphabet.
     */
    private static final String ALPHABET_ORDER = "ACDEFGHIKLMNPQRSTVWY";

    private static final int[][] SCORES = {
        /*        A   R   N   D   C   Q   E   G   H   I   L   K   M   F   P   S   T   W   Y   V */
        /* A */ { 4, -1, -2, -2,  0, -1, -1,  0, -2, -1, -1, -1, -1, -2, -1,  1,  0, -3, -2,  0},
        /* R */ {-1,  5,  0, -2, -3,  1,  0, -2,  0, -3, -2,  2, -1, -3, -2, -1, -1, -3, -2, -3},
        /* N */ {-2,  0,  6,  1, -3,  0,  0,  0,  1, -3, -3,  0, -2, -3, -2,  1,  0, -4, -2, -3},
        /* D */ {-2, -2,  1,  6, -3,  0,  2, -1, -1, -3, -4, -1, -3, -3, -1,  0, -1, -4, -3, -3},
        /* C */ { 0, -3, -3, -3,  9, -3, -4, -3, -3, -1, -1, -3, -1, -2, -3, -1, -1, -2, -2, -1},
        /* Q */ {-1,  1,  0,  0, -3,  5,  2, -2,  0, -3, -2,  1,  0, -3, -1,  0, -1, -2, -1, -2},
        /* E */ {-1,  0,  0,  2, -4,  2,  5, -2,  0, -3, -3,  1, -2, -3, -1,  0, -1, -3, -2, -2},
        /* G */ { 0, -2,  0, -1, -3, -2, -2,  6, -2, -4, -4, -2, -3, -3, -2,  0, -2, -2, -3, -3},
        /* H */ {-2,  0,  1, -1, -3,  0,  0, -2,  8, -3, -3, -1, -2, -1, -2, -1, -2, -2,  2, -3},
        /* I */ {-1, -3, -3, -3, -1, -3, -3, -4, -3,  4,  2, -3,  1,  0, -3, -2, -1, -3, -1,  3},
        /* L */ {-1, -2, -3, -4, -1, -2, -3, -4, -3,  2,  4, -2,  2,  0, -3, -2, -1, -2, -1,  1},
        /* K */ {-1,  2,  0, -1, -3,  1,  1, -2, -1, -3, -2,  5, -1, -3, -1,  0, -1, -3, -2, -2},
        /* M */ {-1, -1, -2, -3, -1,  0, -2, -3, -2,  1,  2, -1,  5,  0, -2, -1, -1, -1, -1,  1},
        /* F */ {-2, -3, -3, -3, -2, -3, -3, -3, -1,  0,  0, -3,  0,  6, -4, -2, -2,  1,  3, -1},
        /* P */ {-1, -2, -2, -1, -3, -1, -1, -2, -2, -3, -3, -1, -2, -4,  7, -1, -1, -4, -3, -2},
        /* S */ { 1, -1,  1,  0, -1,  0,  0,  0, -1, -2, -2,  0, -1, -2, -1,  4,  1, -3, -2, -2},
        /* T */ { 0, -1,  0, -1, -1, -1, -1, -2, -2, -1, -1, -1, -1, -2, -1,  1,  5, -2, -2,  0},
        /* W */ {-3, -3, -4, -4, -2, -2, -3, -2, -2, -3, -2, -3, -1,  1, -4, -3, -2, 11,  2, -3},
        /* Y */ {-2, -2, -2, -3, -2, -1, -2, -3,  2, -1, -1, -2, -1,  3, -3, -2, -2,  2,  7, -1},
        /* V */ { 0, -3, -3, -3, -1, -2, -2, -3, -3,  3,  1, -2,  1, -1, -2, -2,  0, -3, -1,  4},
    };

    private Blosum62Matrix() {
    }

    /**
     * Returns a new 20 by 20 matrix of the scores, row and column i being the residue with symbol
     * index i in the protein alphabet.
     */
    public static Matrix getMatrix() {
        final int n = ALPHABET_ORDER.length();
        final Matrix matrix = new SimpleMatrix(n, n);
        for (int i = 0; i < n; i++) {
            final int row = PRINTED_ORDER.indexOf(ALPHABET_ORDER.charAt(i));
            for (int j = 0; j < n; j++) {
                final int column = PRINTED_ORDER.indexOf(ALPHABET_ORDER.charAt(j));
                matrix.setEntry(i, j, SCORES[row][column]);
            }
        }
        return matrix;
    }
}
