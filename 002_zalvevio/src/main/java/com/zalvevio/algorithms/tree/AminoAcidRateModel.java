/*
 * Supplies, for three fixed amino acid models, a 20x20 rate matrix and a 20-entry equilibrium
 * frequency vector, both arranged in the index order of the protein alphabet from AlphabetTools.
 * Each model's tables are kept in the order of its own name list. A private instance per model
 * holds references to those tables, and the public static accessors delegate to it.
 * buildRateMatrix expands the lower-triangular exchangeabilities into a symmetric matrix with zero
 * row sums, permutes it into alphabet order by matching three-letter short names, then scales each
 * row by the reordered frequency of that row's amino acid. Each call builds a new array or matrix,
 * so callers can modify the results without touching the stored tables.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 *
 * A utility class giving access to substitution matrices and equilibrium frequencies
 * for amino acids according to a few models
 *
 */
public class AminoAcidRateModel {

    /**
     * Equilibrium frequencies indexed in the same order as shortNames, not in alphabet order;
     * orderedFrequencies does the reordering.
     */
    private double[] frequencies;
    /**
     * Three-letter names that tie each model index to a protein alphabet symbol. A name matching
     * no symbol is dropped from the frequency vector, and its matrix row and column are written to
     * index 0.
     */
    private String[] shortNames;
    /**
     * Lower-triangular table: row i holds the i values for the pairs (i, 0) to (i, i-1), so row 0
     * is empty and the diagonal is not stored.
     */
    private double[][] exchangeabilities;
    /**
     * Kept in model-one name order. For example, row 1 gives 0.267828 for Arg with Ala, which
     * after expansion fills both (1, 0) and (0, 1).
     */
    private final static double[][] modelOneExchangeabilities = {
        {},
        {0.267828},
        { 0.984474 ,   0.327059 },
        { 1.199805 ,   0.000000 ,   8.931515 },
        { 0.360016 ,   0.232374 ,   0.000000 ,   0.000000 },
        { 0.887753 ,   2.439939 ,   1.028509 ,   1.348551 ,   0.000000 },
        { 1.961167 ,   0.000000 ,   1.493409 ,  11.388659 ,   0.000000 ,   7.086022 },
        { 2.386111 ,   0.087791 ,   1.385352 ,   1.240981 ,   0.107278 ,   0.281581 ,   0.811907 },
        { 0.228116 ,   2.383148 ,   5.290024 ,   0.868241 ,   0.282729 ,   6.011613 ,   0.439469 ,   0.106802 },
        { 0.653416 ,   0.632629 ,   0.768024 ,   0.239248 ,   0.438074 ,   0.180393 ,   0.609526 ,   0.000000 ,   0.076981 },
        { 0.406431 ,   0.154924 ,   0.341113 ,   0.000000 ,   0.000000 ,   0.730772 ,   0.112880 ,   0.071514 ,   0.443504 ,   2.556685 },
        { 0.258635 ,   4.610124 ,   3.148371 ,   0.716913 ,   0.000000 ,   1.519078 ,   0.830078 ,   0.267683 ,   0.270475 ,   0.460857 ,   0.180629 },
        { 0.717840 ,   0.896321 ,   0.000000 ,   0.000000 ,   0.000000 ,   1.127499 ,   0.304803 ,   0.170372 ,   0.000000 ,   3.332732 ,   5.230115 ,   2.411739 },
        { 0.183641 ,   0.136906 ,   0.138503 ,   0.000000 ,   0.000000 ,   0.000000 ,   0.000000 ,   0.153478 ,   0.475927 ,   1.951951 ,   1.565160 ,   0.000000 ,   0.921860 },
        { 2.485920 ,   1.028313 ,   0.419244 ,   0.133940 ,   0.187550 ,   1.526188 ,   0.507003 ,   0.347153 ,   0.933709 ,   0.119152 ,   0.316258 ,   0.335419 ,   0.170205 ,   0.110506 },
        { 4.051870 ,   1.531590 ,   4.885892 ,   0.956097 ,   1.598356 ,   0.561828 ,   0.793999 ,   2.322243 ,   0.353643 ,   0.247955 ,   0.171432 ,   0.954557 ,   0.619951 ,   0.459901 ,   2.427202 },
        { 3.680365 ,   0.265745 ,   2.271697 ,   0.660930 ,   0.162366 ,   0.525651 ,   0.340156 ,   0.306662 ,   0.226333 ,   1.900739 ,   0.331090 ,   1.350599 ,   1.031534 ,   0.136655 ,   0.782857 ,   5.436674 },
        { 0.000000 ,   2.001375 ,   0.224968 ,   0.000000 ,   0.000000 ,   0.000000 ,   0.000000 ,   0.000000 ,   0.270564 ,   0.000000 ,   0.461776 ,   0.000000 ,   0.000000 ,   0.762354 ,   0.000000 ,   0.740819 ,   0.000000 },
        { 0.244139 ,   0.078012 ,   0.946940 ,   0.000000 ,   0.953164 ,   0.000000 ,   0.214717 ,   0.000000 ,   1.265400 ,   0.374834 ,   0.286572 ,   0.132142 ,   0.000000 ,   6.952629 ,   0.000000 ,   0.336289 ,   0.417839 ,   0.608070 },
        { 2.059564 ,   0.240368 ,   0.158067 ,   0.178316 ,   0.484678 ,   0.346983 ,   0.367250 ,   0.538165 ,   0.438715 ,   8.810038 ,   1.745156 ,   0.103850 ,   2.565955 ,   0.123606 ,   0.485026 ,   0.303836 ,   1.561997 ,   0.000000 ,   0.279379 }
    };

    /**
     * Model-one equilibrium frequencies, one per entry of modelOneShortNames and in the same
     * order.
     */
    private final static double[] modelOneFrequencies = {
        0.087127 ,  0.040904 ,  0.040432 ,  0.046872 ,  0.033474 ,  0.038255 ,  0.049530 ,  0.088612 ,  0.033619 ,  0.036886 ,  0.085357 ,  0.080481 ,  0.014753 ,  0.039772 ,  0.050680 ,  0.069577 ,  0.058542 ,  0.010494 ,  0.029916 ,  0.064718
    };
    private final static String[] modelOneShortNames = {
        "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
    };
    /**
     * Static fields are initialised in textual order, so this instance must stay below the three
     * tables it references; placed above them, the constructor would receive nulls.
     */
    private final static AminoAcidRateModel modelOne = new AminoAcidRateModel(modelOneFrequencies, modelOneShortNames, modelOneExchangeabilities);

    /**
     * Builds a fresh matrix on each call. Entry (i, j), in alphabet order, is the exchangeability
     * of i and j times the frequency of i, and the diagonal makes each row sum to zero.
     */
    public final static Matrix modelOneRateMatrix() {
        return modelOne.buildRateMatrix();
    }

    /**
     * Returns a new array in protein-alphabet order, aligned with the rows of modelOneRateMatrix.
     */
    public final static double[] modelOneFrequencyVector() {
        return modelOne.orderedFrequencies();
    }
    /**
     * Same lower-triangular layout as the model-one table: 20 rows, with row i holding i entries
     * in modelTwoShortNames order.
     */
    private static final double[][] modelTwoExchangeabilities = {
        {},
        {0.531678},
        {0.557967,0.451095},
        {0.827445,0.154899,5.549530},
        {0.574478,1.019843,0.313311,0.105625},
        {0.556725,3.021995,0.768834,0.521646,0.091304},
        {1.066681,0.318483,0.578115,7.766557,0.053907,3.417706},
        {1.740159,1.359652,0.773313,1.272434,0.546389,0.231294,1.115632},
        {0.219970,3.210671,4.025778,1.032342,0.724998,5.684080,0.243768,0.201696},
        {0.361684,0.239195,0.491003,0.115968,0.150559,0.078270,0.111773,0.053769,0.181788},
        {0.310007,0.372261,0.137289,0.061486,0.164593,0.709004,0.097485,0.069492,0.540571,2.335139},
        {0.369437,6.529255,2.529517,0.282466,0.049009,2.966732,1.731684,0.269840,0.525096,0.202562,0.146481},
        {0.469395,0.431045,0.330720,0.190001,0.409202,0.456901,0.175084,0.130379,0.329660,4.831666,3.856906,0.624581},
        {0.138293,0.065314,0.073481,0.032522,0.678335,0.045683,0.0438290,0.050212,0.453428,0.777090,2.500294,0.024521,0.436181},
        {1.959599,0.710489,0.121804,0.127164,0.123653,1.608126,0.191994,0.208081,1.141961,0.098580,1.060504,0.216345,0.164215,0.148483},
        {3.887095,1.001551,5.057964,0.589268,2.155331,0.548807,0.312449,1.874296,0.743458,0.405119,0.592511,0.474478,0.285564,0.943971,2.788406},
        {4.582565,0.650282,2.351311,0.425159,0.469823,0.523825,0.331584,0.316862,0.477355,2.553806,0.272514,0.965641,2.114728,0.138904,1.176961,4.777647},
        {0.084329,1.257961,0.027700,0.057466,1.104181,0.172206,0.114381,0.544180,0.128193,0.134510,0.530324,0.089134,0.201334,0.537922,0.069965,0.310927,0.080556},
        {0.139492,0.235601,0.700693,0.453952,2.114852,0.254745,0.063452,0.052500,5.848400,0.303445,0.241094,0.087904,0.189870,5.484236,0.113850,0.628608,0.201094,0.747889},
        {2.924161,0.171995,0.164525,0.315261,0.621323,0.179771,0.465271,0.470140,0.121827,9.533943,1.761439,0.124066,3.038533,0.593478,0.211561,0.408532,1.143980,0.239697,0.165473}
    };
    /**
     * Model-two equilibrium frequencies in modelTwoShortNames order; callers only see them after
     * orderedFrequencies reorders them.
     */
    private static final double[] modelTwoFrequencies = {
        0.076862,0.051057,0.042546,0.051269,0.020279,0.041061,
        0.061820,0.074714,0.022983,0.052569,0.091111,0.059498,
        0.023414,0.040530,0.050532,0.068225,0.058518,0.014336,
        0.032303,0.066374
    };
    private static final String[] modelTwoShortNames = {
        "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
    };
    /**
     * Declared after its tables for the same initialisation-order reason as modelOne.
     */
    private static final AminoAcidRateModel modelTwo = new AminoAcidRateModel(modelTwoFrequencies, modelTwoShortNames, modelTwoExchangeabilities);
    public final static Matrix modelTwoRateMatrix() {
        return modelTwo.buildRateMatrix();
    }

    public final static double[] modelTwoFrequencyVector() {
        return modelTwo.orderedFrequencies();
    }

    /**
     * Third model's exchangeabilities, lower-triangular with row i holding i entries in
     * modelThreeShortNames order.
     */
    private static final double[][] modelThreeExchangeabilities = {
        {},
        {0.551571},
        {0.509848,0.635346},
        {0.738998,0.147304,5.429420},
        {1.027040,0.528191,0.265256,0.0302949},
        {0.908598,3.035500,1.543640,0.616783,0.0988179},
        {1.582850,0.439157,0.947198,6.174160,0.021352,5.469470},
        {1.416720,0.584665,1.125560,0.865584,0.306674,0.330052,0.567717},
        {0.316954,2.137150,3.956290,0.930676,0.248972,4.294110,0.570025,0.249410},
        {0.193335,0.186979,0.554236,0.039437,0.170135,0.113917,0.127395,0.0304501,0.138190},
        {0.397915,0.497671,0.131528,0.0848047,0.384287,0.869489,0.154263,0.0613037,0.499462,3.170970},
        {0.906265,5.351420,3.012010,0.479855,0.0740339,3.894900,2.584430,0.373558,0.890432,0.323832,0.257555},
        {0.893496,0.683162,0.198221,0.103754,0.390482,1.545260,0.315124,0.174100,0.404141,4.257460,4.854020,0.934276},
        {0.210494,0.102711,0.0961621,0.0467304,0.398020,0.0999208,0.0811339,0.049931,0.679371,1.059470,2.115170,0.0888360,1.190630},
        {1.438550,0.679489,0.195081,0.423984,0.109404,0.933372,0.682355,0.243570,0.696198,0.0999288,0.415844,0.556896,0.171329,0.161444},
        {3.370790,1.224190,3.974230,1.071760,1.407660,1.028870,0.704939,1.341820,0.740169,0.319440,0.344739,0.967130,0.493905,0.545931,1.613280},
        {2.121110,0.554413,2.030060,0.374866,0.512984,0.857928,0.822765,0.225833,0.473307,1.458160,0.326622,1.386980,1.516120,0.171903,0.795384,4.378020},
        {0.113133,1.163920,0.0719167,0.129767,0.717070,0.215737,0.156557,0.336983,0.262569,0.212483,0.665309,0.137505,0.515706,1.529640,0.139405,0.523742,0.110864},
        {0.240735,0.381533,1.086000,0.325711,0.543833,0.227710,0.196303,0.103604,3.873440,0.420170,0.398618,0.133264,0.428437,6.454280,0.216046,0.786993,0.291148,2.485390},
        {2.006010,0.251849,0.196246,0.152335,1.002140,0.301281,0.588731,0.187247,0.118358,7.821300,1.800340,0.305434,2.058450,0.649892,0.314887,0.232739,1.388230,0.365369,0.314730}
    };
    private final static double[] modelThreeFrequencies = {
        0.0866279,0.043972,0.0390894,0.0570451,0.0193078,0.0367281,0.0580589,
        0.0832518,0.0244313,0.048466,0.086209,0.0620286,0.0195027,0.0384319,
        0.0457631,0.0695179,0.0610127,0.0143859,0.0352742,0.0708956
    };
    private static final String[] modelThreeShortNames = {
        "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
    };
    private final static AminoAcidRateModel modelThree = new AminoAcidRateModel(modelThreeFrequencies, modelThreeShortNames, modelThreeExchangeabilities);

    public final static Matrix modelThreeRateMatrix() {
        return modelThree.buildRateMatrix();
    }

    public final static double[] modelThreeFrequencyVector() {
        return modelThree.orderedFrequencies();
    }

    /**
     * Stores the array references without copying. The ordering methods only read from them, so
     * the shared static tables stay unchanged.
     */
    private AminoAcidRateModel(double[] frequencies, String[] shortNameList, double[][] exchangeabilities) {

        this.frequencies = frequencies;
        this.shortNames = shortNameList;
        this.exchangeabilities = exchangeabilities;
    }

    private double[] orderedFrequencies() {
        // Slots whose alphabet symbol matches no short name stay at 0.0.
        double[] orderedFrequencies = new double[20];
        Alphabet alphabet = AlphabetTools.getProteinAlphabet();
        // For each model index l, scans all 20 alphabet indices and writes the frequency where the
        // short names match. If two model names matched the same symbol, the later one would
        // overwrite the earlier.
        for (byte l = 0; l < 20; l++) {
            for (byte k = 0; k < 20; k++) {
                if (alphabet.getSymbol(k).getShortName().equals(shortNames[l])) {
                    orderedFrequencies[k] = frequencies[l];
                }
            }
        }
        return orderedFrequencies;
    }

    /**
     * Creates a symmetric matrix from the lower triangular exchangeabilities,
     * reordered to the protein alphabet
     */
    private double[][] orderedExchangeabilities() {
        // Working matrix in model order; every slot not filled from the triangle starts at zero.
        double[][] temp = new double[20][20];

        // Because row i has length i, j only runs below the diagonal, and each value is mirrored
        // to make the matrix symmetric. Row 0 has no entries and adds nothing.
        for (int i = 0; i < exchangeabilities.length; i++) {
            for (int j = 0; j < exchangeabilities[i].length; j++) {
                temp[i][j] = exchangeabilities[i][j];
                temp[j][i] = exchangeabilities[i][j];
            }
        }
        // Sets each diagonal to minus the row's off-diagonal sum, so every row sums to zero;
        // off-diagonals 0.2 and 0.3 give a diagonal of -0.5. Doing this before reordering is
        // enough, because permuting rows and columns together keeps the row sums.
        for (int i = 0; i < 20; i++) {
            double rowSum = 0;
            for (int j = 0; j < 20; j++) {
                if (i != j) {//non-diagonal
                    rowSum += temp[i][j];
                }
            }
            //Diagonal elements = -sum all other elements
            temp[i][i] = -rowSum;
        }

        // alphabet2canonical[i] is the alphabet index whose short name equals shortNames[i]; an
        // unmatched name keeps the default 0.
        int[] alphabet2canonical = new int[20];
        Alphabet alphabet = AlphabetTools.getProteinAlphabet();
        for(byte i = 0; i < 20; i++) {
            for(byte j = 0; j < 20; j++) {
                if(alphabet.getSymbol(j).getShortName().equals(shortNames[i])) {
                    alphabet2canonical[i] = j;
                }
            }
        }

        // Rows and columns are permuted by the same map, so symmetry and zero row sums carry over.
        // If "Arg" sat at alphabet index 5, model row 1 would become row 5 and column 1 would
        // become column 5.
        double[][] sorted = new double[20][20];
        for (int i = 0; i < 20; i++) {
            int mappedI = alphabet2canonical[i];
            for (int j = 0; j < 20; j++) {
                int mappedJ = alphabet2canonical[j];
                sorted[mappedI][mappedJ] = temp[i][j];
            }
        }
        temp = sorted;
        return temp;
    }

    /**
     * Combines the reordered exchangeabilities with the reordered frequencies. Both use the same
     * alphabet lookup, so index i names the same amino acid in each.
     */
    private Matrix buildRateMatrix() {

        Matrix rateMatrix = new SimpleMatrix(20);
        double[][] exchangeabilities = orderedExchangeabilities();

        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                rateMatrix.setEntry(i, j, exchangeabilities[i][j]);
            }
        }

        // Must be in alphabet order to match the rows of the permuted matrix.
        double[] freqs = orderedFrequencies();

        //multiply by amino acid frequency
        for (int i = 0; i < 20; i++) {
            // Scales all of row i by freqs[i], including the diagonal already set, so each row
            // still sums to zero. A row with off-diagonals 0.2 and 0.3 and diagonal -0.5, scaled
            // by 0.1, becomes 0.02, 0.03 and -0.05.
            for (int j = 0; j < 20; j++) {
                rateMatrix.setEntry(i, j, rateMatrix.getEntry(i, j) * freqs[i]);
            }
        }
        return rateMatrix;
    }
}
